/*
 * Builds in code an AlertDialog with two radio groups, one for the short click and one for the
 * long click, each offering pee, poo or both. The types set before getDialog decide which buttons
 * start checked. Save copies the checked tags back into the two fields and then calls the
 * listener. Cancel leaves the fields as they were.
 */
package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;

/**
 * Chooses what a short click and a long click of the diaper quick button record: pee, poo or
 * both. Saving hands the dialog to the listener, which reads the two choices.
 */
public class DiaperSettingDialog {

    private static final String TAG = "DiaperSettingDialog";

    /**
     * These run in parallel with DIAPER_TYPE_NAMES: index i gives the stored type string and its
     * label, and the string is kept as the button's tag.
     */
    private static final String[] DIAPER_TYPES = {"pee", "poo", "both"};
    private static final int[] DIAPER_TYPE_NAMES = {R.string.urine, R.string.feces, R.string.both_urine_and_feces};

    public interface OnDiaperTypeSelectListener {
        void onDiaperTypeSelected(DiaperSettingDialog dialog);
    }

    private Activity mActivity;
    private OnDiaperTypeSelectListener mListener;
    private String mShortType;
    private String mLongType;

    public DiaperSettingDialog(Activity activity) {
        mActivity = activity;
    }

    public DiaperSettingDialog setListener(OnDiaperTypeSelectListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Set this before getDialog, because the checked state is read only while the dialog is built.
     */
    public DiaperSettingDialog setShortType(String type) {
        mShortType = type;
        return this;
    }

    public DiaperSettingDialog setLongType(String type) {
        mLongType = type;
        return this;
    }

    public String getSelectedShortType() {
        return mShortType;
    }

    public String getSelectedLongType() {
        return mLongType;
    }

    /**
     * Builds the dialog with the types set so far checked.
     */
    public Dialog getDialog() {
        LinearLayout layout = new LinearLayout(mActivity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 20 dp on the sides and top, with no bottom padding.
        int padding = (int) Util.dpToPx(mActivity, 20);
        layout.setPadding(padding, padding, padding, 0);

        final RadioGroup rgShortType = addTypeGroup(layout, R.string.editor_diaper_short_click, mShortType);
        final RadioGroup rgLongType = addTypeGroup(layout, R.string.editor_diaper_long_click, mLongType);

        return new AlertDialog.Builder(mActivity)
                .setTitle(R.string.editor_diaper_setting)
                .setView(layout)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A group with nothing checked gives null, so the listener may receive a
                        // null type.
                        mShortType = getCheckedType(rgShortType);
                        mLongType = getCheckedType(rgLongType);
                        if (mListener != null) {
                            mListener.onDiaperTypeSelected(DiaperSettingDialog.this);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private RadioGroup addTypeGroup(LinearLayout layout, int titleResId, String checkedType) {
        TextView tvTitle = new TextView(mActivity);
        tvTitle.setText(titleResId);
        layout.addView(tvTitle);

        RadioGroup group = new RadioGroup(mActivity);
        group.setOrientation(RadioGroup.HORIZONTAL);
        for (int i = 0; i < DIAPER_TYPES.length; i++) {
            RadioButton rb = new RadioButton(mActivity);
            // RadioGroup.check works by id, and generated ids keep the buttons of the two groups
            // apart.
            rb.setId(View.generateViewId());
            rb.setText(DIAPER_TYPE_NAMES[i]);
            rb.setTag(DIAPER_TYPES[i]);
            group.addView(rb);
            // A type that is null or not one of the three leaves the group with no button checked.
            if (DIAPER_TYPES[i].equals(checkedType)) {
                group.check(rb.getId());
            }
        }
        layout.addView(group);
        return group;
    }

    private String getCheckedType(RadioGroup group) {
        // With no button checked, the id is -1, findViewById finds nothing and the result is null.
        View checked = group.findViewById(group.getCheckedRadioButtonId());
        return checked == null ? null : (String) checked.getTag();
    }
}
