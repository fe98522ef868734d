/*
 * Exposes the package's C2D_MESSAGE permission name as a compile-time string constant.
 */
package be.dalnorio.flanderstoday;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="be.dalnorio.flanderstoday.permission.C2D_MESSAGE";
    }
}
