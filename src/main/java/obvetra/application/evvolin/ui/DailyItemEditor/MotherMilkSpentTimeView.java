/*
 * Edits which breast side was used and the minutes per side. The left count is kept in mSpentTime
 * and the right in mSpentTime2, and both are mirrored into two text fields. User input arrives
 * from the position buttons, typed minutes, the ±1 step buttons and the calculate button, and each
 * is reported to the OnMotherMilkRecordChanged listener when one is set. Outside changes arrive
 * through onTimeChanged. init must run first, because it sets the record type used for range
 * clamping and the starting position. The calculate methods split a time span between the sides by
 * position without changing any stored state.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import obvetra.application.evvolin.EvvoLinEditFragment;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.data.DailyRecordItem;

/**
 * Breast side and minutes per side for breast_feeding and pumping. time is the left side and
 * time2 the right side. L uses only the left, R only the right, B, LTR and RTL add both, and
 * BL=R (both at once) counts the longer one (see TimeChangedHelper.getTotalSpentTime).
 */
public class MotherMilkSpentTimeView extends LinearLayout implements TimeChangedBroadcaster.OnTimeChangedReceiver {

    private static final String TAG = "MotherMilkSpentTimeView";

    /**
     * Parallel to the button ids by index. "B" has no button, so it only arrives from the record
     * or from onTimeChanged, and then no button is checked.
     */
    private static final String[] POSITIONS = {"L", "R", "LTR", "RTL", "BL=R"};
    private static final int[] POSITION_BUTTON_IDS = {R.id.rbPositionLeft, R.id.rbPositionRight,
            R.id.rbPositionLeftToRight, R.id.rbPositionRightToLeft, R.id.rbPositionBoth};

    /**
     * A pair of minute counts, left in time and right in time2. It is used both to read the view
     * and as the result of a span split.
     */
    public static class MotherMilkSpentTime {
        public int time;
        public int time2;
    }

    public interface OnMotherMilkRecordChanged {
        void onDurationChanged(int spentTime, boolean isUseSpentTime);
        void onSpentTimeChanged(int spentTime, int spentTime2);
        void onDirectionChanged(String newDirection);
        void onCalculationClicked(long endMillis);
    }

    private Context mContext;
    /**
     * Record type passed to every range clamp and span calculation, so it must be set by init
     * before any input is handled.
     */
    private String mType;
    private String mPosition;
    private int mSpentTime;
    private int mSpentTime2;
    /**
     * Whether the row of extra positions is open. It is persisted in shared preferences each time
     * it is toggled.
     */
    private boolean mIsExpandedForPosition;

    /**
     * Set while the fields are updated from code, so their watchers don't report it as input.
     */
    private boolean mIsUpdatingViews;

    /**
     * Filled in POSITIONS order, so index i of rbPositions, POSITIONS and POSITION_BUTTON_IDS all
     * refer to the same position.
     */
    private RadioButton[] rbPositions = new RadioButton[POSITIONS.length];
    private View lyMorePositions, lyLeftSpentTime, lyRightSpentTime, btAddAlarm;
    private EditText etLeftSpentTime, etRightSpentTime;

    private OnMotherMilkRecordChanged mOnMotherMilkRecordChanged;

    public MotherMilkSpentTimeView(Context context) {
        super(context);
        initView(context);
    }

    public MotherMilkSpentTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MotherMilkSpentTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        setOrientation(VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_mother_milk_spent_time, this, true);

        lyMorePositions = findViewById(R.id.lyMorePositions);
        lyLeftSpentTime = findViewById(R.id.lyLeftSpentTime);
        lyRightSpentTime = findViewById(R.id.lyRightSpentTime);
        etLeftSpentTime = findViewById(R.id.etLeftSpentTime);
        etRightSpentTime = findViewById(R.id.etRightSpentTime);
        btAddAlarm = findViewById(R.id.btAddAlarm);

