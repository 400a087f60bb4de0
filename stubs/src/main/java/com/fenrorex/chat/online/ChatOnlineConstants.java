package com.fenrorex.chat.online;

/** Stand-in for the chat module's constants. */
public class ChatOnlineConstants {
    public static final String audio_suffix = "audio.wav";
}
