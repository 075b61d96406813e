/*
 * Checks the rescue screen's two signals under Robolectric shadows. The torch switch blinks SOS
 * through CameraManager's torch mode, and the whistle switch plays a tone through AudioTrack. Both
 * run in the background, so the test polls with TestSupport.waitFor. It also checks that switching
 * off or destroying the activity stops them.
 */
package com.lantarex.foodgod

import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioTrack
import android.widget.Switch
import android.widget.TextView
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class RescueActivityTest {
    @Test fun torchSaysNoFlashOrBlinksSosUntilSwitchedOff() {
        val a = Robolectric.buildActivity(RescueActivity::class.java).setup().get()
        val sw = a.findViewById<Switch>(R.id.swTorch)
        val state = a.findViewById<TextView>(R.id.tvTorchState)
        val status = a.findViewById<TextView>(R.id.tvRescueStatus)
        val layoutStatus = status.text.toString()
        // With no camera registered, the switch returns to off and the status reports no flash.
        sw.performClick()
        assertFalse(sw.isChecked)
        assertEquals("這台裝置沒有閃光燈", status.text)
        assertEquals("閃燈：關", state.text)

        val cm = shadowOf(a.getSystemService(CameraManager::class.java))
        // The torch starts only after a flash-capable camera 0 and the flash system feature are
        // both registered.
        cm.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        })
        shadowOf(a.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        sw.performClick()
        assertTrue(sw.isChecked && cm.getTorchMode("0"))
        assertEquals("閃燈：開，正在打 SOS", state.text)
        // On success the status keeps the text set by the layout.
        assertEquals(layoutStatus, status.text.toString())
        TestSupport.waitFor { !cm.getTorchMode("0") }
        // Seeing the torch go off and then on again shows it is blinking.
        TestSupport.waitFor { cm.getTorchMode("0") }
        sw.performClick()
        TestSupport.waitFor(3) { !cm.getTorchMode("0") }
        assertEquals("閃燈：關", state.text)
    }

    @Test fun whistlePlaysThreeKilohertzUntilTheScreenCloses() {
        var track: AudioTrack? = null
        var pcm = ByteArray(0)
        // Captures the track and the latest PCM buffer it was given.
        ShadowAudioTrack.addAudioDataListener { t, b, _ -> track = t; pcm = b }
        val c = Robolectric.buildActivity(RescueActivity::class.java).setup()
        c.get().findViewById<Switch>(R.id.swWhistle).performClick()
        TestSupport.waitFor { track?.playState == AudioTrack.PLAYSTATE_PLAYING && pcm.isNotEmpty() }
        assertEquals("哨音：開，正在響", c.get().findViewById<TextView>(R.id.tvWhistleState).text)
        // The PCM is 16-bit little-endian samples.
        val s = ShortArray(pcm.size / 2).also { ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
        // A peak above 30000 is close to the 16-bit maximum of 32767.
        assertTrue(s.max() > 30000)
        val crossings = (1 until s.size).count { (s[it - 1] < 0) != (s[it] < 0) }
        // A sine crosses zero twice per cycle, so frequency is crossings / 2 × sampleRate /
        // samples. For example, 600 crossings in 4410 samples at 44100 Hz is 300 cycles in 0.1 s,
        // or 3000 Hz, within ±100.
        assertEquals(3000.0, crossings / 2.0 * track!!.sampleRate / s.size, 100.0)
        // Destroying the activity must stop playback.
        c.destroy()
        TestSupport.waitFor(3) { track?.playState == AudioTrack.PLAYSTATE_STOPPED }
    }
}
