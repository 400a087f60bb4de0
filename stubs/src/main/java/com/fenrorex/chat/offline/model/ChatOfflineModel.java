package com.fenrorex.chat.offline.model;

import android.content.Context;

import com.fenrorex.ai.local.entity.LocalPacket;
import com.fenrorex.ai.local.impl.LocalManager;
import com.fenrorex.chat.common.entity.TranslateResult;
import com.fenrorex.chat.offline.inter.IChatOfflineCallback;
import com.fenrorex.chat.offline.utils.OfflineUtils;
import com.fenrorex.model.ai.synthesis.SynthesisReply;
import com.fenrorex.stubs.SpeechEngine;
import com.fenrorex.universal.entity.language.Language;
import com.fenrorex.universal.entity.translate.TransRequest;
import com.fenrorex.universal.speech.RecognitionResult;

/**
 * Plain stand-in for the offline speech model (recognition, translation and synthesis on the
 * device's language packets), on the SpeechEngine stand-in. Recognition and typed translation need
 * both packets: one missing gives onNoOfflinePacket, one still initialising gives recognition
 * error 5004.
 */
public class ChatOfflineModel extends SpeechEngine {

    public static class ChatOfflineProperty {
        public Language ALanguage;
        public Language BLanguage;
        public String synthesisAudioPath;
        public IChatOfflineCallback callback;

        public ChatOfflineProperty ALanguage(Language language) { ALanguage = language; return this; }
        public ChatOfflineProperty BLanguage(Language language) { BLanguage = language; return this; }
        public ChatOfflineProperty synthesisAudioPath(String path) { synthesisAudioPath = path; return this; }
        public ChatOfflineProperty callback(IChatOfflineCallback callback) { this.callback = callback; return this; }
        public Language getALanguage() { return ALanguage; }
        public Language getBLanguage() { return BLanguage; }

        public ChatOfflineModel build(Context context, ChatOfflineProperty property) {
            return new ChatOfflineModel(context, property);
        }
    }

    private final ChatOfflineProperty property;

    private ChatOfflineModel(Context context, ChatOfflineProperty property) {
        super(context);
        this.property = property;
    }

    public ChatOfflineProperty getProperty() {
        return property;
    }

    public void startRecognitionA() {
        if (packetsReady()) listen(property.BLanguage);
    }

    public void startRecognitionB() {
        if (packetsReady()) listen(property.ALanguage);
    }

    @Override
    public void startTranslateSingle(TransRequest request) {
        if (packetsReady()) super.startTranslateSingle(request);
    }

    private boolean packetsReady() {
        if (property.callback == null) return false;
        LocalPacket a = OfflineUtils.getPacket(context, property.ALanguage.id);
        LocalPacket b = OfflineUtils.getPacket(context, property.BLanguage.id);
        if (a == null || b == null || a.state == LocalManager.NOT_DOWNLOADED || b.state == LocalManager.NOT_DOWNLOADED) {
            property.callback.onNoOfflinePacket();
            return false;
        }
        if (a.state != LocalManager.READY || b.state != LocalManager.READY) {
            property.callback.onRecognitionError(5004);
            return false;
        }
        return true;
    }

    @Override
    protected String synthesisPath() {
        return property.synthesisAudioPath;
    }

    @Override
    protected void onInterim(int id, String text) {
    }

    @Override
    protected void onRecognized(int id, String text) {
        if (property.callback == null) return;
        if (text == null) property.callback.onRecognitionError(1);
        else property.callback.onRecognitionResult(new RecognitionResult(id, text));
    }

    @Override
    protected void onTranslated(int id, String translation) {
        if (property.callback != null) property.callback.onTranslateResult(new TranslateResult(id, translation));
    }

    @Override
    protected void onSpeakStart(int id, String path, String text) {
        if (property.callback == null) return;
        property.callback.onSynthesisSpeakStart(id);
        property.callback.onSynthesisResult(new SynthesisReply(id, path));
    }

    @Override
    protected void onSpeakFinish(int id) {
        if (property.callback != null) property.callback.onSynthesisSpeakFinish(0);
    }

    @Override
    protected void onSpeakError(int id) {
        if (property.callback != null) property.callback.onSynthesisSpeakError(2, 0);
    }
}
