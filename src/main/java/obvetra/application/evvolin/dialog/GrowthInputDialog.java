/*
 * Reads weight, height and head size typed in the user's units and posts them as a growth entry.
 * The entry is dated now and sent through an AsyncTask. OK runs save, which checks the values and
 * starts the task. On success the task closes the dialog and tells the listener. On failure it
 * shows the backend error and keeps the dialog open.
 */
package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.backend.api.Diary;
import obvetra.application.evvolin.backend.model.CreateGrowthParams;
import obvetra.application.evvolin.backend.model.GrowthData;

/**
 * Asks for today's weight, height and head size of the baby in the user's units and saves them on
 * the server as a growth entry. The listener hears when the entry is saved or the dialog is
 * cancelled.
 */
public class GrowthInputDialog {

    /**
     * In the code shown, isGrowthChanged is always passed as true, and only after the server
     * accepts the entry.
     */
    public interface OnGrowthInputListener {
        void onGrowthInputFinishListener(GrowthInputDialog dialog, boolean isGrowthChanged);

        void onCancelClickListener(GrowthInputDialog dialog, View v);
    }

    public static class Builder {
        private Activity mActivity;
        private String mBabyId;
        private OnGrowthInputListener mListener;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder setBabyId(String babyId) {
            mBabyId = babyId;
            return this;
        }

        public Builder setListener(OnGrowthInputListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * The dialog is shown at once. The baby id is taken as set on the builder, with no check.
         */
        public GrowthInputDialog show() {
            GrowthInputDialog dialog = new GrowthInputDialog(mActivity, mBabyId, mListener);
            dialog.mDialog.show();
            return dialog;
        }
    }

    private Activity mActivity;
    private String mBabyId;
    private OnGrowthInputListener mListener;
    private Dialog mDialog;
    private EditText mEtWeight;
    private EditText mEtHeight;
    private EditText mEtHead;

    private GrowthInputDialog(Activity activity, String babyId, OnGrowthInputListener listener) {
        mActivity = activity;
        mBabyId = babyId;
        mListener = listener;

        mDialog = new Dialog(activity, R.style.customDialogThemeWithBackgroundTransparent);
        mDialog.setContentView(R.layout.dialog_growth_input);

        // The unit labels come from the same UnitUtils calls that save uses, so each number is
        // sent in the unit shown beside it.
        mEtWeight = (EditText) mDialog.findViewById(R.id.etWeight);
        mEtHeight = (EditText) mDialog.findViewById(R.id.etHeight);
        mEtHead = (EditText) mDialog.findViewById(R.id.etHead);
        ((TextView) mDialog.findViewById(R.id.tvWeightUnit)).setText(UnitUtils.getWeightUnit(activity));
        ((TextView) mDialog.findViewById(R.id.tvHeightUnit)).setText(UnitUtils.getLengthUnit(activity));
        ((TextView) mDialog.findViewById(R.id.tvHeadUnit)).setText(UnitUtils.getLengthUnit(activity));

        mDialog.findViewById(R.id.btCancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if (mListener != null) {
                    mListener.onCancelClickListener(GrowthInputDialog.this, v);
                }
            }
        });

        // OK does not close the dialog; it stays open while the request runs and after a failure.
        mDialog.findViewById(R.id.btOk_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * Values of 0 or less are left out; at least one value is needed.
     */
    private void save() {
        float weight = parseValue(mEtWeight);
        float height = parseValue(mEtHeight);
        float head = parseValue(mEtHead);
        // Example: weight 3.2, height 0 and head -1 give a growth entry with only the weight set.
        // If all three are 0 or less, only a toast is shown.
        if (weight <= 0 && height <= 0 && head <= 0) {
            Util.showToast(mActivity, mActivity.getString(R.string.growth_input_enter_value));
            return;
        }

        GrowthData growthData = new GrowthData();
        if (weight > 0) {
            growthData.setWeight(new GrowthData.ValueWithUnit(weight, UnitUtils.getWeightUnit(mActivity)));
        }
        if (height > 0) {
            growthData.setHeight(new GrowthData.ValueWithUnit(height, UnitUtils.getLengthUnit(mActivity)));
        }
        if (head > 0) {
            growthData.setHead(new GrowthData.ValueWithUnit(head, UnitUtils.getLengthUnit(mActivity)));
        }

        // The timestamp is the moment of saving, formatted as an ISO 8601 string.
        new CreateGrowthTask().execute(new CreateGrowthParams(mBabyId,
                BackendUtil.getISO8601StringFromDate(new Date()), growthData));
    }

    private static float parseValue(EditText editText) {
        return Util.parseFloatByLocale(editText.getText().toString().trim());
    }

    /**
     * The task is an inner class, so it reaches the dialog's activity, dialog and listener.
     */
    private class CreateGrowthTask extends AsyncTask<CreateGrowthParams, Void, BackendResult<String>> {
        private ProgressDialog mProgress;

        @Override
        protected void onPreExecute() {
            mProgress = EvvoLinUtils.showCircleProgressDialog(mActivity);
        }

        @Override
        protected BackendResult<String> doInBackground(CreateGrowthParams... params) {
            // This runs off the main thread; the result is read back on the main thread in
            // onPostExecute.
            return Diary.createGrowth(params[0]);
        }

        @Override
        protected void onPostExecute(BackendResult<String> result) {
            // If the activity is gone, nothing is touched, including the progress dialog and the
            // input dialog.
            if (!Util.isActivityAlive(mActivity)) {
                return;
            }
            mProgress.dismiss();
            if (result.isOk()) {
                mDialog.dismiss();
                if (mListener != null) {
                    mListener.onGrowthInputFinishListener(GrowthInputDialog.this, true);
                }
            } else {
                // The typed values stay in the fields, so OK can be pressed again.
                BackendApi.defaultCheckErrorAndToast(mActivity, result.getBackendError());
            }
        }
    }
}
