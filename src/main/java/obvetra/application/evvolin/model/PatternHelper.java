package obvetra.application.evvolin.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Which record types (DailyItemButton.buttonId) each pattern page shows. Pattern types are the page
 * indexes 0 (24 hours), 1 (week) and 2 (timeline). While the types are linked, a change applies to
 * all three. Every change is written to preferences at once.
 */
public class PatternHelper {
    private static final String PREF = "evvolin_pattern_pref";
    private static final String PREF_KEY_DISABLED_PREFIX = "pattern_disabled_buttons_";
    private static final String PREF_KEY_LINKED = "pattern_link_other_type";
    private static final String PREF_KEY_INFO_VIEW_DONE = "pattern_info_view_done";

    private static final int NUM_OF_PATTERN_TYPES = 3;

    private static PatternHelper sInstance;

    private final Context mContext;
    private final SharedPreferences mPref;

    public static synchronized PatternHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PatternHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private PatternHelper(Context context) {
        mContext = context;
        mPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private HashSet<Integer> getDisabled(int patternType) {
        HashSet<Integer> disabled = new HashSet<>();
        String saved = mPref.getString(PREF_KEY_DISABLED_PREFIX + patternType, "");
        if (!TextUtils.isEmpty(saved)) {
            for (String id : saved.split(",")) {
                disabled.add(Integer.parseInt(id));
            }
        }
        return disabled;
    }

    /** Writes the set for the type, or for every type while linked. */
    private void putDisabled(int patternType, HashSet<Integer> disabled) {
        String value = TextUtils.join(",", disabled);
        SharedPreferences.Editor editor = mPref.edit();
        if (isLinkOtherPatternType()) {
            for (int type = 0; type < NUM_OF_PATTERN_TYPES; type++) {
                editor.putString(PREF_KEY_DISABLED_PREFIX + type, value);
            }
        } else {
            editor.putString(PREF_KEY_DISABLED_PREFIX + patternType, value);
        }
        editor.apply();
    }

    public boolean isEnabled(int patternType, int buttonId) {
        return !getDisabled(patternType).contains(buttonId);
    }

    public boolean isLinkOtherPatternType() {
        return mPref.getBoolean(PREF_KEY_LINKED, false);
    }

    /**
     * Switches linking on or off. Switching it on gives every type the buttons of patternType.
     */
    public void toggleLinkOtherPatternType(int patternType) {
        boolean linked = !isLinkOtherPatternType();
        mPref.edit().putBoolean(PREF_KEY_LINKED, linked).apply();
        if (linked) {
            putDisabled(patternType, getDisabled(patternType));
        }
    }

    public void toggleEnabled(int patternType, int buttonId) {
        HashSet<Integer> disabled = getDisabled(patternType);
        if (!disabled.remove(buttonId)) {
            disabled.add(buttonId);
        }
        putDisabled(patternType, disabled);
    }

    /** Changes are stored as they are made; this only makes sure the last one is on disk. */
    public void notifyDatasetChanged() {
        mPref.edit().commit();
    }

    private static boolean isTypeButton(DailyItemButtons.DailyItemButton button) {
        return button.buttonId != DailyItemButtons.SPECIAL_BUTTON_ID_LINK
                && button.buttonId != DailyItemButtons.SPECIAL_BUTTON_ID_SETTING;
    }

    /** True when buttonId is the only enabled button of the list. */
    public boolean isAllDisabledExceptMe(ArrayList<DailyItemButtons.DailyItemButton> buttons, int patternType, int buttonId) {
        HashSet<Integer> disabled = getDisabled(patternType);
        for (DailyItemButtons.DailyItemButton button : buttons) {
            if (!isTypeButton(button)) continue;
            boolean enabled = !disabled.contains(button.buttonId);
            if (enabled != (button.buttonId == buttonId)) {
                return false;
            }
        }
        return true;
    }

    public void setAllEnabled(ArrayList<DailyItemButtons.DailyItemButton> buttons, int patternType) {
        HashSet<Integer> disabled = getDisabled(patternType);
        for (DailyItemButtons.DailyItemButton button : buttons) {
            disabled.remove(button.buttonId);
        }
        putDisabled(patternType, disabled);
    }

    public void setAllDiabledExceptMe(ArrayList<DailyItemButtons.DailyItemButton> buttons, int patternType, int buttonId) {
        HashSet<Integer> disabled = getDisabled(patternType);
        for (DailyItemButtons.DailyItemButton button : buttons) {
            if (!isTypeButton(button)) continue;
            if (button.buttonId == buttonId) {
                disabled.remove(button.buttonId);
            } else {
                disabled.add(button.buttonId);
            }
        }
        putDisabled(patternType, disabled);
    }

    /** True when no record type of the pattern strip is enabled for the type. */
    public boolean isNoneChecked(int patternType) {
        HashSet<Integer> disabled = getDisabled(patternType);
        for (DailyItemButtons.DailyItemButton button : DailyItemButtons.getOrderedButtonsForPattern(mContext)) {
            if (isTypeButton(button) && !disabled.contains(button.buttonId)) {
                return false;
            }
        }
        return true;
    }

    /** True until the first-run tips of the pattern screen were shown. */
    public boolean isNeedInfoView() {
        return !mPref.getBoolean(PREF_KEY_INFO_VIEW_DONE, false);
    }

    public void setShowInfoViewDone() {
        mPref.edit().putBoolean(PREF_KEY_INFO_VIEW_DONE, true).apply();
    }
}
