/*
 * Inflates the guide layout and adds the guide fragment only on first creation.
 */
package com.pelnenix.bearing.client.eventguide.controller

import android.os.Bundle
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.guide.view.GuideFragment
import com.pelnenix.bearing.widget.GuideActivity

/** The launcher: hosts the event guide's home, [GuideFragment]. */
class EventGuideController : GuideActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.event_guide_controller)
        // After recreation the fragment manager restores the existing fragment, so adding again
        // would stack a second one on top of it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.guide_container, GuideFragment()).commit()
        }
    }
}
