package obvetra.application.evvolin.backend.api;

import com.google.gson.Gson;

/**
 * Outcome of one backend call. A new result is not ok and carries an UNKNOWN_ERROR_CODE error, so
 * a parse failure that sets neither data nor error still gives callers an error to show.
 * setOk marks success (data may be null for Void calls); setData stores data without success.
 */
public class BackendResult<T> {
    private boolean ok = false;
    private T data = null;
    private BackendError backendError = new BackendError(BackendError.UNKNOWN_ERROR_CODE, "Unknown error");

    public boolean isOk() {
        return ok;
    }

    public T getData() {
        return data;
    }

    public BackendError getBackendError() {
        return backendError;
    }

    public void setOk(T data) {
        this.ok = true;
        this.data = data;
        this.backendError = null;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setBackendError(BackendError backendError) {
        this.ok = false;
        this.backendError = backendError;
    }

    /**
     * Parses the server "error" object {"code", "message", "extra_code"}.
     */
    public void setBackendErrorWithJsonString(String errorJson) {
        setBackendError(new Gson().fromJson(errorJson, BackendError.class));
    }
}
