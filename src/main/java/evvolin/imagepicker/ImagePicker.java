/*
 * Collects options for an image-picking screen through chained setters, each of which changes this
 * instance and returns it. start() checks that read-storage and camera permissions are both
 * granted. If they are, createIntent() packs every option into extras for ImagePickerActivity, and
 * that activity is launched for a result. If either permission is missing, start() only shows a
 * short toast.
 */
package evvolin.imagepicker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class ImagePicker {

    public final static int REQUEST_GET_IMAGE_PICKER = 200;
    // 1 = multi pick, 0 = single pick
    private int mMode = 1;
    /**
     * Sent unchanged as max_selectable_count; this class gives no meaning to 0 itself.
     */
    private int mMaxCount = 0;
    private boolean mCircleCrop = false;
    private boolean mOnlySquare = false;
    private boolean mSaveToGallery = true;
    /**
     * While null, no default_selected extra is added to the intent.
     */
    private ArrayList<String> mOriginData;

    /**
     * Empty means no temp_dir_path extra is sent, while mCameraDirPath below is always sent, even
     * when empty.
     */
    private String mTempDirPath = "";
    private String mCameraDirPath = "";

    public ImagePicker() {

    }

    private Intent createIntent(Context context) {
        Intent intent = new Intent(context, ImagePickerActivity.class);
        // SINGLE_TOP reuses the picker if it is already on top, and REORDER_TO_FRONT brings an
        // existing instance forward instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                       Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        intent.putExtra("max_selectable_count", mMaxCount);
        intent.putExtra("caller_project_package", context.getApplicationContext().getPackageName());
        intent.putExtra("caller_app_label", getAppLable(context));

        if(mOriginData != null) {
            intent.putStringArrayListExtra("default_selected", mOriginData);
        }

        if(!TextUtils.isEmpty(mTempDirPath)) {
            intent.putExtra("temp_dir_path", mTempDirPath);
        }

        intent.putExtra("mode", mMode);
        intent.putExtra("circle_crop", mCircleCrop);
        intent.putExtra("only_square", mOnlySquare);
        intent.putExtra("pick_camera_to_gallery", mSaveToGallery);
        intent.putExtra("camera_output_path", mCameraDirPath);
        return intent;
    }

    /**
     * Looks up the calling app's own ApplicationInfo; if the lookup throws NameNotFoundException,
     * applicationInfo stays null and "Unknown" is returned.
     */
    public static String getAppLable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName,0);
        } catch (final PackageManager.NameNotFoundException e) {}

        Object label = (String)((applicationInfo != null) ? packageManager.getApplicationLabel(applicationInfo) : "Unknown");
        return (String)label;
    }

    /**
     * Both checks must report PERMISSION_GRANTED; either one denied makes this false.
     */
    private boolean hasPermission(Context context) {
        int writeExternalStoragePermissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        int cameraPermissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);

        return (writeExternalStoragePermissionCheck == PackageManager.PERMISSION_GRANTED)
                && (cameraPermissionCheck == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Turning circle crop on also forces square-only, but turning it off leaves mOnlySquare as it
     * was; a later squreOnly(false) call clears the square flag again.
     */
    public ImagePicker circleCrop(boolean circleCrop) {
        this.mCircleCrop = circleCrop;
        if(this.mCircleCrop) {
            this.mOnlySquare = true;
        }
        return this;
    }

    public ImagePicker multi() {
        this.mMode = 1;
        return this;
    }

    /**
     * The list reference is kept, not copied, so edits made to it before start() appear in the
     * intent.
     */
    public ImagePicker origin(ArrayList<String> originData) {
        this.mOriginData = originData;
        return this;
    }

    public ImagePicker saveCameraToGallery(boolean saveToGallery) {
        this.mSaveToGallery = saveToGallery;
        return this;
    }

    public ImagePicker setCameraOutputPath(String path) {
        this.mCameraDirPath = path;
        return this;
    }

    public ImagePicker setMax(int max) {
        this.mMaxCount = max;
        return this;
    }

    public ImagePicker setTempDirPath(String path) {
        this.mTempDirPath = path;
        return this;
    }

    public ImagePicker single() {
        this.mMode = 0;
        return this;
    }

    public ImagePicker squreOnly(boolean onlySqure) {
        this.mOnlySquare = onlySqure;
        return this;
    }

    /**
     * Permissions are only checked here, never requested; on denial no activity starts, so the
     * caller gets no result for requestCode.
     */
    public void start(Activity launchActivity, int requestCode) {

        if(hasPermission(launchActivity)) {
            launchActivity.startActivityForResult(createIntent(launchActivity), requestCode);
        } else {
            Toast.makeText(launchActivity, "Check Permission", Toast.LENGTH_SHORT).show();
        }
    }

    public static String getResultExtra() {
        return "extra_result";
    }


}
