package com.fenrorex.universal.utils;

import android.content.Context;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenrorex.universal.entity.flag.Flag;
import com.fenrorex.universal.entity.language.Language;
import com.fenrorex.universal.entity.language.LocalLanguage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replacement for the framework's configuration: the languages, their flags and the offline pairs,
 * read once from config.json in the app's assets.
 */
public class ConfigUtils {
    private static SparseArray<Language> languages;
    private static Map<Integer, Flag> flags;
    private static List<LocalLanguage> offline;

    private static synchronized void load(Context context) {
        if (languages != null) {
            return;
        }
        JSONObject config;
        try (InputStream in = context.getAssets().open("config.json")) {
            config = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("config.json is missing from the assets", e);
        }
        SparseArray<Language> languageArray = new SparseArray<>();
        for (Language language : config.getJSONArray("languages").toJavaList(Language.class)) {
            languageArray.put(language.id, language);
        }
        flags = new HashMap<>();
        for (Flag flag : config.getJSONArray("flags").toJavaList(Flag.class)) {
            flags.put(flag.id, flag);
        }
        offline = new ArrayList<>();
        JSONArray pairs = config.getJSONArray("offline");
        for (int i = 0; i < pairs.size(); i++) {
            JSONArray pair = pairs.getJSONArray(i);
            offline.add(new LocalLanguage(languageArray.get(pair.getIntValue(0)), languageArray.get(pair.getIntValue(1))));
        }
        languages = languageArray;
    }

    public static SparseArray<Language> getLanguages(Context context) {
        load(context);
        return languages;
    }

    public static Language getLanguage(Context context, int id) {
        load(context);
        return languages.get(id);
    }

    public static Flag getFlag(Context context, int id) {
        load(context);
        return flags.get(id);
    }

    public static List<LocalLanguage> getOfflineConfigList(Context context) {
        load(context);
        return offline;
    }
}
