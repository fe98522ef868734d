package com.ixtazo.twpublishing.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.ixtazo.twpublishing.R;

/**
 * The Play Store update dialog, built the way android-query's MarketService is called. The server
 * has already decided that an update is due (OpenSession ForceUpdate / AskForUpdate), so
 * checkVersion compares no versions: force(true) shows a dialog that only leads to the store,
 * suggest(true) one with Update and Later.
 */
public class PlayMarketService {

    private final Activity mActivity;
    private boolean mForce;
    private boolean mSuggest;

    public PlayMarketService(Activity act) {
        mActivity = act;
    }

    /**
     * The version part that counts (0 = revision); the server has compared the versions already.
     */
    public PlayMarketService level(int level) {
        return this;
    }

    public PlayMarketService force(boolean force) {
        mForce = force;
        return this;
    }

    public PlayMarketService suggest(boolean suggest) {
        mSuggest = suggest;
        return this;
    }

    public void checkVersion() {
        if (!mForce && !mSuggest) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.update_title);
        builder.setMessage(mForce ? R.string.update_force_message : R.string.update_suggest_message);
        builder.setCancelable(!mForce);
        builder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openStore();
            }
        });
        if (!mForce) {
            builder.setNegativeButton(R.string.update_later, null);
        }
        builder.show();
    }

    private void openStore() {
        String packageName = mActivity.getPackageName();
        try {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // no store app: its web page
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
