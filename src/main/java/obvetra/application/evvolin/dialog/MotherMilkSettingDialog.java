/*
 * Shows a single-choice list of every breast-feeding speed with the current one preselected, and
 * reports the choice through the listener only when Save is pressed. Tapping a row only updates
 * mSelectedSpeed, and Cancel or dismissal drops the choice. Rows follow the enum's declaration
 * order, so a row index and an ordinal name the same speed.
 */
package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import obvetra.application.evvolin.GrowthReportFragment.BreastFeedingSpeed;
import obvetra.application.evvolin.R;

/**
 * Single choice of the breast-feeding speed used by the growth report. Saving hands the chosen
 * speed to the listener.
 */
public class MotherMilkSettingDialog {

    private static final String TAG = "MotherMilkSettingDialog";

    public interface OnMotherMilkFeedSpeedListener {
        void onSave(MotherMilkSettingDialog dialog, BreastFeedingSpeed speed);
    }

    private Activity mActivity;
    /**
     * Starts as the constructor's speed, is overwritten by each tapped row, and is handed on by
     * Save. It must not be null, because show() reads its ordinal to preselect a row.
     */
    private BreastFeedingSpeed mSelectedSpeed;
    private OnMotherMilkFeedSpeedListener mListener;

    public MotherMilkSettingDialog(Activity activity, BreastFeedingSpeed currentSpeed) {
        mActivity = activity;
        mSelectedSpeed = currentSpeed;
    }

    public void setListener(OnMotherMilkFeedSpeedListener listener) {
        mListener = listener;
    }

    public void show() {
        // The labels and the row-to-speed mapping both come from this one values() array, so row i
        // is speeds[i] and ordinal() points at the matching row.
        final BreastFeedingSpeed[] speeds = BreastFeedingSpeed.values();
        String[] names = new String[speeds.length];
        for (int i = 0; i < speeds.length; i++) {
            names[i] = mActivity.getString(speeds[i].getStringResId());
        }

        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.dialog_breastfeeding_speed_title)
                .setSingleChoiceItems(names, mSelectedSpeed.ordinal(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row index; for example, 1 selects the second
                        // declared speed. Nothing is reported until Save.
                        mSelectedSpeed = speeds[which];
                    }
                })
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a listener, Save just closes the dialog and the choice is lost.
                        if (mListener != null) {
                            mListener.onSave(MotherMilkSettingDialog.this, mSelectedSpeed);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
