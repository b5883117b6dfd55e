package com.pelnenix.util.date

import java.util.Date
import java.util.concurrent.TimeUnit

object DateUtility {
    /** Whole days from [b] to [a]; negative when [a] is earlier. */
    @JvmStatic
    fun differenceInDays(a: Date, b: Date): Long = TimeUnit.MILLISECONDS.toDays(a.time - b.time)
}
