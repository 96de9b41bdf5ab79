/*
 * Derives the route mode from HandlerDB counts: any row counted by countAllRouteEn or
 * countAllRouteZh gives the global text, otherwise the bypass text. ConfigReset compares against
 * these exact strings.
 */
package client.app.core.dialog

import android.content.Context
import com.github.shadowsocks.mRouteDB.HandlerDB
import com.weldedor.spl.R

object RouteHelper {
    /**
     * The stored route mode: the global text when a Global row is stored, else the bypass text.
     */
    fun getRoute(context: Context): String {
        val db = HandlerDB(context)
        return if (db.countAllRouteEn() > 0 || db.countAllRouteZh() > 0) context.getString(R.string.route_dialog_all)
        else context.getString(R.string.route_dialog_bypass_lan_china)
    }
}
