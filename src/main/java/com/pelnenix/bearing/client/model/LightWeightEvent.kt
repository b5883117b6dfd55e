/*
 * Holds one event directory entry and converts it between the JSON kept in the preferences and
 * Android parcels. Both paths share one JSON form: toJson writes the dates as epoch milliseconds
 * and fromJson reads them back, and the parcel is that JSON as a single string.
 */
package com.pelnenix.bearing.client.model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject
import java.util.Date

/** An entry of the event directory. */
class LightWeightEvent(
    val oid: String,
    val name: String,
    val startDatetime: Date,
    val endDatetime: Date,
    val requiresAccessCode: Boolean,
    val requiresLogin: Boolean
) : Parcelable {

    fun toJson(): JSONObject = JSONObject()
        .put("oid", oid).put("name", name)
        .put("start", startDatetime.time).put("end", endDatetime.time)
        .put("requiresAccessCode", requiresAccessCode).put("requiresLogin", requiresLogin)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(toJson().toString())
    }

    companion object {
        /**
         * getString and getLong throw when oid, name, start or end is missing. optBoolean turns a
         * missing flag into false.
         */
        @JvmStatic
        fun fromJson(json: JSONObject) = LightWeightEvent(
            json.getString("oid"), json.getString("name"),
            Date(json.getLong("start")), Date(json.getLong("end")),
            json.optBoolean("requiresAccessCode"), json.optBoolean("requiresLogin")
        )

        @JvmField
        val CREATOR = object : Parcelable.Creator<LightWeightEvent> {
            // Reads back the single string that writeToParcel wrote.
            override fun createFromParcel(source: Parcel) = fromJson(JSONObject(source.readString()!!))
            override fun newArray(size: Int) = arrayOfNulls<LightWeightEvent>(size)
        }
    }
}
