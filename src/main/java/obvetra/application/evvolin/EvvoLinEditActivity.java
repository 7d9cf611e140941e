/*
 * Hosts a single record-editing fragment: onCreate reads the day count and the record from the
 * launching intent, builds the fragment with a copy of that record and the shared photo album
 * manager, and places it in the fragment area. onPostCreate colours and titles the toolbar from
 * the record type. Image picker results come back through onActivityResult and are passed to the
 * photo album manager, while the back key and toolbar navigation both end in the fragment's
 * doCancel.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import evvolin.imagepicker.ImagePicker;

import java.io.File;
import java.util.ArrayList;

import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.ui.thread.PhotoAlbumManager;

public class EvvoLinEditActivity extends BaseActivity {

    private static final String TAG = "EvvoLinEditActivity";

    private int mDays = 0;
    private DailyRecordItem mDailyRecordItem;

    private EvvoLinEditFragment mCurrentFragment;

    /**
     * Passes a clone of the record so the fragment edits its own copy; if cloning fails the error
     * is logged and the fragment gets only the day count. The same PhotoAlbumManager instance goes
     * to the fragment, so it must be created before this runs.
     */
    private EvvoLinEditFragment getFragment() {
        EvvoLinEditFragment fa = new EvvoLinEditFragment();

        Bundle args = new Bundle();
        args.putInt("days", mDays);

        try {
            if (mDailyRecordItem != null)
                args.putSerializable("DailyRecordItem", (DailyRecordItem)mDailyRecordItem.clone());
        } catch (CloneNotSupportedException e) {
            String log = "Error: " + Log.getStackTraceString(e);
            Log.e(TAG, log);
        }
        fa.setArguments(args);
        fa.setPhotoAlbumManager(mPhotoAlbumManager);

        return fa;
    }

    /**
     * Replaces whatever is in fragment_area and tags the fragment with its class name.
     */
    private void pushFragment(Fragment fa) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragment_area, fa, fa.getClass().getName());
        ft.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for request code 200 is handled; the first returned path
        // becomes the new temp image, the previous temp file is deleted first, and the path is
        // handed to PhotoAlbumManager.sendFinish.
        if (resultCode == Activity.RESULT_OK
                && requestCode == 200) {
            ArrayList<String> returnValue = data.getStringArrayListExtra(ImagePicker.getResultExtra());

            if (returnValue != null && returnValue.size() > 0) {
                if (tempImageFile != null && tempImageFile.exists()) {
                    tempImageFile.delete();
                    tempImageFile = null;
                }

                tempImageFile = new File(returnValue.get(0));

                String log = "cropped image = " + tempImageFile.getAbsolutePath() + " (len:" + tempImageFile.length() + ")";

                mPhotoAlbumManager.sendFinish(returnValue.get(0));
            }
        }
    }

    /**
     * 2000ms间隔内再按一次结束编辑
     */
    private long backKeyPressedTime = 0;

    /**
     * An open drawer is closed first. Otherwise the first press records the time and shows a
     * toast, and a second press within 2000 ms cancels the edit: a press at 10000 ms then one at
     * 11500 ms cancels, but a second press at 12500 ms only restarts the wait.
     */
    @Override
    public void onBackPressed() {
        if (getDrawerLayout().isDrawerOpen(Gravity.LEFT)) {
            getDrawerLayout().closeDrawer(Gravity.LEFT);
        } else {
            // 2 seconds calculation
            if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
                backKeyPressedTime = System.currentTimeMillis();
                Util.showToast(this, getString(R.string.press_back_key_once_more_to_finish_editing));
                return;
            }
            if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
                mCurrentFragment.doCancel();
                Util.cancelToast(this);
            }
        }
    }

    private Toolbar mToolbar;

    PhotoAlbumManager mPhotoAlbumManager;
    File tempImageFile = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContents(R.layout.evvolin_edit);
        setAdsContainer(R.id.ads_in);
        findViewById(R.id.adsLayout_out).setVisibility(View.GONE);

        // toolbar
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Created before getFragment, which hands this manager to the fragment.
        mPhotoAlbumManager = new PhotoAlbumManager(this, 3);

        // Get the intent and read the record to edit
        Intent intent = getIntent();
        mDays = intent.getIntExtra("days", 0);
        mDailyRecordItem = (DailyRecordItem)intent.getSerializableExtra("DailyRecordItem");

        mCurrentFragment = getFragment();
        pushFragment(mCurrentFragment);

        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void onDestroy() {
        // Removes the last picked image file so it does not outlive the activity.
        if (tempImageFile != null && tempImageFile.exists())
            tempImageFile.delete();

        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        ActivityRecordDatabaseHelper helper = ActivityRecordDatabaseHelper.getInstance(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without a record type the toolbar keeps its colour and gets the generic edit title; with
        // one, the type's colour from the database helper is applied to the toolbar and, on API 21
        // and above where setStatusBarColor exists, to the status bar, darkened first in dark
        // theme.
        if (mDailyRecordItem != null && !TextUtils.isEmpty(mDailyRecordItem.getType())) {
            int colorPrimary = helper.getColorByKey(this, mDailyRecordItem.getType());
            if (Util.isDarkTheme(getApplicationContext()))
                colorPrimary = Util.getColorDarker(colorPrimary, 0.1f);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setStatusBarColor(colorPrimary);
            }
            mToolbar.setBackgroundColor(colorPrimary);

            mToolbar.setTitle(helper.getStringByKey(this, mDailyRecordItem.getType()));
        } else {
            mToolbar.setTitle(getString(R.string.edit_record));
        }

        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCurrentFragment != null)
                    mCurrentFragment.doCancel();
            }
        });
    }

    @Override
    protected int getCurrentNavItemID() {
        return -1;
    }
}
