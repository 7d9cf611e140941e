/*
 * Builds two equal-width buttons in code, cancel on the left and save on the right. init tints the
 * save button with the colour stored for the record's type, darkened by 0.1 under a dark theme,
 * and gives it white text. Click handling belongs to the owner through the two setters.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;

/**
 * Cancel and save buttons; save is drawn in the record type's colour, like the toolbar.
 */
public class SaveView extends LinearLayout {

    private static final String TAG = "SaveView";

    private Button btCancel, btSave;

    public SaveView(Context context) {
        super(context);
        initView(context);
    }

    public SaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        initView(context);
    }

    /**
     * A zero width with weight 1 on both buttons splits the row into two equal halves.
     */
    private void initView(Context context) {
        setOrientation(HORIZONTAL);

        btCancel = new Button(context);
        btCancel.setText(R.string.cancel);
        addView(btCancel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        btSave = new Button(context);
        btSave.setText(R.string.save);
        addView(btSave, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Until this is called the save button keeps the default look; it can be called after the
     * click listeners are set, because the buttons exist from construction.
     */
    public void init(DailyRecordItem dailyRecordItem) {
        Context context = getContext();
        int color = ActivityRecordDatabaseHelper.getInstance(context).getColorByKey(context, dailyRecordItem.getType());
        // The theme is checked on the application context, and in a dark theme the type colour is
        // made darker by a factor of 0.1.
        if (Util.isDarkTheme(context.getApplicationContext())) {
            color = Util.getColorDarker(color, 0.1f);
        }
        ViewCompat.setBackgroundTintList(btSave, ColorStateList.valueOf(color));
        // The text is white whatever the type colour is.
        btSave.setTextColor(Color.WHITE);
    }

    /**
     * Each call replaces the button's previous click listener.
     */
    public void setOnSaveClickListener(View.OnClickListener listener) {
        btSave.setOnClickListener(listener);
    }

    public void setOnCancelClickListener(View.OnClickListener listener) {
        btCancel.setOnClickListener(listener);
    }
}
