package com.pelnenix.bearing.client.util

object BadgeCounter {
    /** The count as a badge shows it, capped at "99+". */
    @JvmStatic
    fun getCountString(count: Int): String = if (count > 99) "99+" else count.toString()
}
