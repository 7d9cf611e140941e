package obvetra.application.evvolin.backend.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.model.BabyListItem;

/**
 * Startup state gate. CheckLoginTask asks these questions in a fixed order on its worker thread,
 * and the first one answered with true decides which screen opens.
 */
public class StatusCheckManager {
    public static final String TAG = "StatusCheckMgr";
    private static StatusCheckManager sInstance;
    private static Context mCtx;

    /**
     * Time of the last successful server token check in this process. A token that the server
     * accepted is not checked again until another week has passed. 0 means "not checked yet".
     */
    private long mTokenCheckedMillis;

    private StatusCheckManager(Context ctx) {
        mCtx = ctx;
        mTokenCheckedMillis = 0;
    }

    /**
     * This returns null until init has run, so callers must call init first.
     */
    public static synchronized StatusCheckManager getInstance() {
        if (sInstance == null) {
            Log.e(TAG, "getInstance() failed!!!");
        }

        return sInstance;
    }

    /**
     * Only the first call creates the instance. Later contexts are ignored.
     */
    public static synchronized void init(Context ctx) {
        if (sInstance == null) {
            sInstance = new StatusCheckManager(ctx);
        }
    }

    /**
     * Called on logout. The token check state of this session and the stored token time are
     * dropped, so the next login starts its week from the new token.
     */
    public static synchronized void reset() {
        if (sInstance != null) {
            sInstance.mTokenCheckedMillis = 0;
        }
        BackendApi.clearAccessTokenUpdateTime();
    }

    /**
     * True while a local database of the pre-account app is still waiting to be imported.
     */
    public boolean needConvert() {
        return ActivityRecordSyncManager.getInstance().needImportLegacyDatabase()
                || DiaryRecordSyncManager.getInstance().needImportLegacyDatabase();
    }

    /**
     * True when no login method or login id has been stored by a sign-up or sign-in.
     */
    public boolean needRegister() {
        return TextUtils.isEmpty(Auth.getLoginMethodFromStore())
                || TextUtils.isEmpty(Auth.getLoginIdFromStore());
    }

    /**
     * Without a token a login is always needed. With force, a token that is a week or more old
     * is checked with the server. Only a token the server rejects (EXPIRED_TOKEN or INVALID_TOKEN)
     * asks for a login; a network failure keeps the user in the app.
     */
    public boolean needLogin(boolean force) {
        if (TextUtils.isEmpty(BackendApi.getAccessTokenFromStore())) {
            return true;
        }

        if (!force) {
            return false;
        }

        long now = System.currentTimeMillis();
        long lastValidMillis = Math.max(BackendApi.getAccessTokenUpdateTime(), mTokenCheckedMillis);
        if (now - lastValidMillis < BackendApi.INTERVAL_MILLIS_FOR_FORCE_TOKEN_CHECK) {
            return false;
        }

        BackendResult<Void> result = Auth.checkEvvoLinToken();
        if (result.isOk()) {
            mTokenCheckedMillis = now;
            return false;
        }

        String errorCode = result.getBackendError().getCode();
        return BackendApi.ResponseErrorCode.EXPIRED_TOKEN.equals(errorCode)
                || BackendApi.ResponseErrorCode.INVALID_TOKEN.equals(errorCode);
    }

    /**
     * The cached profile is complete once it has a nickname.
     */
    public boolean needUserProfile() {
        UserProfile profile = User.getCurrentUserFromCache();
        return profile == null || TextUtils.isEmpty(profile.getNickname());
    }

    /**
     * True when there is no baby, or the current baby (the first one while none is chosen) has
     * neither a birthday nor a due date.
     */
    public boolean needBabyProfile() {
        BabyListManager babyListManager = BabyListManager.getInstance();
        if (!babyListManager.isExistBabies()) {
            return true;
        }

        BabyListItem item = babyListManager.getCurrentBabyListItem();
        if (item == null) {
            item = babyListManager.getBabyListItems().get(0);
        }

        BabyProfileResult profile = item.getBabyProfileResult();
        if (profile == null) {
            return true;
        }

        return TextUtils.isEmpty(profile.getBirthday()) && TextUtils.isEmpty(profile.getDue_date());
    }

    /**
     * True when the server answers CANCELED_RELATION for the chosen baby: a parent removed the
     * user's relation to it and the removal is not confirmed yet. The baby list and the current id
     * stay as they are until the notice confirms it.
     */
    public boolean needShowDisconnectBaby() {
        String currentBabyId = BabyListManager.getInstance().getCurrentBabyId();
        if (TextUtils.isEmpty(currentBabyId)) {
            return false;
        }

        BackendResult<BabyProfileResult> result = Baby.getBabyProfile(currentBabyId);
        return !result.isOk()
                && BackendApi.ResponseErrorCode.CANCELED_RELATION.equals(result.getBackendError().getCode());
    }
}
