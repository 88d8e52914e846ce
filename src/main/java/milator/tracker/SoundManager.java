/*
 * Holds one platform ToneGenerator on the notification stream for a short beep. If creating it
 * throws, the field stays null, and playing and shutdown then do nothing.
 */
package milator.tracker;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * The short "ting" played before a voice prompt.
 */
public class SoundManager {
    private ToneGenerator _toneGenerator;

    private SoundManager() {
        try {
            // 80 is the volume on the generator's 0 to 100 scale.
            _toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
        } catch (RuntimeException ex) {
            _toneGenerator = null;
        }
    }

    public static SoundManager newInstance(Context context) {
        return new SoundManager();
    }

    public void playTingSound() {
        if (_toneGenerator != null)
            _toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
    }

    public void shutdown() {
        if (_toneGenerator != null) {
            _toneGenerator.release();
            // Cleared so that a second shutdown, or a later playTingSound, skips the released
            // generator.
            _toneGenerator = null;
        }
    }
}
