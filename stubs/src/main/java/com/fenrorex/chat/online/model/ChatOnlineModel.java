package com.fenrorex.chat.online.model;

import android.content.Context;

import com.fenrorex.chat.common.entity.TranslateResult;
import com.fenrorex.chat.online.inter.IChatOnlineCallback;
import com.fenrorex.model.ai.recognizer.InterimResult;
import com.fenrorex.model.ai.recognizer.RecognizerReply;
import com.fenrorex.model.ai.synthesis.SynthesisReply;
import com.fenrorex.stubs.SpeechEngine;
import com.fenrorex.universal.entity.language.Language;

/**
 * Plain stand-in for the online speech model (recognition, translation and synthesis on a
 * server), on the SpeechEngine stand-in. Events go to the callback that the property holds when
 * they happen.
 */
public class ChatOnlineModel extends SpeechEngine {

    public static class ChatOnlineProperty {
        public Language ALanguage;
        public Language BLanguage;
        public boolean saveDB;
        public String synthesisAudioPath;
        public int keyA_code;
        public int keyB_code;
        public boolean supportKeyEvent;
        public int minFreeStorage;
        public boolean minFreeStorageSwitch;
        public IChatOnlineCallback callback;

        public ChatOnlineProperty ALanguage(Language language) { ALanguage = language; return this; }
        public ChatOnlineProperty BLanguage(Language language) { BLanguage = language; return this; }
        public ChatOnlineProperty saveDB(boolean saveDB) { this.saveDB = saveDB; return this; }
        public ChatOnlineProperty synthesisAudioPath(String path) { synthesisAudioPath = path; return this; }
        public ChatOnlineProperty keyA_code(int code) { keyA_code = code; return this; }
        public ChatOnlineProperty keyB_code(int code) { keyB_code = code; return this; }
        public ChatOnlineProperty supportKeyEvent(boolean support) { supportKeyEvent = support; return this; }
        public ChatOnlineProperty minFreeStorage(int megabytes) { minFreeStorage = megabytes; return this; }
        public ChatOnlineProperty minFreeStorageSwitch(boolean on) { minFreeStorageSwitch = on; return this; }
        public ChatOnlineProperty callback(IChatOnlineCallback callback) { this.callback = callback; return this; }
        public Language getALanguage() { return ALanguage; }
        public Language getBLanguage() { return BLanguage; }

        public ChatOnlineModel build(Context context) {
            return new ChatOnlineModel(context, this);
        }
    }

    private final ChatOnlineProperty property;

    private ChatOnlineModel(Context context, ChatOnlineProperty property) {
        super(context);
        this.property = property;
    }

    public ChatOnlineProperty getProperty() {
        return property;
    }

    public void startRecognitionA() {
        listen(property.BLanguage);
    }

    public void startRecognitionB() {
        listen(property.ALanguage);
    }

    @Override
    protected String synthesisPath() {
        return property.synthesisAudioPath;
    }

    @Override
    protected void onInterim(int id, String text) {
        if (property.callback != null) property.callback.onRecognitionInterimResult(new InterimResult(id, text));
    }

    @Override
    protected void onRecognized(int id, String text) {
        if (property.callback == null) return;
        if (text == null) property.callback.onRecognitionError(1);
        else property.callback.onRecognitionResult(new RecognizerReply(id, text));
    }

    @Override
    protected void onTranslated(int id, String translation) {
        if (property.callback != null) property.callback.onTranslateResult(new TranslateResult(id, translation));
    }

    @Override
    protected void onSpeakStart(int id, String path, String text) {
        if (property.callback == null) return;
        property.callback.onSynthesisResult(new SynthesisReply(id, path), text);
        property.callback.onSynthesisSpeakStart(id);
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
