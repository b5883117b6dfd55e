package com.pelnenix.bearing.client.global.service

/**
 * Event.download reports an unzip failure as REQUEST_REFUSED, carrying the failure's message.
 */
class HubError(val statusCode: HubErrorCode?, val message: String?) {
    enum class HubErrorCode {
        /** No connection to the hub. */
        DEVICE_OFFLINE,
        /** The hub answered, and refused the request. */
        REQUEST_REFUSED
    }

    override fun toString() = "HubError($statusCode, $message)"
}
