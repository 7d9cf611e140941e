/*
 * Statistics screen that shows one tab per entry in the user's ordered stat-button list, using a
 * non-swipeable ViewPager under a SlidingTabLayout. The tab list is read from DailyItemButtons in
 * setupTab, which runs in onPostCreate and again whenever the reorder screen returns RESULT_OK.
 * Before each rebuild, releaseFrags drops the old adapter and view bindings. The adapter maps
 * button ids to fragments: 100 is the daily stat, 101 is the feeding chart, and other ids use a
 * per-activity-type chart. Entry 200 switches on a settings icon in the tab strip instead of
 * adding a tab. Page changes call onResumeFragment and onPauseFragment on the pages, which
 * implement ViewPagerFragmentLifeCycle.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.db.LastEventInfo;
import obvetra.application.evvolin.model.DailyItemButtons;
import obvetra.application.evvolin.ui.NonSwipeableViewPager;
import obvetra.application.evvolin.ui.SlidingTabLayout;
import obvetra.application.evvolin.ui.ViewPagerFragmentLifeCycle;
import obvetra.application.evvolin.ui.ViewPagerFragmentPageChangeListener;

public class EvvoLinStatMainActivity extends BaseActivity
{
    private static final String TAG = "StatMainActivity";

    /**
     * Request code used to tell the tab-reorder result apart in onActivityResult.
     */
    private static final int REQUEST_CODE_FOR_SETTING = 100;

    SlidingTabLayout mSlidingTabLayout;
    NonSwipeableViewPager mViewPager = null;
    MyViewPagerAdapter mViewPagerAdapter = null;
    LinearLayout mlyEmptyView;
    private Toolbar mToolbar;

    /**
     * Ordered button list read in setupTab, used by both the adapter's titles and its getItem, so
     * the two stay aligned by index.
     */
    ArrayList<DailyItemButtons.DailyItemButton> mOrderedButton;

    /**
     * Shared by the settings icon in the tab strip and by the empty-state "add chart" view, and
     * both open the stat-tab reorder screen.
     */
    private View.OnClickListener mSettingButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = DailyItemReorderActivity.getIntentForStatTabOrder(EvvoLinStatMainActivity.this);
            startActivityForResult(intent, REQUEST_CODE_FOR_SETTING);
        }
    };


    /**
     * Builds the launch intent with the extras needed by the stat screens. SINGLE_TOP together
     * with REORDER_TO_FRONT brings back a running instance instead of stacking a new one.
     */
    public static Intent getIntent(Activity activity) {
        Intent intent = new Intent(activity, EvvoLinStatMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if(BackendUtil.isBirthdaySet()) {
            intent.putExtra("birth_millis", BackendUtil.getBirthdayCalendar().getTimeInMillis());
        } else {
            // With no birthday set, 0 is passed so the receiver always finds a long extra.
            intent.putExtra("birth_millis", 0L);
        }

        String babyId = BabyListManager.getInstance().getCurrentBabyId();
        LastEventInfo lastEvent = ActivityRecordDatabaseHelper.getInstance(activity.getApplicationContext())
                .getLastItemTime(babyId);

        // A read error only shows a toast, and the intent is still filled from whatever millis and
        // type lastEvent holds.
        if (lastEvent.hasError()) {
            Util.showToast(activity, activity.getString(R.string.error_while_reading_last_item));
        }

        intent.putExtra("last_item_millis", lastEvent.millis);
        intent.putExtra("last_item_type", lastEvent.type);
        return intent;
    }

    @Override
    protected int getCurrentNavItemID() {
        return R.id.stat;
    }


    /**
     * Detaches the adapter and tab strip from the pager before the references are cleared, so a
     * rebuild in setupTab starts from fresh bindings.
     */
    private void releaseFrags() {
        mViewPagerAdapter = null;

        if (mViewPager != null) {
            mViewPager.setAdapter(null);
            mViewPager = null;
        }

        if (mSlidingTabLayout != null) {
            mSlidingTabLayout.setViewPager(null);
            mSlidingTabLayout = null;
        }
    }


    private class MyViewPagerAdapter extends SlidingTabLayout.SlidingTabPagerAdapter {
        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);

            // Titles are added in list order. Only id 200 adds no title and instead turns on the
            // settings icon.
            if (mOrderedButton != null && mOrderedButton.size() > 0) {
                for (DailyItemButtons.DailyItemButton button : mOrderedButton) {
                    switch (button.buttonId) {
                        case 100:
                            addTitle(getString(button.resTitle));
                            break;

                        case 101:
                            addTitle(getString(button.resTitle));
                            break;

                        // the settings button takes no tab title
                        case 200:
                            setUseSetting(true);
                            setSettingResId(R.drawable.ic_settings_white_24dp);
                            setOnSettingClickListener(mSettingButtonClickListener);
                            break;

                        default:
                            addTitle(getString(button.resTitle));
                            break;

                    }
                }
            }
        }

        @Override
        public int getCount() {
            if (mOrderedButton != null && mOrderedButton.size() > 0) {
                // Counts one fewer page than the list size, so positions run from 0 to size-2 and
                // the last entry in the list is never requested as a page. A list of 4 buttons
                // gives 3 pages.
                return mOrderedButton.size() - 1;
            } else {
                return 0;
            }
        }


        @Override
        public Fragment getItem(int position) {
            Fragment result = null;
            // The position indexes mOrderedButton directly, matching the order in which the
            // constructor added titles.
            DailyItemButtons.DailyItemButton button = mOrderedButton.get(position);

            // 스탯 탭 뽑기
            switch (button.buttonId) {
                case 100:
                    result = EvvoLinNewDailyStatFragment.newInstance();
                    break;

                case 101:
                    result = EvvoLinFeedingStatChartFragment.newInstance();
                    break;

                // For id 200 no fragment is created, result stays null, and only the settings-icon
                // setup is reapplied.
                case 200:
                    setUseSetting(true);
                    setSettingResId(R.drawable.ic_settings_white_24dp);
                    setOnSettingClickListener(mSettingButtonClickListener);
                    break;

                default:
                    result = EvvoLinNewStatChartFragment.newInstance(button.activityType);
                    break;
            }

            return result;
        }

    }


    private void setupTab() {
        mOrderedButton = DailyItemButtons.getOrderedButtonsForStatTab(getApplicationContext());

        // An empty or null list shows the empty view with the "add chart" action instead of
        // building the pager.
        if (mOrderedButton != null && mOrderedButton.size() > 0) {
            mlyEmptyView.setVisibility(View.GONE);

            // Setup ViewPager
            mViewPager = (NonSwipeableViewPager) findViewById(R.id.view_pager);
            mViewPagerAdapter = new MyViewPagerAdapter(getSupportFragmentManager());
            mViewPager.setAdapter(mViewPagerAdapter);


            // Setup SlidingTabLayout
            mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
            mSlidingTabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
            mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.lightBlue));
            mSlidingTabLayout.setDistributeEvenly(false);
            mSlidingTabLayout.setViewPager(mViewPager);
            mSlidingTabLayout.setOnPageChangeListener(mViewPagerListener);

            // Called after the listener is attached so it starts from the first page.
            mViewPagerListener.init();
        } else {
            mlyEmptyView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Tabs are rebuilt only when the reorder screen reports a change, and a cancelled reorder
        // keeps the current pages.
        if (requestCode == REQUEST_CODE_FOR_SETTING && resultCode == RESULT_OK) {
            releaseFrags();
            setupTab();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

         // Start home activity
        if (savedInstanceState != null) {
            gotoHomeActivity(this);
        }

        inflateContents(R.layout.evvolin_stat_main);

        setAdsContainer(R.id.ads);

        // Toolbar 관련
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);


        // Clears cached pattern data in the sync manager each time the activity is created.
        ActivityRecordSyncManager.getInstance().clearPatternData();


        mlyEmptyView = (LinearLayout) findViewById(R.id.lyEmptyView);
        // Reuses the settings listener so the empty state opens the same reorder screen as the
        // settings icon.
        findViewById(R.id.lyAddChart).setOnClickListener(mSettingButtonClickListener);
    }


    @Override
    protected void onDestroy() {
        releaseFrags();
        super.onDestroy();
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mToolbar.setTitle(getString(R.string.daily_stat_graph));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show up arrow and set listener
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);

        // Tabs are built here, after the content inflated in onCreate exists, and releaseFrags
        // runs first so a repeated call does not leave old bindings in place.
        releaseFrags();
        setupTab();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    public ViewPagerFragmentPageChangeListener mViewPagerListener = new ViewPagerFragmentPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Pages are fetched from the adapter's cache, so a page that has not been created yet
            // gives null, which is logged to Firebase instead of being dereferenced.
            ViewPagerFragmentLifeCycle fragmentToShow = (ViewPagerFragmentLifeCycle) mViewPagerAdapter.getPageFragment(position);
            if (fragmentToShow != null) {
                fragmentToShow.onResumeFragment();
            } else {
                Bundle args = new Bundle();
                args.putString("where", "fragmentToShow = null at onPageSelected of StatMainActivity");
                FirebaseAnalytics.getInstance(getApplicationContext())
                        .logEvent("NullCheck2", args);
            }

            // The outgoing page is read through getCurrentPage() before super.onPageSelected runs,
            // and reselecting the same page does not pause it.
            if (position != getCurrentPage()) {
                ViewPagerFragmentLifeCycle fragmentToHide = (ViewPagerFragmentLifeCycle) mViewPagerAdapter.getPageFragment(getCurrentPage());
                if (fragmentToHide != null) {
                    fragmentToHide.onPauseFragment();
                }
            }

            super.onPageSelected(position);
        }
    };

}
