package obvetra.application.evvolin;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Calendar;

import obvetra.application.evvolin.babytimescrollview.ObservableScrollViewCallbacks;
import obvetra.application.evvolin.babytimescrollview.ToolbarStateCallbacks;
import obvetra.application.evvolin.backend.api.BackendUtil;

/**
 * Month information pages: one EvvoLinDaysFragment per month of age, swiped in a ViewPager. The
 * header (toolbar and month title) lies over the pages; it slides the toolbar away while a page
 * is scrolled down and brings it back when the page is scrolled up.
 */
public class EvvoLinDaysActivity extends BaseActivity implements ObservableScrollViewCallbacks,
        ToolbarStateCallbacks {

    private static final String TAG = "EvvoLinDaysActivity";

    /**
     * Months 0 to 23, the range of the weight and height tables of EvvoLinDaysFragment.
     */
    static final int MONTH_COUNT = 24;

    private Toolbar mToolbar;
    private View mHeader;
    private TextView mTvMonthTitle;
    private ViewPager mViewPager;

    private int mToolbarHeight;
    private int mHeaderHeight;
    private boolean mToolbarHidden = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContents(R.layout.evvolin_days_activity);

        setAdsContainer(R.id.ads);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(R.string.month_info_title);

        mHeader = findViewById(R.id.header);
        mTvMonthTitle = (TextView) findViewById(R.id.tvMonthTitle);

        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, tv, true)) {
            mToolbarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        mHeaderHeight = mToolbarHeight + getResources().getDimensionPixelSize(R.dimen.evvolin_days_month_bar_height);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(new MonthPagerAdapter());
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setMonthTitle(position);
            }
        });

        int month = getCurrentMonthOfBaby();
        mViewPager.setCurrentItem(month, false);
        setMonthTitle(month);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
    }

    @Override
    protected int getCurrentNavItemID() {
        return R.id.nav_month_info;
    }

    private void setMonthTitle(int month) {
        mTvMonthTitle.setText(getString(R.string.n_months, month));
    }

    /**
     * The page of the current baby's age in whole months, 0 without a birthday and at most the
     * last page.
     */
    private int getCurrentMonthOfBaby() {
        if (!BackendUtil.isBirthdaySet()) {
            return 0;
        }
        Calendar birth = BackendUtil.getBirthdayCalendar();
        Calendar today = Calendar.getInstance();

        int months = (today.get(Calendar.YEAR) - birth.get(Calendar.YEAR)) * 12
                + today.get(Calendar.MONTH) - birth.get(Calendar.MONTH);
        // A month counts only once its day of month is reached; for example born on the 20th,
        // on the 19th of the next month the baby is still in month 0.
        if (today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) {
            months--;
        }

        if (months < 0) {
            return 0;
        }
        return Math.min(months, MONTH_COUNT - 1);
    }

    /**
     * Scrolling down past the toolbar hides it; any scroll up shows it again.
     */
    @Override
    public void onScrollChanged(int scrollY, int oldScrollY) {
        if (scrollY > oldScrollY && scrollY > mToolbarHeight) {
            hideToolbar();
        } else if (scrollY < oldScrollY) {
            showToolbar();
        }
    }

    @Override
    public boolean isToolbarHidden() {
        return mToolbarHidden;
    }

    private void hideToolbar() {
        if (mToolbarHidden) {
            return;
        }
        mToolbarHidden = true;
        mHeader.animate().translationY(-mToolbarHeight).setDuration(200).start();
    }

    private void showToolbar() {
        if (!mToolbarHidden) {
            return;
        }
        mToolbarHidden = false;
        mHeader.animate().translationY(0).setDuration(200).start();
    }

    private class MonthPagerAdapter extends FragmentStatePagerAdapter {

        MonthPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            return EvvoLinDaysFragment.newInstance(position, mToolbarHeight, mHeaderHeight);
        }

        @Override
        public int getCount() {
            return MONTH_COUNT;
        }
    }
}
