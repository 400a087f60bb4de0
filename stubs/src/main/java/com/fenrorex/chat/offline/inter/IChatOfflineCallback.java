package com.fenrorex.chat.offline.inter;

import com.fenrorex.chat.common.entity.TranslateResult;
import com.fenrorex.model.ai.synthesis.SynthesisReply;
import com.fenrorex.universal.speech.RecognitionResult;

/** Stand-in for the offline chat model's listener. */
public interface IChatOfflineCallback {
    void onSynthesisSpeakStart(int index);
    void onSynthesisResult(SynthesisReply reply);
    void onRecognitionResult(RecognitionResult result);
    void onNoOfflinePacket();
    void onSynthesisSpeakFinish(int errorCode);
    void onNoNetwork();
    void onNoStorage();
    void onTranslateResult(TranslateResult result);
    void onRecognitionError(int errorCode);
    void onSynthesisSpeakError(int errorCode, int errorDetail);
    void onTranslateError(int errorCode, int errorDetail);
    void onRecognitionEncodeFile(String path);
}
