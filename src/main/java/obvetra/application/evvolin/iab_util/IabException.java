package obvetra.application.evvolin.iab_util;

import android.content.Context;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */
public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }
    public IabException(Context context, int response, String message) {
        this(new IabResult(context, response, message));
    }
    public IabException(IabResult r, Exception cause) {
        // The exception message is always the result's message, so the two stay in step.
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(Context context, int response, String message, Exception cause) {
        this(new IabResult(context, response, message), cause);
    }

    /** Returns the IAB result (error) that this exception signals. */
    public IabResult getResult() { return mResult; }
}
