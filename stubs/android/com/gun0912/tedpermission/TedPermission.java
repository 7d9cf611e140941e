// Stand-in for the TedPermission 2.x API, written for this project from the app's calls; not the library.
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Runtime permission check: TedPermission.with(context).setPermissionListener(..)
 * .setPermissions(..).check(). When every permission is already granted the listener is told at
 * once; otherwise TedPermissionActivity asks for the missing ones and reports back.
 */
public class TedPermission {

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {

        private final Context mContext;
        private PermissionListener mListener;
        private String mRationaleMessage;
        private String mDeniedMessage;
        private String[] mPermissions;
        private int mGotoSettingButtonText;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setPermissionListener(PermissionListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Shown in a dialog before the system permission request.
         */
        public Builder setRationaleMessage(String message) {
            mRationaleMessage = message;
            return this;
        }

        /**
         * Shown in a dialog after a denial, with a button to the app's system settings.
         */
        public Builder setDeniedMessage(String message) {
            mDeniedMessage = message;
            return this;
        }

        public Builder setPermissions(String... permissions) {
            mPermissions = permissions;
            return this;
        }

        public Builder setGotoSettingButtonText(int stringRes) {
            mGotoSettingButtonText = stringRes;
            return this;
        }

        public void check() {
            ArrayList<String> missing = new ArrayList<>();
            for (String permission : mPermissions) {
                if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                mListener.onPermissionGranted();
                return;
            }
            TedPermissionActivity.start(mContext, mListener, missing, mRationaleMessage, mDeniedMessage,
                    mGotoSettingButtonText);
        }
    }
}
