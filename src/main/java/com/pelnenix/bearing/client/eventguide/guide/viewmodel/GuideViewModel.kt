package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.lifecycle.ViewModel
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.util.coroutines.work
import org.json.JSONObject

/** The guide's cards, from the selected event's `guide.json`. */
class GuideViewModel : ViewModel() {
    val loading = ObservableBoolean()
    val cards = ObservableField<List<JSONObject>>(emptyList())

    /** Reads the cards off the main thread; [loading] is true meanwhile. */
    fun loadCards() {
        loading.set(true)
        work("loadCards") {
            // The finally block clears loading even if reading the guide throws, so the spinner
            // does not stay on.
            try {
                val array = Event.readGuide()?.optJSONArray("cards")
                // No guide or no "cards" array gives an empty list.
                cards.set((0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) })
            } finally {
                loading.set(false)
            }
        }
    }
}
