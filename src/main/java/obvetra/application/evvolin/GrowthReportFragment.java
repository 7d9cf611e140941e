/*
 * Shows a growth report that compares the current baby with a matched group: a weight line chart,
 * a status verdict, feeding, sleep and diaper statistics, and a feeding-rate graph. On resume it
 * reads the current baby from BabyListManager, then runSync asks ActivityRecordSyncManager for a
 * GroupingBabySummary. onSuccess stores that summary, analyzeStatus turns it into mStatus and the
 * last-day weights, and refreshUI pushes those shared fields into every view. The flags
 * mIsGrowthDataSynced and mIsFeedbackDialogShown decide whether a resume resyncs, only redraws or
 * does nothing, and the scroll listener also uses them to offer a feedback dialog once the user
 * reaches the bottom. The mother-milk speed is a user setting kept in SharedPreferences as an enum
 * key id and applied as a multiplier to the baby's breastfeeding figures.
 */
package obvetra.application.evvolin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.Feedback;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.Summary;
import obvetra.application.evvolin.data.SummaryHelper;
import obvetra.application.evvolin.dialog.GrowthFeedbackDialog;
import obvetra.application.evvolin.dialog.GrowthInputDialog;
import obvetra.application.evvolin.dialog.GrowthPoorFeedbackDialog;
import obvetra.application.evvolin.dialog.MotherMilkSettingDialog;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.model.GroupingBabySummary;
import obvetra.application.evvolin.ui.growth.GrowthFeedingGraph;
import obvetra.application.evvolin.ui.growth.GrowthStatusBar;
import obvetra.application.evvolin.ui.growth.MotherMilkStatView;
import obvetra.application.evvolin.ui.growth.StatSectionView;
import obvetra.application.evvolin.ui.growth.StatView;

public class GrowthReportFragment extends Fragment {
    private final String TAG = "GroupGrowthChart";

    /**
     * Holds BreastFeedingSpeed.keyId as an int in the evvolin_growth_pref preferences;
     * migrateMotherMilkSpeedSettingOfReport fills it from the older string-valued key.
     */
    private static final String PREF_KEY_MOTHER_MILK_FEED_SPEED = "pref_key_mothermilk_feed_speed_id";

    /**
     * Colour resource id, resolved with getResources().getColor in setLineChartYData, for the
     * baby's own line and its circles.
     */
    private int COLOR_FOR_VALUE_OF_A_DAY = R.color.md_indigo_400;

    /**
     * Smallest x-axis span in days, so a chart whose last data day is below 60 is still drawn out
     * to day 60. setContentDesc also shows 60 / 4 = 15 days, which matches the gap analyzeStatus
     * allows between today and the last weight.
     */
    private final static int VIEWING_PERIOD = 60;
    /**
     * Age in days from which the feeding section and feeding graph are hidden;
     * checkOfOlderMaxDayBaby compares mDay against it with >=.
     */
    private final static int MAX_OLDER_DAY = 450;

    private Context mCtx;
    private boolean mIsResumed;
    /**
     * True once a sync has produced usable data. While it holds, onResume redraws instead of
     * resyncing, and finishing the growth input dialog clears it to force a fresh sync.
     */
    private boolean mIsGrowthDataSynced;
    /**
     * True while a feedback dialog is open. While it holds, onResume reloads nothing and the
     * scroll listener will not open a second feedback dialog.
     */
    private boolean mIsFeedbackDialogShown;

    private BabyListItem mCurrentBaby;


    private IAxisValueFormatter mXAxisValueFormatter;
    private LineChart mLineChart;


    private TextView mContentTitle;
    private TextView mContentDesc;
    /**
     * Baby's age in days, recomputed on each onResume; it is sent with the sync request and
     * checked against the age limits.
     */
    private int mDay;
    /**
     * mLastDay, mBirthWeight, mLastBabyWeight and mLastStandardWeight are written by analyzeStatus
     * and read by the status bar and the content title.
     */
    private int mLastDay;
    private float mBirthWeight;
    private float mLastBabyWeight;
    private float mLastStandardWeight;
    private Button mInputGrowth;

    private Calendar mCalendar = null;

    private ImageView mBabyPicture;
    private GrowthStatusBar mGrowthStatusBar;

    private TextView mGroupTitle;
    private TextView mGroupGender;
    private ViewGroup mInfoLayout;

    private ViewGroup mUnknownView;
    private ScrollView mScrollView;
    private View mStatusUnknown;

    private StatView mStatBreastFeeding;
    private StatView mStatFormula;
    private StatView mStatPumpedMilk;
    private StatView mStatFood;
    private MotherMilkStatView mStatBreastFeedingSpeed;
    private StatView mStatSleep;
    private StatView mStatSleep_day;
    private StatView mStatSleep_night;
    private StatView mStatDiaper;
    private StatView mStatDiaper_pee;
    private StatView mStatDiaper_poo;

    private GrowthFeedingGraph mGrowthFeedingGraph;
    private GroupingBabySummary mGroupingSummary;
    private SummaryHelper.FeedingType mFeedingType;
    private BreastFeedingSpeed mBreastFeedingSpeed;
    private View mRootView;
    private ViewGroup mMainView;
    private ViewGroup mReportView;
    /**
     * Result of analyzeStatus. It starts at -1 so the scroll listener treats the report as unknown
     * until the first successful sync.
     */
    private int mStatus = -1;

    /**
     * Non-negative values are verdicts from comparing weights, and negative values are reasons why
     * no verdict could be made. STATUS_UNKNOWN and STATUS_FAIL_NO_GROUP_DATA share the value -1,
     * so every check against STATUS_UNKNOWN also matches a missing group comparison.
     */
    private static final int STATUS_GOOD = 0;
    private static final int STATUS_ATTENTION = 1;
    private static final int STATUS_CAUTION = 2;
    private static final int STATUS_UNKNOWN = -1;
    private static final int STATUS_FAIL_DATA_EMPTY = -4;
    private static final int STATUS_FAIL_OVER_MAX_DAY = -3;
    private static final int STATUS_FAIL_NO_BABY_WEIGHT = -2;
    private static final int STATUS_FAIL_NO_GROUP_DATA = -1;


    /**
     * Feeding type used until a summary arrives; onSuccess replaces it with the summary's own
     * type.
     */
    private SummaryHelper.FeedingType DEFAULT_FEEDING_TYPE = SummaryHelper.DEFAULT_FEEDING_TYPE;
    private ViewGroup mStatSectionFeeding;
    private TextView mInfoOverMaxDay;
    private TextView mFeedStatDuration;
    private TextView mSleepStatDuration;
    private TextView mDiaperStatDuration;
    private TextView mWarningInfo;
    private TextView mInfoWithTotalActivities;
    private TextView mWarningWithTotalActivities;
    /**
     * Weight unit label from UnitUtils, read once per view creation and appended to every weight
     * string and to the y-axis labels.
     */
    private String mStandardWeightUnitForUI;

    /**
     * Callback for sendFeedback; the dialogs that pass one in use it only to dismiss themselves.
     */
    public interface OnFeedbackResult {
        void done(boolean isOK);
    }

