package obvetra.application.evvolin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Date and time spinners in one view, to the minute. Mode 1 is the alarm time; mode 4 is the end
 * time of a record and offers the "sync spent time" check box. The mode only changes what is
 * shown, so it may be set before or after the time.
 */
public class DateTimePicker extends LinearLayout {

    private static final String TAG = "DateTimePicker";

    private static final int MODE_END_TIME = 4;

    private DatePicker mDatePicker;
    private TimePicker mTimePicker;
    private CheckBox cbSyncSpentTime;

    public DateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_date_time_picker, this, true);

        mDatePicker = findViewById(R.id.datePicker);
        mTimePicker = findViewById(R.id.timePicker);
        cbSyncSpentTime = findViewById(R.id.cbSyncSpentTime);
    }

    public void initMode(int mode) {
        setVisibilitySyncSpentTime(mode == MODE_END_TIME);
    }

    public void setIs24HourView(boolean is24HourView) {
        mTimePicker.setIs24HourView(is24HourView);
    }

    public void setTimeInMillis(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        mDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        mTimePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
    }

    /**
     * Seconds are 0. Call clearFocus first so a value still being typed into a spinner counts.
     */
    public long getTimeInMillis() {
        Calendar cal = Calendar.getInstance();
        cal.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(),
                mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute(), 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public void setVisibilitySyncSpentTime(boolean isVisible) {
        cbSyncSpentTime.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public boolean getSyncSpentTime() {
        return cbSyncSpentTime.isChecked();
    }
}
