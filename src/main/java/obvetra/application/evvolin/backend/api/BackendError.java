/*
 * Turns a failed backend call into text for the user. A failure carries a code, a message and an
 * optional extra code, set by the constructor or filled by Gson from a server error object. The
 * getErrorMessage overloads map the code, and optionally the extra code, to localized string
 * resources through two private switches. These methods never show the server message; any null or
 * unlisted code gets the generic unknown-error text.
 */
package obvetra.application.evvolin.backend.api;

import android.content.Context;
import android.text.TextUtils;

import obvetra.application.evvolin.R;

/**
 * Error of a backend call: a server error object {"code", "message", "extra_code"} parsed by Gson,
 * or a client-made code. The user-facing text comes from the code, not from the server message.
 */
public class BackendError {
    /**
     * A new BackendResult starts with an error carrying this code, and it maps to
     * backend_error_unknown because no case matches it.
     */
    public static final String UNKNOWN_ERROR_CODE = "UNKNOWN_ERROR_CODE";

    /**
     * Package-private fields named after the server JSON keys, so Gson fills them directly when it
     * parses an error object.
     */
    String code;
    String message;
    /**
     * No constructor takes this field, so only Gson parsing sets it; client-made errors always
     * leave it null.
     */
    String extra_code;

    public BackendError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getExtra_code() {
        return extra_code;
    }

    /**
     * The extra code is always dropped here, so only the text of the main code is returned.
     */
    public String getErrorMessage(Context context) {
        return getErrorMessage(context, code, null);
    }

    /**
     * With showExtraCode false this gives the same text as the one-argument form.
     */
    public String getErrorMessage(Context context, boolean showExtraCode) {
        return getErrorMessage(context, code, showExtraCode ? extra_code : null);
    }

    /**
     * Localized text of the code, followed by the text of the extra code when one is given.
     */
    public static String getErrorMessage(Context context, String code, String extraCode) {
        // A null code is handled inside getStringResId, so this line gets the unknown-error text
        // instead of throwing.
        String text = context.getString(getStringResId(code));
        if (!TextUtils.isEmpty(extraCode)) {
            // The extra code is also passed as a format argument, so its resource text can embed
            // it. For example, main text "A" and extra text "B" give "A\n(B)". A null or empty
            // extra code appends nothing, which also keeps null away from getExtraStringResId.
            text += "\n(" + context.getString(getExtraStringResId(extraCode), extraCode) + ")";
        }
        return text;
    }

    public String getStringFromErrorCode(Context context) {
        return context.getString(getStringResId(code));
    }

