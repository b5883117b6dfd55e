/*
 * Exercises GameContentProvider through the application's ContentResolver on tables of oid and
 * json rows. Table URIs come from getUri, item URIs append a numeric id, and getUpdateUri gives
 * each table an update URI. The tests check that all three reach the same rows, that unknown
 * shapes are refused, that a failing bulk insert rolls back, that observers hear only real
 * changes, and that pausing the event guide logs a player action.
 */
package com.pelnenix.bearing.game.content

import android.content.ContentValues
import android.database.ContentObserver
import android.database.sqlite.SQLiteConstraintException
import android.net.Uri
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.LightWeightEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class GameContentProviderTest {
    private val resolver = RuntimeEnvironment.getApplication().contentResolver
    private val player = GameContentProvider.getUri("player")

    private fun row(oid: String, json: String = "{}") = ContentValues().apply { put("oid", oid); put("json", json) }

    /**
     * With no oid, both the selection and its argument are null, so every row the URI reaches
     * comes back, ordered by _id to keep insert order.
     */
    private fun jsons(uri: Uri, oid: String? = null): List<String> =
        resolver.query(uri, arrayOf("json"), oid?.let { "oid = ?" }, oid?.let { arrayOf(it) }, "_id")!!.use {
            // The sequence ends when moveToNext returns false, and a row with a null json would
            // end it as well.
            generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
        }

    @Test
    fun storesRowsAndTheGuideVisit() {
        val item = resolver.insert(player, row("p1", "a"))!!
        assertEquals(listOf("a"), jsons(player, "p1"))
        assertEquals(1, resolver.update(item, row("p1", "b"), "oid = ?", arrayOf("p1")))
        // The update URI takes no selection here and still changes one row, the only one in the
        // table.
        assertEquals(1, resolver.update(GameContentProvider.getUpdateUri("player"), row("p1", "c"), null, null))
        assertEquals(listOf("c"), jsons(item))
        assertEquals(1, resolver.delete(player, "oid = ?", arrayOf("p1")))
        assertEquals(emptyList<String>(), jsons(player))

        Event.select(LightWeightEvent("ev", "Event", Date(), Date(), false, false))
        Robolectric.buildActivity(EventGuideController::class.java).setup().pause()
        val actions = jsons(GameContentProvider.getUri("player_actions"))
        // single() fails unless pausing the guide logged exactly one player_actions row.
        assertEquals("VIEW_EVENT_GUIDE", JSONObject(actions.single()).getString("trigger"))
    }

    @Test
    fun itemAndUpdateUrisReachTheTableRows() {
        val progress = GameContentProvider.getUri("player_progress")
        val item = resolver.insert(Uri.withAppendedPath(progress, "12"), row("g1", "x"))!!
        resolver.insert(progress, row("g2", "y"))
        val update = GameContentProvider.getUpdateUri("player_progress")
        // Table, item and update URIs all honour an oid selection and return the same row.
        for (uri in listOf(progress, item, update)) {
            assertEquals(listOf("x"), jsons(uri, "g1"))
        }
        assertEquals(listOf("x"), jsons(item))
        assertEquals(1, resolver.update(item, row("g1", "z"), null, null))
        assertEquals(1, resolver.delete(item, null, null))
        assertEquals(listOf("y"), jsons(progress))
        // An item id with no row gives an empty result rather than an error.
        assertEquals(emptyList<String>(), jsons(Uri.withAppendedPath(progress, "99")))
        assertEquals("playerProgressUpdateType", resolver.getType(update))
        assertEquals("playerUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player")))
        // Only update URIs report a type; a plain table URI gives null.
        assertEquals(null, resolver.getType(progress))
    }

    @Test
    fun bulkInsertRollsBackTheBatchOnAFailingRow() {
        assertEquals(2, resolver.bulkInsert(player, arrayOf(row("a"), row("b"))))
        assertThrows(SQLiteConstraintException::class.java) {
            // oid is unique, so the repeated "a" fails the batch, and the count of two shows that
            // "c" was rolled back with it.
            resolver.bulkInsert(player, arrayOf(row("c"), row("a")))
        }
        assertEquals(2, jsons(player).size)
    }

    @Test
    fun unknownUrisAreRefused() {
        // An unknown table, a non-numeric item id and an update path for achievements must each be
        // refused.
        for (path in listOf("game/unknown/", "game/player/abc", "game/update/achievements/")) {
            val uri = Uri.parse("content://com.pelnenix.appG9GJghcXhs.game.provider/$path")
            assertThrows(IllegalArgumentException::class.java) { resolver.query(uri, null, null, null, null) }
        }
    }

    @Test
    fun observersAreToldOnlyOfChanges() {
        val changes = mutableListOf<Uri?>()
        resolver.registerContentObserver(player, true, object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                changes.add(uri)
            }
        })
        resolver.insert(player, row("p1"))
        assertEquals(listOf<Uri?>(player), changes)
        // A duplicate single insert returns Uri.EMPTY instead of throwing as bulkInsert does, and
        // an update or delete matching nothing returns 0. None of these may notify the observer.
        assertEquals(Uri.EMPTY, resolver.insert(player, row("p1")))
        assertEquals(0, resolver.update(player, row("p2"), "oid = ?", arrayOf("none")))
        assertEquals(0, resolver.delete(player, "oid = ?", arrayOf("none")))
        assertEquals(1, changes.size)
    }
}
