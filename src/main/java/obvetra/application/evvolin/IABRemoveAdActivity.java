/*
 * Supplies the remove-ad product's SKU, title, description and stored purchased flag to the shared
 * purchase screen, which runs the store flow and server validation.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.content.Intent;

import obvetra.application.evvolin.iab_util.product.RemoveAdProduct;

/**
 * Purchase screen of the remove-ad product.
 */
public class IABRemoveAdActivity extends IABPurchaseActivity {

    /**
     * An explicit intent without extras; the screen needs nothing else to start.
     */
    public static Intent newIntent(Activity activity) {
        return new Intent(activity, IABRemoveAdActivity.class);
    }

    @Override
    protected int getTitleResId() {
        return R.string.iab_remove_ad_title;
    }

    @Override
    protected int getDescriptionResId() {
        return R.string.iab_remove_ad_description;
    }

    @Override
    protected String getSku() {
        return RemoveAdProduct.SKU_PREMIUM;
    }

    @Override
    protected boolean isPurchased() {
        return RemoveAdProduct.isPurchased(this);
    }

    @Override
    protected void markPurchased() {
        // The flag is stored through the application context.
        RemoveAdProduct.setPurchased(getApplicationContext(), true);
    }
}
