/*
 * A one-line text field for a record's item name, plus an alarm button that stays hidden until a
 * click handler is supplied. init fills the field from the record, and getItemName returns what is
 * currently typed; writing it back into the record is left to the owner. getEditText hands the
 * field itself to the owner.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.data.DailyRecordItem;

/**
 * Name of what was eaten or done (weaning, snack, play, etc), with an optional add-alarm button.
 */
public class ItemNameView extends LinearLayout {

    private static final String TAG = "ItemNameView";

    private EditText etItemName;
    private Button btAddAlarm;

    public ItemNameView(Context context) {
        super(context);
        initView(context);
    }

    public ItemNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ItemNameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        etItemName = new EditText(context);
        etItemName.setHint(R.string.editor_item_name);
        etItemName.setSingleLine(true);
        // Width 0 with weight 1 lets the text field take all the width the button leaves, whether
        // the button is visible or gone.
        addView(etItemName, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        btAddAlarm = new Button(context);
        btAddAlarm.setText(R.string.editor_add_alarm);
        // Hidden by default. Only setOnAddAlarm shows it, so an editor that offers no alarm has
        // nothing to do.
        btAddAlarm.setVisibility(View.GONE);
        addView(btAddAlarm);
    }

    public void init(DailyRecordItem dailyRecordItem) {
        etItemName.setText(dailyRecordItem.getItemName());
    }

    public void setOnAddAlarm(View.OnClickListener listener) {
        btAddAlarm.setOnClickListener(listener);
        btAddAlarm.setVisibility(View.VISIBLE);
    }

    public EditText getEditText() {
        return etItemName;
    }

    public String getItemName() {
        // Returns the text as typed; an empty field gives an empty string.
        return etItemName.getText().toString();
    }
}
