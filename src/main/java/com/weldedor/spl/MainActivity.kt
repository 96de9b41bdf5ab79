/*
 * Runs the main screen of a proxy client. It restores the last chosen node, icon and route from
 * the "user" preferences, binds to the background service through a ShadowsocksConnection, and
 * shows the service state on two buttons that both start or stop it. Service callbacks go into
 * changeState, which updates the button, shows any error and forwards the state to the shared
 * stateListener. Two Timers refresh the node list and check for updates and notices in the
 * background until onDestroy cancels them. Starting in VPN mode goes through the system consent
 * step and onActivityResult before Core.startService runs.
 */
package com.weldedor.spl

import android.app.Activity
import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceDataStore
import androidx.preference.PreferenceManager
import com.weldedor.spl.loading.help_dialog
import com.weldedor.spl.loading.profile_dialog
import com.github.shadowsocks.Core
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.core.R
import com.github.shadowsocks.mRouteDB.HandlerDB
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.preference.OnPreferenceDataStoreChangeListener
import app.node.sync.NodeListSync
import app.notice.NoticeChecker
import app.update.UpdateChecker
import client.app.core.dialog.ConnectDialog
import client.app.core.dialog.RouteDialog
import client.app.core.dialog.RouteHelper
import app.network.HttpClient
import client.app.core.net.ServerListLoader
import client.app.core.config.ConfigReset
import proxyconfig.ProxyConfig
import proxyserver.ProxyService
import java.io.File
import java.util.Timer
import java.util.TimerTask

/**
 * One object takes back-stack, service-connection and preference-change callbacks, so each of them
 * can reach the same connection, state and views.
 */
class MainActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener, ShadowsocksConnection.Callback, OnPreferenceDataStoreChangeListener {



    companion object {
        const val REQUEST_CONNECT = 1
        const val TAG = "ClientMainActivity"
        /**
         * Held in the companion, so it outlives any single activity instance and is invoked on
         * every changeState call.
         */
        var stateListener: ((BaseService.State) -> Unit)? = null
        var timerRandom = Timer()
    }

    private var actionBar: ActionBar? = null
    private lateinit var mToolbar: Toolbar
    /**
     * Set in onCreate when fragment_container is a LinearLayout, and then raises the back-stack
     * depth needed for the up arrow from 1 to 2.
     */
    var isTwoPaneLayout = false
    private lateinit var fab : ServiceButton
    private lateinit var logoFab: ServiceButton
    private lateinit var route_select : TextView
    private lateinit var context: Context
    var selectedNode = ""
    var selectedIcon = ""

