/*
 * Base screen that sells one in-app product; subclasses supply the title, description, SKU and how
 * the purchased flag is read and stored. onCreate builds the views and sets them from isPurchased
 * before it starts the IabHelper setup; a failed setup shows the message and disables the button.
 * A purchase click launches the store flow. A successful flow passes its receipt to
 * validateReceipt, which asks the server in the background and, on the UI thread, calls
 * markPurchased and refreshes the views only when the server answers true without an error. The
 * helper is disposed in onDestroy.
 */
package obvetra.application.evvolin;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import obvetra.application.evvolin.backend.api.BackendCallback;
import obvetra.application.evvolin.backend.api.BackendError;
import obvetra.application.evvolin.backend.api.InAppBilling;
import obvetra.application.evvolin.iab_util.IabHelper;
import obvetra.application.evvolin.iab_util.IabResult;

/**
 * Purchase screen of one in-app product (IABRemoveAdActivity, IABUnlockCaregiverActivity). A store
 * receipt counts only after the server has validated it; only then is the product marked purchased.
 */
public abstract class IABPurchaseActivity extends AppCompatActivity {

    private IabHelper mHelper;
    private TextView mTvStatus;
    private Button mBtPurchase;

    protected abstract int getTitleResId();

    protected abstract int getDescriptionResId();

    protected abstract String getSku();

    protected abstract boolean isPurchased();

    protected abstract void markPurchased();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iab_purchase);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(getTitleResId()));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.tvIabDescription)).setText(getDescriptionResId());
        mTvStatus = (TextView) findViewById(R.id.tvIabStatus);
        mBtPurchase = (Button) findViewById(R.id.btIabPurchase);
        mBtPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase();
            }
        });
        updateViews();

        // The helper is created after updateViews, so the status and button first reflect the
        // stored flag.
        mHelper = new IabHelper(this);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // Only a failure is handled; on success the button keeps the state updateViews
                // gave it.
                if (result.isFailure()) {
                    mTvStatus.setText(getString(R.string.iab_purchase_failed, result.getMessage()));
                    mBtPurchase.setEnabled(false);
                }
            }
        });
    }

    private void updateViews() {
        // The status text and the button come from one read: once purchased, the button is
        // disabled so the product cannot be bought twice.
        boolean purchased = isPurchased();
        mTvStatus.setText(purchased ? getString(R.string.iab_purchased) : getString(R.string.iab_not_purchased));
        mBtPurchase.setEnabled(!purchased);
    }

    private void purchase() {
        mHelper.launchPurchaseFlow(this, getSku(), new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, String receipt) {
                // A failed store flow only shows its message; nothing is sent to the server and
                // the stored flag is unchanged.
                if (result.isFailure()) {
                    mTvStatus.setText(getString(R.string.iab_purchase_failed, result.getMessage()));
                    return;
                }
                validateReceipt(receipt);
            }
        });
    }

    private void validateReceipt(String receipt) {
        InAppBilling.validateReceiptInBackground(receipt, new BackendCallback<Boolean>() {
            @Override
            public void done(final Boolean data, final BackendError error) {
                // The views are changed on the UI thread whatever thread the callback runs on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The screen may have been closed while validation ran; its views are then
                        // left alone.
                        if (!Util.isActivityAlive(IABPurchaseActivity.this)) {
                            return;
                        }
                        // A null or false answer without an error also counts as a failure, and
                        // the failure text then gets an empty message.
                        if (error == null && Boolean.TRUE.equals(data)) {
                            markPurchased();
                            updateViews();
                        } else {
                            String message = (error != null) ? error.getErrorMessage(IABPurchaseActivity.this) : "";
                            mTvStatus.setText(getString(R.string.iab_purchase_failed, message));
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the helper created in onCreate once the activity is destroyed.
        mHelper.dispose();
    }
}
