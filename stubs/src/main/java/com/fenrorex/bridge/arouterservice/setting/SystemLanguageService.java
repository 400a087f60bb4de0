package com.fenrorex.bridge.arouterservice.setting;

import java.util.Locale;

/**
 * Replacement for the settings module's system language: the name of the system locale's
 * language in that language ("English", "日本語", "简体中文", "繁體中文", ...).
 */
public class SystemLanguageService {
    public static String getSystemLanguage() {
        Locale locale = Locale.getDefault();
        if (locale.getLanguage().equals("zh")) {
            String country = locale.getCountry();
            return country.equals("TW") || country.equals("HK") ? "繁體中文" : "简体中文";
        }
        String name = locale.getDisplayLanguage(locale);
        return name.isEmpty() ? name : name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }
}