        for (int i = 0; i < POSITIONS.length; i++) {
            // A final copy per iteration lets each anonymous listener capture its own position
            // string.
            final String position = POSITIONS[i];
            rbPositions[i] = findViewById(POSITION_BUTTON_IDS[i]);
            rbPositions[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changePosition(position);
                }
            });
        }

        // The extra positions can be folded away; the choice is kept for the next edit.
        findViewById(R.id.tvMorePositions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored at once, so the next init reads the new state.
                mIsExpandedForPosition = !mIsExpandedForPosition;
                SharedPreferences prefs = mContext.getSharedPreferences(EvvoLinEditFragment.PREF, Context.MODE_PRIVATE);
                prefs.edit().putBoolean(EvvoLinEditFragment.PREF_KEY_IS_EXPANDED_FOR_POSITION, mIsExpandedForPosition).apply();
                lyMorePositions.setVisibility(mIsExpandedForPosition ? View.VISIBLE : View.GONE);
            }
        });

        addSpentTimeWatcher(etLeftSpentTime, true);
        addSpentTimeWatcher(etRightSpentTime, false);
        setStepButton(R.id.btLeftMinus1, true, -1);
        setStepButton(R.id.btLeftPlus1, true, 1);
        setStepButton(R.id.btRightMinus1, false, -1);
        setStepButton(R.id.btRightPlus1, false, 1);

        findViewById(R.id.btCalculate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnMotherMilkRecordChanged != null) {
                    // The listener receives the current clock time as a proposed end. Any
                    // recalculation from it is left to the listener.
                    mOnMotherMilkRecordChanged.onCalculationClicked(System.currentTimeMillis());
                }
            }
        });
    }

    private void addSpentTimeWatcher(final EditText editText, final boolean isLeft) {
        editText.addTextChangedListener(new SpentTimeView.MinutesWatcher() {
            @Override
            void onMinutesChanged(int typed) {
                // Text written by showSpentTimes comes back through this watcher. Returning here
                // keeps a refresh from being reported as user input and stops the watcher from
                // feeding on its own writes.
                if (mIsUpdatingViews) {
                    return;
                }
                // Typed minutes are clamped to the range for mType before they are stored.
                int spentTime = SpentTimeView.getSpentTimeInRange(mType, typed);
                if (isLeft) {
                    mSpentTime = spentTime;
                } else {
                    mSpentTime2 = spentTime;
                }
                // A value out of range is replaced in the field by the bound it was held at.
                if (spentTime != typed) {
                    // Rewrites the field with the clamped value. mIsUpdatingViews stops that
                    // rewrite from being handled again.
                    showSpentTimes();
                }
                if (mOnMotherMilkRecordChanged != null) {
                    // Values are reported through getSpentTime, so a side the position does not
                    // use is sent as 0 while its stored count is kept.
                    MotherMilkSpentTime time = getSpentTime();
                    mOnMotherMilkRecordChanged.onSpentTimeChanged(time.time, time.time2);
                }
            }
        });
    }

    private void setStepButton(int id, final boolean isLeft, final int step) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLeft) {
                    // Steps are clamped the same way as typed minutes, so stepping past a bound
                    // leaves the count at that bound.
                    mSpentTime = SpentTimeView.getSpentTimeInRange(mType, mSpentTime + step);
                } else {
                    mSpentTime2 = SpentTimeView.getSpentTimeInRange(mType, mSpentTime2 + step);
                }
                showSpentTimes();
                if (mOnMotherMilkRecordChanged != null) {
                    // Unlike typed input, a step reports only its step of +1 or -1 to
                    // onDurationChanged, not the new minute counts.
                    mOnMotherMilkRecordChanged.onDurationChanged(step, true);
                }
            }
        });
    }

    /**
     * Switching to one side carries the minutes over when that side has none yet, so 10 minutes
     * on L become 10 minutes on R.
     */
    private void changePosition(String position) {
        // Only L and R copy minutes. Moving to a two-sided position leaves both counts as they
        // are, and a count on a side that is not shown is kept for later.
        if ("L".equals(position) && mSpentTime == 0) {
            mSpentTime = mSpentTime2;
        } else if ("R".equals(position) && mSpentTime2 == 0) {
            mSpentTime2 = mSpentTime;
        }
        mPosition = position;
        // refresh re-checks the buttons from mPosition and shows or hides the minute rows before
        // the listener hears of the change.
        refresh();
        if (mOnMotherMilkRecordChanged != null) {
            mOnMotherMilkRecordChanged.onDirectionChanged(position);
        }
    }

    private boolean isLeftUsed() {
        // Every position except R uses the left side, including null and B.
        return !"R".equals(mPosition);
    }

    private boolean isRightUsed() {
        // R and every two-sided position, B included, use the right side. L, null and any unknown
        // string show only the left field.
        return "R".equals(mPosition) || "B".equals(mPosition) || "LTR".equals(mPosition)
                || "RTL".equals(mPosition) || "BL=R".equals(mPosition);
    }

    private void refresh() {
        for (int i = 0; i < POSITIONS.length; i++) {
            // Each button is set from the string, so exactly one is checked for a known position
            // and none for null or B.
            rbPositions[i].setChecked(POSITIONS[i].equals(mPosition));
        }
        lyLeftSpentTime.setVisibility(isLeftUsed() ? View.VISIBLE : View.GONE);
        lyRightSpentTime.setVisibility(isRightUsed() ? View.VISIBLE : View.GONE);
        showSpentTimes();
    }

    private void showSpentTimes() {
        // The flag is raised around both writes so the watchers ignore them.
        mIsUpdatingViews = true;
        SpentTimeView.setTextIfChanged(etLeftSpentTime, String.valueOf(mSpentTime));
        SpentTimeView.setTextIfChanged(etRightSpentTime, String.valueOf(mSpentTime2));
        mIsUpdatingViews = false;
    }

    public void init(DailyRecordItem dailyRecordItem) {
        mType = dailyRecordItem.getType();
        // The record's position may be null, which is treated as left only.
        mPosition = dailyRecordItem.getPosition();
        mSpentTime = dailyRecordItem.getSpentTime();
        mSpentTime2 = dailyRecordItem.getSpentTime2();

        SharedPreferences prefs = mContext.getSharedPreferences(EvvoLinEditFragment.PREF, Context.MODE_PRIVATE);
        // The row opens if the user left it open, or if the stored position is one of the extra
        // ones, so a saved LTR, RTL or BL=R is never hidden. This path reads the preference but
        // does not write it.
        mIsExpandedForPosition = prefs.getBoolean(EvvoLinEditFragment.PREF_KEY_IS_EXPANDED_FOR_POSITION, false)
                || "LTR".equals(mPosition) || "RTL".equals(mPosition) || "BL=R".equals(mPosition);
        lyMorePositions.setVisibility(mIsExpandedForPosition ? View.VISIBLE : View.GONE);

        refresh();
    }

    public void setOnAddAlarm(View.OnClickListener listener) {
        btAddAlarm.setOnClickListener(listener);
        btAddAlarm.setVisibility(View.VISIBLE);
    }

    public void setOnMotherMilkRecordChanged(OnMotherMilkRecordChanged listener) {
        mOnMotherMilkRecordChanged = listener;
    }

    /**
     * A side the position does not use counts as 0.
     */
    public MotherMilkSpentTime getSpentTime() {
        MotherMilkSpentTime time = new MotherMilkSpentTime();
        // For example, R with 10 left and 5 right stored returns 0 and 5.
        time.time = isLeftUsed() ? mSpentTime : 0;
        time.time2 = isRightUsed() ? mSpentTime2 : 0;
        return time;
    }

    /**
     * The end moved: the side fed last takes up the difference.
     */
    public MotherMilkSpentTime calculateSpentTimeForEndMills(long startMillis, long endMillis) {
        // TimeChangedHelper turns the span between the two millisecond times into minutes for
        // mType.
        return splitSpentTime(TimeChangedHelper.getSpentTime(mType, startMillis, endMillis), true);
    }

    /**
     * The start moved: the side fed first takes up the difference.
     */
    public MotherMilkSpentTime calculateSpentTimeForStartMillis(long startMillis, long endMillis) {
        return splitSpentTime(TimeChangedHelper.getSpentTime(mType, startMillis, endMillis), false);
    }

    /**
     * Shares a span in minutes between the sides so the total per position equals the span. For
     * LTR with 10 + 5 minutes and a new span of 20 from a moved end, left keeps 10 and right gets
     * 10. RTL feeds the right side first, and B is treated like LTR.
     */
    private MotherMilkSpentTime splitSpentTime(int span, boolean isEndMoved) {
        MotherMilkSpentTime time = new MotherMilkSpentTime();
        // R puts the whole span on the right side and leaves the left at 0.
        if ("R".equals(mPosition)) {
            time.time2 = span;
        } else if ("BL=R".equals(mPosition)) {
            // BL=R feeds both sides at once, so each side gets the full span.
            time.time = span;
            time.time2 = span;
        } else if (isRightUsed()) {
            boolean isRightFirst = "RTL".equals(mPosition);
            int first = isRightFirst ? mSpentTime2 : mSpentTime;
            int last = isRightFirst ? mSpentTime : mSpentTime2;
            if (isEndMoved) {
                // For example, LTR with 10 + 5 and the end moved to a span of 8: first = min(10,
                // 8) = 8 and last = 0.
                first = Math.min(first, span);
                last = span - first;
            } else {
                // For example, LTR with 10 + 5 and the start moved to a span of 20: last = min(5,
                // 20) = 5 and first = 15.
                last = Math.min(last, span);
                first = span - last;
            }
            // Maps first and last back to left and right, swapping them for RTL.
            time.time = isRightFirst ? last : first;
            time.time2 = isRightFirst ? first : last;
        } else {
            // L, null and unknown positions put the whole span on the left.
            time.time = span;
        }
        return time;
    }

    @Override
    public void onTimeChanged(int type, long startMillis, long endMillis, String position, int spentTime, int spentTime2) {
        // A negative spentTime makes the call do nothing, position included. A null position keeps
        // the current one while the counts are still replaced.
        if (spentTime >= 0) {
            if (position != null) {
                mPosition = position;
            }
            mSpentTime = spentTime;
            mSpentTime2 = spentTime2;
            refresh();
        }
    }
}
