/*
 * Plays one sound resource on a loop through a SoundPool that play creates fresh, serving as
 * LullabyService's player. play builds a pool limited to one stream and starts an asynchronous
 * load. onLoadComplete then starts looped playback of the loaded sample. stop and release stop the
 * stream, unload the sample, release the pool and clear it. play and stop take the write lock
 * because they replace the pool, while onLoadComplete and setVolume take the read lock and do
 * nothing once the pool is null.
 */
package obvetra.application.evvolin;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SoundPoolPlayer implements
        SoundPool.OnLoadCompleteListener,
        LullabyService.LullabyPlayer{

    private static final String TAG = SoundPoolPlayer.class.getSimpleName();
    private Context mContext;
    private SoundPool mSoundPool;
    private LullabyService.CallbackForSoundPoolPlayer mCallback;
    private int mSoundId;
    private int mStreamId;
    private float mVolume;
    private boolean mIsPlaying;
    /**
     * Keeps mSoundPool from being created or released while another thread is starting playback or
     * changing volume on it.
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();

    public SoundPoolPlayer(Context ctx, LullabyService.CallbackForSoundPoolPlayer callback){
        mContext = ctx;
        mCallback = callback;
        mVolume = 1.0f;
    }

    @Override
    public boolean isPlaying() {
        return mIsPlaying;
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        float volume;
        // If the service asks to keep the volume, playback resumes at the last level set;
        // otherwise the level is reset to full.
        if(mCallback.needToKeepVolume()){
            volume = mVolume;
        }else{
            volume = 1.0f;
            mVolume = 1.0f;
        }
        rwl.readLock().lock();
        if(mSoundPool!=null){
            // A loop value of -1 repeats forever; priority is 1 and the rate is normal at 1.0.
            mStreamId = mSoundPool.play(sampleId, volume, volume, 1,-1,1.0f);
            mIsPlaying = true;
        }
        rwl.readLock().unlock();
    }

    @Override
    public void play(int resourceId) {
        rwl.writeLock().lock();
        // Lollipop and later use the Builder with media-music attributes, while older releases use
        // the stream-type constructor; both allow only one stream.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mSoundPool = new SoundPool.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setMaxStreams(1).build();
        }else {
            mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }
        mSoundPool.setOnLoadCompleteListener(SoundPoolPlayer.this);
        mSoundId = mSoundPool.load(mContext, resourceId, 1);
        // The player counts as playing from the start of the load, so isPlaying is already true
        // before any sound is heard.
        mIsPlaying = true;
        rwl.writeLock().unlock();
    }

    @Override
    public void release() {
        stop();
    }

    @Override
    public void setVolume(float volume) {
        rwl.readLock().lock();
        if(mSoundPool!=null){
            mVolume = volume;
            mSoundPool.setVolume(mStreamId, volume, volume);
        }
        rwl.readLock().unlock();
    }

    @Override
    public void stop() {
        rwl.writeLock().lock();
        if(mSoundPool!=null){
            mSoundPool.stop(mStreamId);
            mSoundPool.unload(mSoundId);
            mSoundPool.release();
            mSoundPool = null;
            mIsPlaying = false;
        }
        rwl.writeLock().unlock();
    }
}
