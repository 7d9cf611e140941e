/*
 * Shows a record's photo and tracks two ImageInfo values. The original is set from the record's
 * image id in init; the changed one is set by the owner after a pick or an upload. Clicks on the
 * picture or the add button call onImageChanged, and the delete button calls onImageDeleted. The
 * view itself neither picks, uploads nor deletes anything, and refresh shows only the info it is
 * given. The owner reads the getters when saving and rolls back with resetToOriginalImageInfo or
 * removeImageInfo. init must set the listener before any click, since the handlers call it without
 * a check.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.io.File;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.model.ImageInfo;

/**
 * Photo of a record. The original image is the one the record was opened with; a picked or
 * uploaded image is kept as the changed image until the record is saved. Picking and deleting
 * are left to the listener.
 */
public class PictureView extends LinearLayout {

    private static final String TAG = "PictureView";

    public interface ImageChangedListener {
        void onImageChanged(PictureView pictureView);
        void onImageDeleted(PictureView pictureView);
    }

    /**
     * Null when the record had no image id, or after removeImageInfo.
     */
    private ImageInfo mOriginalImageInfo;
    /**
     * Null until the owner records a pick or an upload, and again after a reset or removal.
     */
    private ImageInfo mChangedImageInfo;

    private ImageView ivPicture;
    private Button btDeletePicture;

    private ImageChangedListener mListener;

    public PictureView(Context context) {
        super(context);
        initView(context);
    }

    public PictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PictureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);

        View.OnClickListener onPick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picture and the add button share this handler, so tapping an existing photo
                // also asks for a new one.
                mListener.onImageChanged(PictureView.this);
            }
        };

        ivPicture = new ImageView(context);
        ivPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ivPicture.setOnClickListener(onPick);
        // Fixed height of 200 dp converted to pixels; CENTER_CROP fills that box whatever the
        // image's aspect ratio.
        addView(ivPicture, new LayoutParams(LayoutParams.MATCH_PARENT, (int) Util.dpToPx(context, 200)));

        LinearLayout lyButtons = new LinearLayout(context);
        Button btAddPicture = new Button(context);
        btAddPicture.setText(R.string.editor_add_picture);
        btAddPicture.setOnClickListener(onPick);
        lyButtons.addView(btAddPicture);

        btDeletePicture = new Button(context);
        btDeletePicture.setText(R.string.editor_delete_picture);
        btDeletePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onImageDeleted(PictureView.this);
            }
        });
        lyButtons.addView(btDeletePicture);
        addView(lyButtons);
    }

    public void init(DailyRecordItem dailyRecordItem, ImageChangedListener listener) {
        mListener = listener;
        // An empty or null image id leaves the original as it was, which is null on a fresh view,
        // so refresh hides the picture and the delete button.
        if (!TextUtils.isEmpty(dailyRecordItem.getImageId())) {
            mOriginalImageInfo = new ImageInfo(null, dailyRecordItem.getImageId());
        }
        refresh(mOriginalImageInfo);
    }

    /**
     * Shows a local file when there is one, otherwise the server image, which needs the access
     * token as a cookie. Null hides the picture.
     */
    public void refresh(ImageInfo imageInfo) {
        // An info with neither a local path nor a server image counts as no image.
        boolean hasImage = imageInfo != null
                && (!TextUtils.isEmpty(imageInfo.getLocalImagePath()) || imageInfo.isSeverImage());
        ivPicture.setVisibility(hasImage ? View.VISIBLE : View.GONE);
        btDeletePicture.setVisibility(hasImage ? View.VISIBLE : View.GONE);
        if (!hasImage) {
            return;
        }
        // A local path takes precedence over a server id, so after an upload the file already on
        // the device is shown without a fetch.
        if (!TextUtils.isEmpty(imageInfo.getLocalImagePath())) {
            Glide.with(getContext()).load(new File(imageInfo.getLocalImagePath())).into(ivPicture);
        } else {
            // Asks for the middle size. The cookie header is built from the access token stored at
            // the moment of this call.
            GlideUrl glideUrl = new GlideUrl(ImageApi.getImageUrlWithImageId(imageInfo.getServerImageId(), Image.SIZE_TYPE_MIDDLE),
                    new LazyHeaders.Builder()
                            .addHeader("Cookie", BackendApi.AUTH_COOKIE_EQ + BackendApi.getAccessTokenFromStore())
                            .build());
            Glide.with(getContext()).load(glideUrl).into(ivPicture);
        }
    }

    /**
     * The setters below do not call refresh, so the owner must call refresh with the changed info
     * to show it.
     */
    public boolean hasChangedImageInfo() {
        return mChangedImageInfo != null;
    }

    public ImageInfo getChangedImageInfo() {
        return mChangedImageInfo;
    }

    public ImageInfo getOriginalImageInfo() {
        return mOriginalImageInfo;
    }

    public void setChangedImageInfoForLocal(String filePath) {
        // The server id stays null until setChangedImageInfoForServer is called after an upload.
        mChangedImageInfo = new ImageInfo(filePath, null);
    }

    /**
     * After an upload the local file stays the one shown; the server id is what gets saved.
     */
    public void setChangedImageInfoForServer(String imageId) {
        // When no local pick came first, the new info carries only the server id, and refresh then
        // loads it from the server.
        mChangedImageInfo = new ImageInfo(mChangedImageInfo == null ? null : mChangedImageInfo.getLocalImagePath(), imageId);
    }

    public void resetToOriginalImageInfo() {
        // Drops the pick or upload and shows the original photo again, or hides the picture when
        // there was none.
        mChangedImageInfo = null;
        refresh(mOriginalImageInfo);
    }

    /**
     * Drops both images, so neither a later reset nor a save brings the photo back.
     */
    public void removeImageInfo() {
        mOriginalImageInfo = null;
        mChangedImageInfo = null;
        refresh(null);
    }
}
