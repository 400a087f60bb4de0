package com.fenrorex.chat.online.db;

import android.content.Context;

import com.fenrorex.chat.online.entity.LangSelHistoryEntity;
import com.fenrorex.moui.common.utils.SpUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the chat module's language history: the ids last chosen for side B, newest
 * first, kept as the "b_language_code" that the chat stores.
 */
public class LangHistoryHelper {
    private final Context context;

    public LangHistoryHelper(Context context) {
        this.context = context;
    }

    public List<LangSelHistoryEntity> getHistoryBLangList() {
        List<LangSelHistoryEntity> list = new ArrayList<>();
        list.add(new LangSelHistoryEntity(SpUtil.getInt(context, "b_language_code", 3)));
        return list;
    }
}
