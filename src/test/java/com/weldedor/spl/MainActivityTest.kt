/*
 * Drives MainActivity under Robolectric, with API answers from the okhttp mock server in ApiTest,
 * through node list loading, load failure, timer shutdown, node and route choice, connect and
 * disconnect, and the password, help and profile screens. Each test clicks views by id, then reads
 * the results from views, toasts, shared preferences, NodeDatabase, HandlerDB and sh.conf under
 * noBackupFilesDir. Choices are checked again on a fresh activity from open, which proves they
 * were stored and not only held by the old instance.
 */
package com.weldedor.spl

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.node.sync.NodeListSync
import client.app.core.dialog.RouteHelper
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.mRouteDB.HandlerDB
import com.weldedor.spl.loading.help_dialog
import com.weldedor.spl.loading.profile_dialog
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import shared.core.app.data.NodeDatabase
import java.io.File
import kotlin.concurrent.timerTask

class MainActivityTest : ApiTest() {
    /**
     * Gives a view's text as a String, since TextView text is a CharSequence that need not equal a
     * String in assertEquals.
     */
    fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun nodeListLoadsIntoDatabase() {
        open("Tokyo", "Osaka")
        val row = NodeDatabase.getInstance(app).query("select * from httpsConf where name=?", arrayOf("Osaka"))
        // Osaka's columns are read back in one list, so one diff shows any wrong column; port and
        // vip_user are compared as the strings "443" and "1", so the row map holds text.
        assertEquals(listOf("Osaka.example", "host=sni.example;tls", "443", "aes-256-gcm", "pw1", "1", "jp"),
            listOf(row["host"], row["pluginOPTS"], row["port"], row["method"], row["password"], row["vip_user"], row["reg"]))
    }

    @Test
    fun nodeListFailureClosesLoadingWithToast() {
        // With no node names the database stays empty, yet the not_login toast still appears; the
        // HTTP 500 case below must give the same toast.
        val main = open()
        assertEquals(main.getString(R.string.not_login), ShadowToast.getTextOfLatestToast())
        assertEquals(0, nodeCount())
        // Cleared so the next check sees a toast from the second open, not the leftover one.
        ShadowToast.reset()
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(500)
        })
        open()
        assertEquals(main.getString(R.string.not_login), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun destroyStopsTimers() {
        // Created and destroyed without start or resume, so onDestroy alone must stop both timers.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().destroy()
        for (timer in listOf(controller.get().timer, controller.get().timerCheck)) {
            // A cancelled java.util.Timer throws IllegalStateException from schedule, so this
            // passes only if both timer and timerCheck were cancelled.
            assertThrows(IllegalStateException::class.java) { timer.schedule(timerTask {}, 0) }
        }
    }

    @Test
    fun timerSyncStoresNodes() {
        answers["getAllNodeList"] = nodes("Seoul")
        // The sync runs directly rather than from MainActivity's timer; waitFor polls because the
        // node may be stored after fetchNodeList returns.
        NodeListSync().fetchNodeList(app)
        waitFor { nodeCount() == 1 }
    }

    @Test
    fun nodeChoiceIsKeptAndShown() {
        val main = open("Tokyo", "Osaka")
        // Connecting first means the node is chosen while Connected, and the state check below
        // shows that the change leaves the connection up.
        main.findViewById<View>(R.id.ConnButton).performClick()
        main.findViewById<View>(R.id.select_route).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = findList(dialog.window!!.decorView as ViewGroup)!!
        // Laying the list out in a 1000 by 2000 box makes it bind its rows; without that,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        // Two nodes give three rows, so the adapter adds one row of its own; Osaka is the last
        // row, at position 2.
        assertEquals(3, list.adapter!!.itemCount)
        val osaka = list.findViewHolderForAdapterPosition(2)!!.itemView
        assertEquals("Osaka", osaka.findViewById<TextView>(R.id.nodeName).text.toString())
        osaka.performClick()
        assertFalse(dialog.isShowing)
        // The pick must show on the button and reach three stores: the user preference selectNode,
        // HandlerDB's current node and the name in sh.conf.
        assertEquals("Osaka", main.text(R.id.select_route))
        assertEquals("Osaka", app.getSharedPreferences("user", Context.MODE_PRIVATE).getString("selectNode", null))
        assertEquals("Osaka", HandlerDB(app).getCurrentNode())
        assertEquals("Osaka", JSONObject(File(app.noBackupFilesDir, "sh.conf").readText())["name"])
        assertEquals(BaseService.State.Connected, main.state)
        assertEquals("Osaka", open("Tokyo", "Osaka").text(R.id.select_route))
    }

    /**
     * Depth-first search for the first RecyclerView; it gives null if the tree has none, and the
     * caller's !! turns that into a failure.
     */
    private fun findList(view: View): RecyclerView? = view as? RecyclerView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findList(group.getChildAt(it)) } }

    @Test
    fun routeModeIsKeptAndShown() {
        val main = open()
        main.findViewById<View>(R.id.route_select).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 0 is the all-traffic choice the assertions expect; a fresh open must then read the
        // saved route back.
        dialog.listView.performItemClick(null, 0, 0)
        assertEquals(main.getString(R.string.route_dialog_all), main.text(R.id.route_select))
        assertEquals(main.getString(R.string.route_dialog_all), RouteHelper.getRoute(app))
        assertEquals(main.getString(R.string.route_dialog_all), open().text(R.id.route_select))
    }

    @Test
    fun connectAndDisconnect() {
        val main = open("Tokyo")
        main.findViewById<View>(R.id.ConnButton).performClick()
        assertEquals(BaseService.State.Connected, main.state)
        assertEquals(main.getString(R.string.btn_disconnect), main.text(R.id.connect_action))
        // No route was chosen in this test, so bypass-lan-china is the route written by default.
        val conf = JSONObject(File(app.noBackupFilesDir, "sh.conf").readText())
        assertEquals(listOf("Tokyo", "Tokyo.example", 443, "bypass-lan-china"),
            listOf(conf["name"], conf["server"], conf["server_port"], conf["route"]))
        main.findViewById<View>(R.id.connect_action).performClick()
        assertEquals(BaseService.State.Stopped, main.state)
        assertFalse(File(app.noBackupFilesDir, "sh.conf").exists())
        assertEquals(main.getString(R.string.btn_connect), main.text(R.id.connect_action))
    }

    @Test
    fun connectWithoutNodeReportsError() {
        val main = open()
        main.findViewById<View>(R.id.status).performClick()
        assertEquals(BaseService.State.Stopped, Core.state)
        assertEquals(main.getString(R.string.vpn_error, "no node to connect to"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun websiteHelpAndProfileOpen() {
        // commit writes at once, so the website is stored before open builds the activity;
        // btn_find must pass it to FindPasswd as webSite.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("website", "http://site.example/").commit()
        val main = open()
        main.findViewById<View>(R.id.btn_find).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(FindPasswd::class.java.name, intent.component!!.className)
        assertEquals("http://site.example/", intent.getStringExtra("webSite"))
        shadowOf(main).clickMenuItem(R.id.action_help)
        assertTrue(ShadowDialog.getLatestDialog() is help_dialog)
        shadowOf(main).clickMenuItem(R.id.action_refresh)
        assertTrue(ShadowDialog.getLatestDialog() is profile_dialog)
    }
}
