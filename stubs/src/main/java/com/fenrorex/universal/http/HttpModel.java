package com.fenrorex.universal.http;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/** Replacement for the framework's HTTP model: one shared OkHttpClient. */
public class HttpModel {
    public static OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();
}
