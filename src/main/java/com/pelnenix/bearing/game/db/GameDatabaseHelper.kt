/*
 * Opens game.db through an SQLiteOpenHelper at schema version 1 and creates one identical
 * three-column table for each name in TABLES. An upgrade drops every listed table and recreates
 * it, so stored rows do not survive a version change. Each read of writableDatabase wraps the
 * helper's writable database in a new SQLiteDatabaseHolder.
 */
package com.pelnenix.bearing.game.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder

/** Opens the game database, whose seven tables each keep rows of `oid` and `json`. */
class GameDatabaseHelper(context: Context) {
    private val helper = object : SQLiteOpenHelper(context, "game.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            for (table in TABLES) {
                // The UNIQUE constraint rejects a second row with an oid already present.
                db.execSQL("CREATE TABLE $table (_id INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, json TEXT)")
            }
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            TABLES.forEach { db.execSQL("DROP TABLE IF EXISTS $it") }
            onCreate(db)
        }
    }

    val writableDatabase: SQLiteDatabaseHolder
        get() = SQLiteDatabaseHolder(helper.writableDatabase)

    private companion object {
        val TABLES = listOf("achievements", "categories", "game_info", "rule_actions", "player_progress", "player", "player_actions")
    }
}