    /**
     * User-selected breastfeeding speed. keyId is the value that gets persisted, stringResId
     * labels the setting, and multiplier scales the baby's breastfeeding figure in setStatFeeding
     * and setTotalFeedingStat, so FAST turns 100 into 115.
     */
    public enum BreastFeedingSpeed {
        VERY_SLOW(10, R.string.growth_report_breastfeeding_speed_very_slow, 0.7f),
        SLOW(20, R.string.growth_report_breastfeeding_speed_slow, 0.85f),
        NORMAL(30, R.string.growth_report_breastfeeding_speed_normal, 1.0f),
        FAST(40, R.string.growth_report_breastfeeding_speed_fast, 1.15f),
        VERY_FAST(50, R.string.growth_report_breastfeeding_speed_very_fast, 1.3f);

        /**
         * Maps a stored key id back to a constant. Any id other than 10, 20, 30, 40 or 50 falls
         * back to NORMAL, such as 35.
         */
        public static BreastFeedingSpeed getTypeByKeyId(int keyId) {
            if (keyId == VERY_SLOW.keyId) {
                return VERY_SLOW;
            } else if (keyId == SLOW.keyId) {
                return SLOW;
            } else if (keyId == NORMAL.keyId) {
                return NORMAL;
            } else if (keyId == FAST.keyId) {
                return FAST;
            } else if (keyId == VERY_FAST.keyId) {
                return VERY_FAST;
            }
            return NORMAL;
        }

        BreastFeedingSpeed(int keyId, @StringRes int resId, float multiplier) {
            this.keyId = keyId;
            this.stringResId = resId;
            this.multiplier = multiplier;
        }

        private final int keyId;
        @StringRes
        private final int stringResId;
        private final float multiplier;

        public int getKeyId() {
            return keyId;
        }

        public float getMultiplier() {
            return multiplier;
        }

        public int getStringResId() {
            return stringResId;
        }
    }


