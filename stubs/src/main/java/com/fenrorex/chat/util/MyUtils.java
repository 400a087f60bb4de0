package com.fenrorex.chat.util;

import com.fenrorex.universal.entity.language.Language;

import java.util.Iterator;
import java.util.List;

/** Replacement for the chat module's helpers. */
public class MyUtils {
    /** Removes every entry with the language's id. */
    public static void removeLanguage(List<Language> languages, Language language) {
        if (language == null) {
            return;
        }
        for (Iterator<Language> it = languages.iterator(); it.hasNext(); ) {
            if (it.next().id == language.id) {
                it.remove();
            }
        }
    }
}
