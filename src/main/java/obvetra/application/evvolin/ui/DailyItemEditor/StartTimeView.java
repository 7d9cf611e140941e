/*
 * Holds the start and end instants of the record being edited and shows them formatted; the end
 * row is visible only for types with a duration. The date and time pickers change only the start:
 * they redraw it and report it to the owner, but they write nothing into the record. The end, the
 * record's times and the flag for whether the end stands on its own change only in init and
 * onTimeChanged. The end row opens no picker here; it hands the current end to the owner.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.data.DailyRecordItem;

/**
 * Start date and time of a record, with the end time below it for types that last a while. Tapping
 * the date or time opens a picker; tapping the end time asks the owner to open its end-time
 * dialog.
 */
public class StartTimeView extends LinearLayout implements TimeChangedBroadcaster.OnTimeChangedReceiver {

    private static final String TAG = "StartTimeView";

    /**
     * Receives the new start after a picker has set it.
     */
    public interface OnStartTimeChanged {
        void onChanged(long millis);
    }

    /**
     * Receives the end currently shown, so the owner's dialog can open at it.
     */
    public interface OnRequestEndTimeChange {
        void onRequestEndTimeChange(long endMillis);
    }

    private Context mContext;
    private DailyRecordItem mDailyRecordItem;
    /**
     * The pickers change this field without touching the record; the record's start is written
     * only in onTimeChanged.
     */
    private long mStartMillis;
    private long mEndMillis;

    /**
     * True while the end stands on its own instead of following start plus spent time: it was
     * saved that way, picked in the end-time dialog or set by "calculate".
     */
    private boolean mIsEndTimeActivated;

    private TextView tvStartDate, tvStartTime, tvEndTime;
    private View lyEndTime;

    private OnStartTimeChanged mOnStartTimeChanged;
    private OnRequestEndTimeChange mOnRequestEndTimeChange;

    public StartTimeView(Context context) {
        super(context);
        initView(context);
    }

    public StartTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public StartTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        setOrientation(VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_start_time, this, true);

        tvStartDate = findViewById(R.id.tvStartDate);
        tvStartTime = findViewById(R.id.tvStartTime);
        tvEndTime = findViewById(R.id.tvEndTime);
        lyEndTime = findViewById(R.id.lyEndTime);

        tvStartDate.setOnClickListener(onStartDateClick);
        tvStartTime.setOnClickListener(onStartTimeClick);
        // Does nothing when no listener is set.
        tvEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnRequestEndTimeChange != null) {
                    mOnRequestEndTimeChange.onRequestEndTimeChange(mEndMillis);
                }
            }
        });
    }

    private View.OnClickListener onStartDateClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The picker opens at the current start, and any fields it does not change keep their
            // values from that start.
            final Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(mStartMillis);
            new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // Only the date changes. Example: a start of 14:35:20 on the 3rd with the 5th
                    // picked becomes 14:35:20 on the 5th.
                    cal.set(year, month, dayOfMonth);
                    changeStartTime(cal.getTimeInMillis());
                }
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
        }
    };

    private View.OnClickListener onStartTimeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(mStartMillis);
            new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // The date is kept and seconds and milliseconds are zeroed. Example:
                    // 14:35:20.500 with 9:10 picked becomes 09:10:00.000 on the same day.
                    cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    cal.set(Calendar.MINUTE, minute);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    changeStartTime(cal.getTimeInMillis());
                }
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), Util.is24Format(mContext)).show();
        }
    };

    /**
     * The text is redrawn before the owner is told, so the owner sees the new start already shown.
     */
    private void changeStartTime(long millis) {
        mStartMillis = millis;
        refresh();
        if (mOnStartTimeChanged != null) {
            mOnStartTimeChanged.onChanged(millis);
        }
    }

    private void refresh() {
        boolean is24Format = Util.is24Format(mContext);
        tvStartDate.setText(EvvoLinUtils.getDayStringLong(mContext, mStartMillis));
        // Example: 14:05 is shown as "14:05" in 24-hour format and as the AM/PM marker followed by
        // "2:05" otherwise.
        tvStartTime.setText(DateFormat.format(is24Format ? "HH:mm" : "a h:mm", mStartMillis));
        // The end text is updated even when its row is hidden.
        tvEndTime.setText(EvvoLinUtils.getTimeStringFromMillis(mContext, mEndMillis, is24Format));
    }

    /**
     * Only types with a duration show the end time (the ones TimeChangedHelper has a limit for).
     */
    private boolean hasEndTime(String type) {
        // Any type not listed, null included, hides the end row in init.
        return "breast_feeding".equals(type) || "pumping".equals(type) || "pumped_milk".equals(type)
                || "dried_milk".equals(type) || "milk".equals(type) || "water".equals(type)
                || "weaning".equals(type) || "sleep".equals(type) || "bath".equals(type)
                || "snack".equals(type) || "play".equals(type) || "etc".equals(type);
    }

    public void init(DailyRecordItem dailyRecordItem) {
        mDailyRecordItem = dailyRecordItem;
        mStartMillis = dailyRecordItem.getMillis();

        // The end that start plus the record's duration gives, as computed by TimeChangedHelper.
        long derivedEndMillis = TimeChangedHelper.getEndTime(dailyRecordItem, mStartMillis);
        // Example: with a start of 10:00 and a derived end of 10:30, a saved 10:30 is kept but
        // does not stand alone, a saved 10:45 stands alone, and a saved 09:50 (before the start)
        // is replaced by 10:30.
        if (dailyRecordItem.getEndMillis() >= mStartMillis) {
            mEndMillis = dailyRecordItem.getEndMillis();
            mIsEndTimeActivated = mEndMillis != derivedEndMillis;
        } else {
            mEndMillis = derivedEndMillis;
            mIsEndTimeActivated = false;
        }

        lyEndTime.setVisibility(hasEndTime(dailyRecordItem.getType()) ? View.VISIBLE : View.GONE);
        refresh();
    }

    public void setOnStartTimeChanged(OnStartTimeChanged listener) {
        mOnStartTimeChanged = listener;
    }

    public void setOnRequestEndTimeChange(OnRequestEndTimeChange listener) {
        mOnRequestEndTimeChange = listener;
    }

    /**
     * Lets the owner tell whether the end was set on its own or follows the duration.
     */
    public boolean isEndTimeActivated() {
        return mIsEndTimeActivated;
    }

    /**
     * The start and end are written back into the record as well, so an end that follows the
     * start is kept.
     */
    @Override
    public void onTimeChanged(int type, long startMillis, long endMillis, String position, int spentTime, int spentTime2) {
        // A start below 0 marks an end-only change, so the start shown and the record's start are
        // left alone.
        if (startMillis >= 0) {
            mStartMillis = startMillis;
            mDailyRecordItem.setMillis(startMillis);
        }
        // The end is always taken and written into the record, with no check against the start.
        mEndMillis = endMillis;
        mDailyRecordItem.setEndMillis(endMillis);
        // A new end stands on its own; a duration typed afterwards makes the end follow again.
        if (type == TimeChangedHelper.TYPE_END_TIME) {
            mIsEndTimeActivated = true;
        } else if (type == TimeChangedHelper.TYPE_SPENT_TIME) {
            mIsEndTimeActivated = false;
        }
        // Any other type leaves the flag as it was.
        refresh();
    }
}
