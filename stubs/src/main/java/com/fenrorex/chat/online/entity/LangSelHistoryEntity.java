package com.fenrorex.chat.online.entity;

/** Stand-in for the chat module's language history entry. */
public class LangSelHistoryEntity {
    public int lang_id;

    public LangSelHistoryEntity(int lang_id) {
        this.lang_id = lang_id;
    }
}
