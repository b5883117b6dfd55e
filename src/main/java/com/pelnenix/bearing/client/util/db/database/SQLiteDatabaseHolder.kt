/*
 * Forwards each query, insert, update, delete and transaction call unchanged to the one database
 * it was given, returning SQLite's own results. Transactions follow SQLiteDatabase's order:
 * beginTransaction, then setTransactionSuccessful once the work succeeds, then endTransaction in
 * every case. endTransaction commits only when the transaction was marked successful.
 */
package com.pelnenix.bearing.client.util.db.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/** Holds an open [SQLiteDatabase] and passes the content providers' calls on to it. */
class SQLiteDatabaseHolder(private val db: SQLiteDatabase) {
    fun query(
        table: String, columns: Array<String>?, selection: String?, selectionArgs: Array<String>?,
        groupBy: String?, having: String?, orderBy: String?
    ): Cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy)

    /**
     * insert returns -1 on failure, where insertOrThrow raises the SQL exception instead.
     */
    fun insert(table: String, nullColumnHack: String?, values: ContentValues?) = db.insert(table, nullColumnHack, values)

    fun insertOrThrow(table: String, nullColumnHack: String?, values: ContentValues?) =
        db.insertOrThrow(table, nullColumnHack, values)

    fun update(table: String, values: ContentValues?, whereClause: String?, whereArgs: Array<String>?) =
        db.update(table, values, whereClause, whereArgs)

    fun delete(table: String, whereClause: String?, whereArgs: Array<String>?) = db.delete(table, whereClause, whereArgs)

    fun beginTransaction() = db.beginTransaction()

    fun setTransactionSuccessful() = db.setTransactionSuccessful()

    fun endTransaction() = db.endTransaction()
}
