/*
 * Startup stores the Application in a shared companion field and starts messaging. The messaging
 * callback registers TextMessageManager with the message service under its class name.
 */
package com.fenrorex.t3.textTranslate

import android.app.Application
import com.fenrorex.bridge.arouterservice.message.MessageManagerArouterService
import com.fenrorex.message.application.MessageInitManager
import com.fenrorex.t3.textTranslate.text.TextMessageManager

public class TranslateInit {
    companion object {
        var deviceId : String? = null
        var application: Application? = null
    }

    fun init(context: Application) {
        application = context
        MessageInitManager.init(context,{
            MessageManagerArouterService.registerServiceInstance(TextMessageManager::class.java.name,TextMessageManager.get(context))
        })
    }
}
