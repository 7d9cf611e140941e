/*
 * A text field for the medicine name, stacked above a QuickMemoLayout of favorite words. init
 * fills the field from the record's item name and then passes the field, the preference key, the
 * activity and the default favorites to the quick-memo layout. getMedicine reads the typed name
 * back for the owner to store as the item name.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.data.DailyRecordItem;

/**
 * Name of the medicine given, with its own favorite-word buttons. It is saved as the record's item
 * name.
 */
public class MedicineView extends LinearLayout {

    private static final String TAG = "MedicineView";

    private EditText etMedicine;
    private QuickMemoLayout mQuickMemoLayout;

    public MedicineView(Context context) {
        super(context);
        initView(context);
    }

    public MedicineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MedicineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);

        etMedicine = new EditText(context);
        etMedicine.setHint(R.string.editor_medicine_name);
        etMedicine.setSingleLine(true);
        // Full width, so the quick-memo row below gets its own line.
        addView(etMedicine, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mQuickMemoLayout = new QuickMemoLayout(context);
        addView(mQuickMemoLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void init(Activity activity, DailyRecordItem dailyRecordItem, String favoritePrefKey, String[] defaultFavorites) {
        etMedicine.setText(dailyRecordItem.getItemName());
        // The layout receives the EditText itself rather than its text, so it can keep working on
        // the field after init returns.
        mQuickMemoLayout.init(favoritePrefKey, etMedicine, activity, defaultFavorites);
    }

    public String getMedicine() {
        return etMedicine.getText().toString();
    }
}
