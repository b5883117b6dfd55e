/*
 * Shows the selected event's guide as a refreshable card list and fits the host activity's app bar
 * around it. onCreateView picks the selected event and binds the activity-scoped GuideViewModel.
 * onViewCreated then sets up the app bar, the swipe refresh and the card adapter. It loads cards
 * at once only when the event's first sync is already recorded. Until then, a local broadcast or a
 * 2000 ms fallback timer ends the loading state, and the timer is scheduled in onResume and
 * cancelled in onPause. The notifications badge is recounted off the main thread whenever the menu
 * is prepared or notification state changes.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelnenix.bearing.R
import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.eventguide.banner.BannerFragment
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController
import com.pelnenix.bearing.client.eventguide.guide.util.GuideHelper
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.CountdownViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.EventLockupViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.QuickLinksViewModel
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.Notification
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.client.util.BadgeCounter
import com.pelnenix.bearing.databinding.EventCountdownLayoutBinding
import com.pelnenix.bearing.databinding.EventLockupLayoutBinding
import com.pelnenix.bearing.databinding.NaxGuideLayoutBinding
import com.pelnenix.bearing.databinding.QuickLinksLayoutBinding
import com.pelnenix.bearing.game.model.PlayerAction
import com.pelnenix.bearing.widget.GuideActivity
import com.pelnenix.util.analytics.TrackedActionType
import com.pelnenix.util.analytics.TrackedParameterMap
import com.pelnenix.util.analytics.TrackedParameterType
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.date.DateUtility
import com.pelnenix.view.StyledLinearLayout
import com.pelnenix.view.StyledTintableImageView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import java.util.Date
import java.util.Observable
import java.util.Observer
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.CoroutineContext

/**
 * Observer lets Notification call update on state changes, from onStart to onStop. CoroutineScope
 * makes launch inside the fragment use the scope below.
 */
class GuideFragment: Fragment(), Observer, CoroutineScope {

    companion object {}

    /**
     * A getter rather than a stored value, so reading it before the scope property below is
     * initialised is not an issue; it is only read when a coroutine is launched or cancelled.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * The SupervisorJob replaces any Job from the main-dispatcher scope, so one failing badge
     * update does not cancel the others. Only its children are cancelled, in onDestroyView, so the
     * scope serves every view the fragment creates.
     */
    private val scope = CoroutineScope(Dispatchers.main) + SupervisorJob()

    /**
     * Created at most once, in setupAppBar, and kept across view recreations. It stays null when
     * the countdown is hidden, which makes the start and stop calls in onResume and onPause do
     * nothing.
     */
    private var countdownViewModel : CountdownViewModel? = null

    /**
     * Pixel sizes for the quick links as the app bar collapses. It reads the fragment's resources,
     * so it can only be built while the fragment is attached.
     */
    internal inner class QuickLinksSpecs() {
        /**
         * Each call truncates separately. At density 1.5, 48 dp gives 72 px and 32 dp gives 48 px.
         */
        private fun dpToPixels(h: Int) : Int {
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                h.toFloat(),
                this@GuideFragment.resources.displayMetrics).toInt()
        }

