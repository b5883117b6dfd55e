/*
 * Sends JSON HTTP requests and keeps a queue of tagged requests that failed for lack of a
 * connection. A caller builds a Request with get, post or delete, may tag it with retryable, and
 * calls dispatch. dispatch first resends queued requests for the same event oid, then sends this
 * one, queueing it if it also comes back offline. send turns each response and each IOException
 * into an HttpResult. The single instance's pending list is shared by all requests and guarded by
 * synchronizing on it.
 */
package com.pelnenix.bearing.net.httpclient

import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.client.global.service.HubError.HubErrorCode
import com.pelnenix.util.CCLogger
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

open class HttpResult(val statusCode: Int, val bytes: ByteArray) {
    /**
     * Decoded as UTF-8, the default of Kotlin's String(ByteArray).
     */
    val body: String get() = String(bytes)
}

class ErrorHttpResult(statusCode: Int, bytes: ByteArray, val error: HubError?) : HttpResult(statusCode, bytes)

/** The hub's HTTP client: each request runs on the calling thread through HttpURLConnection. */
class CompassHttpClient private constructor() {

    /**
     * Inner, so each request reaches the owning client's pending list and resendPending.
     */
    inner class Request(val method: String, val url: String, val body: JSONObject?, val headers: Map<String, String>?) {
        var eventOid: String? = null
            private set

        /** A request that fails for want of a connection is kept and sent again before the next request for [eventOid]. */
        fun retryable(eventOid: String?): Request {
            this.eventOid = eventOid
            return this
        }

        fun dispatch(callback: ((HttpResult) -> Unit)?): HttpResult {
            // Queued requests for this oid go out ahead of this one; resendPending stops at the
            // first that is still offline.
            eventOid?.let { resendPending(it) }
            val result = send()
            // Untagged requests are not queued, so an offline result for them only reaches the
            // callback and the return value.
            if (result.isOffline() && eventOid != null) {
                synchronized(pending) { pending.add(this) }
            }
            // The callback runs on the calling thread after any queueing.
            callback?.invoke(result)
            return result
        }

        internal fun send(): HttpResult = try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = method
            headers?.forEach { (k, v) -> connection.setRequestProperty(k, v) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // The JSON text is written as UTF-8 bytes, the default of toByteArray.
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            // For codes of 400 and above the body comes from errorStream; when that is null, the
            // body is empty. For example, a 404 becomes an ErrorHttpResult with REQUEST_REFUSED
            // and the error body as its message.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            if (code < 400) HttpResult(code, bytes)
            else ErrorHttpResult(code, bytes, HubError(HubErrorCode.REQUEST_REFUSED, String(bytes)))
        } catch (e: IOException) {
            CCLogger.warn(TAG, "send", "$method $url: ${e.message}")
            // Status 0 marks that no HTTP response arrived; a malformed URL is an IOException too
            // and ends up here.
            ErrorHttpResult(0, ByteArray(0), HubError(HubErrorCode.DEVICE_OFFLINE, e.message))
        }

        override fun toString() = "$method $url"
    }

    private val pending = mutableListOf<Request>()

    private fun resendPending(eventOid: String) {
        // The matching requests are copied under the lock and sent outside it, so a slow send does
        // not block other threads from touching the queue.
        val queued = synchronized(pending) { pending.filter { it.eventOid == eventOid } }
        for (request in queued) {
            // At the first request still offline, it and the rest stay queued in order. A request
            // that gets any HTTP answer, even an error status, is dropped.
            if (request.send().isOffline()) {
                return
            }
            synchronized(pending) { pending.remove(request) }
        }
    }

    fun get(url: String, headers: Map<String, String>? = null) = Request("GET", url, null, headers)

    fun post(url: String, body: JSONObject?, headers: Map<String, String>? = null) = Request("POST", url, body, headers)

    fun delete(url: String, body: JSONObject?, headers: Map<String, String>? = null) = Request("DELETE", url, body, headers)

    companion object {
        private const val TAG = "CompassHttpClient"
        private val instance = CompassHttpClient()

        @JvmStatic
        fun getInstance() = instance

        // True only for an ErrorHttpResult whose HubError carries DEVICE_OFFLINE; refused requests
        // with 4xx or 5xx codes do not count as offline.
        private fun HttpResult.isOffline() = (this as? ErrorHttpResult)?.error?.statusCode == HubErrorCode.DEVICE_OFFLINE
    }
}
