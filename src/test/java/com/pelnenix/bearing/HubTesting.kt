package com.pelnenix.bearing

import android.os.Looper
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.hub.HubStub
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** The stand-in hub around each test, the app pointed at it. */
class HubRule : ExternalResource() {
    /**
     * Starts when the rule is built, so it is already running when before() reads its URL.
     */
    val stub: HubStub = HubStub.start(0, "stubs/hub/data")

    override fun before() {
        PreferencesHelper.hubBaseUrl = stub.baseUrl()
    }

    override fun after() = stub.stop()
}

/** Idles the main looper until [done], for up to 5 s. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!done()) {
        // The condition is checked before each pause, so one that is already true returns at once.
        // After 5 s the test fails with "timed out".
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        // Runs the main-looper tasks that background work has posted.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
