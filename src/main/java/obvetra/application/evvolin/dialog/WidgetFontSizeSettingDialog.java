package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import obvetra.application.evvolin.R;

/**
 * Chooses the font size step of the widget texts: step 0 (smallest) to 4 (largest), shown as
 * "Level 1" to "Level 5" like the preference summary. The chosen step goes to the listener.
 */
public class WidgetFontSizeSettingDialog {

    private static final String TAG = "WidgetFontSizeSettingDialog";

    private static final int NUMBER_OF_STEPS = 5;

    public interface OnFinishListener {
        void onFinished(WidgetFontSizeSettingDialog dialog, int which);
    }

    private Activity mActivity;
    private int mCurrentLevel;
    private OnFinishListener mListener;

    public WidgetFontSizeSettingDialog(Activity activity, int currentLevel, OnFinishListener listener) {
        mActivity = activity;
        mCurrentLevel = currentLevel;
        mListener = listener;
    }

    public void show() {
        String[] labels = new String[NUMBER_OF_STEPS];
        for (int i = 0; i < labels.length; i++) {
            // Same text as the preference summary, which shows step + 1, e.g. "Level 3" for step 2.
            labels[i] = mActivity.getString(R.string.font_size_level, String.valueOf(i + 1));
        }

        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.widget_font_size_title)
                .setSingleChoiceItems(labels, mCurrentLevel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (mListener != null) {
                            mListener.onFinished(WidgetFontSizeSettingDialog.this, which);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }
}
