/*
 * Names the triggers that a recorded player action can carry.
 */
package com.pelnenix.bearing.game.model

object PlayerAction {
    enum class TriggerName { VIEW_EVENT_GUIDE }
}
