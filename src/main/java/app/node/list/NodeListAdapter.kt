/*
 * Shows the list of node entries in a dialog, marks the saved choice with a check, and handles a
 * tap on a row. Each entry string is parsed when its row is bound, and the saved choice is read
 * from the "user" shared preferences at that time. A tap saves the new choice, updates views in
 * the host Activity, and may store the node through HandlerDB. It may then reset the config and
 * reload the service, and finally closes the dialog. The adapter and the Activity's views share
 * state only through those preferences and the route database.
 */
package app.node.list

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import app.node.client.R
import client.app.core.config.ConfigReset

import com.github.shadowsocks.Core
import com.github.shadowsocks.mRouteDB.HandlerDB

/**
 * The dialog is dismissed after every row tap, and entries supplies one row per string.
 */
class NodeListAdapter(private val context: Context,
                      private val dialog: AlertDialog, private val entries: List<String>?)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds the Activity's mode TextView, looked up again on each tap whose node differs from the
     * saved choice.
     */
    private var mode: TextView? = null
    /**
     * Shared by all rows and overwritten on every bind and tap, so it only holds the drawable last
     * assigned.
     */
    private var checkIcon: Drawable? = null

    /**
     * Entries must be non-null here, or the !! throws.
     */
    override fun getItemCount(): Int = entries!!.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each entry is split on "=" into name, icon, fingerprint and cipher, in that order. For
        // example, "A=ic_a=f1=c1" yields node "A" and icon "ic_a". Trailing empty pieces are
        // dropped, so an entry needs four non-empty parts for index 3 to exist.
        val node = entries?.get(position)?.split("=".toRegex())?.dropLastWhile { it.isEmpty() }!!.toTypedArray()[0]
        val icon = entries[position].split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
        val fingerprint = entries[position].split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[2]
        val ssrCipher = entries[position].split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[3]
        val viewHolder = holder as NodeViewHolder
        viewHolder.itemTitle.text = node
        val res = holder.itemView.context.resources
        // The icon is a drawable resource name; getIdentifier returns 0 when none matches.
        val id = res.getIdentifier(icon, "drawable",
                holder.itemView.context.packageName)
        viewHolder.itemImage.setImageResource(id)
        val sharedPreferences = holder.itemView.context.getSharedPreferences("user", Context.MODE_PRIVATE)
        val selNode = sharedPreferences.getString("selectNode", "")
        // Only the text before the first "(" of the saved choice is compared, so a saved "A(x)"
        // matches the node "A".
        val select = selNode!!.split("\\(".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
        // Only the row whose name equals the saved choice gets the check drawable, and every other
        // row gets the transparent one.
        checkIcon = if (select == node) {
            res.getDrawable(R.drawable.check_icon, null)
        } else {
            res.getDrawable(R.drawable.transparent_icon, null)
        }
        viewHolder.itemSubtitle.setCompoundDrawablesWithIntrinsicBounds(null, null,
                checkIcon, null)
        // The context must be an Activity holding the select_route, check_icon and mode views, or the casts
        // throw.
        viewHolder.itemLayout.setOnClickListener {
            checkIcon = holder.itemView.context.resources.
            getDrawable(R.drawable.check_icon, null)
            val iconTitle = (context as Activity).findViewById<TextView>(R.id.select_route)
            val iconView = context.findViewById<ImageView>(R.id.check_icon)
            iconView.setImageResource(id)
            val sharedPreferences = holder.itemView.context.getSharedPreferences("user", Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putString("selectNode", node)
            editor.putString("selectedIcon", icon)
            editor.apply()
            // A tap on the row titled skip_setting only updates the title, while any other node is
            // also written to route row 2.
            when (node) {
                holder.itemView.context.getString(R.string.skip_setting) -> {
                    iconTitle.text = node
                }
                else -> {
                    iconTitle.text = node
                    val dbOperation = HandlerDB(context)
                    dbOperation.handlerNodeDB(node)
                }
            }
            // The saved choice was read when the row was bound, so this checks whether the tapped
            // node differs from the choice shown. The reset and reload run only if it differs and
            // the mode label reads vpn_mode.
            if (select != node) {
                mode = context.findViewById<TextView>(R.id.mode)
                if (mode!!.text.toString() == context.getString(R.string.vpn_mode)) {
                    val resetConfigFile = ConfigReset(context)
                    resetConfigFile.reset()
                    Core.reloadService()
                }
            }
            // The dialog closes on every tap, after the preferences and database writes.
            dialog.dismiss()
        }
    }

    /**
     * The view is not attached to the parent here, because RecyclerView attaches it itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.node_list_item,
                parent, false)
        return NodeViewHolder(view)
    }

    /**
     * Looks up the four child views once per inflated row, so binding does not search the layout
     * again.
     */
    inner class NodeViewHolder
    internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemTitle: TextView = itemView.findViewById(R.id.nodeName)
        val itemImage: ImageView = itemView.findViewById(R.id.nodeIcon)
        val itemSubtitle: TextView = itemView.findViewById(R.id.status)
        val itemLayout: LinearLayout = itemView.findViewById(R.id.linear)
    }

}
