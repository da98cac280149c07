/*
 * Host stand-in: the device's text-to-speech engines, over Robolectric's TextToSpeech shadow. The
 * device has a Japanese engine (jp.kddilabs.n2tts) and a default one (com.google.android.tts);
 * an engine finishes initialising on the main looper; a synthesized file lasts as long as its
 * text takes to speak (150 ms a character at rate 1.0), which MediaPlayer reports.
 */
package standin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(TextToSpeech.class)
public class TtsStandin extends ShadowTextToSpeech {

    public static final String DEFAULT_ENGINE = "com.google.android.tts";
    public static final String JAPANESE_ENGINE = "jp.kddilabs.n2tts";

    private float speechRate = 1.0f;

    @Implementation
    @Override
    protected int initTts() {
        new Handler(Looper.getMainLooper()).post(() -> getOnInitListener().onInit(TextToSpeech.SUCCESS));
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    protected String getDefaultEngine() {
        return DEFAULT_ENGINE;
    }

    @Implementation
    protected List<TextToSpeech.EngineInfo> getEngines() {
        List<TextToSpeech.EngineInfo> engines = new ArrayList<>();
        for (String name : new String[] {DEFAULT_ENGINE, JAPANESE_ENGINE}) {
            TextToSpeech.EngineInfo info = new TextToSpeech.EngineInfo();
            info.name = name;
            info.label = name;
            engines.add(info);
        }
        return engines;
    }

    @Implementation
    protected int setSpeechRate(float rate) {
        speechRate = rate > 0 ? rate : 1.0f;
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    @Override
    protected int synthesizeToFile(CharSequence text, Bundle params, File file, String utteranceId) throws IOException {
        int result = super.synthesizeToFile(text, params, file, utteranceId);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo((int) (text.length() * 150 / speechRate), 0));
        return result;
    }
}
