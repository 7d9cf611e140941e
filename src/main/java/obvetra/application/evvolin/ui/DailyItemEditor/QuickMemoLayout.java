package obvetra.application.evvolin.ui.DailyItemEditor;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.view.ViewCompat;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.ui.FavoriteWordView;

/**
 * The favorite-word row of the record editor. It is a FavoriteWordView with a fixed number of
 * buttons, which accepts no defaults and can tint its buttons with the record type's colour.
 */
public class QuickMemoLayout extends FavoriteWordView {

    private static final int NUM_OF_BUTTONS = 4;

    public QuickMemoLayout(Context context) {
        super(context);
    }

    public QuickMemoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickMemoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A null defaults array leaves every slot to its stored word or the placeholder.
     */
    public void init(String prefKey, EditText targetEditText, Activity activity, String[] defaultStrings) {
        init(prefKey, targetEditText, NUM_OF_BUTTONS, activity, defaultStrings == null ? new String[0] : defaultStrings);
    }

    public void init(String prefKey, EditText targetEditText, Activity activity, int buttonBackgroundColor, int buttonTextColor, String[] defaultStrings) {
        init(prefKey, targetEditText, activity, defaultStrings);

        int[] buttonIds = {R.id.btFavorite1, R.id.btFavorite2, R.id.btFavorite3, R.id.btFavorite4};
        for (int id : buttonIds) {
            Button bt = (Button) findViewById(id);
            ViewCompat.setBackgroundTintList(bt, ColorStateList.valueOf(buttonBackgroundColor));
            bt.setTextColor(buttonTextColor);
        }
    }
}
