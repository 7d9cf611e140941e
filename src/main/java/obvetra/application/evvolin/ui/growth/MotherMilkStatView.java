/*
 * A StatView row with a gear button and a formatted title. The constructor shows the button and
 * forwards its clicks to a listener that can be set later. setValue with a title updates the title
 * first, then passes both values to the base row.
 */
package obvetra.application.evvolin.ui.growth;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import obvetra.application.evvolin.R;

/**
 * The breast-milk amount row of the growth report. Its title is the chosen breast-feeding speed,
 * and a gear button lets the user change that speed.
 */
public class MotherMilkStatView extends StatView {

    public interface OnSettingClickListener {
        void onSetting();
    }

    private OnSettingClickListener mSettingListener;

    public MotherMilkStatView(Context context) {
        this(context, null);
    }

    public MotherMilkStatView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The base constructor has already inflated the row, so the gear button can be found here.
        View settingButton = findViewById(R.id.ibStatSetting);
        settingButton.setVisibility(View.VISIBLE);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that come before a listener is set are ignored.
                if (mSettingListener != null) {
                    mSettingListener.onSetting();
                }
            }
        });
    }

    public void setTitle(String title) {
        // The given title is placed into a format string and replaces any title set from the
        // statTitle attribute.
        mTitleView.setText(getContext().getString(R.string.growth_stat_breastfeeding_speed_title, title));
    }

    /**
     * Sets the title first, then lets the base class write both numbers and scale the bars.
     */
    public void setValue(String title, float groupValue, float babyValue) {
        setTitle(title);
        setValue(groupValue, babyValue);
    }

    public void setOnSettingListener(OnSettingClickListener listener) {
        mSettingListener = listener;
    }
}
