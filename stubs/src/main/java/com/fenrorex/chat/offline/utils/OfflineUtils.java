package com.fenrorex.chat.offline.utils;

import android.content.Context;

import com.fenrorex.ai.local.entity.LocalPacket;
import com.fenrorex.ai.local.impl.LocalManager;
import com.fenrorex.universal.entity.language.Language;
import com.fenrorex.universal.entity.language.LocalLanguage;
import com.fenrorex.universal.utils.ConfigUtils;

import java.util.List;

/** Replacement for the chat module's offline helpers, over the one LocalManager of the app. */
public class OfflineUtils {
    private static LocalManager localManager;

    public static synchronized LocalManager initLocalManager(Context context) {
        if (localManager == null) {
            localManager = new LocalManager(context.getApplicationContext());
        }
        return localManager;
    }

    public static LocalPacket getPacket(Context context, int languageId) {
        return initLocalManager(context).getPacket(languageId);
    }

    public static List<LocalLanguage> getOfflineLanguageList(Context context) {
        return ConfigUtils.getOfflineConfigList(context);
    }

    public static Language getLanguage(int id, Context context) {
        return ConfigUtils.getLanguage(context, id);
    }
}
