/*
 * Delegates bitmap loading for the stored URI to the activity's decodeSampled, passing 4000.
 */
package com.lantarex.foodgod

import android.graphics.Bitmap
import android.net.Uri

class LoadFromUriBitmap(private val activity: MainActivity, private val uri: Uri) {
    suspend operator fun invoke(): Bitmap? = activity.decodeSampled(uri, 4000)
}
