/*
 * Forwards a text-recognition failure to the suspended coroutine, so the code waiting for the line
 * list has the same exception thrown.
 */
package com.lantarex.foodgod

import com.google.android.gms.tasks.OnFailureListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

/**
 * Object lambda: resume a line-recognition continuation with failure.
 */
class RecognizeLinesFailure(
    private val cont: CancellableContinuation<List<String>>
) : OnFailureListener {
    override fun onFailure(it: Exception) {
        cont.resumeWithException(it)
    }
}
