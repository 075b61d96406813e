/*
 * Blinks the flashlight in a repeating SOS Morse pattern on a background daemon thread. start
 * checks for a flash and test-lights it on the calling thread. The worker then loops over a
 * precomputed on/off timing list while the volatile running flag stays true. stop clears the flag,
 * interrupts any sleep and waits for the worker to end, and both stop and the worker's finally turn
 * the torch off.
 */
package com.lantarex.foodgod

import android.content.Context

/**
 * 對外求助信號：用手機閃光燈打 SOS（· · · — — — · · ·）。
 */
class SosSignal(private val ctx: Context) {

    private var thread: Thread? = null
    @Volatile private var running = false

    /** 一個單位的長度（毫秒）——點 1 單位 / 劃 3 單位 / 間 1 單位 */
    private val unit = 180L

    val isRunning get() = running

    /**
     * 開始打 SOS。失敗時回傳 false，並以 onFail 告知原因。
     */
    fun start(onFail: (String) -> Unit): Boolean {
        // A repeated call does not spawn a second thread; it reports success without calling
        // onFail.
        if (running) return true
        if (!Torch.hasFlash(ctx)) {
            onFail("這台裝置沒有閃光燈")
            return false
        }
        // 先做一次點亮——失敗就不要假裝在發信號
        if (!Torch.set(ctx, true)) {
            onFail("閃光燈打不開（可能被其他 App 佔用）")
            return false
        }
        running = true
        thread = Thread {
            // 一個序列：· · · — — — · · · + 長間歇；每項為（亮燈毫秒, 熄燈毫秒）
            val seq = buildList {
                // With a 180 ms unit, a dot is 180 ms lit and 180 ms dark, and a dash is 540 ms
                // lit; zero-lit entries only add darkness, so a letter gap totals 540 ms.
                repeat(3) { add(unit to unit) }
                add(0L to unit * 2L)          // 字母間隔
                repeat(3) { add(unit * 3L to unit) }
                add(0L to unit * 2L)
                repeat(3) { add(unit to unit) }
                add(0L to 2000L)              // 序列結束後停 2 秒再重來
            }
            try {
                while (running) {
                    for ((on, off) in seq) {
                        if (!running) break
                        if (on > 0) {
                            Torch.set(ctx, true)
                            Thread.sleep(on)
                            Torch.set(ctx, false)
                        }
                        Thread.sleep(off)
                    }
                }
            } catch (_: InterruptedException) {
                // stop() 會打斷
            } finally {
                // Runs on both normal exit and interruption, so the worker never leaves the flash
                // lit.
                Torch.set(ctx, false)
                running = false
            }
        }.apply { isDaemon = true; start() }
        return true
    }

    fun stop() {
        running = false
        // The interrupt wakes Thread.sleep at once instead of waiting out the current pause, which
        // can last up to 2 seconds.
        thread?.interrupt()
        // Waiting out the worker's finally keeps it from clearing the flag of a start right after.
        thread?.join()
        thread = null
        Torch.set(ctx, false)
    }
}
