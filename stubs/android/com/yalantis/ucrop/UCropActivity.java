// Stand-in for the uCrop API, written for this project from the app's calls; not the library.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crop screen stand-in, with no screen of its own: crops the source image, centred, to the
 * preselected aspect ratio of the options (none, or 0:0, keeps the whole image), writes it to the
 * destination Uri in the options' compression format and quality, and returns RESULT_OK with the
 * destination (UCrop.getOutput), or RESULT_CANCELED when the image can't be read or written.
 *
 * Manifest: <activity android:name="com.yalantis.ucrop.UCropActivity"
 * android:theme="@android:style/Theme.Translucent.NoTitleBar" android:exported="false" />
 */
public class UCropActivity extends Activity {

    private static final String TAG = "UCropActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri input = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri output = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        float ratioX = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0);
        float ratioY = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0);
        Bitmap.CompressFormat format = (Bitmap.CompressFormat) intent.getSerializableExtra(UCrop.EXTRA_COMPRESSION_FORMAT);
        int quality = intent.getIntExtra(UCrop.EXTRA_COMPRESSION_QUALITY, 90);

        try (InputStream in = getContentResolver().openInputStream(input);
             OutputStream out = getContentResolver().openOutputStream(output)) {
            Bitmap source = BitmapFactory.decodeStream(in);
            if (source == null) {
                throw new IOException("not an image: " + input);
            }
            int width = source.getWidth();
            int height = source.getHeight();
            if (ratioX > 0 && ratioY > 0) {
                if (width * ratioY > height * ratioX) {
                    width = Math.round(height * ratioX / ratioY);
                } else {
                    height = Math.round(width * ratioY / ratioX);
                }
            }
            Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
                    (source.getHeight() - height) / 2, width, height);
            cropped.compress(format != null ? format : Bitmap.CompressFormat.JPEG, quality, out);
            Intent result = new Intent();
            result.putExtra(UCrop.EXTRA_OUTPUT_URI, output);
            setResult(RESULT_OK, result);
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