    /**
     * The fab gets both the new state and the previous this.state, which is only overwritten
     * afterwards, so the button sees the transition. A non-null msg also raises an error toast.
     */
    private fun changeState(state: BaseService.State, msg: String? = null, animate: Boolean = false) {
        fab.changeState(state, this.state)
        if (msg != null) Toast.makeText(this@MainActivity, getString(R.string.vpn_error, msg), Toast.LENGTH_SHORT).show()
        this.state = state
        stateListener?.invoke(state)
    }

    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) = changeState(state, msg, true)

    /**
     * Starts as Idle and is overwritten by every changeState; its canStop flag decides whether a
     * click stops or starts the service.
     */
    var state = BaseService.State.Idle

    /**
     * The Loading dialog is shown first and then handed to ServerListLoader together with the
     * activity.
     */
    private fun mainListFragmentData() {
        val dialog = com.weldedor.spl.loading.Loading(this@MainActivity)
        dialog.show()
        ServerListLoader().load(this@MainActivity, dialog)
    }

    var token: String? = null
    var user: String? = null
    var uid: String? = null
    var tx: String? = null
    var rx: String? = null
    var txTotal: String? = null
    var rxTotal: String? = null

    /**
     * Created while the activity is constructed, so posted work runs on the main thread. It is the
     * handler passed to the connection and used for rebinding.
     */
    private val handler = Handler()
    val connection = ShadowsocksConnection(handler, true)


    /**
     * Moves the task to the back instead of finishing, so the binding and both timers stay alive.
     */
    override fun onBackPressed() {
        moveTaskToBack(true)
    }
    override fun onBackStackChanged() {
        if (actionBar == null) return
        // For example, a single-pane layout with one back-stack entry shows the up arrow, but a
        // two-pane layout needs two entries.
        actionBar!!.setDisplayHomeAsUpEnabled(supportFragmentManager.backStackEntryCount >= if (isTwoPaneLayout) 2 else 1)
    }

    /**
     * After the service process dies, disconnecting and then reconnecting rebinds so that state
     * callbacks resume.
     */
    override fun onBinderDied() {
        connection.disconnect(this)
        connection.connect(this, this)
    }
    private var upTv: TextView? = null
    private var dwTv: TextView? = null
    private var progressBar: ProgressBar? = null
    //Timer定时器
    val httpUtils = HttpClient()
    val timer = Timer()
    val timerCheck = Timer()
    internal var createConfBackend = NodeListSync()
    var connectDialog: ConnectDialog? = null
    internal var updateChecker = UpdateChecker()
    internal var noticeChecker = NoticeChecker()

    /**
     * Runs on the Timer's own thread, not the UI thread. It reads context, which onCreate assigns
     * before the task is scheduled.
     */
    private val timerTask = object : TimerTask(){
        override fun run() {
            createConfBackend.fetchNodeList(context)
        }
    }
    private val timerCheckTask = object : TimerTask(){
        override fun run() {
            updateChecker.checkForUpdate(this@MainActivity)
            noticeChecker.fetchNotices(this@MainActivity)
        }
    }

    var list_url : String?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main)

        title = ""
        context = this
        val detail_container : View = findViewById(R.id.fragment_container)
        mToolbar = findViewById(R.id.toolbar)
        setSupportActionBar(mToolbar)
        isTwoPaneLayout = detail_container is LinearLayout
        actionBar = supportActionBar
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        // Replaces the unconditional up-arrow setting just above with one based on the current
        // back-stack depth.
        onBackStackChanged()

        mainListFragmentData() // 主内容区数据加载
        route_select = findViewById<TextView>(R.id.route_select)
        // 读取选中节点
        val userPrefs = this.getSharedPreferences("user", Context.MODE_PRIVATE)

        // A missing key yields the "" default, so the later isEmpty and trim checks cover a first
        // launch.
        selectedNode = userPrefs.getString("selectNode", "")!!
        selectedIcon = userPrefs.getString("selectedIcon", "")!!
        if(selectedIcon.isEmpty()){
            selectedIcon = "speed_bg"
        }
        // The icon is looked up by its drawable name at runtime. An empty saved name falls back to
        // "speed_bg" just above.
        findViewById<ImageView>(R.id.check_icon).setImageResource(this.resources.getIdentifier(selectedIcon, "drawable", this.packageName))
        // 是否有上次选择的节点
        if(selectedNode.trim().isNotEmpty()){
            // A saved node that contains either marker is not looked up; the stored value is
            // rewritten to the server_optimal string.
            if(selectedNode.contains("自动") || selectedNode.contains("Optimal")){
                val userPrefsEdit = userPrefs.edit()
                userPrefsEdit.putString("selectNode", getString(R.string.server_optimal))
                userPrefsEdit.apply()
            }else{
                val nodeName = findViewById<TextView>(R.id.select_route)
                val handler = HandlerDB(this)
                handler.handlerNodeDB(selectedNode)
                if(selectedNode.contains("VIP")){
                    // Keeps the text before the first "(" as the label, so "Tokyo 1(VIP)" shows as
                    // "Tokyo 1".
                    val nodeList = selectedNode.split("\\(".toRegex())
                    nodeName.text = nodeList.dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                }else{
                    val nodeList = selectedNode.split("\\(".toRegex())
                    nodeName.text = nodeList.dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                }
            }
        }else{
            // With no saved node, server_optimal is stored as the default selection.
            val userPrefsEdit = userPrefs.edit()
            userPrefsEdit.putString("selectNode", getString(R.string.server_optimal))
            userPrefsEdit.apply()
        }
        // Both checks run in turn, so a route matching both marker sets ends with the Global
        // label. A route matching neither keeps the layout's text.
        if(RouteHelper.getRoute(this).contains("Intelligent") || RouteHelper.getRoute(this).contains("智能")){
            route_select.text = getString(R.string.route_dialog_bypass_lan_china)
        }
        if(RouteHelper.getRoute(this).contains("Global") || RouteHelper.getRoute(this).contains("全局")){
            route_select.text = getString(R.string.route_dialog_all)
        }

        updateChecker.clearCheck(this)
        noticeChecker.markDismissed(this)
        // Delay and period are in milliseconds. The node list is first fetched after 0.5 s and
        // then every 300000 ms (5 min). Update and notice checks first run after 1.5 s and then
        // every 3600000 ms (1 h).
        timer.schedule(timerTask, 500, 300000)
        timerCheck.schedule(timerCheckTask, 1500, 3600000)

        fab = findViewById(R.id.ConnButton)
        logoFab = findViewById(R.id.status)
        fab.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Before a start, the config is reset and profile 1 is selected. Before a stop,
                // sh.conf in noBackupFilesDir is deleted. Either way toggle follows, using the
                // state read here.
                if(!state.canStop){
                    val conf = ConfigReset(this@MainActivity)
                    conf.reset()
                    Core.switchProfile(1)
                }else{
                    val sh_conf = File(noBackupFilesDir, "sh.conf")
                    sh_conf.delete()
                }

                toggle()
            }
        })

        // The status logo repeats the connect button's handler exactly, so both views start and
        // stop the service the same way.
        logoFab.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if(!state.canStop){
                    val conf = ConfigReset(this@MainActivity)
                    conf.reset()
                    Core.switchProfile(1)
                }else{
                    val sh_conf = File(noBackupFilesDir, "sh.conf")
                    sh_conf.delete()
                }

                toggle()
            }
        })

        // Gives the button an initial Idle state before binding; onServiceConnected later supplies
        // the real state.
        changeState(BaseService.State.Idle)
        connection.connect(this, this)
        DataStore.publicStore.registerChangeListener(this)

        //Init proxy
        val config = ProxyConfig()
        config.setDirectory(getExternalFilesDir(null)!!.absolutePath)
        // The local proxy is configured with the app's external files directory and started on
        // every onCreate.
        ProxyService.instance().setConfig(config).start()

    }

    fun Connect(view: View) {
        // Dispatches by view id. route_select opens the ConnectDialog, select_route opens the
        // RouteDialog, and connect_action reuses the fab's click path.
        when(view.id){
            R.id.route_select -> {
                connectDialog = ConnectDialog()
                connectDialog!!.show(this)
            }
            R.id.select_route -> {
                val routeDialog = RouteDialog()
                routeDialog.show(this)
            }
            R.id.btn_find -> {
                // The stored website may be null and is passed to FindPasswd as it is.
                var webSite = PreferenceManager.getDefaultSharedPreferences(context).getString("website", null)
                val findPasswd = Intent(this, FindPasswd::class.java)
                findPasswd.putExtra("webSite", webSite)
                startActivity(findPasswd)
            }
            R.id.connect_action -> fab.performClick()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_main, menu)
        val toolbar : ActionMenuView = findViewById(R.id.toolbar_action_view)
        // A second menu is inflated into the toolbar's ActionMenuView, and its clicks are routed
        // into onOptionsItemSelected so both menus share one handler.
        menuInflater.inflate(R.menu.toolbar_action_menu, toolbar.getMenu())
        toolbar.setOnMenuItemClickListener(object : ActionMenuView.OnMenuItemClickListener{
            override fun onMenuItemClick(item : MenuItem): Boolean {
                return this@MainActivity.onOptionsItemSelected(item)
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_refresh ->{
                // The dialog receives the node-refresh timer.
                val alertDialog = profile_dialog(context, R.style.dialog_theme, timer)
                // A failure to show the dialog is only logged, and the item is still reported as
                // handled.
                try {
                    alertDialog.show()
                }catch (e : Exception){
                    Log.e("dialog错误", e.toString())
                }
                return true
            }
            R.id.action_help ->{
                var alertDialog = help_dialog(context, R.style.dialog_theme)
                try {
                    alertDialog.show()
                }catch (e : Exception){
                    Log.e("dialog错误", e.toString())
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Reached both from the system consent screen and directly from toggle when no consent
            // is needed. Only RESULT_OK starts the service.
            REQUEST_CONNECT -> if (resultCode == Activity.RESULT_OK) Core.startService() else {
                Log.e(TAG, "Failed to start VpnService from onActivityResult: $data")
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }




    /**
     * VpnService.prepare returns null when consent already exists, and the start then goes
     * straight through onActivityResult. Non-VPN modes start without any consent step.
     */
    private fun toggle() = if (state.canStop) Core.stopService() else {
        if (DataStore.serviceMode == "vpn") {
            val intent = VpnService.prepare(this)
            if (intent != null) startActivityForResult(intent, REQUEST_CONNECT) else onActivityResult(REQUEST_CONNECT, Activity.RESULT_OK, null)
        } else Core.startService()
    }

    override fun onServiceConnected(service: IShadowsocksService) = changeState(try {
        // The remote int is used as an index into State.values(), so it must match the enum order.
        // A RemoteException falls back to Idle.
        BaseService.State.values()[service.state]
    } catch (_: RemoteException) {
        BaseService.State.Idle
    })

    override fun onServiceDisconnected() = changeState(BaseService.State.Idle)

    override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
        when (key) {
            "serviceMode" -> {
                // A serviceMode change rebinds the connection, posted to the main-thread handler;
                // other keys are ignored.
                handler.post {
                    connection.disconnect(this)
                    connection.connect(this, this)
                }
            }

        }
    }



    override fun onStart() {
        super.onStart()
        // Bandwidth updates are requested every 500 ms while the activity is visible, and the
        // timeout is set back to 0 in onStop.
        connection.setBandwidthTimeout(500)
    }
    override fun onStop() {
        connection.setBandwidthTimeout(0)
        super.onStop()
    }
    override fun onDestroy() {
        super.onDestroy()
        DataStore.publicStore.unregisterChangeListener(this)
        connection.disconnect(this)
        BackupManager(this).dataChanged()
        // Clearing the handler drops any pending rebind posted by onPreferenceDataStoreChanged.
        // The timers are cancelled afterwards, which stops their future runs.
        handler.removeCallbacksAndMessages(null)
        timer.cancel()
        timerCheck.cancel()
    }
}
