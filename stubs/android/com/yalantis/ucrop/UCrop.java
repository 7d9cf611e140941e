// Stand-in for the uCrop API, written for this project from the app's calls; not the library.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.yalantis.ucrop.model.AspectRatio;

/**
 * Crop launcher: UCrop.of(source, destination).withOptions(options).start(activity, requestCode)
 * opens UCropActivity, whose RESULT_OK intent gives the written destination to getOutput().
 * Of the options the stand-in applies the preselected aspect ratio, the compression format and
 * quality (see UCropActivity); the look of the screen is kept but not used.
 */
public class UCrop {

    public static final int REQUEST_CROP = 69;

    static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
    static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    static final String EXTRA_ASPECT_RATIO_X = "com.yalantis.ucrop.AspectRatioX";
    static final String EXTRA_ASPECT_RATIO_Y = "com.yalantis.ucrop.AspectRatioY";
    static final String EXTRA_COMPRESSION_FORMAT = "com.yalantis.ucrop.CompressionFormat";
    static final String EXTRA_COMPRESSION_QUALITY = "com.yalantis.ucrop.CompressionQuality";

    private final Uri mSourceUri;
    private final Uri mDestinationUri;
    private Options mOptions;

    private UCrop(Uri source, Uri destination) {
        mSourceUri = source;
        mDestinationUri = destination;
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withOptions(Options options) {
        mOptions = options;
        return this;
    }

    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, UCropActivity.class);
        intent.putExtra(EXTRA_INPUT_URI, mSourceUri);
        intent.putExtra(EXTRA_OUTPUT_URI, mDestinationUri);
        if (mOptions != null) {
            if (mOptions.mAspectRatios != null) {
                AspectRatio ratio = mOptions.mAspectRatios[mOptions.mSelectedAspectRatio];
                intent.putExtra(EXTRA_ASPECT_RATIO_X, ratio.getAspectRatioX());
                intent.putExtra(EXTRA_ASPECT_RATIO_Y, ratio.getAspectRatioY());
            }
            intent.putExtra(EXTRA_COMPRESSION_FORMAT, mOptions.mCompressionFormat);
            intent.putExtra(EXTRA_COMPRESSION_QUALITY, mOptions.mCompressionQuality);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The destination Uri from a RESULT_OK crop result.
     */
    public static Uri getOutput(Intent intent) {
        return intent.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    /**
     * Look and behaviour of the crop screen.
     */
    public static class Options {

        private int mStatusBarColor;
        private int mToolbarColor;
        private int mToolbarWidgetColor;
        private String mToolbarTitle;
        private Bitmap.CompressFormat mCompressionFormat;
        private int mCompressionQuality;
        private boolean mHideBottomControls;
        private boolean mCircleDimmedLayer;
        private int[] mAllowedGestures;
        private long mImageToCropBoundsAnimDuration;
        private boolean mFreeStyleCropEnabled;
        private int mSelectedAspectRatio;
        private AspectRatio[] mAspectRatios;

        public void setStatusBarColor(int color) {
            mStatusBarColor = color;
        }

        public void setToolbarColor(int color) {
            mToolbarColor = color;
        }

        public void setToolbarWidgetColor(int color) {
            mToolbarWidgetColor = color;
        }

        public void setToolbarTitle(String title) {
            mToolbarTitle = title;
        }

        public void setCompressionFormat(Bitmap.CompressFormat format) {
            mCompressionFormat = format;
        }

        public void setCompressionQuality(int quality) {
            mCompressionQuality = quality;
        }

        public void setHideBottomControls(boolean hide) {
            mHideBottomControls = hide;
        }

        public void setCircleDimmedLayer(boolean circle) {
            mCircleDimmedLayer = circle;
        }

        /**
         * Gestures allowed on each of the three tabs (scale, rotate, aspect ratio).
         */
        public void setAllowedGestures(int tabScale, int tabRotate, int tabAspectRatio) {
            mAllowedGestures = new int[]{tabScale, tabRotate, tabAspectRatio};
        }

        public void setImageToCropBoundsAnimDuration(int durationMillis) {
            mImageToCropBoundsAnimDuration = durationMillis;
        }

        public void setFreeStyleCropEnabled(boolean enabled) {
            mFreeStyleCropEnabled = enabled;
        }

        /**
         * The selectable ratios; selectedByDefault is the index of the one chosen at start.
         */
        public void setAspectRatioOptions(int selectedByDefault, AspectRatio... aspectRatios) {
            mSelectedAspectRatio = selectedByDefault;
            mAspectRatios = aspectRatios;
        }
    }
}
