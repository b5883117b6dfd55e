/*
 * Lets activities log a player action. It packs the trigger name, the selected event oid and the
 * current time in milliseconds into one JSON object. That object is inserted as the json value
 * through the content resolver at GameContentProvider's player_actions URI.
 */
package com.pelnenix.bearing.widget

import android.content.ContentValues
import androidx.appcompat.app.AppCompatActivity
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.game.content.GameContentProvider
import com.pelnenix.bearing.game.model.PlayerAction
import org.json.JSONObject

/** Base of the app's activities. */
open class GuideActivity : AppCompatActivity() {
    /** Records the player's action in the game's `player_actions` table. */
    fun registerPlayerAction(trigger: PlayerAction.TriggerName) {
        // If the selected event oid is null, org.json's put leaves the event_oid key out.
        val json = JSONObject().put("trigger", trigger.name).put("event_oid", Event.getSelectedEventOid())
            .put("timestamp", System.currentTimeMillis())
        val values = ContentValues().apply { put("json", json.toString()) }
        contentResolver.insert(GameContentProvider.getUri("player_actions"), values)
    }
}
