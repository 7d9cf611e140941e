package obvetra.application.evvolin.backend.api;

import android.content.Context;
import android.util.Log;

// Quick note 동기화 매니저
public class QuickNoteRecordSyncManager {
    public static final String TAG = "QuickNoteSyncMgr";
    private static QuickNoteRecordSyncManager sInstance;
    /**
     * Static context stored by the first init call only.
     */
    private static Context mCtx;

    private QuickNoteRecordSyncManager(Context ctx) {
        mCtx = ctx;
    }

    /**
     * Returns null, and logs, until init has run.
     */
    public static synchronized QuickNoteRecordSyncManager getInstance() {
        if (sInstance == null) Log.e(TAG, "getInstance() failed!!!");
        return sInstance;
    }

    public static synchronized void init(Context context) {
        // Only the first call creates the instance; contexts passed later are ignored.
        if (sInstance == null) sInstance = new QuickNoteRecordSyncManager(context);
    }

    /**
     * Called on logout. Quick notes are read from the server through the QuickNote API each time
     * and no copy is kept on the device, so there is no local quick-note data to drop.
     */
    public void clear() {
    }
}
