/*
 * Creates and opens the SQLite database behind HandlerDB, which holds a single route table. The
 * short constructor fills in the fixed name and version. When the stored version is lower,
 * onUpgrade drops the table and rebuilds it.
 */
package com.github.shadowsocks.mRouteDB

import android.content.Context
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class RouteDBHelper : SQLiteOpenHelper {
    constructor(context: Context) : this(context, DATABASE_NAME, null, DATABASE_VERSION)

    constructor(
            context: Context,
            name: String,
            factory: SQLiteDatabase.CursorFactory?,
            version: Int,
    ) : super(context, name, factory, version)

    constructor(
            context: Context,
            name: String,
            factory: SQLiteDatabase.CursorFactory,
            version: Int,
            handler: DatabaseErrorHandler,
    ) : super(context, name, factory, version, handler)

    /**
     * Because route is UNIQUE, no two rows can hold the same text, and an insert of a duplicate
     * raises a constraint error.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // create route table
        db.execSQL("CREATE TABLE IF NOT EXISTS route"
                + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "route"
                + " VARCHAR NOT NULL UNIQUE "
                + ")")
    }

    /**
     * Every stored mode and node is lost on upgrade, since the table is recreated empty.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS route")
        onCreate(db)
    }

    companion object {
        /**
         * Raising this value makes existing installs run onUpgrade on their next open.
         */
        const val DATABASE_VERSION = 1
        const val DATABASE_NAME = "route.db"
    }
}
