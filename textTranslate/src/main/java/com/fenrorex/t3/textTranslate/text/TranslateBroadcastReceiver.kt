/*
 * Receives a broadcast of translation text and language ids, copies each extra into shared static
 * fields, then opens the translation dialog activity unless its shown flag is already set.
 */
package com.fenrorex.t3.textTranslate.text

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.fenrorex.t3.textTranslate.TextTranslateDialogActivity
import com.fenrorex.t3.chat.base.LogUtils

class TranslateBroadcastReceiver: BroadcastReceiver() {
    companion object {
        /**
         * These process-wide fields are overwritten by every broadcast, and any extra that is
         * absent becomes null.
         */
        var data: String? = null
        var sourceLanguageId: String? = null
        var targetLanguageId: String? = null
        var sourceStr: String? = null
        var fileName: String? = null
    }
    override fun onReceive(context: Context?, intent: Intent?) {
        LogUtils.d("onReceive------>${intent?.getStringExtra("data")}")

        data = intent?.getStringExtra("data")
        sourceLanguageId = intent?.getStringExtra("sourceLanguageId")
        targetLanguageId = intent?.getStringExtra("targetLanguageId")
        sourceStr = intent?.getStringExtra("sourceStr")
        fileName = intent?.getStringExtra("fileName")

        // Setting the flag before starting the activity means a second broadcast only refreshes
        // the fields instead of launching another dialog.
        if(!TextTranslateDialogActivity.isShow) {
            TextTranslateDialogActivity.isShow=true;
            var toIntent = Intent(context!!, TextTranslateDialogActivity::class.java)
            context.startActivity(toIntent);
        }
    }
}
