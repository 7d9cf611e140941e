/*
 * Stores and reads a default amount for each event type and baby. The overloads without a baby id
 * look up the current baby through BabyListManager and hand off to the full versions. Writes
 * convert the amount from the system volume unit with UnitUtils and store it under a key made from
 * a per-type prefix plus the baby id. Reads fetch that value and pass it with "ml" to a UnitUtils
 * conversion. Weaning and snack amounts go through the weaning conversions, and every other type
 * goes through the volume conversions, on both the read and the write side.
 */
package obvetra.application.evvolin.model;

import android.content.Context;
import android.content.SharedPreferences;

import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.backend.api.BabyListManager;

/**
 * Default amounts are kept per event type and per baby in "BabiTimePref", a different file from
 * "evvolin_pref".
 */
public class AmountPref {
    private static final String TAG = "AmountPref";

    /**
     * Passes -1 so the full version reads the stored value instead of returning a caller amount.
     */
    public static float getAmountFromPref(Context context, String eventType) {
        String babyId = BabyListManager.getInstance().getCurrentBabyId();
        return getAmountFromPref(context, eventType, babyId, -1);
    }

    public static void putAmountToPref(Context context, String eventType, float amount, boolean standardAmount) {
        String babyId = BabyListManager.getInstance().getCurrentBabyId();
        putAmountToPref(context, eventType, babyId, amount, standardAmount);
    }

    /**
     * A zero or positive amount is returned as it is, and only a negative one leads to a read from
     * preferences.
     */
    public static float getAmountFromPref(Context context, String eventType, float amount) {
        String babyId = BabyListManager.getInstance().getCurrentBabyId();
        return getAmountFromPref(context, eventType, babyId, amount);
    }

    /**
     * standardAmount is false here, so zero and negative amounts are still stored.
     */
    public static void putAmountToPref(Context context, String eventType, float amount) {
        String babyId = BabyListManager.getInstance().getCurrentBabyId();
        putAmountToPref(context, eventType, babyId, amount, false);
    }
    private static String getAmountPrefKey(String eventType) {
        String babyId = BabyListManager.getInstance().getCurrentBabyId();
        return getAmountPrefKey(eventType, babyId);
    }
    /**
     * Example: "water" with babyId "b1" gives "wt_amount_f_b1". Any type not listed keeps
     * "default_amount_f_" with no baby id, so all such types and all babies share one key.
     */
    public static String getAmountPrefKey(String eventType, String babyId) {
        String key = "default_amount_f_";
        if ("pumped_milk".equals(eventType)) {
            key = "mm_amount_f_" + babyId;
        } else if ("pumping".equals(eventType)) {
            key = "mmp_amount_f_" + babyId;
        } else if ("dried_milk".equals(eventType)) {
            key = "dm_amount_f_" + babyId;
        } else if ("weaning".equals(eventType)) {
            key = "fd_amount_f_" + babyId;
        } else if ("snack".equals(eventType)) {
            key = "sn_amount_f_" + babyId;
        } else if ("milk".equals(eventType)) {
            key = "mk_amount_f_" + babyId;
        } else if ("water".equals(eventType)) {
            key = "wt_amount_f_" + babyId;
        }
        return key;
    }
    public static float getAmountFromPref(Context context, String eventType, String babyId, float amount) {
        // A negative amount means "use the stored value"
        if (amount < 0) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "BabiTimePref", Context.MODE_PRIVATE);
            // With a null babyId nothing is read and the negative input, for example -1, comes
            // back unchanged.
            if (babyId != null) {
                String key = getAmountPrefKey(eventType, babyId);
                // A missing key yields -1f, and that value still goes through the unit conversion
                // below.
                amount = sharedPref.getFloat(key, -1f);
                if ("weaning".equals(eventType) || "snack".equals(eventType)) {
                    amount = UnitUtils.convertWeaningUnitValue(amount, "ml");
                } else {
                    amount = UnitUtils.convertVolumeUnitValue(amount, "ml");
                }
            }
        }
        return amount;
    }
    public static void putAmountToPref(Context context, String eventType, String babyId, float amount, boolean standardAmount) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "BabiTimePref", Context.MODE_PRIVATE);
        // Without a baby id there is no key to write, so the call does nothing.
        if (babyId == null) {
            return;
        }
        // When standardAmount is true, only positive amounts are saved: 0 with true is skipped,
        // while 0 with false is stored.
        if (standardAmount && amount <= 0) {
            return;
        }
        String key = getAmountPrefKey(eventType, babyId);

        // The choice of conversion here matches the read side, so a value saved for an event type
        // is read back through the matching conversion.
        if ("weaning".equals(eventType) || "snack".equals(eventType)) {
            amount = UnitUtils.getWeaningValueInStandardUnit(context, amount, UnitUtils.getSystemVolumeUnit(context));
        } else {
            amount = UnitUtils.getVolumeValueInStandardUnit(context, amount, UnitUtils.getSystemVolumeUnit(context));
        }
        sharedPref.edit().putFloat(key, amount).apply();
    }
}
