/*
 * Shows the growth guide page for one month of a baby's age: newInstance packs the month, toolbar
 * height and header height into arguments, onCreate reads them back, and onCreateView inflates the
 * layout, pads the scroll view below the header and fills the text views. Per-month text comes
 * from string-array resources, while the four weight and height figures come from the parallel
 * tables below, indexed by the same month. When the host activity implements the toolbar and
 * scroll callback interfaces, the page reports its scrolling to it and, on resume or when shown,
 * adjusts its scroll so the content fits a hidden toolbar.
 */
package obvetra.application.evvolin;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import obvetra.application.evvolin.babytimescrollview.ObservableScrollView;
import obvetra.application.evvolin.babytimescrollview.ObservableScrollViewCallbacks;
import obvetra.application.evvolin.babytimescrollview.ToolbarStateCallbacks;

public class EvvoLinDaysFragment extends Fragment {
    private final String TAG = "EvvoLinDaysFragment";

    private static final String ARG_MONTH = "arg_days_month";
    private static final String ARG_TOOLBAR_HEIGHT = "arg_toolbar_height";
    private static final String ARG_HEADER_HEIGHT = "arg_header_height";

    private int mMonth = 0;
    private int mToolbarHeight = 0;
    private int mHeaderHeight = 0;

    private View mRootView;

    private ObservableScrollView mScrollView;

    private TextView tvDetailBodyInfo;
    private TextView tvDetailTips;
    private TextView tvDetailNursing;
    private TextView tvDetailSleep;
    private TextView tvVaccineNecessary;
    private TextView tvVaccineSelect;

    private TextView tvTitleSleep;

    private TextView tvBoyWeight; // boy weight
    private TextView tvBoyHeight; // boy height
    private TextView tvGirlWeight; // girl weight
    private TextView tvGirlHeight; // girl height

    /**
     * The four tables each hold 24 entries, one per month from 0 to 23; from index 12 on, values
     * repeat in runs of three, so months 12-14 share one figure, 15-17 the next, and so on.
     * setGrowthInfoFromMonth indexes them directly, so the month must lie in 0..23.
     */
    double[] boyHeight = {50.12, 57.70, 60.90, 63.47, 65.65, 67.56, 69.27, 70.83, 72.26, 73.60, 74.85, 76.03,
            78.22, 78.22, 78.22, 81.15, 81.15, 81.15, 83.77, 83.77, 83.77, 86.15, 86.15, 86.15};
    double[] girlHeight = {49.35, 56.65, 59.76, 62.28, 64.42, 66.31, 68.01, 69.56, 70.99, 72.33, 73.58, 74.76,
            76.96,76.96,76.96, 79.91,79.91,79.91, 82.55, 82.55, 82.55, 84.97, 84.97, 84.97};

    double[] boyWeight = {3.41, 5.68, 6.45, 7.04, 7.54, 7.97, 8.36, 8.71, 9.04, 9.34, 9.63, 9.90,
            10.41, 10.41, 10.41, 11.10, 11.10, 11.10, 11.74, 11.74, 11.74, 12.33, 12.33, 12.33};
    double[] girlWeight = {3.29, 5.37, 6.08, 6.64, 7.10, 7.51, 7.88, 8.21, 8.52, 8.81, 9.09, 9.35,
            9.84, 9.84, 9.84, 10.51, 10.51, 10.51, 11.13, 11.13, 11.13, 11.70, 11.70, 11.70};

    public EvvoLinDaysFragment() {
        // Required empty public constructor
    }

    /**
     * When the activity says its toolbar is hidden and the view is scrolled less than the toolbar
     * height, jumps the scroll to exactly that height; with a 56-pixel toolbar and scrollY 20 it
     * becomes 56, while scrollY 80 or a visible toolbar leaves it alone. It uses mScrollView, so
     * it must not run before onCreateView.
     */
    private void fitScrollToToolbar() {
        FragmentActivity fa = getActivity();
        if (fa instanceof ToolbarStateCallbacks && Build.VERSION.SDK_INT >= 14) {
            ToolbarStateCallbacks tb = (ToolbarStateCallbacks)fa;
            boolean isHidden = tb.isToolbarHidden();
            int scrollY = mScrollView.getScrollY();

            if (isHidden) {
                if (scrollY < mToolbarHeight)
                    mScrollView.setScrollY(mToolbarHeight);
            }
        }
    }

