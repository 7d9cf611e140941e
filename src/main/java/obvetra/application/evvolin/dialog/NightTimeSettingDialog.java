package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;

/**
 * Picks the hour and minute at which night sleep starts or ends. Saving hands the picked time to
 * the listener, which stores it.
 */
public class NightTimeSettingDialog {

    private static final String TAG = "NightTimeSettingDialog";

    public enum Type {
        START_TIME,
        END_TIME
    }

    public interface OnNightSleepTimeSelectListener {
        void onTimeSelected(NightTimeSettingDialog dialog, int hour, int minute);
    }

    private Activity mActivity;
    private Type mType;
    private String mTitle;
    private int mHour;
    private int mMinute;
    private OnNightSleepTimeSelectListener mListener;

    public NightTimeSettingDialog(Activity activity, Type type) {
        mActivity = activity;
        mType = type;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setTime(int hour, int minute) {
        mHour = hour;
        mMinute = minute;
    }

    public NightTimeSettingDialog setListener(OnNightSleepTimeSelectListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Builds the dialog on the time set so far, in 12 or 24 hour form as the app's time format
     * says.
     */
    @SuppressWarnings("deprecation")
    public Dialog getDialog() {
        final TimePicker timePicker = new TimePicker(mActivity);
        timePicker.setIs24HourView(Util.is24Format(mActivity));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(mHour);
            timePicker.setMinute(mMinute);
        } else {
            timePicker.setCurrentHour(mHour);
            timePicker.setCurrentMinute(mMinute);
        }

        return new AlertDialog.Builder(mActivity)
                .setTitle(mTitle)
                .setView(timePicker)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The picker is in clock mode: its values are current. Taking the focus
                        // away would make a focused hour field restore the hour it had when it
                        // got the focus (keyboard use).
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mHour = timePicker.getHour();
                            mMinute = timePicker.getMinute();
                        } else {
                            mHour = timePicker.getCurrentHour();
                            mMinute = timePicker.getCurrentMinute();
                        }
                        if (mListener != null) {
                            mListener.onTimeSelected(NightTimeSettingDialog.this, mHour, mMinute);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
