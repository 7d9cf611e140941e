/*
 * Compound view for editing a temperature record: it shows the value in Celsius or Fahrenheit
 * depending on a setting and lets the user step it with four buttons. init must be called after
 * construction, because it sets the unit flag and the bounds that addTemperature and
 * getTemperature clamp against, and it fills the text field. The current value lives only in the
 * text field: every step and every read parses that text back, so anything the user typed is what
 * the buttons start from.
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
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.data.DailyRecordItem;

public class TemperatureView extends LinearLayout {

    private static final String TAG = "TemperatureView";

    private Context mContext;
    private DailyRecordItem mDailyRecordItem;
    private String mType;
    /**
     * Bounds in the unit shown, set by init: Celsius 33.0 to 44.0 with default 36.5, or the same
     * three values converted to Fahrenheit. Before init all are 0, so any button press clamps the
     * field to 0.
     */
    private float mDefault, mMax, mMin;

    private Button btAmountMinus5, btAmountMinus1, btAmountPlus1, btAmountPlus5;
    private TextView tvUnit;

    private EditText etTemp;

    /**
     * Read from settings in init; true keeps the Celsius bounds and shows the Celsius unit title.
     */
    private boolean mIsStandardTempUnit;

    public TemperatureView(Context context) {
        super(context);
        initView(context);
    }

    public TemperatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TemperatureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Parses the field, adds the step, clamps to [mMin, mMax] and writes the result back through
     * the float format string. Example in Celsius: the field holds 43.8, +0.5 gives 44.3, which is
     * clamped to 44.0.
     */
    private void addTemperature(float temp) {
        float newTemp = getTemperatureByLocale() + temp;

        if (mIsStandardTempUnit) {
            if (newTemp < mMin) {
                newTemp = mMin;
            } else if (newTemp > mMax) {
                newTemp = mMax;
            }
        } else {
            if (newTemp < mMin) {
                newTemp = mMin;
            } else if (newTemp > mMax) {
                newTemp = mMax;
            }
        }

        etTemp.setText(getTemperatureStringByLocale(newTemp));
    }

    /**
     * The Minus5 and Plus5 buttons step by 0.5 degrees; the Minus1 and Plus1 buttons step by 0.1.
     */
    private View.OnClickListener onTempMinus5 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addTemperature(-0.5f);
        }
    };

    private View.OnClickListener onTempMinus1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addTemperature(-0.1f);
        }
    };

    private View.OnClickListener onTempPlus1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addTemperature(0.1f);
        }
    };

    private View.OnClickListener onTempPlus5 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addTemperature(0.5f);
        }
    };

    /**
     * Uses Util.parseFloatByLocale so the value matches the locale-dependent text written by
     * getTemperatureStringByLocale.
     */
    private float getTemperatureByLocale() {
        String fStr = etTemp.getText().toString();
        return Util.parseFloatByLocale(fStr);
    }

    private String getTemperatureStringByLocale(float num) {
        return mContext.getString(R.string.format_float_value_d_point_1, num);
    }

    private void initView(Context context) {
        mContext = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view adds the layout's children here, so the findViewById calls below
        // can find them.
        inflater.inflate(R.layout.daily_item_editor_temperature, this, true);

        btAmountMinus5 = findViewById(R.id.btAmountMinus5);
        btAmountMinus1 = findViewById(R.id.btAmountMinus1);
        etTemp = findViewById(R.id.etTemp);
        btAmountPlus1 = findViewById(R.id.btAmountPlus1);
        btAmountPlus5 = findViewById(R.id.btAmountPlus5);

        tvUnit = findViewById(R.id.tvUnit);

        btAmountMinus5.setOnClickListener(onTempMinus5);
        btAmountMinus1.setOnClickListener(onTempMinus1);
        btAmountPlus1.setOnClickListener(onTempPlus1);
        btAmountPlus5.setOnClickListener(onTempPlus5);
    }

    /**
     * Value for saving, in the unit shown. A zero or negative entry returns 0 instead of being
     * raised to mMin. A positive entry is clamped, so 50.2 in Celsius returns 44.0.
     */
    public float getTemperature() {
        float newTemp = getTemperatureByLocale();

        if (newTemp <= 0) {
            newTemp = 0f;
        } else {
            if (mIsStandardTempUnit) {
                if (newTemp < mMin) {
                    newTemp = mMin;
                } else if (newTemp > mMax) {
                    newTemp = mMax;
                }
            } else {
                if (newTemp < mMin) {
                    newTemp = mMin;
                } else if (newTemp > mMax) {
                    newTemp = mMax;
                }
            }
        }
        return newTemp;
    }

    public void init(DailyRecordItem dailyRecordItem) {
        mDailyRecordItem = dailyRecordItem;
        mType = dailyRecordItem.getType();

        float amount = dailyRecordItem.getAmount();
        String volumeUnit = dailyRecordItem.getVolumeUnit();

        mIsStandardTempUnit = SettingsUtil.getInstance().getStandardTempUnitUsed();
        // The stored amount and its unit go through UnitUtils to get the number placed in the
        // field.
        float temperature = UnitUtils.convertTemperatureValue(amount, volumeUnit);

        if (mIsStandardTempUnit) {
            mDefault = 36.5f;
            mMax = 44.0f;
            mMin = 33.0f;
        } else {
            mDefault = UnitUtils.fromCelToFa(36.5f);
            mMax = UnitUtils.fromCelToFa(44.0f);
            mMin = UnitUtils.fromCelToFa(33.0f);
        }

        // A stored value of zero or less is treated as unset and replaced by the default. Other
        // values are clamped: 0 becomes 36.5 and 30 becomes 33.0 in Celsius.
        if (temperature <= 0) {
            temperature = mDefault;
        } else if (temperature < mMin) {
            temperature = mMin;
        } else if (temperature > mMax) {
            temperature = mMax;
        }

        etTemp.setText(getTemperatureStringByLocale(temperature));

        if (mIsStandardTempUnit) {
            tvUnit.setText(mContext.getString(R.string.unit_title_celsius));
        } else {
            tvUnit.setText(mContext.getString(R.string.unit_title_fahrenheit));
        }
    }
}
