package milator.tracker;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/**
 * Speaks route prompts through the platform TextToSpeech engine; text asked for before the engine
 * is ready is dropped.
 */
public class TtsHelper implements TextToSpeech.OnInitListener {
    private TextToSpeech _tts;
    private boolean _ready = false;

    private TtsHelper(Context context) {
        _tts = new TextToSpeech(context, this);
    }

    public static TtsHelper newInstance(Context context) {
        return new TtsHelper(context);
    }

    public void onInit(int status) {
        _ready = (status == TextToSpeech.SUCCESS);
    }

    public void sayText(String text) {
        if (_ready && _tts != null)
            _tts.speak(text, TextToSpeech.QUEUE_ADD, null, "routeassist");
    }

    public void shutdown() {
        if (_tts != null) {
            _tts.shutdown();
            _tts = null;
        }
    }
}
