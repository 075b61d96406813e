/*
 * Turns the device torch on or off through camera2, remembering the first camera that reports a
 * flash in a field shared for the process.
 */
package com.lantarex.foodgod

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Log

/** 手電筒(camera2 torch) */
object Torch {
    private const val TAG = "RESCUE"
    private var cameraId: String? = null

    fun hasFlash(ctx: Context): Boolean =
        ctx.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_FLASH)

    fun set(ctx: Context, on: Boolean): Boolean {
        return try {
            val cm = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // Lookup runs only while the cache is null; if no camera has a flash it stays null and
            // is retried next call.
            if (cameraId == null) {
                cameraId = cm.cameraIdList.firstOrNull {
                    cm.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                }
            }
            // Without a flash camera this returns false; thrown errors are logged and also give
            // false.
            val id = cameraId ?: return false
            cm.setTorchMode(id, on)
            true
        } catch (e: Exception) { Log.w(TAG, "torch fail", e); false }
    }
}
