/*
 * Stores the selected event in the preferences as its directory entry's JSON, and finds, checks
 * and downloads the event's content package. The selection is rebuilt from that JSON on every
 * call, so getSelectedEvent and getSelectedEventOid reflect the latest select. download asks
 * CompassUriBuilder for the package URL, writes the bytes to a temp zip and unzips it into the
 * event's asset folder. On completion it records the first sync and broadcasts FIRST_SYNC_COMPLETE
 * locally. readGuide and isDownloaded then look for guide.json in that folder.
 */
package com.pelnenix.bearing.client.model

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.client.util.file.FileManager
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult
import com.pelnenix.net.ILongRunningProcessDelegate
import com.pelnenix.util.CCLogger
import org.json.JSONObject
import java.io.File
import java.util.Date

/** The selected event; it is kept in the preferences as its directory entry. */
class Event(val lightWeightEvent: LightWeightEvent) {
    val oid: String get() = lightWeightEvent.oid
    val name: String get() = lightWeightEvent.name
    val startDatetime: Date get() = lightWeightEvent.startDatetime
    val endDatetime: Date get() = lightWeightEvent.endDatetime

    /**
     * True once the start time is now or past, because !after(now) includes the exact start
     * instant.
     */
    fun hasStarted() = !startDatetime.after(Date())

    companion object {
        private const val TAG = "Event"
        const val FIRST_SYNC_COMPLETE = "com.pelnenix.eventguide.firstsync.complete"

        // Parses the stored JSON on every call and returns null when nothing is selected. A stored
        // entry without oid, name, start or end makes fromJson throw.
        @JvmStatic
        fun getSelectedEvent(): Event? =
            PreferencesHelper.selectedEventJson?.let { Event(LightWeightEvent.fromJson(JSONObject(it))) }

        @JvmStatic
        fun getSelectedEventOid(): String? = getSelectedEvent()?.oid

        @JvmStatic
        fun select(event: LightWeightEvent) {
            PreferencesHelper.selectedEventJson = event.toJson().toString()
        }

        /** The event's content, the `guide.json` of its package; null until it is downloaded. */
        @JvmStatic
        fun readGuide(oid: String? = getSelectedEventOid()): JSONObject? {
            // A null oid returns null before any path is built.
            val file = File(FileManager.getEventAssetAbsolutePath(oid ?: return null), "guide.json")
            // The whole file is read and parsed on the calling thread. Malformed JSON throws
            // instead of returning null.
            return if (file.exists()) JSONObject(file.readText()) else null
        }

        @JvmStatic
        fun isDownloaded(oid: String) = File(FileManager.getEventAssetAbsolutePath(oid), "guide.json").exists()

        /**
         * Fetches the event's package from the hub and unzips it into the event's asset folder; then
         * the first sync is complete and broadcast. Runs on the calling thread; null on success.
         */
        @JvmStatic
        fun download(oid: String): ErrorHttpResult? {
            val url = CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_PACKAGE_URL, oid).toString()
            // dispatch(null) runs the request on the calling thread, so callers must already be
            // off the main thread, as DialogShowListener is on Dispatchers.IO.
            val result = CompassHttpClient.getInstance().get(url).dispatch(null)
            if (result is ErrorHttpResult) {
                return result
            }
            val zip = File(FileManager.getTempAbsolutePath(), "$oid.zip")
            // Creates the temp folder when it is absent, so writing the first download's zip has a
            // parent directory.
            zip.parentFile?.mkdirs()
            zip.writeBytes(result.bytes)
            // Filled by the delegate's error callback and read only after the unzip call returns.
            var error: String? = null
            FileManager.getInstance().unzipZipArchiveFromPathToPath(zip.path, FileManager.getEventAssetAbsolutePath(oid), true,
                object : ILongRunningProcessDelegate {
                    override fun processDidUpdateToPercentComplete(percentComplete: Int) {
                        CCLogger.info(TAG, "download", "$oid: $percentComplete%")
                    }

                    override fun processDidError(message: String, exception: Exception) {
                        error = message
                    }

                    override fun processDidComplete(result: Any?) {
                        // The first sync is recorded and broadcast only through completion, never
                        // through the error callback.
                        PreferencesHelper.setEventGuideFirstSyncComplete(oid, true)
                        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(Intent(FIRST_SYNC_COMPLETE))
                    }
                })
            // The temp zip is removed whether the unzip completed or reported an error.
            zip.delete()
            // An unzip error becomes an ErrorHttpResult with the download's status code and
            // REQUEST_REFUSED, so callers handle it like a refused request. Without an error the
            // result is null.
            return error?.let { ErrorHttpResult(result.statusCode, ByteArray(0), HubError(HubError.HubErrorCode.REQUEST_REFUSED, it)) }
        }
    }
}
