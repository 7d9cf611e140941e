/*
 * Inflates a radio group with day and night buttons. init makes the record's sleep field either
 * "night" or "day", checks the matching button, and then attaches the listener. Each later change
 * is written into the record and passed to the owner as that same string. Because the button is
 * checked before the listener exists, the first init does not report the initial selection.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.data.DailyRecordItem;

/**
 * Day sleep (nap) or night sleep. The choice is written into the record and reported.
 */
public class SleepTypeView extends LinearLayout {

    private static final String TAG = "SleepTypeView";

    /**
     * Receives exactly "night" or "day", matching the value just written into the record.
     */
    public interface OnCheckChangedListener {
        void onCheckChanged(String type);
    }

    /**
     * The record is kept so that later checks can write the choice into it.
     */
    private DailyRecordItem mDailyRecordItem;
    private RadioGroup rgSleepType;
    private OnCheckChangedListener mListener;

    public SleepTypeView(Context context) {
        super(context);
        initView(context);
    }

    public SleepTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SleepTypeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_sleep_type, this, true);

        rgSleepType = findViewById(R.id.rgSleepType);
    }

    /**
     * A record without a sleep type gets "day", the default of the sleep stopwatch.
     */
    public void init(DailyRecordItem dailyRecordItem, OnCheckChangedListener listener) {
        mDailyRecordItem = dailyRecordItem;
        mListener = listener;

        // Any value other than "night", including null, is overwritten with "day". This changes
        // the record even if the user never touches the buttons.
        if (!"night".equals(dailyRecordItem.getSleep())) {
            dailyRecordItem.setSleep("day");
        }
        // After the line above the value is only "night" or "day", so one of the two buttons is
        // always checked here.
        rgSleepType.check("night".equals(dailyRecordItem.getSleep()) ? R.id.rbSleepNight : R.id.rbSleepDay);

        rgSleepType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the night button maps to "day".
                String type = checkedId == R.id.rbSleepNight ? "night" : "day";
                mDailyRecordItem.setSleep(type);
                // The listener is called without a null check, so init needs a non-null listener.
                mListener.onCheckChanged(type);
            }
        });
    }
}
