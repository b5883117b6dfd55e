/*
 * Gives guide-screen tests a selected, downloaded event and a way to open BaseActivity on an
 * intent or an nx URL. Before each test a fresh HubStub is started and PreferencesHelper is
 * pointed at it. An event spanning the present moment is then selected and downloaded, and after
 * each test the hub is stopped.
 */
package com.pelnenix.bearing.client

import android.content.Intent
import android.net.Uri
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.LightWeightEvent
import com.pelnenix.bearing.client.navigation.BaseActivity
import com.pelnenix.hub.HubStub
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Date

/** "ev-current" selected and downloaded from the hub stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class GuideScreenTestBase {
    /**
     * A var, so a subclass can restart the hub and store the new one; stopHub then stops whichever
     * hub is current.
     */
    protected lateinit var hub: HubStub

    @Before
    fun setUp() {
        hub = HubStub.start(0, "stubs/hub/data")
        PreferencesHelper.hubBaseUrl = hub.baseUrl()
        val now = System.currentTimeMillis()
        // The event starts 1 ms before now and ends 86,400,000 ms, one day, after, so it spans the
        // present moment.
        Event.select(LightWeightEvent("ev-current", "Harbour Tech Summit", Date(now - 1), Date(now + 86_400_000), false, false))
        // Setup fails unless download returns null.
        assertNull(Event.download("ev-current"))
    }

    @After
    fun stopHub() = hub.stop()

    protected fun open(intent: Intent): BaseActivity = Robolectric.buildActivity(BaseActivity::class.java, intent).setup().get()

    protected fun open(nxurl: String) = open(Intent(Intent.ACTION_VIEW, Uri.parse(nxurl)))
}
