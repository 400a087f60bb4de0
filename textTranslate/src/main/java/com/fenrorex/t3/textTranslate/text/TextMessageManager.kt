/*
 * get sets the context before it hands out the single private instance, so onMessage and
 * requestLoad always find the context set. requestLoad returns at once, because OkHttp sends the
 * request on its own thread and the outcome is only logged.
 */
package com.fenrorex.t3.textTranslate.text

import android.content.Context
import android.content.Intent
import com.alibaba.fastjson.JSON
import com.fenrorex.bridge.arouterservice.message.MessageManagerArouterService
import com.fenrorex.t3.chat.base.LogUtils
import com.fenrorex.t3.textTranslate.T3Cons
import com.fenrorex.universal.http.HttpModel
import com.fenrorex.universal.utils.PrefsUtil
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException

/**
 * Receives the file-to-device messages that the push service delivers (T3Cons.PUSH_URL) and hands
 * each one on as the "text_translate_broadcast"; requestLoad reports a state for the saved
 * translation code to the server.
 */
class TextMessageManager private constructor() : MessageManagerArouterService.MessageReceiver {
    private lateinit var context: Context

    companion object {
        private val manager = TextMessageManager()

        /** The one manager, working with the application of the latest caller. */
        fun get(context: Context): TextMessageManager {
            manager.context = context.applicationContext
            return manager
        }
    }

    override fun onMessage(url: String, message: String) {
        if (url != T3Cons.PUSH_URL) {
            return
        }
        // Text that fastjson cannot parse as an object throws here, and no broadcast goes out.
        val json = JSON.parseObject(message)
        val intent = Intent("text_translate_broadcast")
        // getString turns any value into text and gives null for a missing key, so every extra is
        // a String or null; for example {"sourceLanguageId":3} becomes the extra "3".
        for (key in arrayOf("data", "sourceLanguageId", "targetLanguageId", "sourceStr", "fileName")) {
            intent.putExtra(key, json.getString(key))
        }
        context.sendBroadcast(intent)
    }

    fun requestLoad(state: String) {
        // With no saved code the request still goes out, with an empty translationCode.
        val body = mapOf("translationCode" to PrefsUtil.getPrefs(context, T3Cons.TRANSLATE_CODE, ""), "state" to state)
        val envelope = mapOf("body" to body, "sys" to "android", "token" to "")
        // Gson writes the nested maps in insertion order, for example
        // {"body":{"translationCode":"123456","state":"s"},"sys":"android","token":""}.
        val request = Request.Builder()
                .post(RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), Gson().toJson(envelope)))
                .url(T3Cons.getInstance().REQUEST_PROGRESS).build()
        HttpModel.okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                LogUtils.e("requestLoad failed: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                // Non-2xx answers also arrive here rather than in onFailure, and string() reads
                // the whole body and closes it.
                LogUtils.d("requestLoad($state): ${response.body()?.string()}")
            }
        })
    }
}
