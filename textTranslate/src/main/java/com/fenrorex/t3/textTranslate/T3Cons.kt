/*
 * The companion holds the shared translation constants and a lazily created instance. The request
 * URLs are built from BASE_HOST only once, when getInstance first constructs the instance, so
 * later changes to BASE_HOST do not reach them.
 */
package com.fenrorex.t3.textTranslate

class T3Cons {
    var REQUEST_CODE = BASE_HOST + "/mono-biz-app/fileToDevice/getTranslationCode"
    var REQUEST_PROGRESS = BASE_HOST + "/mono-biz-app/fileToDevice/getFileTranslationState"

    companion object {
        var BASE_HOST = ""
        const val TRANSLATE_CODE = "translate_code"
        const val TRANSLATE_INIT = 0
        const val TRANSLATE_ING = 1
        const val TRANSLATE_COMPLETE = 2
        const val TRANSLATE_FAILED = 3
        const val PUSH_URL = "com.fenrorex.mpush.fileToDevice.xmt"

        private var t3Cons: T3Cons? = null

        /**
         * The instance is created on the first call and then reused.
         */
        fun getInstance(): T3Cons {
            if (t3Cons ==null) {
                t3Cons = T3Cons()
            }
            return t3Cons!!
        }
    }
}
