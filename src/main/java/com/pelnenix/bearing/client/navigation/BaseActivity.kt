/*
 * Turns an nx link into one screen. The host of the intent data picks the fragment, and each query
 * parameter becomes a string argument. The fragment is added over the content view in one
 * transaction with a headless AccessHandler. An unknown host or a missing link finishes the
 * activity without adding anything.
 */
@file:OptIn(ExperimentalCoroutinesApi::class)

package com.pelnenix.bearing.client.navigation

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAAskQuestionFragment
import com.pelnenix.bearing.client.eventguide.eventextras.EventExtrasFragment
import com.pelnenix.bearing.client.eventguide.list.EventListFragment
import com.pelnenix.bearing.client.eventguide.notification.NotificationsFragment
import com.pelnenix.bearing.client.navigation.access.AccessHandler
import com.pelnenix.bearing.widget.GuideActivity
import kotlinx.coroutines.ExperimentalCoroutinesApi

/** Opens an nx link (the intent's data): its host picks the screen, its query parameters are the screen's arguments. */
class BaseActivity : GuideActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores both fragments, so adding them again would
        // duplicate them.
        if (savedInstanceState != null) {
            return
        }
        val uri = intent.data
        val args = Bundle()
        uri?.queryParameterNames?.forEach { args.putString(it, uri.getQueryParameter(it)) }
        val fragment: Fragment = when (uri?.host) {
            "sNotifications" -> NotificationsFragment()
            "sExtras" -> EventExtrasFragment()
            "sList" -> EventListFragment().also { args.putString(EventListFragment.TABLE, uri.lastPathSegment) }
            "sLiveQAAskQuestion" -> SessionLiveQAAskQuestionFragment()
            else -> return finish()
        }
        fragment.arguments = args
        // AccessHandler is added under the tag access_handler in the same commit, so it is present
        // whenever the screen's fragment is.
        supportFragmentManager.beginTransaction()
            .add(AccessHandler(), "access_handler")
            .add(android.R.id.content, fragment)
            .commit()
    }
}
