/*
 * Turns the stored node choice into a JSON connection file. It resolves the node name from the
 * "user" prefs, falls back to the lowest-id httpsConf row, and adds the route mode read through
 * RouteHelper.
 */
package client.app.core.config

import android.content.Context
import client.app.core.dialog.RouteHelper
import com.weldedor.spl.R
import org.json.JSONObject
import shared.core.app.data.NodeDatabase
import java.io.File

/**
 * Writes noBackupFilesDir/sh.conf for the selected node, or for the first stored node when the optimal
 * entry or an unknown name is selected; with no node stored there is no sh.conf.
 */
class ConfigReset(private val context: Context) {
    fun reset() {
        // Only the text before the first "(" is matched against node names, so "Tokyo(12ms)" is
        // looked up as "Tokyo".
        val selected = context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("selectNode", "")!!.substringBefore("(")
        val db = NodeDatabase.getInstance(context)
        val columns = "select name, host, port, method, password, pluginOPTS from httpsConf"
        val node = db.query("$columns where name=?", arrayOf(selected)).ifEmpty { db.query("$columns order by id limit 1", null) }
        val conf = File(context.noBackupFilesDir, "sh.conf")
        if (node.isEmpty()) {
            // Deleting the file means no earlier node's settings remain once the table is empty.
            conf.delete()
            return
        }
        // Anything other than the exact global text is written as bypass-lan-china; a port that
        // isn't a number is written as 0.
        val route = if (RouteHelper.getRoute(context) == context.getString(R.string.route_dialog_all)) "all" else "bypass-lan-china"
        conf.writeText(JSONObject()
            .put("name", node["name"])
            .put("server", node["host"])
            .put("server_port", node["port"]!!.toIntOrNull() ?: 0)
            .put("method", node["method"])
            .put("password", node["password"])
            .put("plugin_opts", node["pluginOPTS"])
            .put("route", route)
            .toString())
    }
}
