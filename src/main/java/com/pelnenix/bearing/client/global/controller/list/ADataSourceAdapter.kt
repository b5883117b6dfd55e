package com.pelnenix.bearing.client.global.controller.list

import android.widget.BaseAdapter
import org.json.JSONArray
import org.json.JSONObject

/** A list adapter over a JSON array of rows. */
abstract class ADataSourceAdapter(var rows: JSONArray) : BaseAdapter() {
    override fun getCount() = rows.length()

    /**
     * Null when the position is out of range or the row there is not a JSON object.
     */
    override fun getItem(position: Int): JSONObject? = rows.optJSONObject(position)

    override fun getItemId(position: Int) = position.toLong()
}
