package com.fenrorex.stubs;

import android.content.Context;

import com.fenrorex.universal.entity.language.Language;
import com.fenrorex.universal.entity.translate.TransRequest;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plain stand-in for the speech engine shared by the online and the offline chat models. Speech
 * comes from the Microphone stand-in; recognition gives the utterance, word by word while the key
 * is held and whole on stop; translation marks the text with the target language's code;
 * synthesis writes a silent WAV file and plays the text on the Speaker stand-in. Every result
 * comes on the engine's worker thread, as a real engine's would. A new recognition ends the
 * earlier session: what that session had still to report is dropped.
 */
public abstract class SpeechEngine {
    private static final AtomicInteger sessions = new AtomicInteger();
    /** How long the engine works on the last words after the key is let go, and on a translation. */
    public static long finishMillis = 200;

    protected final Context context;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private String utterance;
    private volatile int session;
    private Language to;

    protected SpeechEngine(Context context) {
        this.context = context;
    }

    public static String translate(String text, Language to) {
        return "(" + to.code + ") " + text;
    }

    /** Takes the next utterance, to be translated into {@code to}; partial results go to onInterim. */
    protected void listen(Language to) {
        this.to = to;
        session = sessions.incrementAndGet();
        String said = Microphone.listen();
        utterance = said;
        int id = session;
        worker.execute(() -> {
            String[] words = said.split(" ");
            StringBuilder partial = new StringBuilder();
            for (String word : words) {
                if (id != session) return;
                partial.append(partial.length() == 0 ? "" : " ").append(word);
                onInterim(id, partial.toString());
            }
        });
    }

    /** Ends the utterance: its result, then its translation, then the translation spoken. */
    public void stopRecognition() {
        if (utterance == null) {
            return;
        }
        String said = utterance;
        int id = session;
        Language target = to;
        utterance = null;
        worker.execute(() -> {
            pause(finishMillis);
            if (id != session) return;
            if (said.isEmpty()) {
                onRecognized(id, null);
                return;
            }
            onRecognized(id, said);
            pause(finishMillis);
            if (id != session) return;
            String translation = translate(said, target);
            onTranslated(id, translation);
            speak(id, synthesisPath(), target, translation);
        });
    }

    public void startTranslateSingle(TransRequest request) {
        sessions.accumulateAndGet(request.id, Math::max);
        worker.execute(() -> onTranslated(request.id, translate(request.text, request.to)));
    }

    public void startSynthesis(int id, String path, Language language, String text) {
        worker.execute(() -> speak(id, path, language, text));
    }

    private void speak(int id, String path, Language language, String text) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(silentWav(text == null ? 0 : text.length()));
        } catch (IOException e) {
            onSpeakError(id);
            return;
        }
        onSpeakStart(id, path, text);
        Speaker.play(language == null ? "" : language.code, text);
        onSpeakFinish(id);
        Speaker.stop();
    }

    public void stopPlay() {
        Speaker.stop();
    }

    public void stopAllPlay() {
        Speaker.stop();
    }

    public void stopSynthesis() {
        Speaker.stop();
    }

    /** A translation here is done as soon as it is asked for: nothing is left to stop. */
    public void stopTranslate() {
    }

    public void destroy() {
        worker.shutdownNow();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** 16 kHz mono 16-bit silence, 20 ms a character. */
    private static byte[] silentWav(int characters) {
        int data = characters * 640;
        ByteBuffer wav = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
        return wav.array();
    }

    protected abstract String synthesisPath();

    protected abstract void onInterim(int id, String text);

    protected abstract void onRecognized(int id, String text);

    protected abstract void onTranslated(int id, String translation);

    protected abstract void onSpeakStart(int id, String path, String text);

    protected abstract void onSpeakFinish(int id);

    protected abstract void onSpeakError(int id);
}
