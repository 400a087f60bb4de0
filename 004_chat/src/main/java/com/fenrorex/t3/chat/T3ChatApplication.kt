package com.fenrorex.t3.chat

import android.content.Context
import com.fenrorex.ai.local.impl.InitManager
import com.fenrorex.chat.offline.model.ChatOfflineModel.ChatOfflineProperty
import com.fenrorex.chat.online.model.ChatOnlineModel.ChatOnlineProperty
import com.fenrorex.chat.online.utils.FileUtils
import com.fenrorex.model.ai.AIModel
import com.fenrorex.moui.common.utils.SpUtil
import com.fenrorex.travel3.common.utils.Device
import com.fenrorex.tsinghua.TsinghuaEngine
import com.fenrorex.universal.utils.ConfigUtils

class T3ChatApplication{
    /**
     * Process-wide chat state; every property stays null until init has run.
     */
    companion object {
        var globalContext: Context? = null

        var onlineProperty: ChatOnlineProperty? = null
        var offlineProperty: ChatOfflineProperty? = null
        var loadingDialogProperties: LoadingDialog.Properties? = null

        fun init(context: Context){
            // IApplication passes the Application itself here, so the stored context lives as long
            // as the process.
            globalContext = context

            onlineProperty = ChatOnlineProperty()
            // When no code was saved, language A falls back to code 0 and language B to code 3.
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

            // The engines start only after onlineProperty is fully built, so they can read it.
            InitManager.initEngine(context, InitCallback())
            AIModel.initModel(context)
            TsinghuaEngine.initKeyManager()
        }
    }
}
