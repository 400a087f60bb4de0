/*
 * Serializable record for one chat message: original and translated text, time, sender and peer
 * language codes, sender side, audio location, and playback and audio-conversion flags.
 */
package com.fenrorex.t3.chat.entity

import java.io.Serializable

/**
 * All fields are nullable vars with defaults.
 */
data class ChatMsgEntity(

    var id: String? = null, // 消息ID

    var sourceMsg: String? = null, //原文

    var targetMsg: String? = null, //译文

    var time: String? = null, //消息时间


    var aLanguage: Int? = null, //消息发送方语言码
    var bLanguage: Int? = null,

    var isMySelf: Boolean? = null, //是否发送方为自己


    var audio: String? = null, //语音地址
    var playing: Boolean? = false, //语音播放状态

    var translate: Boolean? = false //译文正在转译成音频状态

) : Serializable
