/*
 * Shows a non-cancelable dialog that rates the growth report. The Cancel button records the
 * snooze, closes the dialog and tells the listener. The OK button only calls the listener, which
 * reads the choice with isPoorSelected and getRateId and closes the dialog with dismiss.
 */
package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.RadioGroup;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.backend.api.Feedback;

/**
 * Rating of the growth report: good, normal or poor. "Later" puts the next question off for the
 * snooze period (Feedback.putRemainNotShow).
 */
public class GrowthFeedbackDialog {

    public interface OnGrowthFeedbackListener {
        void onCancelClickListener(GrowthFeedbackDialog dialog, View v);

        void onRateClickListener(GrowthFeedbackDialog dialog, View v);
    }

    /**
     * show builds the dialog and displays it at once, and the caller gets the dialog object back.
     */
    public static class Builder {
        private Activity mActivity;
        private OnGrowthFeedbackListener mListener;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder setListener(OnGrowthFeedbackListener listener) {
            mListener = listener;
            return this;
        }

        public GrowthFeedbackDialog show() {
            GrowthFeedbackDialog dialog = new GrowthFeedbackDialog(mActivity, mListener);
            dialog.mDialog.show();
            return dialog;
        }
    }

    private Dialog mDialog;
    private RadioGroup mRgRate;
    private OnGrowthFeedbackListener mListener;

    private GrowthFeedbackDialog(Activity activity, OnGrowthFeedbackListener listener) {
        mListener = listener;

        mDialog = new Dialog(activity, R.style.customDialogThemeWithBackgroundTransparent);
        mDialog.setContentView(R.layout.dialog_growth_feedback);
        // The back key does not close the dialog, so only the two buttons do.
        mDialog.setCancelable(false);

        mRgRate = (RadioGroup) mDialog.findViewById(R.id.rgRate);

        mDialog.findViewById(R.id.btCancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The snooze is stored before the dialog closes and before the listener runs.
                Feedback.putRemainNotShow();
                mDialog.dismiss();
                if (mListener != null) {
                    mListener.onCancelClickListener(GrowthFeedbackDialog.this, v);
                }
            }
        });

        // The dialog stays open here; the listener must call dismiss.
        mDialog.findViewById(R.id.btOk_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onRateClickListener(GrowthFeedbackDialog.this, v);
                }
            }
        });
    }

    public boolean isPoorSelected() {
        return mRgRate.getCheckedRadioButtonId() == R.id.rbPoor;
    }

    /**
     * The Feedback.FEEDBACK_TYPE_GROWTH_* value of the choice. A poor rating is refined by
     * GrowthPoorFeedbackDialog, so here it stands for "poor, other reason".
     */
    public int getRateId() {
        // When no rating is checked the result falls through to GOOD, and the same happens for any
        // id other than rbNormal and rbPoor.
        int checkedId = mRgRate.getCheckedRadioButtonId();
        if (checkedId == R.id.rbNormal) {
            return Feedback.FEEDBACK_TYPE_GROWTH_NORMAL;
        } else if (checkedId == R.id.rbPoor) {
            return Feedback.FEEDBACK_TYPE_GROWTH_POOR_ETC;
        }
        return Feedback.FEEDBACK_TYPE_GROWTH_GOOD;
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