    /**
     * Reposts itself to the scroll view's queue until getMaxScrollAmount is positive, so the fit
     * is not attempted while the view still reports zero.
     */
    private final Runnable mFitScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScrollView.getMaxScrollAmount() > 0) {
                fitScrollToToolbar();
            } else {
                mScrollView.post(mFitScrollRunnable);
            }
        }
    };

    /**
     * Pushes the content down by the header height through the top padding while keeping the other
     * three paddings, then registers the host activity for scroll callbacks only if it implements
     * ObservableScrollViewCallbacks.
     */
    private void initScrollView() {
        mScrollView = (ObservableScrollView)mRootView.findViewById(R.id.scroll_view);
        mScrollView.setPadding(
                mScrollView.getPaddingLeft(), mHeaderHeight,
                mScrollView.getPaddingRight(), mScrollView.getPaddingBottom());
        FragmentActivity fa = getActivity();
        if (fa instanceof ObservableScrollViewCallbacks && Build.VERSION.SDK_INT >= 14) {
            ObservableScrollViewCallbacks oscr = (ObservableScrollViewCallbacks)fa;
            mScrollView.addCallbacks(oscr);
        }
    }

    /**
     * The values travel in the argument bundle, which the framework keeps when it recreates the
     * fragment, and onCreate reads them back from there.
     */
    static EvvoLinDaysFragment newInstance(int month, int toolbarHeight, int headerHeight) {
        EvvoLinDaysFragment f = new EvvoLinDaysFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_MONTH, month);
        args.putInt(ARG_TOOLBAR_HEIGHT, toolbarHeight);
        args.putInt(ARG_HEADER_HEIGHT, headerHeight);
        f.setArguments(args);

        return f;
    }

    /**
     * Picks one string array per month bracket: each month below 12 has its own array, 12 to 17
     * share growth_month_12, and 18 or more use growth_month_18, so month 14 shows
     * growth_month_12. The chosen array must have at least six entries, mapped in order to body
     * info, tips, nursing, sleep, required vaccines and optional vaccines.
     */
    private void setDetailStringsFromMonth(int month) {
        String[] arr = null;
        if (month < 1) // 0-1个月
            arr = getResources().getStringArray(R.array.growth_month_0);
        else if (month < 2) // 1-2个月
            arr = getResources().getStringArray(R.array.growth_month_1);
        else if (month < 3) // 2-3个月
            arr = getResources().getStringArray(R.array.growth_month_2);
        else if (month < 4) // 3-4个月
            arr = getResources().getStringArray(R.array.growth_month_3);
        else if (month < 5) // 4-5个月
            arr = getResources().getStringArray(R.array.growth_month_4);
        else if (month < 6) // 5-6个月
            arr = getResources().getStringArray(R.array.growth_month_5);
        else if (month < 7) // 6-7个月
            arr = getResources().getStringArray(R.array.growth_month_6);
        else if (month < 8) // 7-8个月
            arr = getResources().getStringArray(R.array.growth_month_7);
        else if (month < 9) // 8-9个月
            arr = getResources().getStringArray(R.array.growth_month_8);
        else if (month < 10) // 9-10个月
            arr = getResources().getStringArray(R.array.growth_month_9);
        else if (month < 11) // 10-11个月
            arr = getResources().getStringArray(R.array.growth_month_10);
        else if (month < 12) // 11-12个月
            arr = getResources().getStringArray(R.array.growth_month_11);
        else if (month < 18) // 12-18个月
            arr = getResources().getStringArray(R.array.growth_month_12);
        else // > 18个月
            arr = getResources().getStringArray(R.array.growth_month_18);
        if (arr != null) {
            tvDetailBodyInfo.setText(arr[0]);
            tvDetailTips.setText(arr[1]);
            tvDetailNursing.setText(arr[2]);
            tvDetailSleep.setText(arr[3]);
            tvVaccineNecessary.setText(arr[4]);
            tvVaccineSelect.setText(arr[5]);
        } else {
            tvDetailBodyInfo.setText(getString(R.string.no_information));
            tvDetailTips.setText(getString(R.string.no_information));
            tvDetailNursing.setText(getString(R.string.no_information));
            tvDetailSleep.setText(getString(R.string.no_information));
            tvVaccineNecessary.setText(getString(R.string.no_information));
            tvVaccineSelect.setText(getString(R.string.no_information));
        }
    }

    /**
     * Formats each table value with a shared weight or height format string; month 3, for example,
     * shows boyWeight 7.04 and girlHeight 62.28.
     */
    private void setGrowthInfoFromMonth(int month) {
        tvBoyWeight.setText(String.format(getString(R.string.growth_days_weight), boyWeight[month]));
        tvBoyHeight.setText(String.format(getString(R.string.growth_days_height), boyHeight[month]));
        tvGirlWeight.setText(String.format(getString(R.string.growth_days_weight), girlWeight[month]));
        tvGirlHeight.setText(String.format(getString(R.string.growth_days_height), girlHeight[month]));
    }

    /**
     * Shows the sleep title and text only for months below 12; for month 12 and above both are
     * GONE, though setDetailStringsFromMonth still fills the text.
     */
    private void setInformationFromMonth(int month) {
        setGrowthInfoFromMonth(month);

        if (month < 12) {
            tvTitleSleep.setVisibility(View.VISIBLE);
            tvDetailSleep.setVisibility(View.VISIBLE);
        } else {
            tvTitleSleep.setVisibility(View.GONE);
            tvDetailSleep.setVisibility(View.GONE);
        }

        setDetailStringsFromMonth(month);
    }

    /**
     * Missing arguments fall back to month 0 and zero heights, so the page then shows the first
     * month with no header padding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMonth = getArguments().getInt(ARG_MONTH, 0);
            mToolbarHeight = getArguments().getInt(ARG_TOOLBAR_HEIGHT, 0);
            mHeaderHeight = getArguments().getInt(ARG_HEADER_HEIGHT, 0);
        } else {
            mMonth = 0;
            mToolbarHeight = 0;
            mHeaderHeight = 0;
        }

        // Menu
        setHasOptionsMenu(true);

        // Settings
        SettingsUtil.initializeInstance(getActivity());
    }

    /**
     * Order matters here: mRootView must exist before initScrollView looks up the scroll view, and
     * every text view must be found before setInformationFromMonth writes to them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.evvolin_days, container, false);

        initScrollView();

        tvDetailBodyInfo = (TextView)mRootView.findViewById(R.id.tvDetailBodyInfo);
        tvDetailTips = (TextView)mRootView.findViewById(R.id.tvDetailTips);
        tvDetailNursing = (TextView)mRootView.findViewById(R.id.tvDetailNursing);
        tvDetailSleep = (TextView)mRootView.findViewById(R.id.tvDetailSleep);
        tvVaccineNecessary = (TextView)mRootView.findViewById(R.id.tvVaccineNecessary);
        tvVaccineSelect = (TextView)mRootView.findViewById(R.id.tvVaccineSelect);

        tvTitleSleep = (TextView)mRootView.findViewById(R.id.tvTitleSleep);

        tvBoyWeight = (TextView)mRootView.findViewById(R.id.tvBoyWeight);
        tvBoyHeight = (TextView)mRootView.findViewById(R.id.tvBoyHeight);
        tvGirlHeight = (TextView)mRootView.findViewById(R.id.tvGirlHeight);
        tvGirlWeight = (TextView)mRootView.findViewById(R.id.tvGirlWeight);

        setInformationFromMonth(mMonth);

        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Posts the fit runnable rather than calling fitScrollToToolbar directly, so the fit runs from
     * the view's queue instead of inside onResume.
     */
    @Override
    public void onResume() {
        super.onResume();

        mScrollView.post(mFitScrollRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The getView check skips the fit when the hint arrives before onCreateView has created the
     * scroll view.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && getView() != null)
            fitScrollToToolbar();
    }
}
