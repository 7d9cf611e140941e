/*
 * Shows activity patterns as three swipeable tabs (24-hour, weekly and timeline) above a
 * horizontal row of toggle buttons that choose which daily items each pattern shows. A button
 * press changes the shared PatternHelper state for the current tab's pattern type, then refreshes
 * the button row, each page fragment (through MyViewPagerAdapter) and the "nothing selected" text.
 * Tab changes go through mViewPagerListener, which resumes the newly shown fragment and pauses the
 * one being left. onPause stores the current tab, and onResume restores it after a short delay,
 * using two flags to skip one early selection of page 0. A first-run guide chains two tooltips
 * behind a touch-blocking layer, which is hidden when the second tooltip closes.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import obvetra.application.evvolin.adapter.DailyItemPatternAdapter;
import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.DailyItemButtons;
import obvetra.application.evvolin.model.PatternHelper;
import obvetra.application.evvolin.ui.SlidingTabLayout;
import obvetra.application.evvolin.ui.ViewPagerFragmentLifeCycle;
import obvetra.application.evvolin.ui.ViewPagerFragmentPageChangeListener;

public class EvvoLinPatternActivity extends BaseActivity {
    private static final String TAG = "PatternActivity";

    /**
     * Ids for the two first-run tooltips, shown one after the other: the long-click hint first,
     * then the sync-button hint.
     */
    private static final int TOOLTIP_ID_LONG_CLICK = 102;
    private static final int TOOLTIP_ID_SYNC = 103;

    /**
     * Key in the "evvolin_pref" preferences that holds the last viewed tab's position (0 to 2).
     */
    private static final String PREF_KEY_LAST_USED_TAB = "patternLastViewTab";

    // Daily VIEW
    private RecyclerView        mDailyItemRecyclerView;
    private DailyItemPatternAdapter mDailyItemAdapter;

    private Toolbar mToolbar;

    PatternHelper mPatternHelper;

    // Pager
    ViewGroup mRootLayout = null;
    SlidingTabLayout mSlidingTabLayout;
    ViewPager mViewPager = null;
    MyViewPagerAdapter mViewPagerAdapter = null;

    /**
     * Starts true. onResume clears it when the tab to restore is page 0, and onPageSelected clears
     * it after it has skipped one page-0 selection.
     */
    private boolean mIgnoreCallingOnResumeFragmentForPage0 = true;
    /**
     * Lets only the first onResume set the skip flag again. A later resume with a restored tab
     * above 0 leaves the flag as it is.
     */
    private boolean mIsFirstResume = true;

    /**
     * Tab positions, which also serve as the pattern type passed to the button adapter. MAX_INDEX
     * is the number of tabs, used both by getCount and by the title loop.
     */
    private static class IndexOfPattern {
        static final int MAX_INDEX = 3;

        static final int DAILY = 0;
        static final int WEEKLY = 1;
        static final int TIMELINE = 2;

        /**
         * Maps a tab position to its title string. Callers in this file pass only 0 to
         * MAX_INDEX-1, so a case always matches.
         */
        static String getStringOfIndex(Context context, int which) {
            int idx = 0;
            switch (which) {
                case DAILY:
                    idx = R.string.pattern_of_24h;
                    break;
                case WEEKLY:
                    idx = R.string.pattern_of_week;
                    break;
                case TIMELINE:
                    idx = R.string.pattern_of_timeline;
                    break;
            }
            return context.getString(idx);
        }
    }

    /**
     * Each pager fragment is cast to this type in notifyChangedPatternButtons, so every page
     * fragment must implement it.
     */
    public interface PatternDailyItemListener {
        void onChangedPatternDailyItemButtons();
        void onToggleDailyItemButton(int buttonId, boolean enabled);
    }

    private void createDB(boolean forceRecreate) {
        ActivityRecordDatabaseHelper.getInstance(getApplicationContext()).createDatabase(forceRecreate);
    }

    /**
     * SINGLE_TOP together with REORDER_TO_FRONT brings an instance already in the task to the
     * front instead of stacking a new copy.
     */
    public static Intent getIntent(Activity parent) {
        Intent intent = new Intent(parent, EvvoLinPatternActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        return intent;
    }

    @Override
    protected int getCurrentNavItemID() {
        return R.id.pattern;
    }

    /**
     * Returns 0 (the daily tab) until a tab has been saved.
     */
    private int getLastUsedTabId() {
        return getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getInt(PREF_KEY_LAST_USED_TAB, 0);
    }

    private void setLastUsedTabId(int tabId) {
        getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).edit().putInt(PREF_KEY_LAST_USED_TAB, tabId).apply();
    }

    //////////////////////////////////
    // PATTERN
    //////////////////////////////////

    private void initTypeButtons() {
        // The adapter gets its own ArrayList. The button objects themselves are shared with the
        // list returned by DailyItemButtons.
        final ArrayList<DailyItemButtons.DailyItemButton> dailyItemButtons = DailyItemButtons.getOrderedButtonsForPattern(getApplicationContext());
        final ArrayList<DailyItemButtons.DailyItemButton> dailyItems = new ArrayList<>();

        dailyItems.addAll(dailyItemButtons);
        mDailyItemRecyclerView = findViewById(R.id.recycler_daily_item);
        mDailyItemRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.HORIZONTAL, false));

        mDailyItemAdapter = new DailyItemPatternAdapter(getApplicationContext(), dailyItems, R.layout.daily_item_toggle_style_white);
        mDailyItemAdapter.setOnItemClickLIstener(new DailyItemPatternAdapter.OnItemClickLIstener() {
            @Override
            public void onItemClick(View v, DailyItemButtons.DailyItemButton item) {
                // 201: button that links the pattern types
                if (item.buttonId == 201){
                    // Linking only flips the helper's link state and shows a toast for the new
                    // state. Unlike other buttons, this branch does not notify the page fragments.
                    mPatternHelper.toggleLinkOtherPatternType(mDailyItemAdapter.getCurrentPatternType());
                    if (mPatternHelper.isLinkOtherPatternType()) {
                        Util.showToast(EvvoLinPatternActivity.this, getString(R.string.tr_pattern_toggleButtonsSynced));
                    } else {
                        Util.showToast(EvvoLinPatternActivity.this, getString(R.string.tr_pattern_toggleButtonsNotSynced));
                    }
                } else {
                    // Any other button flips its enabled state for the current tab's pattern type,
                    // then the helper and every page fragment are told to redraw.
                    mPatternHelper.toggleEnabled(mDailyItemAdapter.getCurrentPatternType(), item.buttonId);
                    mPatternHelper.notifyDatasetChanged();
                    mViewPagerAdapter.notifyChangedPatternButtons();
                }

                // Both branches redraw the button row and recheck the empty-state text, because
                // the enabled set may now be empty.
                mDailyItemAdapter.notifyDataSetChanged();

                updateEmptyViewStates();
            }

            @Override
            public boolean onLongItemClick(View view, DailyItemButtons.DailyItemButton item) {
                // Long press works as a solo switch. Example with A, B and C all enabled:
                // long-pressing B leaves only B on, and long-pressing B again turns A, B and C
                // back on. Returning true consumes the press, so no normal click follows.
                if (mPatternHelper.isAllDisabledExceptMe(mDailyItemAdapter.getList(), mDailyItemAdapter.getCurrentPatternType(), item.buttonId)) {
                    mPatternHelper.setAllEnabled(mDailyItemAdapter.getList(), mDailyItemAdapter.getCurrentPatternType());
                } else {
                    mPatternHelper.setAllDiabledExceptMe(mDailyItemAdapter.getList(), mDailyItemAdapter.getCurrentPatternType(), item.buttonId);
                }
                mViewPagerAdapter.notifyChangedPatternButtons();
                mDailyItemAdapter.notifyDataSetChanged();

                updateEmptyViewStates();

                return true;
            }
        });
        mDailyItemRecyclerView.setAdapter(mDailyItemAdapter);

        // wait for showing tooltip
        final ViewTreeObserver observer = mDailyItemRecyclerView.getViewTreeObserver();
        // One-shot listener: it runs on the first layout pass, when the row has real width and
        // height, and then removes itself.
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // From Android Q on, the whole button row is excluded from system edge
                    // gestures, so horizontal swipes across the row scroll it instead of being
                    // taken as a back gesture.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Rect lastVisibleBoundsRect = new Rect();
                        List<Rect> rects = Collections.singletonList(lastVisibleBoundsRect);
                        lastVisibleBoundsRect.set(
                                0,
                                0,
                                mDailyItemRecyclerView.getWidth(),
                                mDailyItemRecyclerView.getHeight());

                        mDailyItemRecyclerView.setSystemGestureExclusionRects(rects);
                    }

                    // The long-click tooltip is shown only after layout, so the views it anchors
                    // to are measured.
                    if (mPatternHelper.isNeedInfoView()) {
                        showTooltipLongClick();
                    }

                    mDailyItemRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        // While the first-run guide is pending, the blocking layer stays visible until the second
        // tooltip closes, and the row starts at its first button.
        if (mPatternHelper.isNeedInfoView()) {
            findViewById(R.id.touchBlockingLayer).setVisibility(View.VISIBLE);
            mDailyItemRecyclerView.scrollToPosition(0);
        }
    }


    /**
     * Shows the error text when no button is checked for the adapter's current pattern type.
     * Relies on mDailyItemAdapter having been set in initTypeButtons.
     */
    private void updateEmptyViewStates() {
        final TextView tvNoneSelected = findViewById(R.id.tvErrorNotSelectedDailyButtons);
        if (mPatternHelper != null && tvNoneSelected != null) {
            tvNoneSelected.setVisibility((mPatternHelper.isNoneChecked(mDailyItemAdapter.getCurrentPatternType())) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContents(R.layout.evvolin_pattern);
        setAdsContainer(R.id.ads);

        // Holds the enabled and link state for each pattern type. The button handlers change it,
        // and the empty-state check reads it.
        mPatternHelper = PatternHelper.getInstance(this);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActivityRecordSyncManager.getInstance().clearPatternData();

        // init pager
        mRootLayout = findViewById(R.id.rootView);

        mViewPagerAdapter = new MyViewPagerAdapter(this.getSupportFragmentManager());
        mViewPager = findViewById(R.id.view_pager);
        // With three pages, a limit of 2 keeps every page in memory once created, since both other
        // pages are within two positions of any page.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mViewPagerAdapter);

        // init tab
        mSlidingTabLayout = findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.lightBlue));
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setViewPager(mViewPager);
        // Page changes from swiping or tab taps reach mViewPagerListener through the tab layout.
        mSlidingTabLayout.setOnPageChangeListener(mViewPagerListener);

        // Called last because the click handlers use mPatternHelper and mViewPagerAdapter, which
        // must already be set.
        initTypeButtons();
    }

    @Override
    protected void onDestroy() {
        // Fields are nulled so the delayed runnable posted in onResume finds mViewPager null and
        // does nothing if it runs after destruction.
        mViewPagerAdapter = null;
        mViewPager.setAdapter(null);
        mViewPager = null;
        mSlidingTabLayout.setViewPager(null);
        mSlidingTabLayout = null;

        super.onDestroy();
    }

    /**
     * Position doubles as the pattern type, so the button row shows the enabled states of the
     * newly shown tab.
     */
    public void onPatternTypeChanged(int position) {
        if (mDailyItemAdapter != null) {
            mDailyItemAdapter.setCurrentPatternType(position);
            mDailyItemAdapter.notifyDataSetChanged();
        }
        
        if (mPatternHelper != null) {
            mPatternHelper.notifyDatasetChanged();
        }

        updateEmptyViewStates();
    }

    @Override
    protected void onPause() {
        // The tab is saved before the database is closed, so the next onResume can restore it.
        setLastUsedTabId(mViewPager.getCurrentItem());

        SQLiteDatabase db = ActivityRecordDatabaseHelper.getInstance(getApplicationContext()).getReadableDb();
        if (db != null && db.isOpen())
            db.close();
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        mToolbar.setTitle(getString(R.string.pattern_and_interval));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume because onPause closes the readable database.
        createDB(false);

        final int lastUsedTab = getLastUsedTabId();
        final int fLastUsedTabId;
        // Only a saved tab from 1 to getCount()-1 is restored; anything else falls back to 0.
        // Example: a saved 2 with a count of 3 restores tab 2 and, on the first resume, keeps the
        // skip flag set; a saved 5 becomes 0 and clears the flag.
        if (lastUsedTab > 0 && lastUsedTab < mViewPagerAdapter.getCount()) {
            fLastUsedTabId = lastUsedTab;
            if (mIsFirstResume) {
                mIgnoreCallingOnResumeFragmentForPage0 = true;
            }
        } else {
            mIgnoreCallingOnResumeFragmentForPage0 = false;
            fLastUsedTabId = 0;
        }
        // Switches tab 10 ms later and then syncs the buttons to that tab. The null checks cover
        // an activity destroyed before the runnable runs.
        mViewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mViewPager != null && mViewPagerListener != null) {
                    mViewPager.setCurrentItem(fLastUsedTabId);
                    EvvoLinPatternActivity.this.onPatternTypeChanged(fLastUsedTabId);
                }
            }
        },10);

        // From here on, resumes do not set the skip flag again.
        mIsFirstResume = false;

        // Uses the adapter's current type right away; the delayed runnable checks again after the
        // tab switch, through onPatternTypeChanged.
        updateEmptyViewStates();
    }

    //////////////////////////////////
    // ViewPager
    //////////////////////////////////

    public ViewPagerFragmentPageChangeListener mViewPagerListener = new ViewPagerFragmentPageChangeListener() {
        // Resumes the newly selected page's fragment and pauses the one being left. The pause is
        // done before super.onPageSelected is handed the new position.
        @Override
        public void onPageSelected(int newPosition) {
            // Skip the first selection of page 0 once when another tab is restored
            if (newPosition == 0 && mIgnoreCallingOnResumeFragmentForPage0) {
                mIgnoreCallingOnResumeFragmentForPage0 = false;
                return;
            }

            // A missing fragment is not resumed; instead an analytics event named "NullCheck2"
            // records where it happened.
            ViewPagerFragmentLifeCycle selectedFragment = (ViewPagerFragmentLifeCycle) mViewPagerAdapter.getPageFragment(newPosition);
            if (selectedFragment != null) {
                selectedFragment.onResumeFragment();
            } else {
                /* **************************************
                 * FIREBASE LOG
                 * **************************************/
                {
                    Bundle params = new Bundle();
                    params.putString("where", "fragmentToShow = null at onPageSelected of PatternActivity");
                    FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("NullCheck2", params);
                }
            }

            // Selecting the page already current pauses nothing.
            if (newPosition != getCurrentPage()) {
                ViewPagerFragmentLifeCycle fragmentToHide = (ViewPagerFragmentLifeCycle) mViewPagerAdapter.getPageFragment(getCurrentPage());
                if (fragmentToHide != null) {
                    fragmentToHide.onPauseFragment();
                }
            }
            super.onPageSelected(newPosition);
        }
    };

    /**
     * Builds one fragment per tab position. The titles are added in the constructor in the same
     * index order.
     */
    private class MyViewPagerAdapter extends SlidingTabLayout.SlidingTabPagerAdapter {

        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);

            // Add tabs.
            for (int i = 0; i < IndexOfPattern.MAX_INDEX; ++i) {
                final String title = IndexOfPattern.getStringOfIndex(getApplicationContext(), i);
                switch (i) {
                    case IndexOfPattern.DAILY:
                        addTitle(title);
                        break;
                    case IndexOfPattern.WEEKLY:
                        addTitle(title);
                        break;
                    case IndexOfPattern.TIMELINE:
                        addTitle(title);
                        break;
                }
            }
        }

        @Override
        public Fragment getItem(int i) {
            // A position outside 0 to 2 yields null.
            Fragment fragment = null;
            switch (i) {
                case IndexOfPattern.DAILY:
                    fragment = EvvoLinNewTimePieFragment.newInstance();
                    break;
                case IndexOfPattern.WEEKLY:
                    fragment = EvvoLinWeekTimeFragment.newInstance();
                    break;
                case IndexOfPattern.TIMELINE:
                    fragment = EvvoLinIntervalFragment.newInstance();
                    break;
            }
            return fragment;
        }

        /**
         * Tells every fragment held in the base adapter's map that the button selection changed.
         * Null entries are skipped.
         */
        public void notifyChangedPatternButtons() {
            if (fragments != null) {
                Set<Integer> keys = fragments.keySet();
                for (Integer key : keys) {
                    PatternDailyItemListener listener = (PatternDailyItemListener) fragments.get(key);
                    if (listener != null) {
                        listener.onChangedPatternDailyItemButtons();
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return IndexOfPattern.MAX_INDEX;
        }
    }

    //////////////////////////////////
    // TOOLTIP
    //////////////////////////////////

    private void showTooltipLongClick() {
        // First step of the guide. Any touch closes the tooltip and is consumed; it is shown after
        // 100 ms and only reacts to touches after 2000 ms.
        View anchor = findViewById(R.id.tooltipAnchorLeft);

        Tooltip.TooltipView toolTipView = Tooltip.make(this,
                new Tooltip.Builder(TOOLTIP_ID_LONG_CLICK)
                        .withStyleId(R.style.ToolTipAltStyle)
                        .maxWidth((int) Util.dpToPx(getApplicationContext(), 300))
                        .anchor(anchor, Tooltip.Gravity.BOTTOM)
                        .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_CONSUME, 0)
                        .showDelay(100)
                        .fadeDuration(500)
                        .activateDelay(2000)
                        .text(getString(R.string.tr_pattern_longTouchTip))
                        .withArrow(true)
                        .withOverlay(false)
                        .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                        .withCallback(new Tooltip.Callback() {
                            @Override
                            public void onTooltipClose(Tooltip.TooltipView tv, boolean fromUser, boolean containsTouch) {
                                // Only a close by the user moves the guide on: the row scrolls to
                                // its last button, and the sync tooltip is posted to run after
                                // this callback returns.
                                if (fromUser) {
                                    mDailyItemRecyclerView.smoothScrollToPosition(mDailyItemAdapter.getItemCount()-1);
                                    mDailyItemRecyclerView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTooltipSyncButton();
                                        }
                                    }, 0);
                                }
                            }

                            @Override
                            public void onTooltipFailed(Tooltip.TooltipView view) {
                            }

                            @Override
                            public void onTooltipHidden(Tooltip.TooltipView tv) {

                            }

                            @Override
                            public void onTooltipShown(Tooltip.TooltipView tv) {

                            }
                        })
                        .build()
        );
        toolTipView.show();
    }

    /**
     * Second and last step of the guide, anchored to the right-hand anchor view.
     */
    private void showTooltipSyncButton() {
        View anchor = findViewById(R.id.tooltipAnchorRight);
        Tooltip.TooltipView toolTipView = Tooltip.make(this,
                new Tooltip.Builder(TOOLTIP_ID_SYNC)
                        .anchor(anchor, Tooltip.Gravity.BOTTOM)
                        .withStyleId(R.style.ToolTipAltStyle)
                        .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_CONSUME, 0)
                        .text(getResources().getString(R.string.tr_pattern_toggleSyncButtonTip))
                        .maxWidth((int) Util.dpToPx(getApplicationContext(), 300))
                        .showDelay(100)
                        .fadeDuration(500)
                        .activateDelay(2000)
                        .withArrow(true)
                        .withOverlay(false)
                        .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                        .withCallback(new Tooltip.Callback() {
                            @Override
                            public void onTooltipClose(Tooltip.TooltipView view, boolean fromUser, boolean containsTouch) {
                                // Runs on any close, not only a user close, and ends the guide:
                                // the blocking layer goes away and the helper records that the
                                // guide was shown.
                                findViewById(R.id.touchBlockingLayer).setVisibility(View.GONE);

                                mPatternHelper.setShowInfoViewDone();
                            }

                            @Override
                            public void onTooltipFailed(Tooltip.TooltipView view) {
                            }

                            @Override
                            public void onTooltipHidden(Tooltip.TooltipView view) {

                            }

                            @Override
                            public void onTooltipShown(Tooltip.TooltipView view) {

                            }
                        })
                        .build()
        );
        toolTipView.show();
    }

}
