// Stand-in for the uCrop API, written for this project from the app's calls; not the library.
package com.yalantis.ucrop.model;

/**
 * A selectable crop ratio; 0:0 stands for the image's own ratio, the title may be null.
 */
public class AspectRatio {

    private final String mAspectRatioTitle;
    private final float mAspectRatioX;
    private final float mAspectRatioY;

    public AspectRatio(String aspectRatioTitle, float aspectRatioX, float aspectRatioY) {
        mAspectRatioTitle = aspectRatioTitle;
        mAspectRatioX = aspectRatioX;
        mAspectRatioY = aspectRatioY;
    }

    public float getAspectRatioX() {
        return mAspectRatioX;
    }

    public float getAspectRatioY() {
        return mAspectRatioY;
    }
}
