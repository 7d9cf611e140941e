package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.CompoundButtonCompat;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.data.DailyRecordItem;

/**
 * Poo colour as a row of coloured check boxes, at most one checked. The colour is written into
 * the record as hex digits without "#" (e.g. "FFFF00"); unchecking leaves it empty.
 */
public class PooTypeView extends LinearLayout {

    private static final String TAG = "PooTypeView";

    private static final String[] POO_COLORS = {"FFFF00", "8BC34A", "795548", "212121", "F44336", "E0E0E0"};

    private DailyRecordItem mDailyRecordItem;
    private CheckBox[] cbPooColors = new CheckBox[POO_COLORS.length];

    /**
     * Set while other boxes are unchecked from code, so their listeners stay quiet.
     */
    private boolean mIsUpdatingViews;

    public PooTypeView(Context context) {
        super(context);
        initView(context);
    }

    public PooTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PooTypeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        TextView tvTitle = new TextView(context);
        tvTitle.setText(R.string.editor_poo_color);
        addView(tvTitle);

        for (int i = 0; i < POO_COLORS.length; i++) {
            final String color = POO_COLORS[i];
            cbPooColors[i] = new CheckBox(context);
            CompoundButtonCompat.setButtonTintList(cbPooColors[i], ColorStateList.valueOf(Color.parseColor("#" + color)));
            cbPooColors[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!mIsUpdatingViews) {
                        selectPooColor(isChecked ? color : null);
                    }
                }
            });
            addView(cbPooColors[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private void selectPooColor(String pooColor) {
        mDailyRecordItem.setPooColor(pooColor);
        showPooColor();
    }

    private void showPooColor() {
        mIsUpdatingViews = true;
        for (int i = 0; i < POO_COLORS.length; i++) {
            cbPooColors[i].setChecked(POO_COLORS[i].equalsIgnoreCase(mDailyRecordItem.getPooColor()));
        }
        mIsUpdatingViews = false;
    }

    public void init(DailyRecordItem dailyRecordItem) {
        mDailyRecordItem = dailyRecordItem;
        showPooColor();
    }

    /**
     * The owner clears the colour while hiding this view, so the boxes are matched to the record
     * again whenever the visibility changes.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (mDailyRecordItem != null) {
            showPooColor();
        }
    }
}
