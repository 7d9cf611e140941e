// Stand-in for the TedPermission 2.x API, written for this project from the app's calls; not the library.
package com.gun0912.tedpermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Transparent helper screen of TedPermission: shows the rationale (if any), asks the system for
 * the missing permissions, shows the denied message (if any) and hands the outcome to the
 * listener while finishing.
 *
 * Manifest: <activity android:name="com.gun0912.tedpermission.TedPermissionActivity"
 * android:theme="@android:style/Theme.Translucent.NoTitleBar" android:exported="false"
 * android:configChanges="orientation|screenSize|keyboardHidden" />
 */
public class TedPermissionActivity extends Activity {

    private static final int REQUEST_PERMISSIONS = 10;

    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_RATIONALE_MESSAGE = "rationale_message";
    private static final String EXTRA_DENIED_MESSAGE = "denied_message";
    private static final String EXTRA_SETTING_BUTTON_TEXT = "setting_button_text";

    /** Listener of the check in progress; an Intent cannot carry it. */
    private static PermissionListener sListener;

    private ArrayList<String> mPermissions;

    static void start(Context context, PermissionListener listener, ArrayList<String> permissions,
                      String rationaleMessage, String deniedMessage, int settingButtonText) {
        sListener = listener;
        Intent intent = new Intent(context, TedPermissionActivity.class);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, permissions);
        intent.putExtra(EXTRA_RATIONALE_MESSAGE, rationaleMessage);
        intent.putExtra(EXTRA_DENIED_MESSAGE, deniedMessage);
        intent.putExtra(EXTRA_SETTING_BUTTON_TEXT, settingButtonText);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPermissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
        if (savedInstanceState != null) {
            // The request is already under way; its result comes to this new instance.
            return;
        }

        String rationale = getIntent().getStringExtra(EXTRA_RATIONALE_MESSAGE);
        if (rationale == null || rationale.length() == 0) {
            requestPermissions();
            return;
        }
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions();
                    }
                })
                .show();
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, mPermissions.toArray(new String[0]), REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Granted state is read again, so an interrupted request (empty results) counts as denied.
        final ArrayList<String> denied = new ArrayList<>();
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        String deniedMessage = getIntent().getStringExtra(EXTRA_DENIED_MESSAGE);
        if (denied.isEmpty() || deniedMessage == null || deniedMessage.length() == 0) {
            finishWithResult(denied);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setMessage(deniedMessage)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult(denied);
                    }
                });
        int settingButtonText = getIntent().getIntExtra(EXTRA_SETTING_BUTTON_TEXT, 0);
        if (settingButtonText != 0) {
            builder.setPositiveButton(settingButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // This stub opens the app's settings page and reports the denial at once.
                    // TedPermission instead waits for the user to come back from settings and
                    // checks the permissions again before telling the listener.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                    finishWithResult(denied);
                }
            });
        }
        builder.show();
    }

    private void finishWithResult(ArrayList<String> denied) {
        PermissionListener listener = sListener;
        sListener = null;
        finish();
        overridePendingTransition(0, 0);
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
        } else {
            listener.onPermissionDenied(denied);
        }
    }
}
