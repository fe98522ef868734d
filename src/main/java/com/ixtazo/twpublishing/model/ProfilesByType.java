/*
 * Holds a list of profile entries and saves it as one Gson JSON string under a single key in a
 * private SharedPreferences file. store writes the JSON that toString produces. restore reads that
 * string back and parses it into a new ProfilesByType. If nothing was ever stored, restore returns
 * null, because Gson returns null for a null input.
 */
package com.ixtazo.twpublishing.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;

public class ProfilesByType extends ArrayList<ProfilesByType.ProfileByType> {
    public static String NAME_PROFILES = "com.ixtazo.twipepublishing.model.PROFILES_BY_TYPE";
    public static String KEY_PROFILES = "com.ixtazo.twipepublishing.model.PROFILES";

    public class ProfileByType {
        public int ProfileId;
        public String Key;
        public String Description;
        public int ProfileType;
    }

    public void store(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences(ProfilesByType.NAME_PROFILES,0 );
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString(ProfilesByType.KEY_PROFILES, this.toString());
        prefsEditor.commit();
    }

    public ProfilesByType restore(Context context){
        SharedPreferences mPrefs = context.getSharedPreferences(ProfilesByType.NAME_PROFILES, 0);

        return new Gson().fromJson(mPrefs.getString(ProfilesByType.KEY_PROFILES, null), ProfilesByType.class);
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

}
