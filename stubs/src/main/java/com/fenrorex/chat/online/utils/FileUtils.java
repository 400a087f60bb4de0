package com.fenrorex.chat.online.utils;

import com.fenrorex.universal.app.FenrorexApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/** Replacement for the chat module's file paths: the audio of the conversations, in the app's files. */
public class FileUtils {
    private static final AtomicInteger sequence = new AtomicInteger();

    public static String getRootPath() {
        File root = new File(FenrorexApplication.getFenrorexContext().getFilesDir(), "chat");
        root.mkdirs();
        return root.getAbsolutePath();
    }

    public static String getConvTempPath(String name) {
        File dir = new File(getRootPath(), "conv_temp");
        dir.mkdirs();
        return new File(dir, name).getAbsolutePath();
    }

    public static String generateFileName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_" + sequence.incrementAndGet();
    }

    public static String generateConAFileName() {
        return "A_" + generateFileName();
    }

    public static String generateConBFileName() {
        return "B_" + generateFileName();
    }
}
