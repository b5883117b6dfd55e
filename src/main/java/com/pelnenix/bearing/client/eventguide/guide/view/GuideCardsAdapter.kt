/*
 * Binds each card JSON object to a row showing its title and body, and opens the card's nx link on
 * tap. Setting cards triggers a full rebind.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import org.json.JSONObject

/** The guide's cards; a tap opens the card's nx link. The layout's binding sets [cards]. */
class GuideCardsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var cards: List<JSONObject> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount() = cards.size

    /**
     * The holder keeps no fields; each bind looks the views up again.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.guide_card_item, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val card = cards[position]
        val view = holder.itemView
        view.findViewById<TextView>(R.id.card_title).text = card.optString("title")
        view.findViewById<TextView>(R.id.card_body).text = card.optString("body")
        // The listener is replaced on each bind, so a recycled row opens its current card. A
        // missing nxurl passes an empty string on.
        view.setOnClickListener { open(it, card.optString("nxurl")) }
    }

    private fun open(view: View, nxUrl: String) {
        view.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, nxUrl))
    }
}
