package obvetra.application.evvolin.iab_util;

import android.app.Activity;
import android.content.Context;

import obvetra.application.evvolin.R;

/**
 * BILLING STAND-IN: no store is connected. Setup succeeds so the purchase screens can open, but
 * nothing is ever bought: every purchase attempt finishes with
 * BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE and no receipt. Whether a product is owned is decided
 * only by RemoveAdProduct / UnlockCaregiverProduct (server roles), which this class never changes.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    // Billing response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * receipt is the store's signed purchase data on success, null otherwise.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, String receipt);
    }

    private Context mContext;

    public IabHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(mContext, BILLING_RESPONSE_RESULT_OK, null));
    }

    /**
     * No store is connected, so the purchase of sku always fails without a receipt.
     */
    public void launchPurchaseFlow(Activity activity, String sku, OnIabPurchaseFinishedListener listener) {
        listener.onIabPurchaseFinished(
                new IabResult(mContext, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null), null);
    }

    public void dispose() {
        mContext = null;
    }

    /**
     * Text for a billing response code: "0:OK", "3:Billing Unavailable", ... as in
     * R.array.iab_response_desc; any other code gives "Unknown response (code)".
     */
    public static String getResponseDesc(Context context, int code) {
        String[] descs = context.getResources().getStringArray(R.array.iab_response_desc);
        if (code < 0 || code >= descs.length) {
            return context.getString(R.string.iab_unknown_response, code);
        }
        return descs[code];
    }
}
