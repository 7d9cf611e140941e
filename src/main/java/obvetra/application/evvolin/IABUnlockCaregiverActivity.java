/*
 * Supplies the unlock-caregiver product's SKU, title, description and stored purchased flag to the
 * shared purchase screen, which runs the store flow and server validation.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.content.Intent;

import obvetra.application.evvolin.iab_util.product.UnlockCaregiverProduct;

/**
 * Purchase screen of the unlock-caregiver product.
 */
public class IABUnlockCaregiverActivity extends IABPurchaseActivity {

    /**
     * An explicit intent without extras; the screen needs nothing else to start.
     */
    public static Intent newIntent(Activity activity) {
        return new Intent(activity, IABUnlockCaregiverActivity.class);
    }

    @Override
    protected int getTitleResId() {
        return R.string.iab_unlock_caregiver_title;
    }

    @Override
    protected int getDescriptionResId() {
        return R.string.iab_unlock_caregiver_description;
    }

    @Override
    protected String getSku() {
        return UnlockCaregiverProduct.SKU_PREMIUM;
    }

    @Override
    protected boolean isPurchased() {
        return UnlockCaregiverProduct.isPurchased(this);
    }

    @Override
    protected void markPurchased() {
        // The flag is stored through the application context once the server has validated the
        // receipt.
        UnlockCaregiverProduct.setPurchased(getApplicationContext(), true);
    }
}
