/*
 * Builds the About screen: one entry shows the device's ANDROID_ID as its title, and the version
 * entry shows the installed app version. Tapping the version entry opens a chooser for a send
 * intent. The intent is prefilled with a support recipient, a subject made from "Feedback" plus
 * the app name, and a body listing the app version, SDK level, brand, manufacturer, model, product
 * and device ID. The app's log file from TWUtils is attached when it exists.
 */
package com.ixtazo.twpublishing.ui.preferences;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;

public class TWPreferenceAboutFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the global preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences_about);
        Preference pref = findPreference("pref_device_id");
        String deviceId = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Only the title is replaced with the raw ID string; the summary from the XML stays as it
        // is.
        pref.setTitle(deviceId);

        Preference prefversion = findPreference("pref_about_version");
        prefversion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // open mail composition
                try {
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    //set content

                    emailIntent.setType("plain/text");
                    // set the address
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@publisher.example"});

                    // the mail subject
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Feedback "+getResources().getString(R.string.app_name));


                    // getPackageInfo can throw NameNotFoundException. It is caught below, and in
                    // that case no chooser is started, yet the click still reports as handled.
                    String version=getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                    String androidos = Build.VERSION.SDK_INT+"";
                    String brand = Build.BRAND;
                    String manufacturer = Build.MANUFACTURER;
                    String model = Build.MODEL;
                    String product = Build.PRODUCT;
                    String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
                    String extratext = "Application version: "+version+"\nAndroid version: "+androidos+"\nBrand: "+brand+"\nManufacturer "+manufacturer+"\nModel:"+model+"\nProduct: "+product+"\nDeviceID: "+deviceId;

                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, extratext);

                    // The attachment is added only when the log file exists, so feedback can still
                    // be sent without a log.
                    File file = TWUtils.logFile(getActivity());

                    //set application exception log as resource
                    if(file.exists()) {
                        Uri attachment = Uri.fromFile(file);
                        emailIntent.putExtra(Intent.EXTRA_STREAM,attachment);
                    }
                    // createChooser lets the user pick the app that sends the message instead of
                    // using a default handler.
                    startActivity(Intent.createChooser(emailIntent, "Stuur feedback:"));

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        try {
            // The version is looked up again for the title; if the lookup fails, the title keeps
            // its value from the XML.
            String version=getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            prefversion.setTitle(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }
}
