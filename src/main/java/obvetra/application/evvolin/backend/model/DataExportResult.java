package obvetra.application.evvolin.backend.model;

import java.io.File;

import obvetra.application.evvolin.R;

/**
 * Outcome of an export download. On failure the server names the error in the Error-Code header,
 * whose value is the name of an ErrorCode constant.
 */
public class DataExportResult {
    boolean success;
    ErrorCode errorCode;
    File downloadedFile;

    public DataExportResult(boolean success, ErrorCode errorCode) {
        this.success = success;
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setDownloadedFile(File downloadedFile) {
        this.downloadedFile = downloadedFile;
    }

    public enum ErrorCode {
        NO_DATA(R.string.export_error_no_data),
        INVALID_PARAMETER(R.string.export_error_invalid_parameter),
        PERMISSION_ERROR(R.string.export_error_permission),
        SERVER_ERROR(R.string.export_error_server);

        private final int messageResId;

        ErrorCode(int messageResId) {
            this.messageResId = messageResId;
        }

        public int getMessageResId() {
            return messageResId;
        }
    }
}
