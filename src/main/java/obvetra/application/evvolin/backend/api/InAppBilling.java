/*
 * Sends a purchase receipt string to the backend validation endpoint and reports the server's
 * boolean verdict. validateReceipt does this synchronously, and validateReceiptInBackground runs
 * it on a new thread and reports through a callback. The request body is a JSON object with a
 * single key holding the receipt, and the response uses the same result, data and error envelope
 * as the other backend APIs. The two public ERROR_CODE constants name server error codes about
 * already-registered and cancelled receipts.
 */
package obvetra.application.evvolin.backend.api;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBilling {
    private static final String TAG = "InAppBilling";
    private static final String VALIDATE_RECEIPT_ENDPOINT = BackendApi.host("https://backend.example/v1/appstore/receipt/validation");

    private static final String PARAMETER_NAME = "receipt";

    public static final String ERROR_CODE_OF_ALREADY_REGISTERED_RECEIPT = "ALREADY_REGISTERED_RECEIPT";
    public static final String ERROR_CODE_OF_CANCELED_RECEIPT= "CANCELED_RECEIPT";

    // Debug trace; intentionally produces no output.
    private static void LOG(String message) {
    }

    // This method should not be used on main thread
    public static BackendResult<Boolean> validateReceipt(final String receiptString) {
        final BackendResult<Boolean> result = new BackendResult<>();

        final JSONObject json;
        try {
            json = new JSONObject();
            // On org.json, put with a null value removes the key, so a null receipt is sent as an
            // empty object {}.
            json.put(PARAMETER_NAME, receiptString);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("JSON_CONVERT_ERROR", "Cannot convert receipt parameters to json"));
            return result;
        }

        LOG("validateReceipt(): " + json.toString());
        BackendApi.HttpResult httpResult = BackendApi.httpRequest(VALIDATE_RECEIPT_ENDPOINT, json.toString(), "POST");

        if (httpResult.isOK) {
            final String response = httpResult.body;
            LOG("BackendApi.httpRequest response = " + response);
            try {
                final JSONObject responseJson = new JSONObject(response);
                String resultStr = responseJson.getString("result");
                if (resultStr == null) {
                    Log.e(TAG, "result is null");
                } else if ("true".equals(resultStr)) {
                    // On success "data" is read as a boolean; org.json's getBoolean also accepts
                    // the strings "true" and "false".
                    result.setOk(responseJson.getBoolean("data"));
                } else {
                    JSONObject error = responseJson.getJSONObject("error");
                    result.setBackendErrorWithJsonString(error.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": "+httpResult.errorMessage);
            result.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return result;
    }

    /**
     * Every call starts a new, unpooled thread, and callback.done runs on that worker thread, not
     * on the main thread, so UI work in the callback has to be posted back to the main thread.
     */
    public static void validateReceiptInBackground(final String receiptString, final BackendCallback<Boolean> callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                BackendResult<Boolean> result = validateReceipt(receiptString);
                Boolean data = null;
                BackendError error = null;
                // This branch passes at most one of data and error as non-null; a successful call
                // can still deliver data false when the server answers "data": false.
                if (result.isOk()) {
                    data = result.getData();
                } else {
                    error = result.getBackendError();
                }
                callback.done(data, error);
            }
        });
        thread.start();
    }
}
