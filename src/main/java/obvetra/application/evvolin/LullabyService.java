package obvetra.application.evvolin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a lullaby or white-noise loop (a raw resource) in the background. Started with
 * ACTION_PLAY and EXTRA_RAW_RES_ID, ACTION_SET_VOLUME and EXTRA_VOLUME (0..1), or ACTION_STOP,
 * which also ends the service.
 */
public class LullabyService extends Service {
    public static final String ACTION_PLAY = "obvetra.application.evvolin.lullaby.PLAY";
    public static final String ACTION_STOP = "obvetra.application.evvolin.lullaby.STOP";
    public static final String ACTION_SET_VOLUME = "obvetra.application.evvolin.lullaby.SET_VOLUME";
    public static final String EXTRA_RAW_RES_ID = "extra_raw_res_id";
    public static final String EXTRA_VOLUME = "extra_volume";

    /** A player of one looping sound. */
    public interface LullabyPlayer {
        boolean isPlaying();

        void play(int rawResId);

        void release();

        void setVolume(float volume);

        void stop();
    }

    public interface CallbackForSoundPoolPlayer {
        /** True when a new sound keeps the last volume instead of starting at full volume. */
        boolean needToKeepVolume();
    }

    private LullabyPlayer mPlayer;
    private boolean mVolumeChanged;

    private final CallbackForSoundPoolPlayer mCallback = new CallbackForSoundPoolPlayer() {
        @Override
        public boolean needToKeepVolume() {
            return mVolumeChanged;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mPlayer = new SoundPoolPlayer(getApplicationContext(), mCallback);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            mPlayer.stop();
            mPlayer.play(intent.getIntExtra(EXTRA_RAW_RES_ID, 0));
        } else if (ACTION_SET_VOLUME.equals(action)) {
            mVolumeChanged = true;
            mPlayer.setVolume(intent.getFloatExtra(EXTRA_VOLUME, 1.0f));
        } else if (ACTION_STOP.equals(action)) {
            mPlayer.stop();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mPlayer.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
