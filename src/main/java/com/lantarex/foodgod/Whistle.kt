/*
 * Plays a loud high tone, like a rescue whistle, on a background daemon thread. The worker builds
 * 100 ms of a 3 kHz sine as 16-bit PCM and writes it to an AudioTrack over and over while the
 * volatile running flag stays true. stop clears the flag; the worker then releases the track.
 */
package com.lantarex.foodgod

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/** 對外求助信號：哨音（約 3 kHz 的高音，一直響到關掉）。 */
class Whistle {

    @Volatile private var running = false

    private val rate = 48000
    /** 哨子的音高；48 kHz 下一個週期正好 16 點，接著重播不會爆音 */
    private val freq = 3000.0

    fun start() {
        if (running) return
        running = true
        Thread {
            // 100 ms 一段：16-bit 單聲道，滿音量
            val buf = ByteBuffer.allocate(rate / 10 * 2).order(ByteOrder.LITTLE_ENDIAN)
            repeat(rate / 10) { buf.putShort((sin(2 * PI * freq * it / rate) * Short.MAX_VALUE).toInt().toShort()) }
            val pcm = buf.array()
            val track = AudioTrack.Builder()
                // 鬧鐘的音量通道：手機切成靜音時通常仍會響
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(rate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(pcm.size)
                .build()
            try {
                track.play()
                // write blocks until the track has room, so each pass waits out about 100 ms and
                // stop takes effect within one pass.
                while (running) track.write(pcm, 0, pcm.size)
            } finally {
                track.release()
                running = false
            }
        }.apply { isDaemon = true; start() }
    }

    fun stop() {
        running = false
    }
}
