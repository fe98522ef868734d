/*
 * Runs the startup screen with its own layout, a custom font and an endlessly spinning progress
 * image. After the parent startup flow has loaded the content package list, it checks for the
 * latest live news before moving on to the advert step.
 */
package com.ixtazo.twpublishing.ui.flanderstoday;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.FTLiveNewsUpdateHelper;
import com.ixtazo.twpublishing.ui.TWStartupActivity;
import com.ixtazo.twpublishing.utils.Typefaces;

public class FTStartupActivity extends TWStartupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set content view
        setContentView(R.layout.ft_startup_layout);

        // setupViews looks up views in this layout, so it must run after setContentView.
        setupViews();
    }

    @Override
    public void setupViews() {

        TextView txtStartup = (TextView) findViewById(R.id.txtStartup);

        if (txtStartup != null) {
            // The font is loaded from the app assets, and the step is skipped when the layout has
            // no txtStartup.
            Typeface tf = Typefaces.get(this, "fonts/FlandersArtSans-Regular.otf");
            txtStartup.setTypeface(tf);
        }

        rotateLoadingSpinner();

    }

    @Override
    public void doNextStepAfterContentPackageList() {
        Log.e("TWStartupActivity", "do next step after CP list!");
        checkLatestTeaserList();
    }

    private void checkLatestTeaserList(){
        FTLiveNewsUpdateHelper liveNewsUpdateHelper = new FTLiveNewsUpdateHelper(this);
        liveNewsUpdateHelper.setOnLiveNewsUpdateHelperListener(new FTLiveNewsUpdateHelper.onLiveNewsUpdateHelperListener() {
            @Override
            public void onLiveNewsCheckFinished() {
                Log.d("TWStartupActivity", "onLiveNewsCheckFinished");
                // showAdvertise runs only from this listener, so the next step waits until the
                // check reports that it has finished.
                showAdvertise();
            }
        });
        liveNewsUpdateHelper.checkLatestLiveNews();
    }



    private void rotateLoadingSpinner(){
        // One full turn around the image centre every 1000 ms, linear so the speed is even,
        // repeated without end.
        RotateAnimation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(1000);

        ImageView splash = (ImageView) findViewById(R.id.imgProgressStartup);
        splash.startAnimation(anim);
    }


}
