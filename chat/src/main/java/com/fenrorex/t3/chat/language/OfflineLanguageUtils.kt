/*
 * Resolves each side of an offline language pair to a Language object. It looks in the offline
 * language list first and falls back to OfflineUtils.getLanguage when no entry matches. Both
 * methods accept a stored pair in either direction and return the side whose id equals the one
 * asked for.
 */
package com.fenrorex.t3.chat.language

import android.content.Context

import com.fenrorex.chat.offline.utils.OfflineUtils
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.entity.language.LocalLanguage

object OfflineLanguageUtils {
    /**
     * 获取离线语言对中的A语言
     */
    fun getOfflineAlanguage(context: Context, offlineAlangId: Int, offlineBlangId: Int): Language {
        val offlineLangList = OfflineUtils.getOfflineLanguageList(context);
        if (offlineLangList != null) {
            for (entry in offlineLangList) {
                // Every entry is cast to LocalLanguage, so an entry of another type throws
                // ClassCastException.
                val localLan = entry as LocalLanguage
                if (localLan.from != null && localLan.to != null) {
                    if (localLan.from.id == offlineAlangId && localLan.to.id == offlineBlangId) {
                        return localLan.from
                    }
                    // This matches a stored pair in reverse. For example, asking A=3, B=0 against
                    // a stored pair 0 to 3 returns to, whose id is 3.
                    if (localLan.from.id == offlineBlangId && localLan.to.id == offlineAlangId) {
                        return localLan.to
                    }
                }
            }
        }
        // This runs when the list is null or no entry matches either direction.
        return OfflineUtils.getLanguage(offlineAlangId, context);
    }

    /**
     * This mirrors getOfflineAlanguage but returns the side whose id is offlineBlangId.
     */
    fun getOfflineBlanguage(context: Context, offlineAlangId: Int, offlineBlangId: Int): Language {
        val offlineLangList = OfflineUtils.getOfflineLanguageList(context);
        if (offlineLangList != null) {
            for (entry in offlineLangList) {
                val localLan = entry as LocalLanguage
                if (localLan.from != null && localLan.to != null) {
                    if (localLan.from.id == offlineAlangId && localLan.to.id == offlineBlangId) {
                        return localLan.to
                    }
                    if (localLan.from.id == offlineBlangId && localLan.to.id == offlineAlangId) {
                        return localLan.from
                    }
                }
            }
        }
        // The fallback looks up the B id directly.
        return OfflineUtils.getLanguage(offlineBlangId, context);
    }
}
