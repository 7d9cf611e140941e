/*
 * Base fragment for chart screens inside EvvoLinPatternActivity that adds a menu to save the
 * current chart as an image to the gallery or to share it. A menu tap first asks for storage read
 * and write permission through TedPermission. Once permission is granted, the subclass writes the
 * chart to a file through saveChartAsFile, with the name built by getSavedFileName. A saved
 * gallery image is then media-scanned, and a saved share image is handed to a share chooser. The
 * context and database helper are set in onCreate, and the pattern type is used in analytics
 * labels.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import evvolin.imagepicker.utils.MediaScanner;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.File;
import java.util.List;

import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.ui.ViewPagerFragmentLifeCycle;

/**
 * Subclasses supply the file name and the chart rendering, and this class handles permissions,
 * file placement, user feedback and sharing.
 */
public abstract class EvvoLinPatternFragment extends Fragment
        implements ViewPagerFragmentLifeCycle, EvvoLinPatternActivity.PatternDailyItemListener {
    private static final String TAG = "PatternFragment";

    /**
     * Shared database helper singleton, fetched in onCreate with the application context.
     */
    protected ActivityRecordDatabaseHelper mDbHelper;
    /**
     * Holds the application context, not the activity, so it can be kept past the host's lifetime.
     */
    protected Context mContext;

    protected EvvoLinPatternActivity mPatternActivity;
    /**
     * Set by subclasses through setPatternType and appended to analytics labels, so a value of 2
     * is logged as "PatternType2".
     */
    protected int mPatternType;

    protected boolean mIsVisibleOnScreen = false;
    protected boolean mIsDoingSync = false;
    protected boolean mNeedReloadData = false;

    /**
     * Exposes the saved file through a FileProvider content URI instead of a file path, so another
     * app can read it.
     */
    private void shareImage(String fileFullPath) {
        File imageFile = new File(fileFullPath);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");

        // The authority string must match a FileProvider declared in the app manifest, or
        // getUriForFile throws IllegalArgumentException.
        Uri uriShare = FileProvider.getUriForFile(
                getActivity(),
                "obvetra.application.evvolin.fileprovider",
                imageFile);

        // Lets the chosen receiving app read the content URI without holding storage permission
        // itself.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uriShare);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharing_pattern_title));

        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_image)));
    }


    protected int getPatternType() {
        return mPatternType;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException unless the host is a EvvoLinPatternActivity.
        mPatternActivity = (EvvoLinPatternActivity)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // SettingsUtil is initialized here so subclasses can use it from their own lifecycle
        // methods without setting it up again.
        SettingsUtil.initializeInstance(mContext = getActivity().getApplicationContext());
        mDbHelper = ActivityRecordDatabaseHelper.getInstance(mContext);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.time_pie_chart_menu, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The file name is taken from the click time, before any permission prompt, so a delayed
        // grant still uses the time of the tap.
        final String saveFileName = getSavedFileName(System.currentTimeMillis());

        switch (item.getItemId()) {
            case R.id.actionSaveToGallery: {

                PermissionListener permissionlistener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        Util.sendGAEvent(TAG, "SaveToGallery", "PatternType"+mPatternType);


                        String fullFilePath = Util.getSaveToGalleryDir(true) + File.separator + saveFileName;
                        // The subclass reports success as a boolean, and only that result decides
                        // which toast is shown and whether a media scan runs.
                        boolean isSavedSuccess = saveChartAsFile(fullFilePath);

                        if (isSavedSuccess) {
                            // The media scan makes the new file show up in gallery apps without
                            // waiting for a system rescan.
                            MediaScanner.newInstance(getActivity())
                                    .mediaScanning(fullFilePath);

                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.save_success), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.save_fail), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        // A denial only logs an analytics event, and no file is written.
                        Util.sendGAEvent(TAG, "PermissionDenied", "SaveToGallery");
                    }
                };

                TedPermission.with(getActivity())
                        .setPermissionListener(permissionlistener)
                        .setRationaleMessage(getString(R.string.permission_access_save_to_gallery))
                        .setDeniedMessage(getString(R.string.permission_access_denied_message))
                        .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .setGotoSettingButtonText(R.string.settings)
                        .check();

                return true;
            }

            case R.id.actionShare:
                PermissionListener permissionlistener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        Util.sendGAEvent(TAG, "Share", "PatternType"+mPatternType);
                        // Share images go to a separate share directory rather than the gallery
                        // directory, so this path does no media scan.
                        String fullFilePath = Util.getShareDir() + File.separator + saveFileName;
                        boolean isSavedSuccess = saveChartAsFile(fullFilePath);

                        if (isSavedSuccess) {
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.save_success), Toast.LENGTH_SHORT).show();
                            // The chooser is only opened after the file has been written, because
                            // the URI must point to an existing file.
                            shareImage(fullFilePath);
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.save_fail), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        Util.sendGAEvent(TAG, "PermissionDenied", "share");
                    }
                };

                TedPermission.with(getActivity())
                        .setPermissionListener(permissionlistener)
                        .setRationaleMessage(getString(R.string.permission_access_save_to_gallery))
                        .setDeniedMessage(getString(R.string.permission_access_denied_message))
                        .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .setGotoSettingButtonText(R.string.settings)
                        .check();

                return true;
            // Menu items not handled here fall through to the framework, which returns false
            // unless another handler consumes them.
            default:
                return super.onOptionsItemSelected(item);
        }

    }


    protected void setPatternType(int mPatternType) {
        this.mPatternType = mPatternType;
    }

    /**
     * Receives the click time in epoch milliseconds and returns only the file name, without a
     * directory, because the caller adds the directory.
     */
    protected abstract String getSavedFileName(long timestamp);

    /**
     * Must write the chart image to the given absolute path and return true only if the file was
     * written.
     */
    protected abstract boolean saveChartAsFile(String fullFilePath);

}
