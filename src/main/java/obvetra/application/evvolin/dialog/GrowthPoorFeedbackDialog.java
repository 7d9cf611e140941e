/*
 * Wraps a non-cancelable dialog that asks why the growth report was rated poor. The caller sets
 * the OK and Cancel handlers and calls show. Cancel first stores the snooze through Feedback and
 * then runs the caller's handler. The caller then reads getRateId and getOpinionString and closes
 * the dialog with dismiss.
 */
package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.backend.api.Feedback;

/**
 * Reason for a poor rating of the growth report (view, data or other) with a free-text opinion.
 * Cancelling puts the next question off like GrowthFeedbackDialog does.
 */
public class GrowthPoorFeedbackDialog {

    private Dialog mDialog;
    private RadioGroup mRgReason;
    private EditText mEtOpinion;

    public GrowthPoorFeedbackDialog(Activity activity) {
        mDialog = new Dialog(activity, R.style.customDialogThemeWithBackgroundTransparent);
        mDialog.setContentView(R.layout.dialog_growth_poor_feedback);
        // The back key cannot close it, so the caller's handlers must call dismiss.
        mDialog.setCancelable(false);

        mRgReason = (RadioGroup) mDialog.findViewById(R.id.rgReason);
        mEtOpinion = (EditText) mDialog.findViewById(R.id.etOpinion);
    }

    /**
     * The caller's listener is set as is, with nothing added, and the dialog does not close
     * itself.
     */
    public void setRateClickListener(View.OnClickListener listener) {
        mDialog.findViewById(R.id.btOk_button).setOnClickListener(listener);
    }

    /**
     * The snooze is stored before the caller's listener runs; listener must not be null.
     */
    public void setCancelClickLIstener(final View.OnClickListener listener) {
        mDialog.findViewById(R.id.btCancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Feedback.putRemainNotShow();
                listener.onClick(v);
            }
        });
    }

    /**
     * Feedback.FEEDBACK_TYPE_GROWTH_POOR_VIEW, _POOR_DATA or _POOR_ETC.
     */
    public int getRateId() {
        // When no reason is checked the result falls through to POOR_ETC, the same as choosing
        // "other".
        int checkedId = mRgReason.getCheckedRadioButtonId();
        if (checkedId == R.id.rbPoorView) {
            return Feedback.FEEDBACK_TYPE_GROWTH_POOR_VIEW;
        } else if (checkedId == R.id.rbPoorData) {
            return Feedback.FEEDBACK_TYPE_GROWTH_POOR_DATA;
        }
        return Feedback.FEEDBACK_TYPE_GROWTH_POOR_ETC;
    }

    public String getOpinionString() {
        // The text is trimmed and may be empty.
        return mEtOpinion.getText().toString().trim();
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public void show() {
        mDialog.show();
    }
}
