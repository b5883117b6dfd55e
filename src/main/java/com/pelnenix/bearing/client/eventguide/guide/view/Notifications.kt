package com.pelnenix.bearing.client.eventguide.guide.view

import com.pelnenix.bearing.client.model.Notification

/** The selected event's unread notifications. */
fun countNotifications(): Int = Notification.all().count { !it.isRead }
