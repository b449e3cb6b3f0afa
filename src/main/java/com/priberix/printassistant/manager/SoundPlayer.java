/*
 * Plays short feedback sound sequences and vibrations, chosen by integer key. play drops the
 * request while a sequence is still running, guarded by the volatile playing flag. Otherwise
 * playInternal loads the key's sounds into a shared SoundPool, and the load-complete listener
 * counts finished loads. Once every sound has loaded, the listener hands the list to playItems,
 * which plays the sounds in order on a TaskRunner worker and then clears the flag. The flag is
 * also cleared when a key queues nothing or setup throws, so the next play is accepted.
 */
package com.priberix.printassistant.manager;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

import com.priberix.printassistant.R;
import com.priberix.printassistant.model.Margins;
import com.priberix.printassistant.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class SoundPlayer {

    private static final String tag = SoundPlayer.class.getSimpleName();

    private Context context;
    
    private SoundPool soundPool;
    
    private AudioManager audioManager;
    private Vibrator vibrator;

    /**
     * Sounds queued for the current request. The list is reused and cleared on each request, and
     * loadedCount is reset with it so the listener's count matches this list.
     */
    private List<Margins> soundItems;

    /**
     * Music-stream volume, read once at construction and only logged; playItems reads the current
     * volume itself.
     */
    private int streamVolume;

    /**
     * volatile because playItems clears it on a worker thread while play reads it on the caller's
     * thread.
     */
    private volatile boolean playing = false;
    private int loadedCount = 0;
    
    private static SoundPlayer instance;
    
    public SoundPlayer(Context context) {
        this.context = context;
        this.initServices();
    }
    
    /**
     * Lazily creates one shared player; synchronized so that concurrent first calls build only
     * one. The context passed on later calls is ignored.
     */
    public synchronized static  SoundPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new SoundPlayer(context);
        }
        return instance;
    }
    
    private void initServices() {
        if (audioManager == null)
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (vibrator == null)
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // Needs audioManager to be non-null, so the context must supply the audio service.
        this.streamVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        Logger.info(tag, "current volume: " + streamVolume);
    }

    /**
     * While a sequence is playing, a request is dropped rather than queued. For example, a second
     * duplicate-scan alert that arrives during the first is never heard.
     */
    public void play(int soundKey) {
        Logger.info(tag, "PS1_isPlaying: " + this.playing);
        if (!this.playing) {
            this.playing = true;
            playWithDelay(soundKey, 0, null);
        }
    }

    private void playInternal(int soundKey, String ext, final PlaybackCallback callback) {
        try {
        
            if (this.soundItems == null) {
                this.soundItems = new ArrayList<>();
            } else {
                loadedCount = 0;
                this.soundItems.clear();
            }
            
            if (soundPool == null) {
                // At most one stream sounds at a time; the gaps between sounds come from the
                // sleeps in playItems.
                soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            }

            // playback starts once every queued sound has been loaded
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
                                                {
                                                    @Override
                                                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
                                                    {
                                                        Logger.verbose("OnLoadCompleteListener", "Sound " + sampleId);
                                                        // Every completion counts toward the total, whatever
                                                        // its status. When the count reaches the list size
                                                        // (2 of 2 for key 3, say), the whole list is played.
                                                        SoundPlayer.this.loadedCount++;
                                                        if (SoundPlayer.this.soundItems.size() == SoundPlayer.this.loadedCount) {
                                                            Logger.info(tag, "load src complete!: " + SoundPlayer.this.loadedCount);

                                                            playItems(SoundPlayer.this.soundItems, callback);
                                                        }
                                                    }
                }
            );
            
            // Maps each key to its sounds. Key 4, for example, queues pick_error with a 1000 ms
            // pause after it, then scan_repeate. Keys 5 and unknown keys queue nothing.
            switch (soundKey) {
                case 6: // start receiving order
                    soundItems.add(createItemWithDelay(0, 1 * 1000, R.raw.begin_receive_order));
                    break;
                case 1100: // pick success
                    soundItems.add(createItemWithDelay(0, 1 * 1000, R.raw.pick_success));
                    break;
                case 1: // code unclear
                    soundItems.add(createItem(0, R.raw.pick_codeuclear));
                    break;
                case 3: // invalid barcode
                    soundItems.add(createItemWithDelay(0, 1 * 1000, R.raw.pick_error));
                    soundItems.add(createItem(0, R.raw.invalid_bar_code));
                    break;
                case 4: // duplicate scan
                    soundItems.add(createItemWithDelay(0, 1 * 1000, R.raw.pick_error));
                    soundItems.add(createItem(0, R.raw.scan_repeate));
                    break;
                case 2: // warning
                    // The vibration starts at once, before the warning sound has even loaded.
                    vibrate(1000);
                    soundItems.add(createItem(0, R.raw.warrning));
                    break;
                case 5: // vibrate only
                    vibrate(1000);
                    break;
                default:
                    break;
            }

            // nothing to load, so no playback will reset the flag
            if (soundItems.isEmpty()) {
                this.playing = false;
            }
            
        } catch (Exception ex) {
            Logger.error(tag, "播放音频报错！");
            // Resets the flag so that one failed request does not block every later play.
            this.playing = false;
            ex.printStackTrace();
        }
    }

    private void playWithDelay(int soundKey, int delay, final PlaybackCallback callback) {
        playInternal(soundKey, String.valueOf(delay), callback);
    }

    private void vibrate(long milliseconds) {
        if (vibrator != null)
            vibrator.vibrate(milliseconds);
    }
    
    
    /**
     * Does nothing on a null or empty list, and in that case leaves playing unchanged. Both
     * channels play at current over maximum music volume; for example, 7 of 15 gives about 0.47.
     */
    public void playItems(final List<Margins> items, final PlaybackCallback callback) {
        if(items == null || items.size() == 0) {
            return;
        }
        final float volume =  (float)( audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) ) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ;

        TaskRunner.getDefaultPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.info(tag, "infos size: " + items.size());
                    // For each item: sleep left ms, play the sample id held in bottom (priority 1,
                    // no loop, normal rate), then sleep top ms. An interrupted sleep is logged and
                    // the sequence goes on.
                    for(Margins item: items) {
                        if (item.left > 0) {
                            try {
                                Thread.sleep(item.left);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        Logger.info(tag, "sound id>>>: " + item.bottom);

                        soundPool.play(item.bottom, volume, volume, 1, 0, 1);

                        if (item.top > 0)
                            try {
                                Thread.sleep(item.top);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                    }
                    
                } catch (Exception ex) {
                    Logger.error(tag, "voice play wrong!!!!!!!!!");
                }

                // Runs even when the loop threw an exception, so the flag is released and the
                // callback fires once the task finishes.
                SoundPlayer.this.playing = false;

                if (callback != null) {
                    callback.onFinished();
                }
            }
        });


    }
    
    private Margins createItem(int delayBefore, int resId) {
        return createItemWithDelay(delayBefore, 0, resId);
    }
    
    /**
     * load returns a sample id at once and loads in the background. Each completion reaches the
     * listener set in playInternal, so that listener has to be registered before any item is
     * created.
     */
    private Margins createItemWithDelay(int delayBefore, int delayAfter, int resId) {
        return new Margins(delayBefore, delayAfter, resId, soundPool.load(context, resId, 1));
    }

    /**
     * Called on the worker thread after a sequence finishes. play passes null, so that path gets
     * no notification.
     */
    public interface PlaybackCallback {
        public void onFinished();
    }
}
