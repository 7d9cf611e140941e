/*
 * Inflates a layout with a "both" check box above two groups of amount fields: one total field,
 * and a left and a right field. Only the group that matches the box is shown. init fills all three
 * fields from the record, chooses the mode and only then attaches the box's listener, so the owner
 * hears only later toggles. The getters parse the field text on each call, and they do so
 * whichever group is visible, so the owner picks the values to use through isAmountTypeIsBoth.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.model.AmountPref;

/**
 * Pumped amount, either one total or left and right separately, in the record's unit.
 */
public class PumpingAmountView extends LinearLayout {

    private static final String TAG = "PumpingAmountView";

    /**
     * Gets the box's new state each time it changes after init has attached the listener.
     */
    public interface OnAmountTypeChangedListener {
        void onChanged(boolean isBoth);
    }

    /**
     * Kept from construction because init needs a context to read the amount preference and to
     * format amounts.
     */
    private Context mContext;

    private CheckBox cbAmountTypeBoth;
    private View lyTotalAmount, lyBothAmount;
    private EditText etAmount, etLeftAmount, etRightAmount;

    private OnAmountTypeChangedListener mOnAmountTypeChangedListener;

    public PumpingAmountView(Context context) {
        super(context);
        initView(context);
    }

    public PumpingAmountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PumpingAmountView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        setOrientation(VERTICAL);

        // Inflating into this view (attach true) makes the child views reachable by the
        // findViewById calls below.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_pumping_amount, this, true);

        cbAmountTypeBoth = findViewById(R.id.cbAmountTypeBoth);
        lyTotalAmount = findViewById(R.id.lyTotalAmount);
        lyBothAmount = findViewById(R.id.lyBothAmount);
        etAmount = findViewById(R.id.etAmount);
        etLeftAmount = findViewById(R.id.etLeftAmount);
        etRightAmount = findViewById(R.id.etRightAmount);
    }

    /**
     * Exactly one group is visible at a time; GONE keeps the hidden group from taking up space.
     */
    private void showAmountType(boolean isBoth) {
        lyTotalAmount.setVisibility(isBoth ? View.GONE : View.VISIBLE);
        lyBothAmount.setVisibility(isBoth ? View.VISIBLE : View.GONE);
    }

    /**
     * A record that already holds amounts opens in the mode those amounts were saved in;
     * otherwise isBoth decides. Without any amount the last pumped amount is shown as the total.
     */
    public void init(DailyRecordItem dailyRecordItem, boolean isBoth, OnAmountTypeChangedListener listener) {
        float amount = dailyRecordItem.getAmount();
        float leftAmount = dailyRecordItem.getLeftAmount();
        float rightAmount = dailyRecordItem.getRightAmount();

        // Example: left 30, right 0 gives a sum above 0, so both mode is used even when the caller
        // passed false; all 0 with amount 80 gives total mode; all 0 keeps the caller's isBoth and
        // shows the preference amount.
        if (leftAmount + rightAmount > 0) {
            isBoth = true;
        } else if (amount > 0) {
            isBoth = false;
        } else {
            amount = AmountPref.getAmountFromPref(mContext, dailyRecordItem.getType());
        }

        // The total is clamped at 0 for display, while left and right are shown as they are.
        etAmount.setText(AmountView.getAmountString(mContext, amount < 0 ? 0 : amount));
        etLeftAmount.setText(AmountView.getAmountString(mContext, leftAmount));
        etRightAmount.setText(AmountView.getAmountString(mContext, rightAmount));

        // The record's unit is written beside all three fields.
        String unit = dailyRecordItem.getVolumeUnit();
        ((TextView) findViewById(R.id.tvUnit)).setText(unit);
        ((TextView) findViewById(R.id.tvLeftUnit)).setText(unit);
        ((TextView) findViewById(R.id.tvRightUnit)).setText(unit);

        // On the first init no listener is attached yet, so this does not notify; the groups are
        // therefore switched explicitly on the next line.
        cbAmountTypeBoth.setChecked(isBoth);
        showAmountType(isBoth);

        mOnAmountTypeChangedListener = listener;
        cbAmountTypeBoth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showAmountType(isChecked);
                if (mOnAmountTypeChangedListener != null) {
                    mOnAmountTypeChangedListener.onChanged(isChecked);
                }
            }
        });
    }

    /**
     * Reads the box itself, so it reflects the user's latest toggle rather than the mode chosen in
     * init.
     */
    public boolean isAmountTypeIsBoth() {
        return cbAmountTypeBoth.isChecked();
    }

    /**
     * Parsed from the field text on every call, so typed but unsaved input is included.
     */
    public float getAmount() {
        return AmountView.parseAmount(etAmount);
    }

    public float getLeftAmount() {
        return AmountView.parseAmount(etLeftAmount);
    }

    public float getRightAmount() {
        return AmountView.parseAmount(etRightAmount);
    }
}
