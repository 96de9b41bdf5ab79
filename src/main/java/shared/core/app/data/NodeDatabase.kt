/*
 * Keeps nodes.db behind one process-wide helper bound to the application context. Small helpers
 * wrap delete, insert, update and a first-row query that returns text maps; ConfigReset,
 * LoginRequest and UserCheck all go through these.
 */
package shared.core.app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * httpsConf holds the synced nodes (one row per name), ApiConf the signed-in account in row 1.
 */
class NodeDatabase private constructor(private val app: Context) :
    SQLiteOpenHelper(app, "nodes.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // Inserting a node whose name already exists fails because name is UNIQUE; every column
        // but id is TEXT, so ports and node ids come back as strings.
        db.execSQL("CREATE TABLE httpsConf (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE, " +
                "host TEXT, reg TEXT, vip_user TEXT, pluginOPTS TEXT, port TEXT, method TEXT, password TEXT, " +
                "https TEXT, nodeid TEXT)")
        // The ApiConf id has no AUTOINCREMENT, so callers write id 1 themselves.
        db.execSQL("CREATE TABLE ApiConf (id INTEGER PRIMARY KEY, uuid TEXT, token TEXT, email TEXT, " +
                "api_website TEXT, vip TEXT, expiration TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun delete(table: String) = writableDatabase.delete(table, null, null)

    /**
     * insertOrThrow raises SQLException on a constraint clash, such as a duplicate name or id.
     */
    fun insert(table: String, values: ContentValues) = writableDatabase.insertOrThrow(table, null, values)

    fun update(table: String, values: ContentValues, where: String, args: Array<String>) =
        writableDatabase.update(table, values, where, args)

    /**
     * The first row of [sql] as column name to text; empty when there is none.
     */
    fun query(sql: String, args: Array<String>?): HashMap<String, String> {
        val row = HashMap<String, String>()
        readableDatabase.rawQuery(sql, args).use { cursor ->
            if (cursor.moveToFirst()) {
                // SQL NULLs become empty strings, so a key that is present means the row existed,
                // while no keys at all means no row.
                for (i in 0 until cursor.columnCount) row[cursor.getColumnName(i)] = cursor.getString(i) ?: ""
            }
        }
        return row
    }

    companion object {
        private var instance: NodeDatabase? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context?): NodeDatabase {
            val app = context!!.applicationContext
            // A different application context closes the old helper and opens a fresh one; the
            // same context reuses the existing instance.
            if (instance?.app != app) {
                instance?.close()
                instance = NodeDatabase(app)
            }
            return instance!!
        }
    }
}
