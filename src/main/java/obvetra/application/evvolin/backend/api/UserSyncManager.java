/*
 * Lazily created singleton that holds a Context; init must run before getInstance, which otherwise
 * logs an error and returns null.
 */
package obvetra.application.evvolin.backend.api;

import android.content.Context;
import android.util.Log;

// User 동기화 매니저 (Middle Sync Manager)
public class UserSyncManager {
    public static final String TAG = "UserSyncMgr";
    private static UserSyncManager sInstance;
    private static Context mCtx;

    private UserSyncManager(Context ctx) {
        mCtx = ctx;
    }

    public static synchronized UserSyncManager getInstance() {
        if (sInstance == null) Log.e(TAG, "getInstance() failed!!!");
        return sInstance;
    }

    /**
     * Later calls keep the first instance, so the Context passed first stays stored.
     */
    public static synchronized void init(Context context) {
        if (sInstance == null) sInstance = new UserSyncManager(context);
    }
}
