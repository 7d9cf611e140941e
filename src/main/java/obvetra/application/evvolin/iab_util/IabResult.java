package obvetra.application.evvolin.iab_util;

import android.content.Context;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get those by calling
 * {@link #getResponse()} and {@link #getMessage()}, respectively. You
 * can also inquire whether a result is a success or a failure by
 * calling {@link #isSuccess()} and {@link #isFailure()}.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(Context context, int response, String message) {
        mResponse = response;
        // A null or whitespace-only message falls back to the response description alone.
        // Otherwise the description is appended in parentheses, e.g. "Timeout" becomes "Timeout
        // (<description>)".
        if (null == message || message.trim().length() == 0) {
            mMessage = IabHelper.getResponseDesc(context, response);
        }
        else {
            mMessage = message + " (" + IabHelper.getResponseDesc(context, response) + ")";
        }
    }
    public String getMessage() { return mMessage; }
    public int getResponse() { return mResponse; }
    /**
     * Only response code 0 is a success. Every other code, negative ones included, is a failure.
     */
    public boolean isSuccess() { return mResponse == 0; }
    public boolean isFailure() { return !isSuccess(); }
    @Override
    public String toString() { return getMessage(); }
}
