/*
 * Acts as the process-wide uncaught-exception handler. It writes a report with time, thread,
 * memory, Android release and device model, followed by the stack trace, through
 * ScanLog.writeCrash, and then passes the same exception to the previous handler. prev is read
 * when the object is constructed, so it holds whichever handler was the default at that moment.
 */
package com.lantarex.foodgod

import android.content.Context
import android.os.Build
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date

/**
 * 全域未攔截例外處置器：在「即將閃退」前，先把 stack trace 寫進崩潰檔，
 * 再把例外交還給系統原本的處理器（不吞錯、不改變閃退行為）。
 */
class CrashGuard(private val ctx: Context) : Thread.UncaughtExceptionHandler {

    private val prev: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(t: Thread, e: Throwable) {
        try {
            val sw = StringWriter()
            e.printStackTrace(PrintWriter(sw))
            val rt = Runtime.getRuntime()
            val meta = buildString {
                append("time=").append(Date()).append('\n')
                append("thread=").append(t.name).append('\n')
                // Integer division by 1048576 gives whole megabytes; for example, 157286400 bytes
                // used is reported as 150MB.
                append("mem_used=").append((rt.totalMemory() - rt.freeMemory()) / 1048576).append("MB\n")
                append("mem_max=").append(rt.maxMemory() / 1048576).append("MB\n")
                append("android=").append(Build.VERSION.RELEASE).append('\n')
                append("device=").append(Build.MODEL).append("\n\n")
            }
            ScanLog.writeCrash(ctx, meta + sw.toString())
        } catch (_: Throwable) {
            // 寫崩潰檔本身失敗的話也別再拋例外，免得掩蓋原錯誤
        }
        // When there was no previous handler, nothing runs after the report is written.
        prev?.uncaughtException(t, e)
    }
}
