package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.content.Context
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import org.json.JSONObject

/** Up to four quick links of the selected event's `guide.json`. */
class QuickLinksViewModel {
    /**
     * The links are read once, when the model is built, and at most the first four are kept.
     */
    val links: List<JSONObject> = Event.readGuide()?.optJSONArray("quickLinks")?.let { a ->
        (0 until minOf(4, a.length())).map { a.getJSONObject(it) }
    } ?: emptyList()

    /** Opens link [index]'s nx link. */
    fun open(context: Context, index: Int) {
        // The index must be in 0 until links.size.
        context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(context, links[index].optString("nxurl")))
    }
}
