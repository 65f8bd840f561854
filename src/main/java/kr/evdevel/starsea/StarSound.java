/*
 * Loads five sound-effect assets into a SoundPool when constructed and records which ones loaded
 * successfully through the pool's load callback. A looping background track plays through a
 * MediaPlayer that is created the first time it is needed. scene pauses the music outside the game
 * and creates or resumes it inside. play checks the load state and a preference before playing a
 * cue, and keeps the latest stream id for each cue so that stop can halt it. close releases both
 * players, so the object cannot be used afterwards.
 */
package kr.evdevel.starsea;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

final class StarSound {

    /**
     * Cue constants are indexes into FILES, cues, streams and loaded, so their values must follow
     * the order of FILES.
     */
    static final int SELECT = 0;

    static final int MATCH = 1;

    static final int INVALID = 2;

    static final int COMPLETE = 3;

    static final int CLICK = 4;

    private static final String[] FILES = {
            "select.wav", "match.wav", "invalid.wav", "complete.wav", "click.wav"
    };

    private final Context context;

    /**
     * Up to six effect streams can sound at the same time.
     */
    private final SoundPool effects = new SoundPool.Builder().setMaxStreams(6).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();

    private final int[] cues = new int[FILES.length];

    private final int[] streams = new int[FILES.length];

    private final boolean[] loaded = new boolean[FILES.length];

    private MediaPlayer music;

    StarSound(Context context) {
        this.context = context;
        // The listener is registered before any load so that no callback is missed. It maps the
        // pool's sample id back to its cue index, and a nonzero status leaves that cue marked
        // unplayable.
        effects.setOnLoadCompleteListener((sound, cue, status) -> {
            for (int index = 0; index < cues.length; index++) {
                if (cues[index] == cue) loaded[index] = status == 0;
            }
        });
        for (int index = 0; index < FILES.length; index++) {
            // Each asset's descriptor is closed once it is loaded, and any failure aborts
            // construction with an IllegalStateException.
            try (AssetFileDescriptor descriptor = context.getAssets().openFd(FILES[index])) {
                cues[index] = effects.load(descriptor, 1);
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }
    }

    /**
     * The player is prepared synchronously and started before it is returned, with the same gain
     * on both channels.
     */
    private MediaPlayer player(String file, float gain) {
        try (AssetFileDescriptor descriptor = context.getAssets().openFd(file)) {
            MediaPlayer player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            player.setLooping(true);
            player.setVolume(gain, gain);
            player.prepare();
            player.start();
            return player;
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    void scene(boolean game) {
        if (!game) {
            if (music != null && music.isPlaying()) music.pause();
            return;
        }
        // The first entry into the game creates the track at 0.38 volume, and later entries resume
        // it if it was paused.
        if (music == null) music = player("forget-me-not.ogg", 0.38F);
        else if (!music.isPlaying()) music.start();
    }

    int play(int cue) {
        // Returns 0 without playing when the cue has not finished loading or the boolean
        // preference, which defaults to true, is off. The cue must be in the range 0 to 4.
        if (!loaded[cue] || !StarGame.prefs(context).getBoolean("setting_8", true)) return 0;
        // Match and completion cues are played louder than the rest.
        float gain = (cue == MATCH || cue == COMPLETE) ? 0.55F : 0.35F;
        // Priority 1, no loop and normal rate. Only the newest stream for each cue is kept, so
        // stop reaches only that one.
        streams[cue] = effects.play(cues[cue], gain, gain, 1, 0, 1);
        return streams[cue];
    }

    void stop() {
        scene(false);
        for (int stream : streams) effects.stop(stream);
    }

    void close() {
        stop();
        if (music != null) {
            music.release();
            music = null;
        }
        effects.release();
    }
}
