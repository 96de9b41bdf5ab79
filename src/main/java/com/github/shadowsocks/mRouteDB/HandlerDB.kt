/*
 * Reads and writes the route table through RouteDBHelper. Each method opens its own helper, runs
 * one statement and closes the helper again, so no connection is kept between calls. Row id 1
 * holds the mode written by handlerRouteDB, and row id 2 holds the node written by handlerNodeDB
 * and read by getCurrentNode. Errors are logged and the method returns its default value.
 */
package com.github.shadowsocks.mRouteDB

import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import android.util.Log

class HandlerDB(private val mContext: Context) {

    /**
     * LIKE with % on both sides matches "Global" anywhere in the route text, and SQLite compares
     * ASCII letters case-insensitively by default. The result is 0 if the query throws.
     */
    fun countAllRouteEn(): Int {
        val openHelper = RouteDBHelper(mContext)
        val rDB = openHelper.readableDatabase
        var routeCount = 0
        try {
            val cursor = rDB.rawQuery(
                    "select * from route where route like '%Global%'", null)
            routeCount = cursor.count
            cursor.close()
        } catch (e: Exception) {
            Log.e("HandlerDB", "countAllRoute " + e.toString())
        }
        openHelper.close()
        return routeCount
    }

    /**
     * Works the same way as countAllRouteEn but with a different fixed pattern, and it also
     * returns 0 on error.
     */
    fun countAllRouteZh(): Int {
        val openHelper = RouteDBHelper(mContext)
        val rDB = openHelper.readableDatabase
        var routeCount = 0
        try {
            val cursor = rDB.rawQuery(
                    "select * from route where route like '%全局%'", null)
            routeCount = cursor.count
            cursor.close()
        } catch (e: Exception) {
            Log.e("HandlerDB", "countAllRoute " + e.toString())
        }
        openHelper.close()
        return routeCount
    }

    fun getCurrentNode(): String? {
        val openHelper = RouteDBHelper(mContext)
        val rDB = openHelper.readableDatabase
        // If row 2 is absent, the cursor is empty and "" is returned.
        var route: String? = ""
        try {
            val cursor = rDB.rawQuery(
                    "select route from route where id = 2", null)
            if (cursor.moveToFirst()) route = cursor.getString(0)
            cursor.close()
        } catch (e: Exception) {
            Log.e("HandlerDB", "countAllRoute " + e.toString())
        }
        openHelper.close()
        return route
    }

    /**
     * Acts as an upsert on row 2. The insert throws a constraint exception when that id already
     * exists, and the update then replaces the stored text.
     */
    fun handlerNodeDB(node: String) {
        val openHelper = RouteDBHelper(mContext)
        val wDB = openHelper.writableDatabase
        try {
            wDB.execSQL("insert into route(id, route) values(2, ?) ", arrayOf<Any?>(node))
        } catch (e: SQLiteConstraintException) {
            wDB.execSQL("update route set route = ? where id = 2", arrayOf<Any?>(node))
        } catch (e: Exception) {
            Log.e("HandlerDB", "handlerRouteDB " + e.toString())
        }
        openHelper.close()
    }

    /**
     * Uses the same insert-then-update pattern as handlerNodeDB, but on row 1, which
     * getCurrentNode never reads.
     */
    fun handlerRouteDB(mode: String) {
        val openHelper = RouteDBHelper(mContext)
        val wDB = openHelper.writableDatabase
        try {
            wDB.execSQL("insert into route(id, route) values(1, ?) ", arrayOf<Any?>(mode))
        } catch (e: SQLiteConstraintException) {
            wDB.execSQL("update route set route = ? where id = 1", arrayOf<Any?>(mode))
        } catch (e: Exception) {
            Log.e("HandlerDB", "handlerRouteDB " + e.toString())
        }
        openHelper.close()
    }

}
