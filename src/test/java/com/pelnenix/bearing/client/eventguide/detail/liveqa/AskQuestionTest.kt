/*
 * Tests the live Q&A question screen opened through nx URLs. A question posted from the first
 * session of the activities list must reach HubStub and close the screen. The character counter
 * counts down from 250 and disables submit when the text is empty or over the limit. A refused
 * post shows an error toast, keeps the screen open and enables submit again. ask builds the
 * screen's URL with a post_question_url chosen by each test.
 */
package com.pelnenix.bearing.client.eventguide.detail.liveqa

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.GuideScreenTestBase
import com.pelnenix.bearing.waitUntil
import com.pelnenix.bearing.client.eventguide.list.EventListFragment
import com.pelnenix.bearing.client.navigation.BaseActivity
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AskQuestionTest : GuideScreenTestBase() {
    private fun ask(url: String) = open("nx://sLiveQAAskQuestion?session_oid=hts-s1&post_question_url=$url&isModerator=false")

    private fun type(activity: BaseActivity, text: String) = activity.findViewById<EditText>(R.id.live_qa_question_edit_box).setText(text)

    private fun submit(activity: BaseActivity) = activity.findViewById<Button>(R.id.live_qa_question_submit_button)

    @Test
    fun questionReachesHubAndScreenCloses() {
        val sessions = open("nx://sList/activities")
        val listView = sessions.supportFragmentManager.fragments.filterIsInstance<EventListFragment>().single().listView
        // Clicks the first session row, and the intent it starts is opened as its own
        // BaseActivity.
        listView.performItemClick(listView.getChildAt(0), 0, 0)
        val activity = open(shadowOf(sessions).nextStartedActivity)
        type(activity, "Where is lunch?")
        submit(activity).performClick()
        waitUntil { activity.isFinishing }
        assertEquals(listOf("hts-s1: Where is lunch?"), hub.questions())
    }

    @Test
    fun counterStates() {
        val activity = ask("${hub.baseUrl()}/api/v3/live-qa/hts-s1/questions")
        val count = activity.findViewById<TextView>(R.id.live_qa_question_character_count)
        // The limit is 250: "Hi" leaves 248, and 260 characters leave -10.
        assertEquals("250 characters remaining", count.text.toString())
        // Submit starts disabled while the text is empty.
        assertFalse(submit(activity).isEnabled)
        type(activity, "Hi")
        assertEquals("248 characters remaining", count.text.toString())
        assertTrue(submit(activity).isEnabled)
        type(activity, "x".repeat(260))
        assertEquals("-10 characters remaining", count.text.toString())
        assertFalse(submit(activity).isEnabled)
        // Over the limit the counter turns the error red.
        assertEquals(activity.getColor(R.color.cc_error_red), count.currentTextColor)
    }

    @Test
    fun refusedPostShowsErrorAndEnablesSubmit() {
        // The nowhere path is expected to make the post fail, as the assertions below require.
        val activity = ask("${hub.baseUrl()}/api/v3/live-qa/hts-s1/nowhere")
        type(activity, "Hello?")
        submit(activity).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.live_q_a_question_error), ShadowToast.getTextOfLatestToast())
        assertTrue(submit(activity).isEnabled)
        assertFalse(activity.isFinishing)
        // No progress dialog fragment may remain after the failure.
        assertNull(activity.supportFragmentManager.findFragmentByTag("progressDialogTag"))
    }
}
