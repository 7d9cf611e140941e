package obvetra.application.evvolin;

import android.app.Activity;
import android.content.Intent;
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
import obvetra.application.evvolin.iab_util.product.RemoveAdProduct;

/**
 * Purchase screen of the remove-ad product. A store receipt counts only after the server has
 * validated it; only then is RemoveAdProduct marked purchased.
 */
public class IABRemoveAdActivity extends AppCompatActivity {
    private static final String TAG = "IABRemoveAdActivity";

    private IabHelper mHelper;
    private TextView mTvStatus;
    private Button mBtPurchase;

    public static Intent newIntent(Activity activity) {
        return new Intent(activity, IABRemoveAdActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iab_purchase);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.iab_remove_ad_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.tvIabDescription)).setText(R.string.iab_remove_ad_description);
        mTvStatus = (TextView) findViewById(R.id.tvIabStatus);
        mBtPurchase = (Button) findViewById(R.id.btIabPurchase);
        mBtPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase();
            }
        });
        updateViews();

        mHelper = new IabHelper(this);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isFailure()) {
                    mTvStatus.setText(getString(R.string.iab_purchase_failed, result.getMessage()));
                    mBtPurchase.setEnabled(false);
                }
            }
        });
    }

    private void updateViews() {
        boolean purchased = RemoveAdProduct.isPurchased(this);
        mTvStatus.setText(purchased ? getString(R.string.iab_purchased) : getString(R.string.iab_not_purchased));
        mBtPurchase.setEnabled(!purchased);
    }

    private void purchase() {
        mHelper.launchPurchaseFlow(this, RemoveAdProduct.SKU_PREMIUM, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, String receipt) {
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
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!Util.isActivityAlive(IABRemoveAdActivity.this)) {
                            return;
                        }
                        if (error == null && Boolean.TRUE.equals(data)) {
                            RemoveAdProduct.setPurchased(getApplicationContext(), true);
                            updateViews();
                        } else {
                            String message = (error != null) ? error.getErrorMessage(IABRemoveAdActivity.this) : "";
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
        mHelper.dispose();
    }
}
