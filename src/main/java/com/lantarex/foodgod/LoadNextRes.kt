/*
 * Runs the activity's OCR on the stored name when invoked and returns its OcrResult.
 */
package com.lantarex.foodgod

class LoadNextRes(private val activity: MainActivity, private val name: String) {
    suspend operator fun invoke(): MainActivity.OcrResult = activity.runOcr(name)
}
