// Stand-in for the TedPermission 2.x API, written for this project from the app's calls; not the library.
package com.gun0912.tedpermission;

import java.util.List;

/**
 * Result of TedPermission.Builder.check(): either every asked permission is granted, or the
 * list of those still denied.
 */
public interface PermissionListener {

    void onPermissionGranted();

    void onPermissionDenied(List<String> deniedPermissions);
}
