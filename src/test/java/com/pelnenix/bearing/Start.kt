/*
 * Runs the launch path under Robolectric and prints each screen's visible text. The test starts
 * HubStub, points PreferencesHelper at it and builds EventGuideController. If that activity
 * started another, EventDirectoryActivity is built from the started intent and given up to ten
 * seconds to show more text before printing. texts walks the view tree depth first and keeps the
 * non-blank text of shown TextViews.
 */
package com.pelnenix.bearing

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelnenix.bearing.client.eventdirectory.EventDirectoryActivity
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.hub.HubStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The app's start (README): the hub stand-in, then the launcher in Robolectric with no event
 * selected, which opens the event directory; prints what each screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class Start {
    @Test
    fun start() {
        val hub = HubStub.start(0, "stubs/hub/data")
        // The finally block stops the hub even when building an activity throws.
        try {
            PreferencesHelper.hubBaseUrl = hub.baseUrl()
            val guide = Robolectric.buildActivity(EventGuideController::class.java).setup().get()
            val next = shadowOf(guide).nextStartedActivity
            show(guide)
            if (next != null) {
                val directory = Robolectric.buildActivity(EventDirectoryActivity::class.java, next).setup().get()
                // The text count right after setup is the baseline; the loop idles the main looper
                // until at least one more text appears or 10,000 ms pass, and prints either way.
                val before = texts(directory.window.decorView).size
                val end = System.currentTimeMillis() + 10_000
                while (texts(directory.window.decorView).size <= before && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(50)
                }
                show(directory)
            }
        } finally {
            hub.stop()
        }
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}: ${activity.title}")
        texts(activity.window.decorView).forEach { println("   $it") }
    }

    private fun texts(view: View): List<String> = when {
        // A view that is not shown contributes nothing, and its children are not visited.
        !view.isShown -> emptyList()
        // EditText and Button are TextViews too, so their text is collected.
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
