package com.pelnenix.bearing.client.eventguide.guide.view

import android.os.Handler
import android.os.Looper
import androidx.databinding.Observable
import androidx.databinding.ObservableBoolean
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/** Keeps the spinner in step with [observable], which may change on any thread. */
class LoadingCallback(private val observable: ObservableBoolean, private val swipeRefreshLayout: SwipeRefreshLayout) :
    Observable.OnPropertyChangedCallback() {
    override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
        // The update is posted to the main looper because views may only be changed there. It
        // reads the value when the post runs, not when it changed.
        Handler(Looper.getMainLooper()).post { swipeRefreshLayout.isRefreshing = observable.get() }
    }
}
