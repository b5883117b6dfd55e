/*
 * Builds the intents that move between the event directory, the screens opened from nx links and
 * the event guide.
 */
package com.pelnenix.bearing.client.navigation.access

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.pelnenix.bearing.client.eventdirectory.EventDirectoryActivity
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController
import com.pelnenix.bearing.client.navigation.BaseActivity

/**
 * Holds no state, so call sites such as DialogShowListener simply create a fresh instance.
 */
class IntentBuilder {
    fun buildEventDirectoryIntent(context: Context?) = Intent(context, EventDirectoryActivity::class.java)

    /** Opens the nx link in [BaseActivity]: its host picks the screen. */
    fun buildBaseActivityIntentFromNxUrl(context: Context, nxUrl: String) =
        Intent(context, BaseActivity::class.java).setData(Uri.parse(nxUrl))

    /** Opens the selected event's guide. */
    fun buildEventGuideIntent(context: Context?) =
        Intent(context, EventGuideController::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
}
