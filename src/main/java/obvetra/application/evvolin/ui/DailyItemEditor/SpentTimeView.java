package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.data.DailyRecordItem;

/**
 * Spent time in minutes for types with a single duration. The check box switches the duration on
 * or off; while off, getSpentTime gives 0. The minutes are typed or stepped with -10, -1, +1 and
 * +10, always kept within the type's bounds, and "calculate" ends the record now.
 */
public class SpentTimeView extends LinearLayout implements TimeChangedBroadcaster.OnTimeChangedReceiver {

    private static final String TAG = "SpentTimeView";

    public interface OnSpentTimeChanged {
        void onSpentTimeChanged(int spentTime);
        void onDurationChanged(int duration);
        void onExpansionChanged(boolean isUseSpentTime);
        void onCalculationClicked(long endMillis);
    }

    private String mType;
    private int mSpentTime;
    private boolean mIsUseSpentTime;

    /**
     * Set while the views are updated from code, so their listeners don't report it as input.
     */
    private boolean mIsUpdatingViews;

    private CheckBox cbUseSpentTime;
    private View lySpentTime;
    private EditText etSpentTime;

    private OnSpentTimeChanged mOnSpentTimeChanged;

    public SpentTimeView(Context context) {
        super(context);
        initView(context);
    }

    public SpentTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SpentTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_spent_time, this, true);

        cbUseSpentTime = findViewById(R.id.cbUseSpentTime);
        lySpentTime = findViewById(R.id.lySpentTime);
        etSpentTime = findViewById(R.id.etSpentTime);

        setStepButton(R.id.btSpentTimeMinus10, -10);
        setStepButton(R.id.btSpentTimeMinus1, -1);
        setStepButton(R.id.btSpentTimePlus1, 1);
        setStepButton(R.id.btSpentTimePlus10, 10);

        cbUseSpentTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mIsUpdatingViews) {
                    return;
                }
                setUseSpentTime(isChecked);
                if (mOnSpentTimeChanged != null) {
                    mOnSpentTimeChanged.onExpansionChanged(isChecked);
                }
            }
        });

        etSpentTime.addTextChangedListener(new MinutesWatcher() {
            @Override
            void onMinutesChanged(int typed) {
                if (mIsUpdatingViews) {
                    return;
                }
                mSpentTime = getSpentTimeInRange(mType, typed);
                // A value out of range is replaced in the field by the bound it was held at.
                if (mSpentTime != typed) {
                    showSpentTime();
                }
                if (mOnSpentTimeChanged != null) {
                    mOnSpentTimeChanged.onSpentTimeChanged(mSpentTime);
                }
            }
        });

        findViewById(R.id.btCalculate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnSpentTimeChanged != null) {
                    mOnSpentTimeChanged.onCalculationClicked(System.currentTimeMillis());
                }
            }
        });
    }

    private void setStepButton(int id, final int step) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSpentTime = getSpentTimeInRange(mType, mSpentTime + step);
                showSpentTime();
                if (mOnSpentTimeChanged != null) {
                    mOnSpentTimeChanged.onDurationChanged(step);
                }
            }
        });
    }

    /**
     * Minutes typed into a field, 0 when it is empty. Also used by MotherMilkSpentTimeView.
     */
    abstract static class MinutesWatcher implements TextWatcher {
        abstract void onMinutesChanged(int typed);

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            onMinutesChanged(TextUtils.isEmpty(s) ? 0 : Integer.parseInt(s.toString()));
        }
    }

    /**
     * Minutes held within the type's bounds.
     */
    static int getSpentTimeInRange(String type, int spentTime) {
        int min = TimeChangedHelper.getMinSpentTime(type);
        int max = TimeChangedHelper.getMaxSpentTime(type);
        return spentTime < min ? min : (spentTime > max ? max : spentTime);
    }

    /**
     * A field is rewritten only when it shows another number, so typing is not disturbed.
     */
    static void setTextIfChanged(EditText editText, String text) {
        if (!text.equals(editText.getText().toString())) {
            editText.setText(text);
            editText.setSelection(text.length());
        }
    }

    private void showSpentTime() {
        mIsUpdatingViews = true;
        setTextIfChanged(etSpentTime, String.valueOf(mSpentTime));
        mIsUpdatingViews = false;
    }

    /**
     * A record that already has a spent time opens expanded, whatever the stored choice.
     */
    public void init(DailyRecordItem dailyRecordItem, boolean isExpanded) {
        mType = dailyRecordItem.getType();
        mSpentTime = dailyRecordItem.getSpentTime();
        setUseSpentTime(isExpanded || mSpentTime > 0);
        showSpentTime();
    }

    public void setOnSpentTimeChanged(OnSpentTimeChanged listener) {
        mOnSpentTimeChanged = listener;
    }

    /**
     * Changes only the view; no listener is called.
     */
    public void setUseSpentTime(boolean isUseSpentTime) {
        mIsUseSpentTime = isUseSpentTime;
        mIsUpdatingViews = true;
        cbUseSpentTime.setChecked(isUseSpentTime);
        mIsUpdatingViews = false;
        lySpentTime.setVisibility(isUseSpentTime ? View.VISIBLE : View.GONE);
    }

    public int getSpentTime() {
        return mIsUseSpentTime ? mSpentTime : 0;
    }

    /**
     * Whole minutes from start to end, held within the type's bounds.
     */
    public int calculateSpentTime(long startMillis, long endMillis) {
        return TimeChangedHelper.getSpentTime(mType, startMillis, endMillis);
    }

    /**
     * While collapsed the minutes are kept, so expanding again brings them back.
     */
    @Override
    public void onTimeChanged(int type, long startMillis, long endMillis, String position, int spentTime, int spentTime2) {
        if (spentTime >= 0 && mIsUseSpentTime) {
            mSpentTime = spentTime;
            showSpentTime();
        }
    }
}
