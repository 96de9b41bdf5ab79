/*
 * Builds a list dialog of route choices: a fixed optimal entry first, then every httpsConf row in
 * id order. Each entry is one "="-joined string, and NodeListAdapter receives these strings
 * together with the dialog itself.
 */
package client.app.core.dialog

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.node.list.NodeListAdapter
import com.weldedor.spl.R
import shared.core.app.data.NodeDatabase

/**
 * Lists the optimal entry and the stored nodes as "name=reg=nodeid=method" entries.
 */
class RouteDialog {
    fun show(activity: Activity): AlertDialog {
        // The optimal entry uses "speed_bg" in the reg position and "0" for both nodeid and
        // method.
        val entries = arrayListOf("${activity.getString(R.string.server_optimal)}=speed_bg=0=0")
        NodeDatabase.getInstance(activity).readableDatabase
            .rawQuery("select name, reg, nodeid, method from httpsConf order by id", null).use {
                while (it.moveToNext()) entries.add("${it.getString(0)}=${it.getString(1)}=${it.getString(2)}=${it.getString(3)}")
            }
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        // The dialog is created before the adapter so the adapter can hold it, and it is shown
        // only after the list is fully wired.
        val dialog = AlertDialog.Builder(activity).setView(list).create()
        list.adapter = NodeListAdapter(activity, dialog, entries)
        dialog.show()
        return dialog
    }
}
