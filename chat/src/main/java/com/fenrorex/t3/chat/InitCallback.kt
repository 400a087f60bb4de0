package com.fenrorex.t3.chat

import com.fenrorex.ai.local.impl.IInitCallback
import com.fenrorex.t3.chat.base.LogUtils

/**
 * What T3ChatApplication hands to InitManager.initEngine: it logs how the offline engine started.
 */
class InitCallback : IInitCallback {
    override fun onInitSuccess() {
        LogUtils.d("offline engine ready")
    }

    /**
     * The failure is only logged with its code. Nothing here retries the start.
     */
    override fun onInitFailed(code: Int) {
        LogUtils.e("offline engine failed to start: $code")
    }
}
