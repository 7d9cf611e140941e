/*
 * Compound view for entering a feed amount. It inflates view_amount, fills the field from the
 * record or from the last amount saved for the record's type, and wires four step buttons whose
 * sizes depend on the unit. The EditText is the single place the amount lives: steps write into
 * it, and getAmount parses it on every call, clamping negatives to 0. The step buttons get their
 * labels and listeners only in init, so init must run before they do anything.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.model.AmountPref;

/**
 * Amount of a feed in the record's unit, which the editor has already set to the user's unit. The
 * field can be typed or stepped: by 10 and 1 in ml or g, by 1 and 0.1 in other units.
 */
public class AmountView extends LinearLayout {

    private static final String TAG = "AmountView";

    private Context mContext;
    /**
     * Unit copied from the record in init; it stays null until init runs.
     */
    private String mUnit;

    private EditText etAmount;
    private TextView tvUnit;
    private Button btAmountMinusBig, btAmountMinusSmall, btAmountPlusSmall, btAmountPlusBig, btAddAlarm;

    public AmountView(Context context) {
        super(context);
        initView(context);
    }

    public AmountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AmountView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        setOrientation(VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_amount, this, true);

        etAmount = findViewById(R.id.etAmount);
        tvUnit = findViewById(R.id.tvUnit);
        btAmountMinusBig = findViewById(R.id.btAmountMinusBig);
        btAmountMinusSmall = findViewById(R.id.btAmountMinusSmall);
        btAmountPlusSmall = findViewById(R.id.btAmountPlusSmall);
        btAmountPlusBig = findViewById(R.id.btAmountPlusBig);
        btAddAlarm = findViewById(R.id.btAddAlarm);
    }

    private void setStepButton(Button button, final float step) {
        // The label is the signed step, for example "+10" or "-1". A negative step already carries
        // its minus sign from getAmountString.
        button.setText((step > 0 ? "+" : "") + getAmountString(step));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The step is added to the value currently in the field, so a typed number is the
                // base. A result below 0 is shown as 0; for example, 5 minus 10 shows 0.
                float amount = getAmount() + step;
                etAmount.setText(getAmountString(amount < 0 ? 0 : amount));
            }
        });
    }

    /**
     * Whole amounts are shown without decimals, others with one.
     */
    static String getAmountString(Context context, float amount) {
        // A float equal to its rounded value has no fraction, so 12.0 prints as "12". A value such
        // as 12.5 goes through the one-decimal format string.
        if (amount == Math.round(amount)) {
            return String.valueOf(Math.round(amount));
        }
        return context.getString(R.string.format_float_value_d_point_1, amount);
    }

    private String getAmountString(float amount) {
        return getAmountString(mContext, amount);
    }

    static float parseAmount(EditText editText) {
        float amount = Util.parseFloatByLocale(editText.getText().toString());
        // Negative input is clamped here, so getAmount never returns a value below 0.
        return amount < 0 ? 0 : amount;
    }

    /**
     * Without an amount on the record, the last amount saved for the type is shown.
     */
    public void init(DailyRecordItem dailyRecordItem) {
        mUnit = dailyRecordItem.getVolumeUnit();

        float amount = dailyRecordItem.getAmount();
        // Zero or a negative amount both count as no amount, so a record holding 0 also falls back
        // to the saved amount for its type.
        if (amount <= 0) {
            amount = AmountPref.getAmountFromPref(mContext, dailyRecordItem.getType());
        }
        etAmount.setText(getAmountString(amount < 0 ? 0 : amount));
        tvUnit.setText(mUnit);

        // ml and g step by 10 and 1. Any other unit, including a null unit, steps by 1 and 0.1,
        // because equals on a constant is false for null.
        boolean isMetric = UnitUtils.UNIT_ML.equals(mUnit) || UnitUtils.UNIT_G.equals(mUnit);
        float bigStep = isMetric ? 10f : 1f;
        float smallStep = isMetric ? 1f : 0.1f;
        setStepButton(btAmountMinusBig, -bigStep);
        setStepButton(btAmountMinusSmall, -smallStep);
        setStepButton(btAmountPlusSmall, smallStep);
        setStepButton(btAmountPlusBig, bigStep);
    }

    public void setOnAddAlarm(View.OnClickListener listener) {
        btAddAlarm.setOnClickListener(listener);
        // Setting a listener also makes the alarm button visible.
        btAddAlarm.setVisibility(View.VISIBLE);
    }

    public float getAmount() {
        return parseAmount(etAmount);
    }

    public String getUnit() {
        return mUnit;
    }
}
