package obvetra.application.evvolin.ui.growth;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import obvetra.application.evvolin.R;

/**
 * One comparison row of the growth report: the group value and the baby's value, each as a
 * number and a bar scaled to the larger of the two. Title and unit come from the XML attributes
 * statTitle and statUnit.
 */
public class StatView extends LinearLayout {

    protected TextView mTitleView;
    private View mGroupBar;
    private View mGroupSpace;
    private View mBabyBar;
    private View mBabySpace;
    private TextView mGroupValueView;
    private TextView mBabyValueView;
    private String mUnit;

    public StatView(Context context) {
        this(context, null);
    }

    public StatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_stat, this, true);

        mTitleView = (TextView) findViewById(R.id.tvStatTitle);
        mGroupBar = findViewById(R.id.vGroupBar);
        mGroupSpace = findViewById(R.id.vGroupSpace);
        mBabyBar = findViewById(R.id.vBabyBar);
        mBabySpace = findViewById(R.id.vBabySpace);
        mGroupValueView = (TextView) findViewById(R.id.tvGroupValue);
        mBabyValueView = (TextView) findViewById(R.id.tvBabyValue);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StatView);
            mTitleView.setText(a.getString(R.styleable.StatView_statTitle));
            mUnit = a.getString(R.styleable.StatView_statUnit);
            a.recycle();
        }
    }

    public void setValue(float groupValue, float babyValue) {
        mGroupValueView.setText(getValueText(groupValue));
        mBabyValueView.setText(getValueText(babyValue));

        // Both bars share one scale: the larger value fills the row. With nothing to compare both
        // bars stay empty.
        float max = Math.max(groupValue, babyValue);
        setBarRatio(mGroupBar, mGroupSpace, max > 0 ? Math.max(groupValue, 0) / max : 0);
        setBarRatio(mBabyBar, mBabySpace, max > 0 ? Math.max(babyValue, 0) / max : 0);
    }

    private String getValueText(float value) {
        if (TextUtils.isEmpty(mUnit)) {
            return getContext().getString(R.string.format_float_value_d_point_1, value);
        }
        return getContext().getString(R.string.format_float_value_and_unit_d_point_1, value, mUnit);
    }

    private void setBarRatio(View bar, View space, float ratio) {
        LayoutParams barParams = (LayoutParams) bar.getLayoutParams();
        barParams.weight = ratio;
        bar.setLayoutParams(barParams);

        LayoutParams spaceParams = (LayoutParams) space.getLayoutParams();
        spaceParams.weight = 1 - ratio;
        space.setLayoutParams(spaceParams);
    }
}
