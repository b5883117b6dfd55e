package com.pelnenix.bearing.client.util.db

import android.net.Uri
import com.pelnenix.bearing.client.model.Event

/** Content URIs of the event's lists, used to notify their observers of changes. */
object EventContentProvider {
    const val AUTHORITY = "com.pelnenix.bearing.event.provider"

    @JvmStatic
    fun buildListUri(event: Event, table: String): Uri.Builder =
        Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(event.oid).appendPath(table)
}
