/*
 * Publishes the time left until a start date as four observable strings. update splits the
 * remaining whole seconds into units, and a main-thread handler reruns it every second while the
 * timer runs.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.os.Handler
import android.os.Looper
import androidx.databinding.ObservableField
import java.util.Date
import java.util.concurrent.TimeUnit

/** Days, hours, minutes and seconds until [start]; ticks each second between [startTimer] and [stopTimer]. */
class CountdownViewModel(private val start: Date) {
    val days = ObservableField<String>()
    val hours = ObservableField<String>()
    val minutes = ObservableField<String>()
    val seconds = ObservableField<String>()

    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            update()
            handler.postDelayed(this, 1000)
        }
    }

    init {
        update()
    }

    private fun update() {
        // Once the start has passed, the difference clamps to 0. For example, 90061 s left gives 1
        // day, 1 hour, 1 minute and 1 second.
        val left = TimeUnit.MILLISECONDS.toSeconds(maxOf(0, start.time - System.currentTimeMillis()))
        days.set((left / 86400).toString())
        hours.set((left / 3600 % 24).toString())
        minutes.set((left / 60 % 60).toString())
        seconds.set((left % 60).toString())
    }

    fun startTimer() {
        // Removing the pending tick first keeps a second start from running two tick chains at
        // once.
        handler.removeCallbacks(tick)
        tick.run()
    }

    fun stopTimer() = handler.removeCallbacks(tick)
}
