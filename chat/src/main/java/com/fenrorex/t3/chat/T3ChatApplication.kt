/*
 * Keeps process-wide chat settings in companion fields: the application context, the online and
 * offline chat properties, and the loading dialog properties. init must run before any of these
 * are read; it reads the saved language codes, builds both property objects, and then starts the
 * local engine, the AI model and the key manager.
 */
package com.fenrorex.t3.chat

import android.content.Context
import com.fenrorex.ai.local.impl.InitManager
import com.fenrorex.chat.offline.model.ChatOfflineModel.ChatOfflineProperty
import com.fenrorex.chat.online.model.ChatOnlineModel.ChatOnlineProperty
import com.fenrorex.chat.online.utils.FileUtils
import com.fenrorex.model.ai.AIModel
import com.fenrorex.moui.common.utils.SpUtil
import com.fenrorex.t3.chat.language.OfflineLanguageUtils
import com.fenrorex.travel3.common.utils.Device
import com.fenrorex.tsinghua.TsinghuaEngine
import com.fenrorex.universal.utils.ConfigUtils

class T3ChatApplication{
    companion object {
        var globalContext: Context? = null

        var onlineProperty: ChatOnlineProperty? = null
        var offlineProperty: ChatOfflineProperty? = null
        /**
         * init does not set this field, so it is still null after init unless it is assigned
         * somewhere else.
         */
        var loadingDialogProperties: LoadingDialog.Properties? = null

        fun init(context: Context){
            globalContext = context

            onlineProperty = ChatOnlineProperty()
            // Saved codes fall back to 0 for language A and 3 for language B when nothing has been
            // stored yet, for example on first launch.
            onlineProperty!!
                    .ALanguage(ConfigUtils.getLanguage(context, SpUtil.getInt(context, "a_language_code", 0)))
                    .BLanguage(ConfigUtils.getLanguage(context, SpUtil.getInt(context, "b_language_code", 3)))
                    .saveDB(true)
                    .synthesisAudioPath(FileUtils.getConvTempPath("audio"))
                    .keyA_code(Device.build().KEY_B_CODE)
                    .keyB_code(Device.build().KEY_A_CODE)
                    .supportKeyEvent(false)
                    .minFreeStorage(300)
                    .minFreeStorageSwitch(true)
            // Offline codes are stored under their own keys with the same defaults, and each
            // language getter receives both codes, so the offline A and B choices can depend on
            // each other.
            val aCode = SpUtil.getInt(context, "a_off_line_language_code", 0)
            val bCode = SpUtil.getInt(context, "b_off_line_language_code", 3)
            offlineProperty = ChatOfflineProperty()
                    .ALanguage(OfflineLanguageUtils.getOfflineAlanguage(context, aCode, bCode))
                    .BLanguage(OfflineLanguageUtils.getOfflineBlanguage(context, aCode, bCode))
                    .synthesisAudioPath(FileUtils.getConvTempPath("audio"))

            // The engines start only after both properties are fully built, so they can read them.
            InitManager.initEngine(context, InitCallback())
            AIModel.initModel(context)
            TsinghuaEngine.initKeyManager()
        }
    }
}
