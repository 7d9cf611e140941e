/*
 * Caches whether the remove-ad purchase applies, as a boolean that reads as false until something
 * writes it. The cached value is refreshed from the cached current user's roles:
 * updatePurchaseFromUserProfileCache runs the role check and stores the result, so isPurchased
 * reports the last refresh or setPurchased call, not a fresh role check.
 */
package obvetra.application.evvolin.iab_util.product;

import android.content.Context;
import android.content.SharedPreferences;

import obvetra.application.evvolin.backend.api.User;

/**
 * Keeps the remove-ad purchase flag in the "evvolin_pref" file, under its own key.
 */
public class RemoveAdProduct {
    private static final String PREF_KEY_IAB_REMOVE_AD_PURCHASED = "PREF_KEY_IAB_REMOVE_AD_PURCHASED";

    public static final String SKU_PREMIUM = "obvetra.application.evvolin.remove_ad";

    public static boolean isPurchased(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "evvolin_pref", Context.MODE_PRIVATE);
        boolean remove_ad = sharedPref.getBoolean(PREF_KEY_IAB_REMOVE_AD_PURCHASED, false);
        return remove_ad;
    }
    public static void setPurchased(Context context, boolean isPurchased) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "evvolin_pref", Context.MODE_PRIVATE).edit();
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later isPurchased call in the same process already sees the new value.
        editor.putBoolean(PREF_KEY_IAB_REMOVE_AD_PURCHASED, isPurchased).apply();
    }
    public static boolean doesCurrentUserHaveRole() {
        Long[] roles = User.getCurrentUserFromCache().getRoles();
        boolean hasRole = false;
        if (roles != null) {
            // The loop does not stop at a match; any single matching entry makes the result true,
            // and a null or empty role array gives false.
            for (long r : roles) {
                // 20001 is the remove-ad role
                if (r == 20001L){
                    hasRole = true;
                }
            }
        }
        return hasRole;
    }
    /**
     * Writes the flag whichever way the check goes, so a role that is no longer present clears a
     * previously stored true.
     */
    public static boolean updatePurchaseFromUserProfileCache(Context context) {
        boolean isPurchased = RemoveAdProduct.doesCurrentUserHaveRole();
        RemoveAdProduct.setPurchased(context, isPurchased);
        return isPurchased;
    }
}
