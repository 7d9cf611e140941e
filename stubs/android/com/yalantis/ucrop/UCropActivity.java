// Stand-in for the uCrop API, written for this project from the app's calls; not the library.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crop screen stand-in: copies the source image unchanged to the destination Uri and returns
 * RESULT_OK with the destination (UCrop.getOutput), or RESULT_CANCELED when the copy fails.
 *
 * Manifest: <activity android:name="com.yalantis.ucrop.UCropActivity"
 * android:theme="@android:style/Theme.Translucent.NoTitleBar" android:exported="false" />
 */
public class UCropActivity extends Activity {

    private static final String TAG = "UCropActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri input = getIntent().getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri output = getIntent().getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);

        try (InputStream in = getContentResolver().openInputStream(input);
             OutputStream out = getContentResolver().openOutputStream(output)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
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
