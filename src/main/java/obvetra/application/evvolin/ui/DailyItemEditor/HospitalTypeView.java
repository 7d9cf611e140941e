/*
 * Offers three hospital visit kinds in a radio group and reports each pick to a listener as a
 * string; nothing is written to the record here. init parses the record's hospital details JSON to
 * check the button for the stored kind. Only after that does it attach the change listener, so
 * opening a record does not report the stored kind as a new pick.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.google.gson.Gson;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.backend.model.OptionHospital;
import obvetra.application.evvolin.data.DailyRecordItem;

/**
 * Kind of hospital visit: checkup, vaccination or treatment. The choice is only reported; the
 * hospital info view stores it with the other hospital details.
 */
public class HospitalTypeView extends LinearLayout {

    private static final String TAG = "HospitalTypeView";

    /**
     * Parallel arrays: the string at index i belongs to the button id at index i, so both must
     * change together.
     */
    private static final String[] HOSPITAL_TYPES = {"checkup", "vaccination", "treatment"};
    private static final int[] HOSPITAL_TYPE_BUTTON_IDS = {R.id.rbHospitalCheckup, R.id.rbHospitalVaccination, R.id.rbHospitalTreatment};

    public interface OnCheckChangedListener {
        void onCheckChanged(String type);
    }

    private RadioGroup rgHospitalType;
    private OnCheckChangedListener mListener;

    public HospitalTypeView(Context context) {
        super(context);
        initView(context);
    }

    public HospitalTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public HospitalTypeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_hospital_type, this, true);

        rgHospitalType = findViewById(R.id.rgHospitalType);
    }

    public void init(DailyRecordItem dailyRecordItem, OnCheckChangedListener listener) {
        mListener = listener;

        // Null or empty details give a null option and leave every button unchecked. A stored type
        // that matches none of the three strings also checks none.
        OptionHospital option = new Gson().fromJson(dailyRecordItem.getHospitalDetails(), OptionHospital.class);
        if (option != null) {
            for (int i = 0; i < HOSPITAL_TYPES.length; i++) {
                if (HOSPITAL_TYPES[i].equals(option.getHospital_type())) {
                    rgHospitalType.check(HOSPITAL_TYPE_BUTTON_IDS[i]);
                }
            }
        }

        rgHospitalType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Looks up the checked id by index. An id outside the array, such as -1 after
                // clearing, reports nothing.
                for (int i = 0; i < HOSPITAL_TYPES.length; i++) {
                    if (HOSPITAL_TYPE_BUTTON_IDS[i] == checkedId) {
                        mListener.onCheckChanged(HOSPITAL_TYPES[i]);
                    }
                }
            }
        });
    }
}
