/*
 * Bridges an OCR success callback into suspending code by resuming the waiting coroutine with the
 * recognized Text.
 */
package com.lantarex.foodgod

import com.google.mlkit.vision.text.Text

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

class RecognizeCallback(private val cont: CancellableContinuation<Text>) : Function1<Text, Unit> {
    /**
     * Resuming a continuation that has already been resumed throws, so this callback may fire at
     * most once.
     */
    override fun invoke(it: Text) { cont.resume(it) }
}