    /**
     * Creates the fragment with no arguments; all of its state comes from BabyListManager and from
     * the sync started in onResume.
     */
    static GrowthReportFragment newInstance() {
        return new GrowthReportFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used for string lookups, the weight unit and the error-panel
        // inflater, including inside callbacks.
        mCtx = getActivity().getApplicationContext();

        // Both flags start false, so the first onResume always runs a sync.
        mIsGrowthDataSynced = false;
        mIsFeedbackDialogShown = false;

        // The x-axis and the marker view share this formatter. It turns an x value into the
        // R.string.n_days label, truncating with an int cast, so 12.8 shows as 12. It has to exist
        // before onCreateView, because initLineChart hands it to MyMarkerView.
        mXAxisValueFormatter = new IAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return getString(R.string.n_days, (int) value);
            }
        };

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Per-view state is reset here, so a recreated view picks up a changed weight unit or a
        // changed stored speed.
        mStandardWeightUnitForUI = UnitUtils.getWeightUnit(mCtx);
        mFeedingType = DEFAULT_FEEDING_TYPE;
        // Reads SharedPreferences through getActivity(), so the fragment must be attached at this
        // point.
        mBreastFeedingSpeed = getMotherMilkSpeedFromStore();
        mIsResumed = false;



        mRootView = inflater.inflate(R.layout.group_report_fragment, container, false);

        mMainView = mRootView.findViewById(R.id.mainView);
        mReportView = mRootView.findViewById(R.id.reportView);

        mLineChart = mRootView.findViewById(R.id.chartLayout);
        initLineChart();

        mCalendar = Calendar.getInstance();


        mInfoLayout = mRootView.findViewById(R.id.infoLayout);
        // 정보 전달 Dialog 닫기 클릭 리스너
        mInfoLayout.findViewById(R.id.closeInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the closing time in Feedback. refreshUI and the scroll listener consult
                // Feedback.isCloseInformation, so the panel stays closed on later refreshes and
                // feedback prompts become possible.
                Feedback.putCloseInformation(System.currentTimeMillis());
                setInfoLayoutVisibility(false);
            }
        });

        mInfoWithTotalActivities = mInfoLayout.findViewById(R.id.infoWithTotalAcount);

        mUnknownView = mRootView.findViewById(R.id.dimTotalUnknownLayout);

        mGrowthStatusBar = mRootView.findViewById(R.id.growthStatusView);


        // Title 설정
        mContentTitle = mRootView.findViewById(R.id.content_title);
        mContentDesc = mRootView.findViewById(R.id.content_desc);


        mInputGrowth = mRootView.findViewById(R.id.btInputGrowth);


        mInputGrowth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGrowthDialog();
            }
        });

        // 그래프 표기
        mGrowthFeedingGraph = mRootView.findViewById(R.id.growthFeedingGraph);

        mGroupTitle = mRootView.findViewById(R.id.groupTitle);
        mGroupGender = mRootView.findViewById(R.id.groupGender);

        mStatusUnknown = mRootView.findViewById(R.id.dimLayout);

        StatSectionView section = mRootView.findViewById(R.id.section);
        // 아기 사진
        mBabyPicture = section.getSecondImageView();

        mFeedStatDuration = mRootView.findViewById(R.id.tvFeedStatDuration);
        mSleepStatDuration = mRootView.findViewById(R.id.tvSleepStatDuration);
        mDiaperStatDuration = mRootView.findViewById(R.id.tvDiaperStatDuration);

        mStatSectionFeeding = mRootView.findViewById(R.id.stat_section_feeding);
        mStatBreastFeeding = mRootView.findViewById(R.id.statBreastFeeding);
        mStatFormula = mRootView.findViewById(R.id.statFomula);
        mStatPumpedMilk = mRootView.findViewById(R.id.statPumpedMilk);
        mStatFood = mRootView.findViewById(R.id.statFood);
        mStatBreastFeedingSpeed = mRootView.findViewById(R.id.statBreastFeedingSpeed);
        // The title is set from the stored speed only here; later speed changes reach this view
        // through setValue in setStatFeeding.
        mStatBreastFeedingSpeed.setTitle(getContext().getString(mBreastFeedingSpeed.getStringResId()));
        mStatBreastFeedingSpeed.setOnSettingListener(new MotherMilkStatView.OnSettingClickListener() {
            @Override
            public void onSetting() {
                showMotherMilkSettingDialog();
            }
        });
        mStatSleep = mRootView.findViewById(R.id.statTotalSleep);
        mStatSleep_day = mRootView.findViewById(R.id.statSleepDay);
        mStatSleep_night = mRootView.findViewById(R.id.statSleepNight);
        mStatDiaper = mRootView.findViewById(R.id.statTotalDiaper);
        mStatDiaper_pee = mRootView.findViewById(R.id.statDiaperPee);
        mStatDiaper_poo = mRootView.findViewById(R.id.statDiaperPoo);

        mWarningWithTotalActivities = mRootView.findViewById(R.id.warningWithTotalAcount);

        mWarningInfo = mRootView.findViewById(R.id.warningInfo);

        mInfoOverMaxDay = mRootView.findViewById(R.id.infoOverMaxDay);

        mScrollView = mRootView.findViewById(R.id.scrollView);
        // Offers the feedback dialog when the content is scrolled to its end. diff is the child's
        // bottom minus the visible bottom, so a bottom of 2000, a height of 800 and a scrollY of
        // 1200 give 0. It fires only when no feedback was uploaded, the user has not opted out, no
        // feedback dialog is open, the data is synced, mStatus is not -1, and the info panel has
        // been closed.
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (mScrollView != null) {
                    View view = mScrollView.getChildAt(0);
                    int diff = view.getBottom() - (mScrollView.getHeight() + mScrollView.getScrollY());
                    if (diff <= 0 && !Feedback.isUploadFeedback() && !Feedback.getRemainNotShow() && !mIsFeedbackDialogShown && mIsGrowthDataSynced && mStatus != STATUS_UNKNOWN) {
                        if (Feedback.isCloseInformation()) {
                            showFeedbackDialog();
                        }
                    }
                }
            }
        });
        // Both unknown-state overlays start hidden; setContentDesc and refreshLineChart show them
        // when mStatus calls for it.
        mStatusUnknown.setVisibility(View.GONE);
        mUnknownView.setVisibility(View.GONE);
        return mRootView;
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        mIsResumed = true;

        // The current baby is read again on every resume, so a baby switched elsewhere is picked
        // up here. With no baby selected, the screen shows a toast and goes back.
        mCurrentBaby = BabyListManager.getInstance().getCurrentBabyListItem();
        if (mCurrentBaby == null) {
            Util.showToast(getActivity(), getString(R.string.fail_current_baby));
            getActivity().onBackPressed();
            return;
        }

        // This age feeds the sync request and the age checks in analyzeStatus and
        // checkOfOlderMaxDayBaby.
        mDay = (int) EvvoLinUtils.getDaysFromBirth(mCurrentBaby.getBabyId());

        // While a feedback dialog is open nothing is reloaded, so the dialog and the report under
        // it stay as they are. Otherwise the fragment syncs if it has no synced data and only
        // redraws if it has.
        if (!mIsFeedbackDialogShown) {
            if (!mIsGrowthDataSynced) {
                runSync();
            } else {
                refreshUI();
            }
        }
    }

    /**
     * Sets up the parts of the chart that do not depend on data: touch, drag, pinch zoom and
     * scaling are all off, the description and the no-data text use the same string, a marker
     * labels x values with the day formatter, and a horizontal legend sits below the plot. Axis
     * ranges and data sets are applied later by setLineChartYData.
     */
    private void initLineChart() {

        mLineChart.setDrawGridBackground(false);
        mLineChart.setBackgroundColor(getResources().getColor(R.color.body_background));
        mLineChart.setScaleEnabled(false);
        mLineChart.setDrawBorders(false);
        mLineChart.setNoDataText(getString(R.string.group_growth_chart_content));

        // disable touch gestures
        mLineChart.setTouchEnabled(false);  //그래프 터치
        mLineChart.setDragEnabled(false);   //드래그
        mLineChart.setPinchZoom(false);
        mLineChart.setScaleEnabled(false);

        Description desc = mLineChart.getDescription();
        desc.setEnabled(true); //오른쪽 하단 description
        desc.setText(getString(R.string.group_growth_chart_content));
        desc.setTextColor(getResources().getColor(R.color.text_default_black));
        desc.setTextSize(11f);


        MyMarkerView markerView = new MyMarkerView(getActivity(), mXAxisValueFormatter);
        markerView.setChartView(mLineChart);
        mLineChart.setMarker(markerView);

        Legend legend = mLineChart.getLegend(); // 차트의 범례
        legend.setForm(Legend.LegendForm.LINE); // 범례 모양
        legend.setTextSize(11f); // 텍스트 크기
        legend.setTextColor(getResources().getColor(R.color.text_default_black)); //텍스트 색
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
    }

    /**
     * Requests grouping data for the current baby at age mDay. Both callbacks use getActivity(),
     * so they assume the fragment is still attached, and each one reloads mCurrentBaby first.
     */
    private void runSync() {
        ActivityRecordSyncManager.getInstance().runGroupingTask(
                getActivity(),
                mCurrentBaby.getBabyId(),
                mDay,
                new ActivityRecordSyncManager.GroupingTask.OnGroupingFinishListener() {
                    @Override
                    public void onError(String result) {
                        mCurrentBaby = BabyListManager.getInstance().getCurrentBabyListItem();
                        // Each known error code gets its own reaction. Missing birth data hands
                        // over to the activity's birth input screen, and a permission error shows
                        // a toast and finishes the activity. A network error keeps the activity
                        // open and shows the retry panel in place of the report.
                        if ("HAS_NO_BORN_DATA".equals(result)) {
                            ((GrowthReportActivity) getActivity()).showBirthGrowthInputFragment();

                        } else if ("PERMISSION_ERROR".equals(result)) {
                            Util.showToast(getActivity(), getString(R.string.err_not_permitted));
                            getActivity().finish();
                        } else if ("ERROR_CODE_CLIENT_NETWORK_ERROR".equals(result)) {
                            showNetworkError(true);
                        } else if ("ERROR_CODE_CLIENT_INVALID_INPUT_ERROR".equals(result)) {
                            // Invalid input and any other error code both end in a one-button
                            // dialog whose close button also finishes the activity; only the
                            // message differs.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    getActivity().finish();
                                }
                            });
                            builder.setMessage(getString(R.string.fail_result_data_empty));
                            builder.show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    getActivity().finish();
                                }
                            });
                            builder.setMessage(Util.getStringFailedToSyncWithMessage(getActivity(), result));
                            builder.show();
                        }
                    }

                    @Override
                    public void onSuccess(String result, GroupingBabySummary summary) {
                        mCurrentBaby = BabyListManager.getInstance().getCurrentBabyListItem();
                        mGroupingSummary = summary;
                        mFeedingType = mGroupingSummary.getFeedingType();

                        // analyzeStatus has to run before refreshUI, because it fills mLastDay and
                        // the weights that the title and status bar read. Only a missing birth
                        // weight and empty data stop here. Every other status, including unknown
                        // and over-max-day, is shown with the synced flag set.
                        mStatus = analyzeStatus();
                        if (mStatus == STATUS_FAIL_NO_BABY_WEIGHT) {
                            ((GrowthReportActivity) getActivity()).showBirthGrowthInputFragment();
                        } else if (mStatus == STATUS_FAIL_DATA_EMPTY) {
                            // 빈데이터
                            showErrorDialog();
                        } else {
                            mIsGrowthDataSynced = true;
                            refreshUI();
                        }
                    }
                }
        );
    }



    private synchronized void refreshUI() {
        // Removes any retry panel first, so a successful retry returns to the report.
        showNetworkError(false);

        // Glide loads the baby icon cropped to a circle and falls back to the default profile
        // drawable if loading fails.
        Glide.with(getActivity())
                .load(mCurrentBaby.getDownloadedImageForIcon()).apply(RequestOptions.bitmapTransform(new CircleCrop()))
                .error(R.drawable.icn_profile_default)
                .into(mBabyPicture);

        // The info panel stays visible until it has been closed once; after that, the warning
        // texts show instead.
        setInfoLayoutVisibility(!Feedback.isCloseInformation());

        setGroup();

        setGrowthStatusBar();

        setContentDesc();

        setTotalActivitiesCount();

        if (!mIsGrowthDataSynced) {
            return;
        }

        // With no baby points, the chart is cleared and shows its no-data text. Otherwise the
        // series are rebuilt and, for states without a verdict, extended.
        if (mGroupingSummary == null
                || mGroupingSummary.getBabyChart() == null
                || mGroupingSummary.getBabyChart().size() <= 0) {

            mLineChart.clear();
            mLineChart.notifyDataSetChanged();
            mLineChart.invalidate();
        } else {
            setLineChartYData();
            refreshLineChart();
        }
        // Older babies lose the feeding section, so the feeding totals are computed only when that
        // section is visible.
        boolean isVisibleFeedingGraph = checkOfOlderMaxDayBaby();

        if (isVisibleFeedingGraph) {
            setTotalFeedingStat();
        }

        setStat(isVisibleFeedingGraph);
    }

    /**
     * Formats a weight with the UI unit. It uses one format resource for values of 10 and above
     * and another below 10, so 9.87 and 12.3 go through different formats.
     */
    private String getWeightUnitString(float value) {
        if (value >= 10) {
            return getString(R.string.format_float_value_and_unit_d_point_1, value, mStandardWeightUnitForUI);
        }
        return getString(R.string.format_float_value_and_unit_d_point_2, value, mStandardWeightUnitForUI);
    }

    /**
     * Builds two series from maps of day to weight, walked in day order through a TreeSet. Index 0
     * is the group average and index 1 is the baby. Points with a value of 0 or less are skipped.
     * maxKey and mostBigValue are taken over both series, so the two lines share one scale.
     */
    private void setLineChartYData() {

        ArrayList<Entry> babyValues = new ArrayList<>();
        ArrayList<Entry> groupingValues = new ArrayList<>();

        HashMap<Integer, Float> babyChart = mGroupingSummary.getBabyChart();
        HashMap<Integer, Float> groupChart = mGroupingSummary.getGroupingChart();
        int accentColor = getResources().getColor(R.color.accent);
        int babyValueColor = getResources().getColor(COLOR_FOR_VALUE_OF_A_DAY);

        float mostBigValue = 0.0f;
        float mostSmallValue = 0.0f;
        int maxKey = 0;
        if (babyChart != null && babyChart.size() > 0) {

            Set<Integer> sortedSet = new TreeSet<Integer>(babyChart.keySet());
            for (Integer key : sortedSet) {
                Float value = babyChart.get(key);
                if (value <= 0) {
                    continue;
                }

                if (maxKey < key) {
                    maxKey = key;
                }
                if (mostBigValue < value) {
                    mostBigValue = value;
                }
                if (mostSmallValue == 0.0f || mostSmallValue > value) {
                    mostSmallValue = value;
                }
                babyValues.add(new Entry(key, value));
            }
        }

        if (groupChart != null && groupChart.size() > 0) {

            Set<Integer> sortedSet = new TreeSet<Integer>(groupChart.keySet());
            for (Integer key : sortedSet) {
                Float value = groupChart.get(key);
                if (value <= 0) {
                    continue;
                }
                if (maxKey < key) {
                    maxKey = key;
                }
                if (mostBigValue < value) {
                    mostBigValue = value;
                }
                if (mostSmallValue == 0.0f || mostSmallValue > value) {
                    mostSmallValue = value;
                }
                groupingValues.add(new Entry(key, value));
            }
        }

        // The x-axis runs from day 1 to at least day 60: a last day of 45 gives 60, and a last day
        // of 90 gives 90.
        if (maxKey < VIEWING_PERIOD) {
            maxKey = VIEWING_PERIOD;
        }

        XAxis xAxis = mLineChart.getXAxis();

        xAxis.setTextColor(getResources().getColor(R.color.text_default_black));

        xAxis.setDrawGridLines(true);

        xAxis.setDrawAxisLine(true);

        xAxis.setAxisMinimum(1.f);

        xAxis.setAxisMaximum(maxKey);
        xAxis.setValueFormatter(mXAxisValueFormatter);

        YAxis leftAxis = mLineChart.getAxisLeft();

        leftAxis.removeAllLimitLines();
        leftAxis.setTextColor(getResources().getColor(R.color.text_default_black));
        // Adds one unit of headroom above the largest weight, so 7.2 gives a top of 8.2, while the
        // bottom stays fixed at 0.
        leftAxis.setAxisMaximum(mostBigValue+1.0f);
        leftAxis.setAxisMinimum(0.f);
        leftAxis.setDrawZeroLine(true);

        leftAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return getString(R.string.format_float_value_and_unit_only_d, value, mStandardWeightUnitForUI);
            }
        });

        leftAxis.setDrawLimitLinesBehindData(true);
        YAxis rightAxis = mLineChart.getAxisRight();
        rightAxis.setEnabled(false);


        // When the chart already holds data, the existing sets are updated in place. This relies
        // on index 0 being the group and index 1 the baby, as created in the else branch, and it
        // leaves labels and colours unchanged.
        if (mLineChart.getData() != null && mLineChart.getData().getDataSetCount() > 0) {
            ((LineDataSet) mLineChart.getData().getDataSetByIndex(0)).setValues(groupingValues);
            ((LineDataSet) mLineChart.getData().getDataSetByIndex(1)).setValues(babyValues);
            mLineChart.getData().notifyDataChanged();
            mLineChart.notifyDataSetChanged();
        } else {
            // The group line's legend label is the formatted group title followed by the average
            // string.
            String lineName = getString(R.string.growth_report_group_title, mGroupingSummary.getGroupTitle()) + " " + getString(R.string.average);
            LineDataSet groupLineValues = new LineDataSet(groupingValues, lineName); //"그룹평균"
            groupLineValues.setColor(accentColor);
            groupLineValues.setLineWidth(0.7f);
            groupLineValues.setValueTextSize(9f);
            groupLineValues.setDrawFilled(false);
            groupLineValues.setDrawCircles(false);

            LineDataSet babyLineValues = new LineDataSet(babyValues, mCurrentBaby.getBabyName());
            babyLineValues.setColor(babyValueColor);
            babyLineValues.setCircleColor(babyValueColor);
            babyLineValues.setLineWidth(3f);
            babyLineValues.setCircleRadius(4f);
            babyLineValues.setValueTextSize(9f);
            babyLineValues.setDrawFilled(false);
            babyLineValues.setDrawCircleHole(true);
            babyLineValues.setDrawCircles(true);

            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(groupLineValues);
            dataSets.add(babyLineValues);

            LineData babyData = new LineData(dataSets);
            babyData.setValueTextColor(Color.BLACK); //그래프 위에 숫자 데이터
            babyData.setValueTextSize(9f);
            babyData.setDrawValues(false);
            mLineChart.clearAllViewportJobs();
            mLineChart.setData(babyData);
        }

        // fitScreen resets any zoom before the 500 ms x animation redraws the lines.
        mLineChart.fitScreen();

        mLineChart.animateX(500);
        mLineChart.invalidate();
    }

    /**
     * Draws a dashed line from just after the baby's last weight to the group's last point,
     * coloured by the caller. With the baby's last day at 30 and 4.5, and the group's last day at
     * 60 and 5.8, the line runs from (31, 4.5) to (60, 5.8). Both maps need at least one key,
     * because Collections.max throws on an empty set.
     */
    private void setEmptyExtendLineChart(int color) {
        ArrayList<Entry> emptyValues = new ArrayList<>();

        HashMap<Integer, Float> babyChart = mGroupingSummary.getBabyChart();
        HashMap<Integer, Float> groupChart = mGroupingSummary.getGroupingChart();
        if (babyChart == null || groupChart == null) {
            return;
        }
        int maxKeyForBaby = Collections.max(babyChart.keySet());
        int maxKeyForGroup = Collections.max(groupChart.keySet());

        // Nothing is drawn when the baby's last day exceeds 1000 or lies beyond the group's last
        // day.
        if (maxKeyForBaby > 1000) {
            return;
        }
        if (maxKeyForBaby > maxKeyForGroup) {
            return;
        }

        float babyMaxValue = babyChart.get(maxKeyForBaby);
        float groupMaxValue = mGroupingSummary.getGroupingChart().get(maxKeyForGroup);
        int emptyXPos = maxKeyForBaby + 1;

        Entry emptyEntryForBaby = new Entry(emptyXPos, babyMaxValue);
        Entry emptyEntryForGroup = new Entry(maxKeyForGroup, groupMaxValue);

        emptyValues.add(emptyEntryForBaby);
        emptyValues.add(emptyEntryForGroup);
        LineDataSet emptyValueDataSet = null;
        mLineChart.clearAllViewportJobs();

        // A third data set is reused when present. Otherwise it is appended to the existing data,
        // or it becomes the only set when the chart has no data.
        if (mLineChart.getData() != null && mLineChart.getData().getDataSetCount() > 2) {
            emptyValueDataSet = (LineDataSet) mLineChart.getData().getDataSetByIndex(2);

            emptyValueDataSet.setValues(emptyValues);
            mLineChart.getData().notifyDataChanged();
            mLineChart.notifyDataSetChanged();
        } else {
            emptyValueDataSet = new LineDataSet(emptyValues, "");
            emptyValueDataSet.setColor(color);
            emptyValueDataSet.setLineWidth(2.0f);
            emptyValueDataSet.enableDashedLine(15, 7, 0);
            emptyValueDataSet.enableDashedHighlightLine(15, 7, 0);

            emptyValueDataSet.setDrawCircles(false);

            if (mLineChart.getData() != null) {
                mLineChart.getData().addDataSet(emptyValueDataSet);
                mLineChart.getData().notifyDataChanged();
                mLineChart.notifyDataSetChanged();
            } else {
                ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
                dataSets.add(emptyValueDataSet);

                LineData emptyData = new LineData(dataSets);
                emptyData.setValueTextColor(Color.BLACK); //그래프 위에 숫자 데이터
                emptyData.setDrawValues(false);

                mLineChart.clearAllViewportJobs();
                mLineChart.setData(emptyData);
            }
        }

        mLineChart.animateX(500);
        mLineChart.invalidate();
    }

    /**
     * Returns whether the feeding stats may be shown and toggles their views to match. At age 449
     * days they are shown; from 450 they are replaced by the over-max-day note.
     */
    private boolean checkOfOlderMaxDayBaby() {

        if(mDay >= MAX_OLDER_DAY) {
            mStatSectionFeeding.setVisibility(View.GONE);
            mGrowthFeedingGraph.setVisibility(View.GONE);
            mInfoOverMaxDay.setVisibility(View.VISIBLE);
            return false;
        } else {
            mStatSectionFeeding.setVisibility(View.VISIBLE);
            mGrowthFeedingGraph.setVisibility(View.VISIBLE);
            mInfoOverMaxDay.setVisibility(View.GONE);
            return true;
        }

    }

    /**
     * Rebuilds both series. For status -1 (unknown or no group comparison) and for over-max-day,
     * it also shows the unknown overlay and adds the grey dashed extension.
     */
    private void refreshLineChart() {
        setLineChartYData();
        if (mStatus == STATUS_UNKNOWN || mStatus == STATUS_FAIL_OVER_MAX_DAY) {
            mStatusUnknown.setVisibility(View.VISIBLE);
            setEmptyExtendLineChart(getResources().getColor(R.color.textGrey));
        } else {
            mStatusUnknown.setVisibility(View.GONE);
        }
    }

    /**
     * Derives the verdict from the baby's latest weight against the group weight on that same day.
     * A missing day-1 entry or a non-positive birth weight asks for birth data. An age or last day
     * over 1000 gives over-max-day. No group value on the last day gives empty data. A last weight
     * more than 15 days old, or any non-positive weight, gives no group data.
     */
    private int analyzeStatus() {
        mLastDay = 0;
        int status = STATUS_FAIL_DATA_EMPTY;
        mLastBabyWeight = 0;
        mBirthWeight = 0;

        HashMap<Integer, Float> babyChart = mGroupingSummary.getBabyChart();

        // The baby chart must contain an entry for day 1 before any comparison is attempted.
        if (babyChart.size() > 0 && babyChart.get(1) != null) {

            mBirthWeight = UnitUtils.convertWeightValue(mCurrentBaby.getBirthWeight(), mCurrentBaby.getBirthWeightUnit());
            if (mBirthWeight <= 0) {
                status = STATUS_FAIL_NO_BABY_WEIGHT;
                return status;
            }

            mLastDay = Collections.max(babyChart.keySet());

            mLastBabyWeight = babyChart.get(mLastDay);
            if (mDay > 1000 || mLastDay > 1000) {
                return STATUS_FAIL_OVER_MAX_DAY;
            }

            if (mGroupingSummary.getGroupingChart() != null && mGroupingSummary.getGroupingChart().get(mLastDay) != null) {
                mLastStandardWeight = mGroupingSummary.getGroupingChart().get(mLastDay);
                // mDay 40 with mLastDay 30 passes (a 10-day gap). mLastDay 20 fails (a 20-day gap)
                // and yields STATUS_FAIL_NO_GROUP_DATA.
                if (mDay - mLastDay <= 15 && mLastStandardWeight > 0 && mLastBabyWeight > 0) {

                    // The thresholds are 80% and 90% of the group weight. With a group weight of
                    // 10.0, a baby weight of 9.5 is good and 8.5 needs attention. A weight of 8.0
                    // or less is caution, because both tests are strict comparisons.
                    float cautionWeight = (float) (mLastStandardWeight * 0.8);
                    float attentionWeight = (float) (mLastStandardWeight * 0.9);
                    if (attentionWeight < mLastBabyWeight) {
                        // 정상체중범위
                        status = STATUS_GOOD;

                    } else if (cautionWeight < mLastBabyWeight) {
                        // 경계 체중범위
                        status = STATUS_ATTENTION;

                    } else {
                        // 주의 체중범위
                        status = STATUS_CAUTION;
                    }
                } else {
                    status = STATUS_FAIL_NO_GROUP_DATA;
                }
            } else {
                status = STATUS_FAIL_DATA_EMPTY;
            }

        } else {
            status = STATUS_FAIL_NO_BABY_WEIGHT;
        }

        return status;
    }

    /**
     * The current weight shows as a question mark plus the unit when mStatus is -1 or no last
     * weight was found; the birth weight is always formatted.
     */
    private void setGrowthStatusBar() {
        mGrowthStatusBar.init(getActivity(), mStatus, getWeightUnitString(mBirthWeight), mStatus != STATUS_UNKNOWN && mLastBabyWeight > 0 ? getWeightUnitString(mLastBabyWeight) : "?" + mStandardWeightUnitForUI, mCurrentBaby.getDownloadedImageForIcon());
    }


    /**
     * Builds the headline and the HTML description. Colours are inserted as decimal ints inside
     * font tags, which Html.fromHtml then parses.
     */
    private void setContentDesc() {



        String postSubfix = KoreanUtil.getComleteWordByJongsung(mCurrentBaby.getBabyName(), getString(R.string.suffix_of_name), "");

        int blackColor = getResources().getColor(R.color.textBlack);
        int lightGrayColor = getResources().getColor(R.color.textLightGrey);

        String boldName = "<b><font color=" + blackColor + ">" + postSubfix + "</font></b>";
        String boldWeightText = "<b><font color=" + blackColor + ">" + getString(R.string.growth_report_weight_label) + "[" + mGroupingSummary.getGroupTitle() + "]" + "</font></b>";
        int statusMsgId = R.string.growth_report_content_desc_status_unknown;
        int statusColor = lightGrayColor;
        // Only the three verdicts get their own message and colour; every negative status keeps
        // the unknown message in light grey.
        switch (mStatus) {
            case STATUS_ATTENTION:
                statusMsgId = R.string.growth_report_content_desc_status_attention;
                statusColor = getResources().getColor(R.color.hungry_status_3_text);

                break;
            case STATUS_CAUTION:
                statusMsgId = R.string.growth_report_content_desc_status_caution;
                statusColor = getResources().getColor(R.color.hungry_status_4_text);
                break;
            case STATUS_GOOD:
                statusMsgId = R.string.growth_report_content_desc_status_good;
                statusColor = getResources().getColor(R.color.hungry_status_2_text);
                break;
            default:
                break;
        }

        String boldStatusMsg = "<b><font color=" + statusColor + ">" + getString(statusMsgId) + "</font></b>";

        // Over-max-day gets its own title and text naming 1000 days. Every other negative status
        // hides both views and shows the unknown overlay with 60 / 4 = 15 days.
        if (mStatus == STATUS_FAIL_OVER_MAX_DAY) {
            mContentTitle.setText(getString(R.string.growth_report_content_title_max_over, 1000));
            String dayText = "<b><font color=" + blackColor + ">" + 1000 + mCtx.getString(R.string.unit_day) + "</font></b>";

            mContentDesc.setText(Html.fromHtml(
                    getString(R.string.growth_report_content_desc_max_over, boldName, boldWeightText, dayText)));

            mContentTitle.setVisibility(View.VISIBLE);
            mContentDesc.setVisibility(View.VISIBLE);
            mUnknownView.setVisibility(View.GONE);
        } else if (mStatus <= STATUS_UNKNOWN) {
            mContentTitle.setVisibility(View.GONE);
            mContentDesc.setVisibility(View.GONE);
            TextView descText = mUnknownView.findViewById(R.id.tvDimInfo);
            descText.setText(getString(R.string.growth_report_content_title_unknown, VIEWING_PERIOD/4));
            mUnknownView.setVisibility(View.VISIBLE);
        } else { // STATUS_GOOD, STATUS_ATTENTION, STATUS_CAUTION

            // The title reports the gain since birth at day mLastDay: a last weight of 5.2 and a
            // birth weight of 3.2 show as 2.0 in the UI unit.
            mContentTitle.setText(getString(R.string.growth_report_content_title, postSubfix, mLastDay, getWeightUnitString(mLastBabyWeight - mBirthWeight)));

            mContentDesc.setText(Html.fromHtml(
                    getString(R.string.growth_report_content_desc, boldName, boldWeightText, boldStatusMsg)));

            mContentTitle.setVisibility(View.VISIBLE);
            mContentDesc.setVisibility(View.VISIBLE);
            mUnknownView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the group title, plus the group's gender text with its icon drawn to the left.
     */
    private void setGroup() {
        mGroupTitle.setText(getString(R.string.growth_report_group_title, mGroupingSummary.getGroupTitle()));

        mGroupGender.setText(BabyListItem.getBabySexString(mCtx, mGroupingSummary.getGender()));
        mGroupGender.setCompoundDrawablesWithIntrinsicBounds(
                BabyListItem.getBabySexDrawableForStat(mGroupingSummary.getGender()),
                0, 0, 0);
    }

    /**
     * The info panel and the two warning texts are mutually exclusive: whichever is shown, the
     * other is hidden.
     */
    private void setInfoLayoutVisibility(boolean isVisible) {
        if (isVisible) {
            mInfoLayout.setVisibility(View.VISIBLE);
            mWarningWithTotalActivities.setVisibility(View.GONE);
            mWarningInfo.setVisibility(View.GONE);
        } else {
            mInfoLayout.setVisibility(View.GONE);
            mWarningWithTotalActivities.setVisibility(View.VISIBLE);
            mWarningInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the summary has no positive count, falls back to a number stored in a string resource.
     * The count is then scaled to units of 100,000,000, so 250,000,000 becomes 2.5. Long.parseLong
     * throws if that resource is not a plain integer.
     */
    private void setTotalActivitiesCount() {
        long totalActivityCount = mGroupingSummary.getEvvoLinTotalActivities();
        if (totalActivityCount <= 0) {
            totalActivityCount = Long.parseLong(getString(R.string.current_evvolin_total_activities));
        }

        float floatCount = (float) totalActivityCount / 100_000_000;
        mWarningWithTotalActivities.setText(getString(R.string.group_frag_warning, getString(R.string.format_float_value_d_point_1, floatCount)));
        mInfoWithTotalActivities.setText(getString(R.string.group_frag_warning, getString(R.string.format_float_value_d_point_1, floatCount)));
    }

    /**
     * Fills the feeding rows with group and baby values for mFeedingType and shows only the rows
     * that feeding type uses; the weaning-food row is always shown. The speed row multiplies
     * breastfeeding by the group's breast_feeding_apm on both sides, and for the baby also by the
     * speed multiplier. With an apm of 20, a group value of 6 gives 120, and a baby value of 5 at
     * FAST gives 115.
     */
    private void setStatFeeding() {
        Summary groupSummary = mGroupingSummary.getGroupingSummary();
        Summary babySummary = mGroupingSummary.getBabySummary();

        if (groupSummary == null || babySummary == null) {
            // TODO: 에러처리
            return;
        }

        mStatBreastFeeding.setValue(SummaryHelper.getBreastFeeding(groupSummary, mFeedingType),
                SummaryHelper.getBreastFeeding(babySummary, mFeedingType));

        mStatBreastFeedingSpeed.setValue(getContext().getString(mBreastFeedingSpeed.getStringResId()),
                SummaryHelper.getBreastFeeding(groupSummary, mFeedingType) * groupSummary.breast_feeding_apm,
                SummaryHelper.getBreastFeeding(babySummary, mFeedingType) * groupSummary.breast_feeding_apm * mBreastFeedingSpeed.getMultiplier());

        mStatFormula.setValue(SummaryHelper.getDriedMilk(groupSummary, mFeedingType),
                SummaryHelper.getDriedMilk(babySummary, mFeedingType));


        mStatPumpedMilk.setValue(SummaryHelper.getPumpedMilk(groupSummary, mFeedingType),
                SummaryHelper.getPumpedMilk(babySummary, mFeedingType));

        mStatFood.setValue(SummaryHelper.getWeaning(groupSummary, mFeedingType),
                SummaryHelper.getWeaning(babySummary, mFeedingType));


        if (mFeedingType == SummaryHelper.FeedingType.ALL_BREASTFEEDING) {
            mStatBreastFeeding.setVisibility(View.VISIBLE);
            mStatBreastFeedingSpeed.setVisibility(View.VISIBLE);
            mStatPumpedMilk.setVisibility(View.VISIBLE);
            mStatFormula.setVisibility(View.GONE);
        } else if (mFeedingType == SummaryHelper.FeedingType.ALL_DRIDMILK) {
            mStatBreastFeeding.setVisibility(View.GONE);
            mStatBreastFeedingSpeed.setVisibility(View.GONE);
            mStatPumpedMilk.setVisibility(View.GONE);
            mStatFormula.setVisibility(View.VISIBLE);
        } else {
            mStatBreastFeeding.setVisibility(View.VISIBLE);
            mStatBreastFeedingSpeed.setVisibility(View.VISIBLE);
            mStatPumpedMilk.setVisibility(View.VISIBLE);
            mStatFormula.setVisibility(View.VISIBLE);
        }

        mStatFood.setVisibility(View.VISIBLE);
    }

    /**
     * Sums each side's feeding figures into one amount and passes the baby's total over the
     * group's as a percentage. Breastfeeding uses the group's breast_feeding_apm on both sides,
     * and both weaning factors also come from groupSummary. Example: the group gives 20 x 6 + 100
     * + 50 + 2 x (30 + 10) = 350, and the baby gives 20 x 5 x 1.0 + 120 + 40 + 1 x 40 = 300. That
     * is 85.7%, passed as 85 after the int cast.
     */
    private void setTotalFeedingStat() {
        Summary groupSummary = mGroupingSummary.getGroupingSummary();
        Summary babySummary = mGroupingSummary.getBabySummary();

        if (groupSummary == null || babySummary == null) {
            // TODO: 에러처리
            return;
        }


        float groupFeedingTotalApm = groupSummary.breast_feeding_apm * SummaryHelper.getBreastFeeding(groupSummary, mFeedingType);
        groupFeedingTotalApm += SummaryHelper.getDriedMilk(groupSummary, mFeedingType);
        groupFeedingTotalApm += SummaryHelper.getPumpedMilk(groupSummary, mFeedingType);
        groupFeedingTotalApm += SummaryHelper.getWeaning(groupSummary, mFeedingType) * (groupSummary.weaning_group + groupSummary.weaning_coefficient);

        float myBabyFeedingTotalApm = groupSummary.breast_feeding_apm * SummaryHelper.getBreastFeeding(babySummary, mFeedingType) * mBreastFeedingSpeed.getMultiplier();
        myBabyFeedingTotalApm += SummaryHelper.getDriedMilk(babySummary, mFeedingType);
        myBabyFeedingTotalApm += SummaryHelper.getPumpedMilk(babySummary, mFeedingType);
        myBabyFeedingTotalApm += SummaryHelper.getWeaning(babySummary, mFeedingType) * groupSummary.weaning_individual;
        float feedingRate = myBabyFeedingTotalApm / groupFeedingTotalApm * 100.f;

        String.format("Feeding Rate:%.1f, group:%.1f, myBaby:%.1f", feedingRate, groupFeedingTotalApm, myBabyFeedingTotalApm);

        mGrowthFeedingGraph.init(getActivity(), (int) feedingRate, 10, mFeedingType, mCurrentBaby.getBabyName(), mCurrentBaby.getDownloadedImageForIcon());
    }

    /**
     * Fills the stat sections, and all three get the same duration line. Sleep totals are day plus
     * night, and diaper totals are pee plus poo.
     */
    private void setStat(boolean isVisibleFeedingGraph) {
        Summary groupSummary = mGroupingSummary.getGroupingSummary();
        Summary babySummary = mGroupingSummary.getBabySummary();

        if (groupSummary == null || babySummary == null) {
            // TODO: 에러처리
            return;
        }

        // The range starts at the base day minus the duration and covers duration + 1 days, so a
        // base of 40 and a duration of 6 give day 34 and 7 days.
        Spanned duration = Html.fromHtml(mCtx.getString(R.string.group_stat_title_duration,
                mGroupingSummary.getSummaryBaseDay() - mGroupingSummary.getSummaryDuration(), mGroupingSummary.getSummaryDuration() + 1));

        mFeedStatDuration.setText(duration);
        mSleepStatDuration.setText(duration);
        mDiaperStatDuration.setText(duration);

        if (isVisibleFeedingGraph) {
            setStatFeeding();
        }

        mStatSleep.setValue(groupSummary.sleep_day + groupSummary.sleep_night,
                babySummary.sleep_day + babySummary.sleep_night);
        mStatSleep_day.setValue(groupSummary.sleep_day, babySummary.sleep_day);
        mStatSleep_night.setValue(groupSummary.sleep_night, babySummary.sleep_night);

        mStatDiaper.setValue(groupSummary.pee + groupSummary.poo, babySummary.pee + babySummary.poo);
        mStatDiaper_pee.setValue(groupSummary.pee, babySummary.pee);
        mStatDiaper_poo.setValue(groupSummary.poo, babySummary.poo);

    }

    /**
     * Finishing the input dialog always clears the synced flag and resyncs, whether or not
     * isGrowthChanged is set; cancelling changes nothing.
     */
    private void showGrowthDialog() {
        new GrowthInputDialog.Builder(getActivity())
                .setBabyId(mCurrentBaby.getBabyId())
                .setListener(new GrowthInputDialog.OnGrowthInputListener() {
                    @Override
                    public void onGrowthInputFinishListener(GrowthInputDialog dialog, boolean isGrowthChanged) {
                        mIsGrowthDataSynced = false;
                        runSync();
                    }

                    @Override
                    public void onCancelClickListener(GrowthInputDialog dialog, View v) {

                    }
                })
                .show();
    }

    /**
     * The flag is set right after show, so the scroll listener will not open another dialog. A
     * poor rating closes this dialog and opens the opinion dialog. Any other rating is sent at
     * once, and the dialog closes when the send returns.
     */
    private void showFeedbackDialog() {
        new GrowthFeedbackDialog.Builder(getActivity())
                .setListener(new GrowthFeedbackDialog.OnGrowthFeedbackListener() {
                    @Override
                    public void onCancelClickListener(GrowthFeedbackDialog dialog, View v) {
                        mIsFeedbackDialogShown = false;
                    }

                    @Override
                    public void onRateClickListener(GrowthFeedbackDialog dialog, View v) {
                        if (dialog.isPoorSelected()) {
                            dialog.dismiss();
                            mIsFeedbackDialogShown = false;
                            showPoorOpinionDialog();
                        } else {
                            sendFeedback(dialog.getRateId(), "", new OnFeedbackResult() {
                                @Override
                                public void done(boolean isOK) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    }
                })
                .show();
        mIsFeedbackDialogShown = true;

        sendFabricEventForFeedback("ShowFeedbackDialog");
    }

    /**
     * Saving stores the new speed and recomputes only the feeding graph and feeding rows, which
     * are the parts that use the multiplier. With no summary yet, only the stored value changes.
     */
    private void showMotherMilkSettingDialog() {
        final MotherMilkSettingDialog dialog = new MotherMilkSettingDialog(getActivity(), mBreastFeedingSpeed);
        dialog.setListener(new MotherMilkSettingDialog.OnMotherMilkFeedSpeedListener() {
            @Override
            public void onSave(MotherMilkSettingDialog dialog, BreastFeedingSpeed feedSpeed) {
                mBreastFeedingSpeed = feedSpeed;

                putMotherMilkSpeedToStore();
                if (mGroupingSummary != null) {
                    setTotalFeedingStat();
                    setStatFeeding();
                }

            }
        });

        dialog.show();
    }

    /**
     * When the preference is missing, NORMAL's key id 30 is used, so the speed defaults to NORMAL.
     */
    private BreastFeedingSpeed getMotherMilkSpeedFromStore() {
        final SharedPreferences sharedPref = getActivity().getSharedPreferences("evvolin_growth_pref", Context.MODE_PRIVATE);

        return BreastFeedingSpeed.getTypeByKeyId(sharedPref.getInt(PREF_KEY_MOTHER_MILK_FEED_SPEED, BreastFeedingSpeed.NORMAL.getKeyId()));
    }

    private void putMotherMilkSpeedToStore() {
        final SharedPreferences sharedPref = getActivity().getSharedPreferences("evvolin_growth_pref", Context.MODE_PRIVATE);

        sharedPref.edit().putInt(PREF_KEY_MOTHER_MILK_FEED_SPEED, mBreastFeedingSpeed.getKeyId()).apply();
    }

    /**
     * Converts an older stored speed, a JSON string whose value field holds a multiplier, into the
     * current key id. The multiplier is matched exactly with Float.compare, so 1.15 becomes FAST
     * (40) and any unmatched value becomes NORMAL (30). A value of 0 or unparsable JSON returns
     * early and leaves the old key in place; the old key is removed only after the new one is
     * written.
     */
    static void migrateMotherMilkSpeedSettingOfReport(Context context) {
        final SharedPreferences sharedPref = context.getSharedPreferences("evvolin_growth_pref", Context.MODE_PRIVATE);
        String PREF_KEY_MOTHER_MILK_FEED_SPEED_LEGACY = "pref_key_mothermilk_feed_speed";
        String legacySpeed = sharedPref.getString(PREF_KEY_MOTHER_MILK_FEED_SPEED_LEGACY, "");

        if (!TextUtils.isEmpty(legacySpeed)) {
            String msg = " => legacy settings found! ==>" + legacySpeed;
            float legacyValue = 0f;

            try {
                JSONObject json = new JSONObject(legacySpeed);
                legacyValue = (float) json.getDouble("value");
                if (legacyValue == 0.0f) {
                    return;
                }

            } catch (JSONException e) {
                Log.e("GrowthReportFragment", Log.getStackTraceString(e));
                return;
            }

            msg = " => multiplier = " + legacyValue;

            int convertedKey = BreastFeedingSpeed.NORMAL.getKeyId();

            if (Float.compare(legacyValue, BreastFeedingSpeed.VERY_SLOW.getMultiplier()) == 0) {
                convertedKey = BreastFeedingSpeed.VERY_SLOW.getKeyId();
            } else if (Float.compare(legacyValue, BreastFeedingSpeed.SLOW.getMultiplier()) == 0) {
                convertedKey = BreastFeedingSpeed.SLOW.getKeyId();
            } else if (Float.compare(legacyValue, BreastFeedingSpeed.NORMAL.getMultiplier()) == 0) {
                convertedKey = BreastFeedingSpeed.NORMAL.getKeyId();
            } else if (Float.compare(legacyValue, BreastFeedingSpeed.FAST.getMultiplier()) == 0) {
                convertedKey = BreastFeedingSpeed.FAST.getKeyId();
            } else if (Float.compare(legacyValue, BreastFeedingSpeed.VERY_FAST.getMultiplier()) == 0) {
                convertedKey = BreastFeedingSpeed.VERY_FAST.getKeyId();
            }

            msg = " => converted from value(" + legacyValue + ") -> keyId(" + convertedKey + ")";

            sharedPref.edit().putInt(PREF_KEY_MOTHER_MILK_FEED_SPEED, convertedKey).apply();
            sharedPref.edit().remove(PREF_KEY_MOTHER_MILK_FEED_SPEED_LEGACY).apply();
        }
    }

    /**
     * Shows the retry panel in place of the report, or removes it. The panel is inflated only when
     * none is attached, as found by R.id.layout_network_error. Inflating with attachToRoot true
     * returns mMainView, and the retry button is looked up there. Retry only reruns the sync; a
     * successful sync reaches refreshUI, which calls this with false and removes the panel.
     */
    private void showNetworkError(boolean shown) {
        if (shown) {
            View errorView = mMainView.findViewById(R.id.layout_network_error);
            if (errorView == null) {
                LayoutInflater inflater = LayoutInflater.from(mCtx);
                errorView = inflater.inflate(R.layout.layout_network_error, mMainView, true);
                Button btRetry = errorView.findViewById(R.id.btRetry);
                btRetry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runSync();
                    }
                });
            }

            mReportView.setVisibility(View.GONE);
        } else {
            View errorView = mMainView.findViewById(R.id.layout_network_error);
            if (errorView != null) {
                ViewGroup parentView = (ViewGroup) errorView.getParent();
                parentView.removeView(errorView);
            }
            mReportView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the chosen rating together with the typed opinion and dismisses the dialog when the
     * send returns. Cancel closes the dialog and clears the open-dialog flag.
     */
    private void showPoorOpinionDialog() {
        final GrowthPoorFeedbackDialog feedDialog = new GrowthPoorFeedbackDialog(getActivity());

        feedDialog.setRateClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback(feedDialog.getRateId(), feedDialog.getOpinionString(), new OnFeedbackResult() {
                    @Override
                    public void done(boolean isOK) {
                        feedDialog.getDialog().dismiss();
                    }
                });
            }
        });

        feedDialog.setCancelClickLIstener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedDialog.dismiss();
                mIsFeedbackDialogShown = false;
            }
        });

        feedDialog.show();

        mIsFeedbackDialogShown = true;
        sendFabricEventForFeedback("showPoorOpinionDialog");
    }

    /**
     * Shown for STATUS_FAIL_DATA_EMPTY; its only button dismisses the dialog and leaves the screen
     * through onBackPressed.
     */
    private void showErrorDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.customDialogThemeWithBackgroundTransparent);
        dialog.setContentView(R.layout.dialog_onebutton_buttonstyle);
        TextView title = dialog.findViewById(R.id.dialog_title);
        TextView msg = dialog.findViewById(R.id.dialog_msg);
        title.setText(getString(R.string.thread_default_fail));
        msg.setText(getString(R.string.thread_fail_desc));

        Button okButton = dialog.findViewById(R.id.btOk_button);
        okButton.setText(getString(R.string.goBack));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                getActivity().onBackPressed();
            }
        });
        dialog.show();
    }

    /**
     * Logs a GrowthReportFeedback analytics event carrying the step name, so each stage of the
     * feedback flow appears as its own step.
     */
    private void sendFabricEventForFeedback(String stepName) {
        Bundle bundle = new Bundle();
        bundle.putString("StepName", stepName);

        FirebaseAnalytics.getInstance(getActivity().getApplicationContext())
                .logEvent("GrowthReportFeedback", bundle);
    }

    /**
     * Sends the rating and opinion under the cached user's id with the category grouping. On
     * completion it calls the listener with result.isOK(), clears the dialog flag and shows the
     * done toast, whatever the result.
     */
    private void sendFeedback(int rate, String opinion, final OnFeedbackResult listener) {
        sendFabricEventForFeedback("sendFeedback");
        ActivityRecordSyncManager.getInstance().runSendFeedback(
                getActivity(),
                User.getCurrentUserFromCache().get_id(),
                "grouping",
                rate,
                opinion,
                new ActivityRecordSyncManager.OnSyncFinishListener() {
                    @Override
                    public void done(ActivityRecordSyncManager.SyncResult result) {
                        if (listener != null) {
                            listener.done(result.isOK());
                        }
                        mIsFeedbackDialogShown = false;
                        Util.showToast(getActivity(), mCtx.getString(R.string.group_feedback_done_toast), Toast.LENGTH_SHORT);
                        sendFabricEventForFeedback("sendFeedback completed");
                    }
                }
        );
    }
}
