/*
 * A row of up to five favorite-word buttons inflated from favorite_word_view, whose labels are
 * saved in the evvolin_pref shared preferences under keys built from a caller prefix and each
 * button's 1-based index. init must be called after construction: it loads each label, binds the
 * buttons and attaches the listeners. Clicking a placeholder button saves the target EditText's
 * text as its label, clicking a labeled button inserts that label into the EditText, and a long
 * click resets the button to the placeholder. After each change, resizeTextSize scales every label
 * from the first button's original text size according to its length.
 */
package obvetra.application.evvolin.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;

public class FavoriteWordView extends LinearLayout {
	private static final String TAG = "FavoriteWordView";
	private static final int MAX_NUM_OF_BUTTONS = 5;
	private static final String SEPERATOR_STRING = ", ";

	private Context mContext;
	private String mPrefKeyPrefix;
	private int mNumOfButtons = 4;
	private String[] mDefaultStrings;
	private Button[] mButtons;
	private EditText mTargetEditText;
	/**
	 * Placeholder label meaning no word is saved; button text is compared with it to choose
	 * between registering and inserting.
	 */
	private String STR_REGISTER;
	private Activity mActivity;
	/**
	 * Base text size taken once from the first button; zero means not yet captured, and every
	 * resize scales from it so sizes do not shrink cumulatively.
	 */
	private float mInitialFontSize;

	public FavoriteWordView(Context context) {
		super(context);
		initView(context);
	}

	public FavoriteWordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public FavoriteWordView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs);
		initView(context);
	}

	private void doActionOnFavoriteButtonClick(View view, EditText et, String prefKey) {
		Button bt = (Button) view;
		// A button still showing the placeholder registers the field's current text as its word.
		if (STR_REGISTER.equals(bt.getText())) {
			String getText = et.getText().toString();
			if (et != null && getText.length() > 0) {
				// Texts of 1 to 39 characters are saved and shown on the button; 40 or more, or an
				// empty field, only produce a toast.
				if (getText.length() < 40) {
					SharedPreferences sp = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
					SharedPreferences.Editor spe = sp.edit();
					spe.putString(prefKey, getText);
					spe.apply();
					bt.setText(getText);
				} else {
					Util.showToast(mActivity, mContext.getString(R.string.too_many_characters_to_register));
				}
			} else {
				Util.showToast(mActivity, mContext.getString(R.string.try_again_after_entering_title));
			}
		} else {
			// The label is appended after ", " when the field already has text, so "cat" plus
			// label "dog" gives "cat, dog"; an empty field gets the label alone.
			if (et.getText().length() > 0) {
				et.append(SEPERATOR_STRING + bt.getText());
			} else {
				et.setText(bt.getText());
			}
			Util.showToast(mActivity, mContext.getString(R.string.press_long_to_register_again), Toast.LENGTH_SHORT);
		}
		resizeTextSize();
	}

	/**
	 * Writes the placeholder into preferences rather than removing the key, so the next init reads
	 * the placeholder back; returning true consumes the long press.
	 */
	private boolean doActionOnFavoriteButtonLongClick(View view, String prefKey) {
		String strAdd = mContext.getString(R.string.need_to_register);
		Button bt = (Button) view;
		SharedPreferences sp = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putString(prefKey, strAdd);
		spe.apply();
		bt.setText(strAdd);
		resizeTextSize();
		return true;
	}

	private void initView(Context context) {
		mContext = context;
		String inflater = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li =
				(LayoutInflater) context.getSystemService(inflater);
		li.inflate(R.layout.favorite_word_view, this, true);

		STR_REGISTER = mContext.getString(R.string.need_to_register);
		mInitialFontSize = 0;
	}

	/**
	 * Each label gets the base size times a ratio chosen by its length; with a base of 40px, a
	 * 10-character label (>9) gets 24px and a label of 2 characters or fewer keeps 40px.
	 */
	private void resizeTextSize() {
		float resizingRatio;
		float textSize;

		for (int i= 0; i < mNumOfButtons; i++) {
			textSize = mInitialFontSize;
			int textLength = mButtons[i].getText().length();
			if (textLength > 14) {
				resizingRatio = 0.4f;
				textSize *= resizingRatio;
			} else if (textLength > 12) {
				resizingRatio = 0.5f;
				textSize *= resizingRatio;
			} else if (textLength > 9) {
				resizingRatio = 0.6f;
				textSize *= resizingRatio;
			} else if (textLength > 6) {
				resizingRatio = 0.7f;
				textSize *= resizingRatio;
			} else if (textLength > 4) {
				resizingRatio = 0.8f;
				textSize *= resizingRatio;
			} else if (textLength > 2) {
				resizingRatio = 0.9f;
				textSize *= resizingRatio;
			}
			mButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
	}

	/**
	 * Must run before any click, since the handlers and resizeTextSize use the fields set here;
	 * numOfButtons must be 1 to 5, the only counts that bind buttons.
	 */
	public void init(String prefKeyPrefix, EditText targetResultEditText, int numOfButtons, Activity activity, String[] initalStrings) {
		SharedPreferences sp = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);

		mPrefKeyPrefix = prefKeyPrefix;
		mTargetEditText = targetResultEditText;
		mActivity = activity;
		mNumOfButtons = numOfButtons;

		// Favorite words loading
		mDefaultStrings = new String[mNumOfButtons];
		for (int i = 0; i < mNumOfButtons; i++) {
			String prefKey = mContext.getString(R.string.prefkey_favorite_word_format, mPrefKeyPrefix, i+1);
			// Indices past the supplied defaults fall back to the placeholder; a saved preference
			// takes precedence over either default.
			if (initalStrings.length <= i) {// Common
				mDefaultStrings[i] = sp.getString(prefKey, STR_REGISTER);
			} else {
				mDefaultStrings[i] = sp.getString(prefKey, initalStrings[i]);
			}
		}

		// Button Assignment
		mButtons = new Button[mNumOfButtons];
		// The cases fall through, so a count of n binds btFavorite1 through btFavoriten into
		// indices 0 to n-1.
		switch (mNumOfButtons) {
			case 5:
				mButtons[4] = (Button) findViewById(R.id.btFavorite5);
			case 4:
				mButtons[3] = (Button) findViewById(R.id.btFavorite4);
			case 3:
				mButtons[2] = (Button) findViewById(R.id.btFavorite3);
			case 2:
				mButtons[1] = (Button) findViewById(R.id.btFavorite2);
			case 1:
				mButtons[0] = (Button) findViewById(R.id.btFavorite1);
			default:
				break;
		}

		// Captured only on the first init, so calling init again after a resize does not take a
		// shrunk size as the base.
		if (mInitialFontSize == 0) {
			mInitialFontSize = mButtons[0].getTextSize();
		}
		// Button Display
		for (int i = 0; i < mNumOfButtons; i++) {
			mButtons[i].setVisibility(View.VISIBLE);
			// The same key format used for loading is rebuilt and captured by both listeners, so
			// clicks write to the key the label came from.
			final String prefKey = mContext.getString(R.string.prefkey_favorite_word_format, mPrefKeyPrefix, i+1);
			mButtons[i].setText(mDefaultStrings[i]);

			// Click Listener
			mButtons[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					doActionOnFavoriteButtonClick(view, mTargetEditText, prefKey);
				}
			});
			mButtons[i].setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					return doActionOnFavoriteButtonLongClick(view, prefKey);
				}
			});
		}
		resizeTextSize();
	}
}
