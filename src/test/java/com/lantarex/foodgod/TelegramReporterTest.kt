/*
 * Checks TelegramReporter under Robolectric: it is enabled only with the switch on and a non-blank
 * token and chat, and send posts through the local TelegramStub, returning true only when the stub
 * accepts.
 */
package com.lantarex.foodgod

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.TelegramStub

@RunWith(RobolectricTestRunner::class)
class TelegramReporterTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun enabledNeedsSwitchTokenAndChat() {
        TelegramReporter.save(ctx, "1:a", " ", true)
        assertFalse(TelegramReporter.isEnabled(ctx))
        TelegramReporter.save(ctx, "", "42", true)
        assertFalse(TelegramReporter.isEnabled(ctx))
        TelegramReporter.save(ctx, "1:a", "42", true)
        assertTrue(TelegramReporter.isEnabled(ctx))
        TelegramReporter.save(ctx, "1:a", "42", false)
        assertFalse(TelegramReporter.isEnabled(ctx))
    }

    /**
     * The stub accepts only token 1:a and chat 42, and stopping it in finally frees port 443 even
     * when an assertion fails.
     */
    @Test fun sendPostsToBotApi() = runBlocking {
        TelegramStub.start("1:a", "42")
        try {
            TelegramReporter.save(ctx, "1:a", "42", true)
            assertTrue(TelegramReporter.send(ctx, "測試"))
            assertEquals(listOf("測試"), TelegramStub.messages)
            TelegramReporter.save(ctx, "9:z", "42", true)
            // Token 9:z gets the stub's 401 reply, so send reports false.
            assertFalse(TelegramReporter.send(ctx, "x"))
        } finally { TelegramStub.stop() }
    }
}
