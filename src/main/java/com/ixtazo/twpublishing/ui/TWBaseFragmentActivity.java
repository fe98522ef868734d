/*
 * Adds an onCreate overload whose extra string is ignored; only the bundle is passed to
 * FragmentActivity.
 */
package com.ixtazo.twpublishing.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class TWBaseFragmentActivity extends FragmentActivity {
    public void onCreate(Bundle savedInstanceState, String clase) {
        super.onCreate(savedInstanceState);
    }

}
