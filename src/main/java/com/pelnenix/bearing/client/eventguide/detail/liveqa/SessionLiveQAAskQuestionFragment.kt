/*
 * Provides a screen where a session attendee or moderator types a Live Q&A question and submits it
 * to a URL passed in the fragment arguments. onCreate reads the session oid, post URL and
 * moderator flag. onViewCreated wires the edit box to a live character counter that enables or
 * disables the submit button. A tap on submit logs an analytics action, shows a progress dialog
 * and launches the submission in this fragment's own coroutine scope, which onDestroy cancels.
 */
package com.pelnenix.bearing.client.eventguide.detail.liveqa

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.util.analytics.TrackedActionType
import com.pelnenix.util.analytics.TrackedParameterMap
import com.pelnenix.util.analytics.TrackedParameterType
import com.pelnenix.util.analytics.TrackedParameterValue
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.view.StyledMaterialButton

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

@ExperimentalCoroutinesApi
class SessionLiveQAAskQuestionFragment : Fragment(), CoroutineScope {
  /**
   * Runs on the imported Dispatchers.Main with a SupervisorJob, so a failing child coroutine does
   * not cancel the scope; the whole scope is cancelled in onDestroy.
   */
  private val delegate = CoroutineScope(Dispatchers.Main + SupervisorJob() + CoroutineName("SessionLiveQAAskQuestionFragment"))
  override val coroutineContext: CoroutineContext
    get() = delegate.coroutineContext

  private var sessionOid: String? = null
  private var postQuestionUrl: String? = null
  private var isModerator: Boolean = false
  private var submitButton: StyledMaterialButton? = null
  private lateinit var editText: EditText

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    activity?.title = resources.getString(R.string.live_q_a_question_title)
    arguments?.let {
      sessionOid = it.getString("session_oid")
      postQuestionUrl = it.getString("post_question_url")
      // Boolean.valueOf(String) yields true only for "true" in any letter case, so a missing or
      // null argument leaves the user treated as an attendee.
      isModerator = java.lang.Boolean.valueOf(it.getString("isModerator"))
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.session_live_qa_ask_question_fragment, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    editText = view.findViewById(R.id.live_qa_question_edit_box)
    val charCountText = view.findViewById<TextView>(R.id.live_qa_question_character_count)
    // Before any typing the full limit is shown, for example "250 characters remaining".
    val remainingCount = MAX_QUESTION_LENGTH
    charCountText.text = view.resources.getQuantityString(R.plurals.characters_remaining, remainingCount, remainingCount)

    submitButton = view.findViewById(R.id.live_qa_question_submit_button)

    // A fresh edit box is empty, so the button starts disabled and is only enabled by the text
    // watcher below.
    if (editText.length() == 0) {
      disableSubmitButton()
    }

    editText.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
      override fun afterTextChanged(s: Editable) {
        // Over-long text is still accepted by the edit box but gives a negative count. For
        // example, 260 characters gives -10, which shows red and disables submit, while exactly
        // 250 gives 0 and stays enabled.
        val remainingCount = MAX_QUESTION_LENGTH - s.length
        charCountText.text = view.resources.getQuantityString(R.plurals.characters_remaining, remainingCount, remainingCount)
        if (s.isEmpty()) {
          disableSubmitButton()
          charCountText.setTextColor(resources.getColor(R.color.cc_dark_grey))
        } else if (remainingCount < 0) {
          disableSubmitButton()
          charCountText.setTextColor(resources.getColor(R.color.cc_error_red))
        } else {
          enableSubmitButton()
          charCountText.setTextColor(resources.getColor(R.color.cc_dark_grey))
        }
      }
    })

    // The analytics action is logged on every tap, before the question is sent.
    submitButton?.setOnClickListener {
      val params = TrackedParameterMap()
      params.put(TrackedParameterType.LIVE_QA_USER_TYPE, if (isModerator) TrackedParameterValue.LIVE_QA_USER_TYPE_MODERATOR else TrackedParameterValue.LIVE_QA_USER_TYPE_ATTENDEE)
      params.put(TrackedParameterType.ACTION, TrackedParameterValue.LIVE_QA_ACTION_SUBMITTED)
      params.put(TrackedParameterType.ENTITY_TABLE_NAME, "activities")
      params.put(TrackedParameterType.ENTITY_RECORD_OID, sessionOid)
      AnalyticsEngine.logAction(TrackedActionType.LIVE_QA_ACTION, params)
      submitQuestion(editText.text.toString())
    }
  }

  override fun onStart() {
    super.onStart()
    val params = TrackedParameterMap()
    params.put(TrackedParameterType.VIEW_TITLE, activity?.title)
    params.put(TrackedParameterType.ENTITY_TABLE_NAME, "activities")
    params.put(TrackedParameterType.ENTITY_RECORD_OID, sessionOid)
    AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIVE_QA, null, null, params)
  }

  private fun submitQuestion(question: String) {
    // Disabling first means a repeated tap cannot start a second submission; if postQuestionUrl is
    // null nothing is launched and the button stays disabled.
    disableSubmitButton()
    postQuestionUrl?.let { postUrl ->
      val progressDialogFragment = ProgressDialogFragment()
      // The progress dialog is only shown while the fragment is attached to an activity.
      activity?.supportFragmentManager?.let { progressDialogFragment.show(it, "progressDialogTag") }
      // Runs the block built by submitQuestionCoroutine in this fragment's scope, passing the
      // fragment itself and the question text.
      launch(block = submitQuestionCoroutine(postUrl, this, question))
    }
  }

  private fun disableSubmitButton() {
    submitButton?.run {
      isEnabled = false
      setStyledBackgroundColor(R.color.session_detail_checkin_disabled)
      setTextColor(resources.getColor(R.color.session_detail_checked_in_text))
    }
  }

  fun enableSubmitButton() {
    submitButton?.run {
      isEnabled = true
      setStyledBackgroundColor(R.color.list_section_header_base)
      setTextColor(resources.getColor(R.color.list_section_header_text))
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // Cancels the delegate scope's job, which also cancels a submission that is still running.
    cancel()
  }

  /**
   * Wraps a ProgressDialog in a DialogFragment so the fragment manager owns its display, using the
   * "submitting" message.
   */
  class ProgressDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
      val progressDialog = ProgressDialog(activity)
      progressDialog.setMessage(getString(R.string.live_q_a_question_submitting))
      return progressDialog
    }
  }

  companion object {
    /**
     * Enforced only through the submit button state, not as an input limit on the edit box.
     */
    private const val MAX_QUESTION_LENGTH = 250
  }
}
