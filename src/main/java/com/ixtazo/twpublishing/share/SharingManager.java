package com.ixtazo.twpublishing.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.text.Html;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.model.SharingTemplate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class takes care of the sharing part.
 */
public class SharingManager {

    private static final String TAG = "SharingManager";

    /*
     * the context of this manager.
     */
    private Context mContext;

    /**
     * Creates a new manager.
     */
    public SharingManager(Context context) {
        this.mContext = context;
    }

    /**
     * Builds one targeted ACTION_SEND intent for each app that is found and shows them all in a
     * single chooser. The first intent becomes the chooser's target and the rest go in
     * EXTRA_INITIAL_INTENTS. When no app matches, no chooser is shown.
     */
    public void share(Context context, int contentPackageId, SharingTemplate.ReturnMessage returnMessage) {
        // Collect one targeted share intent per supported app
        List<Intent> targetedShareIntents = new ArrayList<Intent>();

        // Define the text to share
        String textToShare;

        if (returnMessage.url == null) {
            textToShare = Html.fromHtml(returnMessage.description).toString();
        } else {
            // For example, description "Hi" and url "x.be" give "Hi \nx.be".
            textToShare = Html.fromHtml(returnMessage.description).toString() + " \n" + Html.fromHtml(returnMessage.url).toString();
        }

        String sujectToShare = Html.fromHtml(returnMessage.title).toString();

        Intent facebookIntent = getShareIntent("facebook", sujectToShare, textToShare, contentPackageId, returnMessage.image, context);
        if (facebookIntent != null)
            targetedShareIntents.add(facebookIntent);

        // Cut the text to 100 chars and add "..." at the end if twitter share
        if (textToShare != null && textToShare.length() > 0) {
            String twitterText = textToShare;
            // A 250-character text becomes its first 100 characters plus "...", which is 103
            // characters. An empty text skips the twitter intent entirely.
            if (textToShare.length() > 100) {
                twitterText = textToShare.substring(0, 100) + "...";
            }

            Intent twitterIntent = getShareIntent("twitter", sujectToShare, twitterText, contentPackageId, returnMessage.image, context);
            if (twitterIntent != null)
                targetedShareIntents.add(twitterIntent);
        }

        Intent gmailIntent = getShareIntent("gmail", sujectToShare, textToShare, contentPackageId, returnMessage.image, context);
        if (gmailIntent != null)
            targetedShareIntents.add(gmailIntent);

        Intent emailIntent = getShareIntent("email", sujectToShare, textToShare, contentPackageId, returnMessage.image, context);
        if (emailIntent != null)
            targetedShareIntents.add(emailIntent);

        Intent googlePlusIntent = getShareIntent("plus", sujectToShare, textToShare, contentPackageId, returnMessage.image, context);
        if (googlePlusIntent != null)
            targetedShareIntents.add(googlePlusIntent);

        if (targetedShareIntents.isEmpty()) {
            return;
        }

        // Then show a chooser to let the user select the app
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), context.getString(R.string.share));

        // The context may not be an activity
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Add the intents we've created previously to the chooserIntent
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));

        context.startActivity(chooserIntent);
    }

    /**
     * Returns an intent for the first activity that can handle text/plain and whose lowercased
     * package or activity name contains type. Returns null when no activity matches or none
     * resolve at all.
     */
    private Intent getShareIntent(String type, String subject, String text, int contentPackageId, String image, Context context) {
        boolean found = false;
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");

        // gets the list of intents that can be loaded.
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                // This is a substring match, so "email" or "plus" match any package or activity
                // name containing them, and only the first hit is used.
                if (info.activityInfo.packageName.toLowerCase().contains(type) || info.activityInfo.name.toLowerCase().contains(type)) {
                    share.putExtra(Intent.EXTRA_SUBJECT, subject);
                    share.putExtra(Intent.EXTRA_TEXT, text);
                    // Setting the package makes this intent open only the matched app.
                    share.setPackage(info.activityInfo.packageName);
                    // Try to attach the image when it exists locally.
                    try {
                        // The path is the package's content directory, then "/", then the image
                        // name.
                        String imagePath = TWDownloadFileManager.getContentDirectoryForContentPackageId(context, contentPackageId).toString() + "/" + image;
                        File imageFileToShare = new File(imagePath);
                        Uri uri = Uri.fromFile(imageFileToShare);
                        // The stream is attached only when the file exists. Any exception is
                        // logged and the intent is still returned, just without an image.
                        if (imageFileToShare.exists()) {
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                share = null;
            }
            return share;
        }
        return null;
    }
}
