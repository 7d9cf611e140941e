package evvolin.imagepicker.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.model.AspectRatio;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Camera and crop intents of the picker, and the files they write.
 */
public class ImageIntentUtils {

    private static final String TAG = "ImageIntentUtils";

    private static String getTimeStamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
    }

    /**
     * Creates a new empty file in dirPath (the app's cache dir when null or empty). Every call gives
     * a different file, e.g. IMG_<yyyyMMdd_HHmmss>_<random>.jpg. Returns null if it cannot be made.
     */
    public static File getTempFile(Context context, String dirPath) {
        File dir;
        if (TextUtils.isEmpty(dirPath)) {
            dir = context.getCacheDir();
        } else {
            dir = new File(dirPath);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            return File.createTempFile("IMG_" + getTimeStamp() + "_", ".jpg", dir);
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return null;
    }

    /**
     * A not yet existing file in the public Pictures/<appLabel> folder, so that a camera photo lands
     * in the gallery. The file itself is not created (a cancelled shot leaves nothing behind).
     */
    public static File getTempOutputMediaFile(Context context, String appLabel) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appLabel);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String name = "IMG_" + getTimeStamp();
        File file = new File(dir, name + ".jpg");
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, name + "_" + i + ".jpg");
        }
        return file;
    }

    /**
     * Opens the camera app, which writes the photo to output (a file Uri, handed over through the
     * caller's FileProvider "<callerPackage>.fileprovider"). Returns false when no camera app exists.
     */
    public static boolean startCamera(Activity activity, String callerPackage, int requestCode, Uri output) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        Uri contentUri = FileProvider.getUriForFile(activity, callerPackage + ".fileprovider",
                new File(output.getPath()));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
        return true;
    }

    /**
     * Opens the UCrop screen on src; the result (RESULT_OK, UCrop.getOutput) is written to dst.
     * circle shows the round guide, squareOnly fixes the ratio at 1:1.
     */
    public static void startCrop(Activity activity, int requestCode, Uri src, Uri dst,
                                 boolean circle, boolean squareOnly) {
        UCrop.Options options = new UCrop.Options();
        options.setStatusBarColor(Color.BLACK);
        options.setToolbarColor(Color.BLACK);
        options.setToolbarWidgetColor(Color.WHITE);
        options.setToolbarTitle("");
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(100);
        options.setHideBottomControls(true);
        options.setCircleDimmedLayer(circle);
        if (squareOnly) {
            options.setFreeStyleCropEnabled(false);
            options.setAspectRatioOptions(0, new AspectRatio(null, 1.0f, 1.0f));
        } else {
            options.setFreeStyleCropEnabled(true);
        }
        UCrop.of(src, dst).withOptions(options).start(activity, requestCode);
    }
}