        val iconExpandedDimension = dpToPixels(48)
        val textExpandedDimension = dpToPixels(12)
        /**
         * How far the icon shrinks between expanded and collapsed: at density 2.0, 96 − 64 = 32
         * px.
         */
        val iconCollapseRange = iconExpandedDimension - dpToPixels(32)
        /**
         * The text size shrinks over 12 dp − 10 dp: at density 2.0, 24 − 20 = 4 px.
         */
        val textCollapseRange = textExpandedDimension - dpToPixels(10)
    }

    /**
     * Non-null only while a first-sync fallback may be pending. The receiver, the timer task and
     * onPause all set it back to null after cancelling it.
     */
    private var firstSyncTimer : Timer? = null
    /**
     * Kept so onDestroyView can detach it from the longer-lived view model.
     */
    private var loadingCallback: LoadingCallback? = null
    private var notificationsActionView: View? = null

    /**
     * Registered through LocalBroadcastManager in onStart and removed in onStop, so broadcasts
     * sent while stopped are not seen.
     */
    private val receiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when(intent?.action) {
                "com.pelnenix.eventguide.firstsync.complete" -> {
                    // A real sync-complete broadcast beats the fallback. The timer is cancelled so
                    // it no longer clears the spinner or marks the event synced on its own.
                    if(firstSyncTimer != null) {
                        cancelFirstSyncLoadingTimer()
                        firstSyncTimer = null
                    }
                    viewModel?.loadCards()
                }
                "com.pelnenix.userChanged" -> {
                    viewModel?.loadCards()
                }
            }
        }
    }


    /**
     * Empty when no event is selected. It is the key for the first-sync flag in PreferencesHelper.
     */
    private var eventOid = ""
    /**
     * These three are not touched in this class. The fragment passes itself to
     * AppBarOffsetListener, and internal visibility leaves them readable and writable from module
     * code. The starting values match the app bar being forced open in setupAppBar.
     */
    internal var appbarLastOffset = 0
    internal var appBarLastScrolledDown = true
    internal var appBarExpanded = true

    /**
     * Scoped to the activity, so it is shared with other users of that activity's view models and
     * survives view recreation. lazy caches a null as well: if first read while detached, it stays
     * null for this fragment's life.
     */
    private val viewModel: GuideViewModel? by lazy {
        activity?.let { ViewModelProviders.of(it).get(GuideViewModel::class.java) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is never called and the notifications item is not
        // added.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        eventOid = Event.getSelectedEventOid() ?: ""

        // The directory is started but inflation still goes on, with eventOid left empty.
        if(eventOid.isEmpty()) {
            val intent = IntentBuilder().buildEventDirectoryIntent(context)
            startActivity(intent)
        }

        val binding = DataBindingUtil.inflate<NaxGuideLayoutBinding>(inflater, R.layout.nax_guide_layout, container, false)

        binding.setViewModel(viewModel)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Works only on the activity's views, so it does not depend on the recycler setup below.
        setupAppBar()

        val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_container)

        // No spinner sync is set up when the view model is null.
        viewModel?.loading?.let {
            // The callback keeps the swipe-refresh spinner in step with the view model's loading
            // flag. The view model outlives this view, so onDestroyView removes the callback.
            loadingCallback = LoadingCallback(it, swipeRefreshLayout).also(it::addOnPropertyChangedCallback)
        }

        swipeRefreshLayout.setOnRefreshListener {
            viewModel?.loadCards()
        }

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        val collapsingToolbarLayout = view.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)

        recyclerView.apply {
            adapter = GuideCardsAdapter()
        }

        //Load the cards right away if this event has already been synced
        if (PreferencesHelper.isEventGuideFirstSyncComplete(eventOid)) {
            viewModel?.loadCards()
        }

        recyclerView.adapter?.registerAdapterDataObserver(GuideAdapterObserver(recyclerView, collapsingToolbarLayout))
    }

    /**
     * Runs on every return to the foreground, so the page view is logged and the receiver and
     * observer are registered each time.
     */
    override fun onStart() {
        super.onStart()

        // The player action is recorded only when this fragment is hosted by GuideActivity.
        if(activity is GuideActivity) {
            (activity as GuideActivity).registerPlayerAction(PlayerAction.TriggerName.VIEW_EVENT_GUIDE)
        }

        registerReceiver()
        val parameterMap = TrackedParameterMap()
        parameterMap.put(TrackedParameterType.VIEW_TITLE, getString(R.string.bottom_nav_tab_title_guide))
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_HOME, null, arguments, parameterMap)
        Notification.registerStateChangeObserver(this)
        activity?.title = getString(R.string.bottom_nav_tab_title_guide)
    }

    override fun onResume() {
        super.onResume()

        // Every resume before first sync is recorded shows the spinner again and arms a new 2000
        // ms fallback.
        if(!PreferencesHelper.isEventGuideFirstSyncComplete(eventOid)) {
            scheduleFirstSyncLoadingTimer()
        }

        // The countdown only ticks while the fragment is resumed.
        countdownViewModel?.startTimer()
    }

    override fun onPause() {
        cancelFirstSyncLoadingTimer()
        // A cancelled java.util.Timer throws if scheduled again. Clearing the field makes the next
        // scheduleFirstSyncLoadingTimer create a fresh one.
        firstSyncTimer = null

        countdownViewModel?.stopTimer()

        super.onPause()
    }

    override fun onStop() {
        unregisterReceiver()
        Notification.unregisterStateChangeObserver(this)
        super.onStop()
    }

    private fun scheduleFirstSyncLoadingTimer() {
        // Turns the spinner on through the view model's loading flag, which LoadingCallback
        // mirrors.
        viewModel?.loading?.set(true)

        if (firstSyncTimer == null) {
            // Not a daemon thread; the thread ends once the timer is cancelled.
            firstSyncTimer = Timer("first_load_timer", false)
        }

        // If first sync has not finished after 2000 ms, stop the spinner, mark sync complete for
        // this event and end the timer's thread. Later resumes then skip the loading state. This
        // runs on the timer thread, not the main thread.
        firstSyncTimer?.schedule(object: TimerTask() {
            override fun run() {
                // The flag is checked again in case first sync was recorded during the 2000 ms
                // wait.
                if(!PreferencesHelper.isEventGuideFirstSyncComplete(eventOid)) {
                    viewModel?.loading?.set(false)
                    PreferencesHelper.setEventGuideFirstSyncComplete(eventOid, true)
                    cancelFirstSyncLoadingTimer()
                    firstSyncTimer = null
                }
            }
        }, 2000)

    }

    private fun cancelFirstSyncLoadingTimer() {
        // Calling cancel from inside the task's own run is allowed; purge then drops the cancelled
        // tasks from the queue.
        firstSyncTimer?.cancel()
        firstSyncTimer?.purge()
    }

    private fun registerReceiver() {
        val intentFilter = IntentFilter().apply {
            addAction("com.pelnenix.eventguide.firstsync.complete")
            addAction("com.pelnenix.userChanged")
        }

        // The application context is used, so register and unregister reach the same
        // LocalBroadcastManager instance whatever the fragment's state.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver,intentFilter)
    }

    private fun unregisterReceiver() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver)
        }
    }


    /**
     * Sets up the activity's app bar: toolbar, event lockup, countdown, banner and quick links.
     */
    private fun setupAppBar() {
        // With no selected event, the app bar is left exactly as the activity had it.
        val selectedEvent = Event.getSelectedEvent() ?: return
        /******************** toolbar ***********************************************************************************************/

        val toolbar = activity?.findViewById<Toolbar>(R.id.toolbar)

        toolbar?.let {
            //reset touchlistener
            it.setOnTouchListener(null)
            //add diagnostic tool
            GuideHelper.addDiagnosticTool(it)
        }

        val appbar = activity?.findViewById<AppBarLayout>(R.id.appbar)
        val appBarExpandedContent = activity?.findViewById<LinearLayout>(R.id.appbar_expanded_content)
        val eventLockupLayout = activity?.findViewById<LinearLayout>(R.id.event_lockup_layout)
        val eventCountdownLayout = activity?.findViewById<ConstraintLayout>(R.id.event_countdown_layout)
        val bannerLayout = activity?.findViewById<LinearLayout>(R.id.sm_layout_banner)
        val appBarExtraMargin = activity?.findViewById<StyledLinearLayout>(R.id.appbar_extra_margin)
        val quickLinks = activity?.findViewById<LinearLayout>(R.id.quick_links)
        val quickLinksCollapsed = activity?.findViewById<LinearLayout>(R.id.quick_links_collapsed)
        val quickLinksToolbar = activity?.findViewById<Toolbar>(R.id.quick_links_toolbar)

        //whenever showing this fragment view keep the appbar expanded
        appbar?.let { it.setExpanded(true) }

        // Reuses the lockup's existing binding, or binds the layout the first time; a new
        // EventLockupViewModel is set either way. A missing layout is skipped.
        when(eventLockupLayout) {
            null -> null
            else -> DataBindingUtil.getBinding<EventLockupLayoutBinding>(eventLockupLayout)?.let {
                        it.setViewModel(EventLockupViewModel())
                    } ?: DataBindingUtil.bind<EventLockupLayoutBinding>(eventLockupLayout)?.let {
                        it.setViewModel(EventLockupViewModel())
                    }
        }

        //the countdown only shows for events that haven't started and begin within a year
        if(selectedEvent.hasStarted() || DateUtility.differenceInDays(selectedEvent.startDatetime, Date()) >= 365) {
            eventCountdownLayout?.visibility = View.GONE
        }
        else {
            when(eventCountdownLayout) {
                null -> null
                else -> {
                    // Reusing the same instance keeps one timer, the one that onResume and onPause
                    // control.
                    if(countdownViewModel == null) {
                        countdownViewModel = CountdownViewModel(selectedEvent.startDatetime)
                    }

                    DataBindingUtil.getBinding<EventCountdownLayoutBinding>(eventCountdownLayout)?.let {
                        it.setViewModel(countdownViewModel)
                    } ?: DataBindingUtil.bind<EventCountdownLayoutBinding>(eventCountdownLayout)?.let {
                        it.setViewModel(countdownViewModel)
                    }
                }
            }
        }


        //banner layout
        when(bannerLayout) {
            null -> null
            else -> when(activity) {
              //we only display banners in guide mode
                is EventGuideController -> {
                    val bannerFragment = BannerFragment()

                    // Visibility here comes from the layout unless the branch above set it to
                    // GONE.
                    val countdownIsShowing =eventCountdownLayout != null && eventCountdownLayout.visibility == View.VISIBLE
                    //set margins and stuff per appbar extra margin
                    if(countdownIsShowing) {
                        appBarExtraMargin?.let { margin -> margin.visibility = View.VISIBLE }
                    } else {
                        // With no countdown, the banner is told to add its own margin, and the
                        // separate margin view is hidden instead.
                        val bundle = Bundle()
                        bundle.putBoolean("showBannerMargin", true)

                        bannerFragment.arguments = bundle
                        appBarExtraMargin?.let { margin -> margin.visibility = View.GONE }
                    }

                    GuideHelper.exchangeChildFragmentByTag(childFragmentManager, bannerFragment, BannerFragment.BANNER_TAG, R.id.sm_layout_banner)
                }
            }
        }

        // The expanded and collapsed quick link rows each get their own QuickLinksViewModel. A row
        // missing from the activity is simply skipped.
        listOfNotNull(quickLinks, quickLinksCollapsed).forEach { l ->
            DataBindingUtil.getBinding<QuickLinksLayoutBinding>(l)?.let {
                it.setViewModel(QuickLinksViewModel())
            } ?: DataBindingUtil.bind<QuickLinksLayoutBinding>(l)?.let {
                it.setViewModel(QuickLinksViewModel())
            }
        }

        // INVISIBLE keeps the toolbar's space in the layout while it is hidden; it starts hidden
        // because the app bar was just expanded.
        quickLinksToolbar?.let { t -> t.visibility = View.INVISIBLE }

        // Holds up to four quick link views, with missing ids dropped; null when the quick links
        // layout is absent.
        val quickLinkViews = quickLinks?.let {
            listOfNotNull<LinearLayout>(
                it.findViewById(R.id.quick_link_1),
                it.findViewById(R.id.quick_link_2),
                it.findViewById(R.id.quick_link_3),
                it.findViewById(R.id.quick_link_4)
            )
        }

        val specs = QuickLinksSpecs()

        //margin layout params of the first quick link icon

        val marginLp = quickLinkViews?.get(0)?.findViewById<StyledTintableImageView>(R.id.quick_link_icon)?.layoutParams as? ViewGroup.MarginLayoutParams

        appbar?.let {
            // Runs on every onViewCreated. The listener gets the sizes, views and margins it needs
            // to animate the quick links as the app bar offset changes.
            it.addOnOffsetChangedListener(AppBarOffsetListener(this, appBarExpandedContent, quickLinks, quickLinksToolbar, specs, marginLp, quickLinkViews))
        }

    }

    /*******************************************************************

    Notifications action bar menu; the badge is refreshed whenever
    the notification state changes


     *******************************************************************/

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // The item is added in code each time the menu is built, with a custom action view that
        // holds the badge.
        val notificationsMenuItem = menu.add(R.string.activity_feed_notifications_title)
        notificationsMenuItem?.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS)
        notificationsMenuItem?.setActionView(R.layout.notifications_menu_item)
        notificationsActionView = notificationsMenuItem?.actionView
        // The click goes to the action view because it replaces the item's normal menu click
        // handling.
        notificationsActionView?.setOnClickListener {
            val intent = IntentBuilder().buildBaseActivityIntentFromNxUrl(ApplicationDelegate.getContext(), "nx://sNotifications")
            startActivity(intent)
            activity?.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // The badge is recounted every time the menu is prepared, as well as on each Notification
        // change through update.
        updateNotificationsBadge()
    }

    override fun update(observable: Observable?, data: Any?) {
        updateNotificationsBadge()
    }

    private fun updateNotificationsBadge() {

        // The count runs on the IO dispatcher and the views are updated back on the main
        // dispatcher. If the view is destroyed first, onDestroyView cancels this coroutine.
        launch(CoroutineName("updateNotificationsBadge")) {
            val numUnreadNotifications = withContext(Dispatchers.IO) {
                countNotifications()
            }

            val badge = notificationsActionView?.findViewById<TextView>(R.id.notifications_badge_count)

            //set text or icon depending on how many unread messages there are
            if (numUnreadNotifications > 0) {
                notificationsActionView?.contentDescription =
                    context?.getString(
                        R.string.description_notifications_with_badge,
                        numUnreadNotifications.toString()
                    )

                badge?.visibility = View.VISIBLE
                badge?.text = BadgeCounter.getCountString(numUnreadNotifications)
            } else {
                notificationsActionView?.contentDescription =
                    context?.getString(R.string.description_notifications_without_badge)

                badge?.visibility = View.GONE
            }

        }
    }

    override fun onDestroyView() {
        // The callback is removed before the reference is dropped; otherwise the view model would
        // keep updating this destroyed view's SwipeRefreshLayout.
        loadingCallback?.let { viewModel?.loading?.removeOnPropertyChangedCallback(it) }
        loadingCallback = null
        // Badge updates still pending would touch the old views; the scope stays usable for the
        // next view.
        coroutineContext.cancelChildren()
        super.onDestroyView()
    }

}
