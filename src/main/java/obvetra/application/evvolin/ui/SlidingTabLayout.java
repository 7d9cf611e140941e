/*
 * Keeps a horizontally scrolling row of tabs in step with a ViewPager. setViewPager registers one
 * internal page listener and builds a tab view per adapter page, inflated from a custom layout or
 * a default TextView. Page events then go from the pager to that listener, which moves the
 * indicator in the inner TabStrip, scrolls the row and forwards the event to an optional outer
 * listener. The custom tab view and even distribution take effect only at the next setViewPager,
 * where tabs are built. The nested adapter tracks fragments by position and carries the optional
 * setting icon.
 */
package obvetra.application.evvolin.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Tab strip kept in step with a ViewPager: one tab per page titled by the adapter, a coloured
 * indicator under the selected tab that follows the page scroll, tap on a tab to show its page.
 * With a SlidingTabPagerAdapter that uses the setting entry, a trailing icon tab is added that calls
 * the adapter's setting listener instead of selecting a page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Sizes in dp; the setting width is also used as the lead kept before the tab the row scrolls
     * to.
     */
    private static final int INDICATOR_HEIGHT_DP = 3;
    private static final int TAB_PADDING_DP = 16;
    private static final int SETTING_TAB_WIDTH_DP = 48;

    /**
     * Pager adapter of the tabs. Page titles are added in page order with addTitle. The fragments
     * the pager currently holds are kept in fragments by position.
     */
    public static abstract class SlidingTabPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Filled in instantiateItem and emptied in destroyItem, so it holds only the pages
         * currently alive in the pager.
         */
        protected Map<Integer, Fragment> fragments = new HashMap<>();

        private final ArrayList<String> mTitles = new ArrayList<>();
        /**
         * The setting fields are read by SlidingTabLayout when the tabs are built, so set them
         * before setViewPager; the click listener is read only when the icon is tapped.
         */
        private boolean mUseSetting = false;
        private int mSettingResId = 0;
        private View.OnClickListener mSettingClickListener;

        public SlidingTabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Call once per page in page order before the tabs are built, because getPageTitle reads
         * the list directly by position.
         */
        public void addTitle(String title) {
            mTitles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment for the position, either one it already holds or
            // a new one, and it is recorded before being returned.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * The fragment of the page, or null while the pager has not created it.
         */
        public Fragment getPageFragment(int position) {
            return fragments.get(position);
        }

        public void setUseSetting(boolean useSetting) {
            mUseSetting = useSetting;
        }

        public void setSettingResId(int settingResId) {
            mSettingResId = settingResId;
        }

        public void setOnSettingClickListener(View.OnClickListener listener) {
            mSettingClickListener = listener;
        }
    }

    /**
     * A layout id of 0 means the default TextView tab is built.
     */
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private boolean mDistributeEvenly;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    /**
     * One listener instance, so setViewPager can remove exactly what it added from the previous
     * pager.
     */
    private final InternalViewPagerListener mInternalListener = new InternalViewPagerListener();

    private final TabStrip mTabStrip;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // fillViewport stretches the strip to the full width when the tabs are narrower, which
        // lets weighted tabs share that width.
        setFillViewport(true);

        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Tabs are inflated from layoutResId and titled through its TextView textViewId.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    /**
     * Indicator colour per tab position, repeating when there are fewer colours than tabs.
     */
    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * true gives every page tab the same share of the width.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    /**
     * Receives the page events of the attached ViewPager after the strip has followed them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    /**
     * Builds the tabs from the pager's adapter. null detaches the strip from its pager and removes
     * the tabs.
     */
    public void setViewPager(ViewPager viewPager) {
        // The old pager is unhooked and the old tabs dropped before the new pager is attached.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mInternalListener);
        }
        mTabStrip.removeAllViews();

        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(mInternalListener);
            populateTabStrip();
        }
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private TextView createDefaultTabView() {
        TextView textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(true);
        int padding = dpToPx(TAB_PADDING_DP);
        textView.setPadding(padding, 0, padding, 0);
        textView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return textView;
    }

    private void populateTabStrip() {
        // The pager must already have an adapter when setViewPager is called.
        final PagerAdapter adapter = mViewPager.getAdapter();

        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView tabTitleView;
            if (mTabViewLayoutId != 0) {
                // Inflating with mTabStrip as parent but not attaching gives the view LinearLayout
                // layout params, which the even-distribution cast below needs.
                tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
                tabTitleView = (TextView) tabView.findViewById(mTabViewTextViewId);
            } else {
                tabTitleView = createDefaultTabView();
                tabView = tabTitleView;
            }

            if (mDistributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                // Width 0 with weight 1 splits the width equally among the page tabs; the setting
                // tab keeps its fixed width.
                lp.width = 0;
                lp.weight = 1;
            }

            tabTitleView.setText(adapter.getPageTitle(i));
            // A final copy of the index is captured by the click listener.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // Initial selected state; onPageSelected updates it afterwards.
            tabView.setSelected(i == mViewPager.getCurrentItem());
            mTabStrip.addView(tabView);
        }

        // The setting tab goes after the page tabs, so its index equals the page count and paging
        // never selects it.
        if (adapter instanceof SlidingTabPagerAdapter && ((SlidingTabPagerAdapter) adapter).mUseSetting) {
            final SlidingTabPagerAdapter tabAdapter = (SlidingTabPagerAdapter) adapter;
            ImageView settingView = new ImageView(getContext());
            settingView.setImageResource(tabAdapter.mSettingResId);
            settingView.setScaleType(ImageView.ScaleType.CENTER);
            settingView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    tabAdapter.mSettingClickListener.onClick(v);
                }
            });
            mTabStrip.addView(settingView, new LinearLayout.LayoutParams(
                    dpToPx(SETTING_TAB_WIDTH_DP), ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // Places the indicator under the current page with no slide.
        mTabStrip.onViewPagerPageChanged(mViewPager.getCurrentItem(), 0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mViewPager != null) {
            // When the pager was set before the view was attached, the row is scrolled to the
            // current tab now.
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, float positionOffset) {
        int tabStripChildCount = mTabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = mTabStrip.getChildAt(tabIndex);
        // For example a 100px-wide tab at left 300 with offset 0.5 gives 350, before the 48dp lead
        // is taken off.
        int targetScrollX = selectedChild.getLeft() + (int) (positionOffset * selectedChild.getWidth());
        // Keeps the previous tab partly in view.
        if (tabIndex > 0 || positionOffset > 0) {
            // On the first tab at rest nothing is taken off, so the row scrolls to 0;
            // HorizontalScrollView limits the scroll to its content range.
            targetScrollX -= dpToPx(SETTING_TAB_WIDTH_DP);
        }
        scrollTo(targetScrollX, 0);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Last scroll state reported by the pager, read in onPageSelected.
         */
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = mTabStrip.getChildCount();
            // Ignores positions without a tab.
            if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
                return;
            }

            mTabStrip.onViewPagerPageChanged(position, positionOffset);

            scrollToTab(position, positionOffset);

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // The indicator is snapped here only while the pager is idle; during a drag or settle
            // onPageScrolled keeps moving it, and snapping here would make it jump ahead.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            // Every child, the setting tab included, gets a selected state, true only for the tab
            // of this page.
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                mTabStrip.getChildAt(i).setSelected(position == i);
            }

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

    /**
     * Row of tab views that draws the selection indicator under the selected tab, sliding towards
     * the next tab while the pager scrolls.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint mIndicatorPaint = new Paint();
        private final int mIndicatorHeight;
        /**
         * The colour used until setSelectedIndicatorColors is called.
         */
        private int[] mIndicatorColors = new int[]{0xFF33B5E5};

        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw unless this is false, and the indicator is drawn in
            // onDraw.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            mIndicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    INDICATOR_HEIGHT_DP, context.getResources().getDisplayMetrics());
        }

        void setSelectedIndicatorColors(int... colors) {
            mIndicatorColors = colors;
            invalidate();
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int childCount = getChildCount();
            // An empty colour array would make the modulo below divide by zero, so nothing is
            // drawn.
            if (childCount == 0 || mSelectedPosition >= childCount || mIndicatorColors.length == 0) {
                return;
            }

            View selectedTitle = getChildAt(mSelectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();

            if (mSelectionOffset > 0f && mSelectedPosition < childCount - 1) {
                View nextTitle = getChildAt(mSelectedPosition + 1);
                // Moves the indicator toward the next tab by the scroll offset; offset 0.25, this
                // tab 0 to 100 and the next 100 to 220 give 25 to 130.
                left = (int) (mSelectionOffset * nextTitle.getLeft() + (1.0f - mSelectionOffset) * left);
                right = (int) (mSelectionOffset * nextTitle.getRight() + (1.0f - mSelectionOffset) * right);
            }

            // Colours repeat by position; with 2 colours, tab 3 uses the second.
            mIndicatorPaint.setColor(mIndicatorColors[mSelectedPosition % mIndicatorColors.length]);
            int height = getHeight();
            // The indicator is drawn along the bottom edge of the strip.
            canvas.drawRect(left, height - mIndicatorHeight, right, height, mIndicatorPaint);
        }
    }
}
