package com.fenrorex.model.ai;

import android.content.Context;

/** Plain stand-in for the AI engine host: initialising it keeps the application context. */
public class AIModel {
    public static Context context;

    public static void initModel(Context context) {
        AIModel.context = context.getApplicationContext();
    }
}
