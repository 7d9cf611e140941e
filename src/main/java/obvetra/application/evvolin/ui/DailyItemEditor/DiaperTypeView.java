/*
 * Lets the user pick one of three waste kinds for a diaper record from a radio group and reports
 * each pick to a listener as a string. The same listener also receives clicks on the settings
 * button. The constructors only inflate the layout and find the group, so init must be called
 * afterwards: it stores the listener, checks the record's current kind and attaches the click
 * handlers. Kinds and button ids sit in two parallel arrays and are matched by index in both
 * directions.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.data.DailyRecordItem;

/**
 * Pee, poo or both, plus a button for the diaper quick-button setting. The owner writes the choice
 * into the record.
 */
public class DiaperTypeView extends LinearLayout {

    private static final String TAG = "DiaperTypeView";

    /**
     * The two arrays are parallel: the string at index i names the kind whose radio button id is
     * at index i, so they must be edited together and stay the same length.
     */
    private static final String[] DIAPER_TYPES = {"pee", "poo", "both"};
    private static final int[] DIAPER_TYPE_BUTTON_IDS = {R.id.rbDiaperPee, R.id.rbDiaperPoo, R.id.rbDiaperBoth};

    public interface OnDiaperViewChangedListener {
        void onCheckChanged(String diaperType);
        void onSettingClick();
    }

    private RadioGroup rgDiaperType;
    private OnDiaperViewChangedListener mListener;

    public DiaperTypeView(Context context) {
        super(context);
        initView(context);
    }

    public DiaperTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DiaperTypeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_diaper_type, this, true);

        rgDiaperType = findViewById(R.id.rgDiaperType);
    }

    /**
     * The record's type (pee when it has none) is checked and reported once, so the owner can
     * show or hide what depends on it.
     */
    public void init(DailyRecordItem dailyRecordItem, OnDiaperViewChangedListener listener) {
        mListener = listener;

        // A null waste falls back to "pee". A value that matches none of the three strings checks
        // no button and reports nothing.
        String diaperType = dailyRecordItem.getWaste() == null ? "pee" : dailyRecordItem.getWaste();
        for (int i = 0; i < DIAPER_TYPES.length; i++) {
            if (DIAPER_TYPES[i].equals(diaperType)) {
                rgDiaperType.check(DIAPER_TYPE_BUTTON_IDS[i]);
                // This report is made before the change listener below is attached, so checking
                // the button does not report a second time. The listener is called directly here,
                // so init needs a non-null one.
                mListener.onCheckChanged(diaperType);
            }
        }

        rgDiaperType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked id back to its string by index. An id not in the array, such as
                // -1 when the check is cleared, reports nothing.
                for (int i = 0; i < DIAPER_TYPES.length; i++) {
                    if (DIAPER_TYPE_BUTTON_IDS[i] == checkedId) {
                        mListener.onCheckChanged(DIAPER_TYPES[i]);
                    }
                }
            }
        });

        findViewById(R.id.ibDiaperSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSettingClick();
            }
        });
    }
}
