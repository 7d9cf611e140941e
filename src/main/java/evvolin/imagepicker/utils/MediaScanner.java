package evvolin.imagepicker.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Asks the media scanner to add a file to MediaStore (so it shows in the gallery) and reports when
 * the scan is done. The listener is called on the scanner's thread, not the UI thread.
 */
public class MediaScanner {

    private Context mContext;
    private OnFinishListener mListener;

    public interface OnFinishListener {
        void onFinish();
    }

    private MediaScanner(Context context) {
        mContext = context.getApplicationContext();
    }

    public static MediaScanner newInstance(Context context) {
        return new MediaScanner(context);
    }

    public void setOnFinishListener(OnFinishListener listener) {
        mListener = listener;
    }

    public void mediaScanning(String path) {
        MediaScannerConnection.scanFile(mContext, new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String scannedPath, Uri uri) {
                        if (mListener != null) {
                            mListener.onFinish();
                        }
                    }
                });
    }
}
