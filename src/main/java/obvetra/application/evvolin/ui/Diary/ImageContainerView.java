package obvetra.application.evvolin.ui.Diary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.io.File;

import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.model.Image;

/**
 * The pictures of a diary entry, one below the other. A picture is a local file, a server URL or
 * a server image id; server pictures are loaded with the access token cookie. No picture hides
 * the view. Image views are reused when the view is bound again in a list.
 */
public class ImageContainerView extends LinearLayout {

    /** Expected picture size in dp, as in the growth list (Growth.IMAGEVIEW_*_IN_DP). */
    private static final int IMAGE_HEIGHT_IN_DP = 240;
    private static final int IMAGE_MARGIN_IN_DP = 4;

    public ImageContainerView(Context context) {
        this(context, null);
    }

    public ImageContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void init(File localFile) {
        setImageCount(1);
        Glide.with(getContext()).load(localFile).into((ImageView) getChildAt(0));
    }

    public void init(String url) {
        init(new String[]{url});
    }

    /**
     * Each entry is a URL or a server image id (shown in the middle size). An empty array hides
     * the view.
     */
    public void init(String[] urlsOrIds) {
        setImageCount(urlsOrIds.length);
        for (int i = 0; i < urlsOrIds.length; i++) {
            String url = urlsOrIds[i];
            if (url != null && !url.startsWith("http")) {
                url = ImageApi.getImageUrlWithImageId(url, Image.SIZE_TYPE_MIDDLE);
            }
            ImageView imageView = (ImageView) getChildAt(i);
            if (url == null) {
                Glide.with(getContext()).clear(imageView);
                continue;
            }
            GlideUrl glideUrl = new GlideUrl(url, new LazyHeaders.Builder()
                    .addHeader("Cookie", BackendApi.AUTH_COOKIE_EQ + BackendApi.getAccessTokenFromStore())
                    .build());
            Glide.with(getContext()).load(glideUrl).into(imageView);
        }
    }

    /**
     * Keeps exactly count image views; extra ones are removed and missing ones added.
     */
    private void setImageCount(int count) {
        while (getChildCount() > count) {
            View child = getChildAt(getChildCount() - 1);
            Glide.with(getContext()).clear(child);
            removeView(child);
        }

        float density = getResources().getDisplayMetrics().density;
        while (getChildCount() < count) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                    (int) (IMAGE_HEIGHT_IN_DP * density));
            params.topMargin = (int) (IMAGE_MARGIN_IN_DP * density);
            addView(imageView, params);
        }

        setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}
