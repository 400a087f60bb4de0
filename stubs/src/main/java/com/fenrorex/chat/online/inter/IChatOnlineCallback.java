package com.fenrorex.chat.online.inter;

import com.fenrorex.chat.common.entity.TranslateResult;
import com.fenrorex.model.ai.recognizer.InterimResult;
import com.fenrorex.model.ai.recognizer.RecognizerReply;
import com.fenrorex.model.ai.synthesis.SynthesisReply;

/** Stand-in for the online chat model's listener. */
public interface IChatOnlineCallback {
    void onRecognitionResult(RecognizerReply reply);
    void onRecognitionInterimResult(InterimResult interimResult);
    void onRecognitionError(int code);
    void onTranslateResult(TranslateResult result);
    void onTranslateError(int code, int subCode);
    void onSynthesisResult(SynthesisReply result, String synthesisText);
    void onSynthesisSpeakError(int code, int subCode);
    void onSynthesisSpeakStart(int code);
    void onSynthesisSpeakFinish(int code);
    void onRecognitionEncodeFile(String path);
    void onNoNetwork();
    void onNoStorage();
}
