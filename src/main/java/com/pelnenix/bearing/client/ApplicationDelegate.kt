/*
 * Stores the running Application in a static field in onCreate, so code without a Context can
 * reach it through getContext.
 */
package com.pelnenix.bearing.client

import android.app.Application
import android.content.Context

class ApplicationDelegate : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private lateinit var instance: ApplicationDelegate

        @JvmStatic
        fun getContext(): Context = instance
    }
}
