/*
 * Caches whether the unlock-caregiver purchase applies, in the same way as RemoveAdProduct: a
 * boolean that reads as false until written, refreshed from the cached current user's roles.
 * hasBabyWithUnlockCaregiver is a separate check that asks the currently selected baby's list item
 * instead of the user's roles, and it neither reads nor writes the stored flag.
 */
package obvetra.application.evvolin.iab_util.product;

import android.content.Context;
import android.content.SharedPreferences;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.model.BabyListItem;

/**
 * Shares the "evvolin_pref" file with RemoveAdProduct and uses a separate key, so the two flags
 * never overwrite each other.
 */
public class UnlockCaregiverProduct {
    private static final String PREF_KEY_IAB_UNLOCK_CAREGIVER_PURCHASED = "PREF_KEY_IAB_UNLOCK_CAREGIVER_PURCHASED";

    public static final String SKU_PREMIUM = "obvetra.application.evvolin.unlock_caregiver";

    public static boolean isPurchased(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "evvolin_pref", Context.MODE_PRIVATE);
        // A key that was never written reads as false.
        boolean unlock_caregiver = sharedPref.getBoolean(PREF_KEY_IAB_UNLOCK_CAREGIVER_PURCHASED, false);
        return unlock_caregiver;
    }
    public static void setPurchased(Context context, boolean isPurchased) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "evvolin_pref", Context.MODE_PRIVATE).edit();
        // apply() makes the value visible to the next isPurchased call in this process before the
        // disk write completes.
        editor.putBoolean(PREF_KEY_IAB_UNLOCK_CAREGIVER_PURCHASED, isPurchased).apply();
    }
    public static boolean doesCurrentUserHaveRole() {
        Long[] roles = User.getCurrentUserFromCache().getRoles();
        boolean hasRole = false;
        if (roles != null) {
            // Every entry is checked; one matching role is enough, and a null or empty array
            // leaves the result false.
            for (long r : roles) {
                // 20002 is the unlock-caregiver role
                if (r == 20002L){
                    hasRole = true;
                }
            }
        }
        return hasRole;
    }
    public static boolean updatePurchaseFromUserProfileCache(Context context) {
        // Overwrites the stored flag with the role check's result, so losing the role also resets
        // a previously stored true.
        boolean isPurchased = UnlockCaregiverProduct.doesCurrentUserHaveRole();
        UnlockCaregiverProduct.setPurchased(context, isPurchased);
        return isPurchased;
    }
    /**
     * Returns false when BabyListManager has no current baby list item, regardless of the user's
     * own roles or the stored flag.
     */
    public static boolean hasBabyWithUnlockCaregiver() {
        BabyListItem item = BabyListManager.getInstance().getCurrentBabyListItem();
        if (item != null) {
            return item.hasUnlockCaregiverRole();
        } else {
            return false;
        }
    }
}