    /**
     * The null check must come first, because a switch on a null String throws
     * NullPointerException.
     */
    private static int getStringResId(String code) {
        if (code == null) {
            return R.string.backend_error_unknown;
        }
        switch (code) {
            case BackendApi.ERROR_CODE_CLIENT_NETWORK_ERROR:
                return R.string.backend_error_network;
            case BackendApi.ResponseErrorCode.CODE_INVALID:
                return R.string.backend_error_code_invalid;
            case BackendApi.ResponseErrorCode.CODE_EXPIRED:
                return R.string.backend_error_code_expired;
            case BackendApi.ResponseErrorCode.CODE_TRY_LIMIT:
                return R.string.backend_error_code_try_limit;
            case BackendApi.ResponseErrorCode.CODE_RETRY_WARNING:
                return R.string.backend_error_code_retry_warning;
            case BackendApi.ResponseErrorCode.EXPIRED_TOKEN:
            case BackendApi.ResponseErrorCode.INVALID_TOKEN:
                return R.string.backend_error_need_login;
            case BackendApi.ResponseErrorCode.PERMISSION_ERROR:
            case BackendApi.ResponseErrorCode.NOT_PERMITTED:
                return R.string.backend_error_permission;
            case BackendApi.ResponseErrorCode.NOT_REGISTERED_ACCOUNT:
            // Case labels must be distinct compile-time constants, so the client code from Account
            // and the server code must differ for this to compile. Both map to the same
            // not-registered text.
            case Account.RESULT_ERROR_NOT_EXIST_ACCOUNT:
                return R.string.backend_error_not_registered_account;
            case BackendApi.ResponseErrorCode.ALREADY_EXIST_ACCOUNT:
            case BackendApi.ResponseErrorCode.ALREADY_EXIST_ACCOUNT_FOR_VERIFICATION:
                return R.string.backend_error_already_exist_account;
            case BackendApi.ResponseErrorCode.CANNOT_INVITE_FOR_ONESELF:
                return R.string.backend_error_cannot_invite_oneself;
            case BackendApi.ResponseErrorCode.API_DEPRECATED:
                return R.string.backend_error_api_deprecated;
            case BackendApi.ResponseErrorCode.NO_EXIST_THREAD:
                return R.string.backend_error_no_exist_thread;
            case BackendApi.ResponseErrorCode.BABY_EXIST:
                return R.string.backend_error_baby_exist;
            case BackendApi.ResponseErrorCode.HAS_NO_BORN_DATA:
                return R.string.backend_error_has_no_born_data;
            case BackendApi.ResponseErrorCode.INCORRECT_PASSWORD:
                return R.string.backend_error_incorrect_password;
            case BackendApi.ResponseErrorCode.PASSWORD_TRY_LIMIT:
                return R.string.backend_error_password_try_limit;
            case BackendApi.ResponseErrorCode.NOT_AVAILABLE_EMAIL:
            case BackendApi.ResponseErrorCode.INVALID_EMAIL_ACCOUNT:
                return R.string.backend_error_invalid_email;
            case BackendApi.ResponseErrorCode.ALREADY_USED_EMAIL_ADDRESS_IN_OTHER_ACCOUNT:
                return R.string.backend_error_email_used;
            case BackendApi.ResponseErrorCode.CANCELED_RELATION:
                return R.string.backend_error_canceled_relation;
            case BackendApi.ResponseErrorCode.UNABLE_TO_CHANGE_PASSWORD:
                return R.string.backend_error_unable_to_change_password;
            case BackendApi.ResponseErrorCode.HAS_NO_EMAIL:
                return R.string.backend_error_has_no_email;
            // These codes are matched as plain literals because no constant for them is used here.
            case "ALREADY_REGISTERED_RECEIPT":
                return R.string.backend_error_already_registered_receipt;
            case "CANCELED_RECEIPT":
                return R.string.backend_error_canceled_receipt;
            case "FILE_NOT_FOUND":
            case "FILE_READ_ERROR":
                return R.string.backend_error_file;
            default:
                // APP_FAULT, INVALID_PARAMETER, INVALID_REQUEST_HEADER and the client codes for
                // conversion, data and local database failures
                return R.string.backend_error_unknown;
        }
    }

    /**
     * extraCode must not be null, because a switch on a null String throws NullPointerException;
     * the caller above passes it only after an isEmpty check.
     */
    private static int getExtraStringResId(String extraCode) {
        switch (extraCode) {
            case BackendApi.ResponseErrorExtraCode.EXIST_IN_EMAIL_ACCOUNT:
                return R.string.backend_error_exist_in_email_account;
            case BackendApi.ResponseErrorExtraCode.EXIST_IN_SNS_NAVER_ACCOUNT:
                return R.string.backend_error_exist_in_naver_account;
            case BackendApi.ResponseErrorExtraCode.EXIST_IN_SNS_GOOGLE_ACCOUNT:
                return R.string.backend_error_exist_in_google_account;
            case BackendApi.ResponseErrorExtraCode.EXIST_IN_SNS_FACEBOOK_ACCOUNT:
                return R.string.backend_error_exist_in_facebook_account;
            case BackendApi.ResponseErrorExtraCode.EXIST_IN_SNS_APPLE_ACCOUNT:
                return R.string.backend_error_exist_in_apple_account;
            default:
                // An unlisted extra code still gets a line, using a generic text that receives the
                // raw code through the format argument.
                return R.string.backend_error_extra_code;
        }
    }
}
