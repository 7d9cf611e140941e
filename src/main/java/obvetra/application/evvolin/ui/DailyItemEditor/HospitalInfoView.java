/*
 * Holds the hospital name field and merges it with a visit type into the record's hospital
 * details, which are stored as OptionHospital JSON through Gson. init parses the existing details
 * into mOption. That object is kept between calls, so any fields other than type and name are
 * written back unchanged. updateUi takes the visit type from outside and shows the name field only
 * when a type is set. setHospitalInfo writes type and name into mOption and serializes it back
 * into the record, so init must run before it.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.Gson;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.backend.model.OptionHospital;
import obvetra.application.evvolin.data.DailyRecordItem;

/**
 * Name of the hospital. Together with the visit type it is written into the record's hospital
 * details; medications already in the details are kept.
 */
public class HospitalInfoView extends LinearLayout {

    private static final String TAG = "HospitalInfoView";

    private OptionHospital mOption;
    private String mHospitalType;

    private EditText etHospitalName;

    public HospitalInfoView(Context context) {
        super(context);
        initView(context);
    }

    public HospitalInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public HospitalInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);

        etHospitalName = new EditText(context);
        etHospitalName.setHint(R.string.editor_hospital_name);
        etHospitalName.setSingleLine(true);
        addView(etHospitalName, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void init(DailyRecordItem dailyRecordItem) {
        // Gson returns null for null or empty JSON, so a record without details starts from an
        // empty option and the name field stays hidden.
        mOption = new Gson().fromJson(dailyRecordItem.getHospitalDetails(), OptionHospital.class);
        if (mOption == null) {
            mOption = new OptionHospital();
        }
        etHospitalName.setText(mOption.getHospital_name());
        updateUi(mOption.getHospital_type());
    }

    /**
     * The name is asked for once a visit type is chosen.
     */
    public void updateUi(String hospitalType) {
        // The type is kept here because setHospitalInfo writes this value, not one read from any
        // view. Null hides the name field.
        mHospitalType = hospitalType;
        etHospitalName.setVisibility(hospitalType == null ? View.GONE : View.VISIBLE);
    }

    public void setHospitalInfo(DailyRecordItem dailyRecordItem) {
        mOption.setHospital_type(mHospitalType);
        // The typed name is taken even while its field is hidden, so it is saved together with
        // whatever type is current, null included.
        mOption.setHospital_name(etHospitalName.getText().toString());
        dailyRecordItem.setHospitalDetails(new Gson().toJson(mOption));
    }
}
