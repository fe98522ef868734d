package be.dalnorio.flanderstoday;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
