/*
 * Shows a multi-choice list of "last info" row types with the current ones checked. A check that
 * would pass the maximum is undone at once with a toast. Save stays disabled below the minimum.
 * mChecked holds the state across clicks, and getCheckedTypes turns it into the array given to the
 * listener.
 */
package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.db.LastEventInfoHelper;

/**
 * Chooses which "time since last ..." rows are shown. The number of checked rows is kept between
 * LastEventInfoHelper.getMinSizeOfLastInfoTypes and getMaxSizeOfTypes; saving hands the checked
 * types, in candidate order, to the listener.
 */
public class LastInfoSettingDialog {

    private static final String TAG = "LastInfoSettingDialog";

    public interface LastInfoSettingDialogListener {
        void onFinishSettingsDialog(int[] selectedTypes);
    }

    private Activity mActivity;
    /**
     * mCandidates and mChecked run in parallel: mChecked[i] tells whether mCandidates[i] is
     * selected.
     */
    private int[] mCandidates;
    private boolean[] mChecked;
    private int mMinSize;
    private int mMaxSize;
    private LastInfoSettingDialogListener mListener;

    public LastInfoSettingDialog(Activity activity, boolean isForWidget, int[] candidates,
                                 int[] current, LastInfoSettingDialogListener listener) {
        mActivity = activity;
        mCandidates = candidates;
        mListener = listener;
        mMinSize = LastEventInfoHelper.getMinSizeOfLastInfoTypes(activity);
        // For the widget the bounds are 2 to 4; otherwise the maximum is the length of the full
        // type list.
        mMaxSize = LastEventInfoHelper.getMaxSizeOfTypes(activity, isForWidget);

        mChecked = new boolean[candidates.length];
        // Types in current that are not candidates are ignored, and a type listed twice is simply
        // checked once.
        for (int i = 0; i < candidates.length; i++) {
            for (int type : current) {
                if (candidates[i] == type) {
                    mChecked[i] = true;
                }
            }
        }
    }

    private int getCheckedCount() {
        int count = 0;
        for (boolean checked : mChecked) {
            if (checked) {
                count++;
            }
        }
        return count;
    }

    private int[] getCheckedTypes() {
        // Example: candidates {1,2,3,4,5,6} with indexes 0, 2 and 3 checked give {1,3,4}, always
        // in candidate order.
        int[] types = new int[getCheckedCount()];
        int n = 0;
        for (int i = 0; i < mCandidates.length; i++) {
            if (mChecked[i]) {
                types[n++] = mCandidates[i];
            }
        }
        return types;
    }

    public void show() {
        String[] labels = new String[mCandidates.length];
        for (int i = 0; i < mCandidates.length; i++) {
            labels[i] = LastEventInfoHelper.getStringByLastInfoTypeForWidget(mActivity, mCandidates[i]);
        }

        final AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.last_info_setting_title)
                .setMultiChoiceItems(labels, mChecked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which, boolean isChecked) {
                        mChecked[which] = isChecked;
                        // A check beyond the maximum is taken back at once.
                        if (isChecked && getCheckedCount() > mMaxSize) {
                            mChecked[which] = false;
                            ((AlertDialog) d).getListView().setItemChecked(which, false);
                            Toast.makeText(mActivity, mActivity.getString(R.string.last_info_setting_max, mMaxSize), Toast.LENGTH_SHORT).show();
                        }
                        updateSaveButton((AlertDialog) d);
                    }
                })
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (mListener != null) {
                            mListener.onFinishSettingsDialog(getCheckedTypes());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        // The button is updated after show, because the dialog's buttons are only available once
        // it is shown.
        dialog.show();
        updateSaveButton(dialog);
    }

    /**
     * Saving is possible only with at least the minimum number of rows checked.
     */
    private void updateSaveButton(AlertDialog dialog) {
        Button btSave = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Example with a minimum of 2: with one row checked Save is disabled, and checking a
        // second row enables it.
        btSave.setEnabled(getCheckedCount() >= mMinSize);
    }
}
