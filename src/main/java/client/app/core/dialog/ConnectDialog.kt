/*
 * Offers the two route modes in a list dialog. Picking one stores that mode through HandlerDB and
 * shows it in the activity's route_select label.
 */
package client.app.core.dialog

import android.app.Activity
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.github.shadowsocks.mRouteDB.HandlerDB
import com.weldedor.spl.R

/**
 * Chooses the route mode, stores it in the route table and shows it in route_select.
 */
class ConnectDialog {
    fun show(activity: Activity): AlertDialog {
        // The click index picks the same string for storage and for display, so both always agree.
        val modes = arrayOf(activity.getString(R.string.route_dialog_all), activity.getString(R.string.route_dialog_bypass_lan_china))
        return AlertDialog.Builder(activity).setItems(modes) { _, which ->
            HandlerDB(activity).handlerRouteDB(modes[which])
            activity.findViewById<TextView>(R.id.route_select).text = modes[which]
        }.show()
    }
}
