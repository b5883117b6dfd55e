/*
 * Reads the selected event once, at construction. With no event selected, both name and dates are
 * empty strings; otherwise dates joins the start and end in medium format.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import com.pelnenix.bearing.client.model.Event
import java.text.DateFormat

/** The selected event's name and dates. */
class EventLockupViewModel {
    private val event = Event.getSelectedEvent()
    val name = event?.name ?: ""
    val dates = event?.let {
        val format = DateFormat.getDateInstance(DateFormat.MEDIUM)
        "${format.format(it.startDatetime)} – ${format.format(it.endDatetime)}"
    } ?: ""
}
