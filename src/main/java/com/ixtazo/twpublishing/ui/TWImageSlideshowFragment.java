/*
 * Plays an endless random crossfade of the database's "image/front" content items across two
 * stacked ImageViews. startAnimation loads those items, builds a DissolveTransition that puts two
 * random images in the left and right views, and posts the first nextSlide after 100 ms. Each step
 * fades only the right view, in on odd counts and out on even counts; when a fade ends, a new
 * random image goes into the view that is hidden at that moment and the next step starts.
 * mAnimationStarted gates the loop, and stopAnimation clears it and cancels every recorded
 * animation.
 */
package com.ixtazo.twpublishing.ui;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentItemDao;
import com.ixtazo.twpublishing.helper.HomeImagesHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TWImageSlideshowFragment extends Fragment {

    @SuppressWarnings("unused")
    private static final String TAG = "TWImageSlideshowFragment";

    /**
     * In milliseconds; used both as the hold before each fade and as the fade length, so one step
     * takes 6000 ms.
     */
    private static final int TIME_PER_SLIDE = 3000;

    private final boolean playingSlides = true;

    private Handler handler;

    private ImageView rightSlide;
    private ImageView leftSlide;

    // front list images loaded from the database
    public List<ContentItem> frontlistImages;

    /**
     * Stops startAnimation from starting a second loop, and nextSlide and onAnimationEnd check it
     * so stopAnimation ends the chain.
     */
    private boolean mAnimationStarted;
    private DissolveTransition animation;

    public static TWImageSlideshowFragment newInstance() {
        TWImageSlideshowFragment mFrgment = new TWImageSlideshowFragment();

        return mFrgment;
    }

    public TWImageSlideshowFragment() {
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.home_imageslideshow_layout, null);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        leftSlide = (ImageView) root.findViewById(R.id.slide0);
        rightSlide = (ImageView) root.findViewById(R.id.slide1);

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Nulling these makes the null checks in the posted runnable, nextSlide and onAnimationEnd
        // skip work after destruction.
        animation = null;
        leftSlide = null;
        rightSlide = null;
        super.onDestroy();
    }

    public void startAnimation() {
        // With no front images nothing starts and the flag stays false, so a later call can retry
        // after images are stored.
        if (!mAnimationStarted && getActivity() != null) {
            TWApplication application = (TWApplication) getActivity().getApplicationContext();
            ContentItemDao contentItemDao = application.daoSession.getContentItemDao();
            frontlistImages = contentItemDao.queryBuilder().where(ContentItemDao.Properties.ContentType.eq("image/front")).list();
            // Required because getNextImage calls nextInt(size), which throws for a size of 0.
            if (frontlistImages.size() > 0) {
                animation = new DissolveTransition();
                handler = new Handler();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // The runnable may run after stopAnimation or onDestroy has nulled the
                        // transition.
                        if (animation != null) {
                            animation.nextSlide();
                        }
                    }
                };
                handler.postDelayed(r, 100);
                mAnimationStarted = true;
            }
        }
    }

    public void stopAnimation() {
        // The posted runnable still runs, but its null check on animation then skips nextSlide.
        handler = null;
        if (leftSlide != null) {
            leftSlide.clearAnimation();
        }
        if (rightSlide != null) {
            rightSlide.clearAnimation();
        }
        if (animation != null) {
            animation.stopAllAnimations();
            animation = null;
        }
        mAnimationStarted = false;
    }

    // inner class that handles the infinite dissolve Transitioning
    // of the images
    private class DissolveTransition {
        /**
         * Gains one entry per step and is used only to cancel them all in stopAllAnimations.
         */
        private final ArrayList<Animation> animationList = new ArrayList<Animation>();

        private final Random rnd = new Random(System.currentTimeMillis());

        // holds the current image being shown in a dissolve cycle
        private Bitmap currentImage = null;

        /**
         * Index of the most recently chosen image, -1 before the first pick.
         */
        int current = -1;

        private Bitmap nextImage = null;
        private int count = 0;

        /**
         * Runs after frontlistImages is set; with more than one image the two views start with
         * different images, and count 1 makes the first step a fade-in.
         */
        public DissolveTransition() {
            // set first image
            currentImage = getNextImage();
            if (currentImage != null && !currentImage.isRecycled())
                leftSlide.setImageBitmap(currentImage);

            // set second image
            nextImage = getNextImage();
            if (nextImage != null && !nextImage.isRecycled())
                rightSlide.setImageBitmap(nextImage);

            count = 1;
        }

        public void stopAllAnimations() {
            for (int i = 0; i < animationList.size(); i++) {
                animationList.get(i).cancel();
            }
        }

        // load the image of the front list item at the given index
        private Bitmap getImage(int index) {
            // Stays null when the fragment is detached, the lookup throws, the file is missing or
            // decoding runs out of memory; callers skip null bitmaps.
            Bitmap b = null;
            if (getActivity() != null) {
                try {
                    ContentItem frontPicture = frontlistImages.get(index);
                    File imageHomeFile = HomeImagesHelper.frontListImageForContentItemId((int) frontPicture.getContentItemId(), getActivity());
                    if (imageHomeFile != null && imageHomeFile.exists()) {
                        try {
                            b = BitmapFactory.decodeFile(imageHomeFile.getAbsolutePath());
                        } catch (OutOfMemoryError error) {
                            error.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return b;
        }

        // recursive method that runs through a list of images and
        // dissolves between them
        private void nextSlide() {
            if (mAnimationStarted) {

                // fade in on odd counts, fade out on even counts
                AlphaAnimation currentImageAnimation = new AlphaAnimation(0f, 1f);

                // Trace: count 1 fades the right view in and covers the left; count 2 fades it out
                // and reveals the left; count 3 fades it in again.
                if (count % 2 == 0) {
                    currentImageAnimation = new AlphaAnimation(1f, 0f);
                }

                currentImageAnimation.setStartOffset(TIME_PER_SLIDE);

                // time to dissolve
                currentImageAnimation.setDuration(TIME_PER_SLIDE);

                // this ensures that the animation state is kept
                // after the animation ends
                currentImageAnimation.setFillAfter(true);

                currentImageAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    // start next animation when current animation ends
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (mAnimationStarted) {
                            // prepare and set next image
                            nextImage = getNextImage();

                            if (nextImage != null) {
                                ImageView reference;
                                // At the end of an even step the right view is transparent, and at
                                // the end of an odd step it covers the left, so the view chosen is
                                // always the hidden one.
                                if (count % 2 == 0) {
                                    reference = rightSlide;
                                } else {
                                    reference = leftSlide;
                                }

                                if (nextImage != null && !nextImage.isRecycled() && reference != null) {
                                    reference.setImageBitmap(nextImage);
                                }
                            }

                            count++;

                            // recursive call in order to keep the loop running
                            nextSlide();
                        }
                    }
                });

                // start next animation
                if (rightSlide != null) {
                    // Only the right view is animated; the left view is revealed or covered by the
                    // right view's alpha.
                    rightSlide.startAnimation(currentImageAnimation);
                }

                // set next image as current image
                if (nextImage != null) {
                    // Only assigned here and in the constructor; nothing reads it.
                    currentImage = nextImage;
                }

                // keep track of animations in the list
                animationList.add(currentImageAnimation);
            }
        }

        /**
         * Randomly gets an image to animate with from the pool
         */
        public Bitmap getNextImage() {
            // The first call records its draw as current, so the loop forces a different index.
            // Later calls redraw until the index differs from the previous pick: with 3 images and
            // current 1, a draw of 1 is repeated until 0 or 2. With one image the loop breaks and
            // that image repeats.
            int index = rnd.nextInt(frontlistImages.size());
            if (current < 0) {
                current = index;
            }
            while (index == current) {
                if (frontlistImages.size() <= 1) {
                    break;
                }
                index = rnd.nextInt(frontlistImages.size());
            }
            current = index;
            return getImage(index);
        }
    }
}
