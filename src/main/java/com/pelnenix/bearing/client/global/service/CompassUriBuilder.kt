package com.pelnenix.bearing.client.global.service

import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.util.StringUtility

/**
 * Builds the hub's URLs from its base URL setting, and nx links ("nx://host/path") for the app's
 * own screens.
 */
class CompassUriBuilder() {
    /**
     * Each %s takes one argument, filled in order from the constructor's args; too few arguments
     * throw.
     */
    enum class UrlType(val path: String) {
        V3_BOOKMARK_URL("api/v3/bookmarks"),
        V3_EVENTS_DIRECTORY_URL("api/v3/events"),
        V3_EVENT_ACCESS_URL("api/v3/events/%s/access"),
        V3_EVENT_PACKAGE_URL("api/v3/events/%s/package")
    }

    /**
     * The no-argument constructor leaves this bare scheme until _encodedPath replaces it.
     */
    private var url = "nx://"

    /** Starts from the hub's base URL plus the type's path, each `%s` filled from [args]. */
    constructor(type: UrlType, vararg args: String) : this() {
        url = StringUtility.stringByAddingPathComponent(PreferencesHelper.hubBaseUrl, type.path.format(*args))
    }

    /** Takes `nx://host/…`, `host/…` or `/host/…`, and gives `nx://host/…`. */
    fun _encodedPath(path: String): CompassUriBuilder {
        url = "nx://" + path.removePrefix("nx://").trimStart('/')
        return this
    }

    override fun toString() = url
}
