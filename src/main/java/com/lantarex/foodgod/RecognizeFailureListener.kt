/*
 * Failure-side counterpart of RecognizeCallback: it resumes the waiting coroutine with the task's
 * exception, so the suspended caller sees that exception thrown at its suspension point.
 */
package com.lantarex.foodgod

import com.google.android.gms.tasks.OnFailureListener
import com.google.mlkit.vision.text.Text

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

class RecognizeFailureListener(private val cont: CancellableContinuation<Text>) : OnFailureListener {
    override fun onFailure(it: Exception) { cont.resumeWithException(it) }
}
