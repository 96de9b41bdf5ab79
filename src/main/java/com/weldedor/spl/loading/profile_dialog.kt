/*
 * Builds a full-screen profile dialog that reads the account row from the local NodeDatabase and
 * shows either a coloured expiry notice for VIP accounts or a tappable tip that opens
 * PayGoodsActivity. It also wires the back, logout, website, feedback and language buttons. All
 * setup runs from the init block during construction, so a new instance is ready to show. The
 * Timer handed in is shared state: logout and a language pick cancel it, and a language pick also
 * purges it and clears the field. The code casts the host context to Activity and, for a language
 * pick, to BaseActivity.
 */
package com.weldedor.spl.loading

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.weldedor.spl.BaseActivity
import com.weldedor.spl.FindPasswd
import com.weldedor.spl.R
import com.weldedor.spl.paymentwall.PayGoodsActivity
import shared.core.app.data.NodeDatabase
import shared.core.app.helper.LanguageStore
import app.locale.LocaleManager
import shared.core.app.util.SettingsStore
import java.util.Timer

public class profile_dialog(private val mContext: Context, theme: Int, timer: Timer) : Dialog(mContext, theme) {
    /**
     * Holds columns of the ApiConf row with id 1, keyed by column name; it stays null when the
     * query throws.
     */
    private var usersMap: HashMap<String, String>? = null
    /**
     * Nullable copy of the constructor Timer, so a language pick can release it and clear it.
     */
    private var timer: Timer? = timer
    /**
     * The chooser opens with nothing checked (-1). Picking index 0 or 1 applies and saves a
     * locale, stops the timer and closes this dialog, and then the chooser itself is dismissed.
     */
    private fun ShowChangeLanguageDialog() {
        val listItems = arrayOf("English", "")

        val mBuilder = AlertDialog.Builder(mContext)
        mBuilder.setTitle(R.string.choose_language)
        mBuilder.setSingleChoiceItems(listItems, -1) { dialogInterface, which ->
            if (which == 0) {
                setNewLocale((mContext as BaseActivity), "")
                LanguageStore.saveLanguage(mContext, "")
                // Cancel stops further scheduled runs, purge drops the cancelled tasks from the
                // queue, and nulling the field keeps a second pick from cancelling it again.
                if (timer != null) {
                    timer!!.cancel()
                    timer!!.purge()
                    timer = null
                }
                dismiss()
            }
            if (which == 1) {
                setNewLocale((mContext as BaseActivity), "")
                LanguageStore.saveLanguage(mContext, "")
                if (timer != null) {
                    timer!!.cancel()
                    timer!!.purge()
                    timer = null
                }
                dismiss()
            }
            dialogInterface.dismiss()
        }

        val mDialog = mBuilder.create()
        mDialog.show()
    }

    private fun init() {
        val layoutView = LayoutInflater.from(context).inflate(R.layout.dialog_profile, null)
        setContentView(layoutView)
        val nodes_db = NodeDatabase.getInstance(mContext)
        // Any query failure is swallowed here, which leaves usersMap null for the checks below.
        try {
            usersMap =
                nodes_db.query("select uuid,token,email,api_website,vip,expiration from ApiConf where id=1", null)
        } catch (e: Exception) {
        }
        val bt_back = findViewById<TextView>(R.id.profile_back_button)
        val bt_feedback = findViewById<TextView>(R.id.profile_feedback)
        val bt_version = findViewById<TextView>(R.id.profile_version)
        val bt_website = findViewById<TextView>(R.id.profile_site)
        val profile_code = findViewById<TextView>(R.id.profile_code)
        val profile_language = findViewById<TextView>(R.id.profile_language)
        bt_version.text = mContext.getString(R.string.version_title) + "1.0.0"

        try {
            // Only the exact string "1" counts as VIP, and a missing key falls to the else branch.
            // If usersMap is null, the !! throws, the catch below logs it and profile_code keeps
            // its layout text.
            if (usersMap!!["vip"] == "1") {
                // The expiry value is wrapped in a font tag so that Html.fromHtml renders it in
                // the accent colour after the localized prefix.
                var contents = context.getString(R.string.account_is_available_till) + "<font color='#F09A37'>" +
                        usersMap!!["expiration"] + "</font>"

                // The flag-taking fromHtml exists only from API 24 (N), so older releases use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    profile_code.setText(Html.fromHtml(contents, Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE)
                } else {
                    profile_code.setText(Html.fromHtml(contents), TextView.BufferType.SPANNABLE)
                }
            }
            else{
                var contents = context.getString(R.string.NotVipTip)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    profile_code.setText(Html.fromHtml(contents, Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE)
                } else {
                    profile_code.setText(Html.fromHtml(contents), TextView.BufferType.SPANNABLE)
                }
                // The listener is attached only in the non-VIP branch, so a VIP notice does not
                // react to taps.
                profile_code.setOnClickListener(){
                    val intent = Intent(mContext, PayGoodsActivity::class.java)
                    (mContext as Activity).startActivity(intent)
                }
            }
        } catch (e: Exception) {
            Log.e("Profile", e.toString())
        }
        val bt_logout = findViewById<TextView>(R.id.profile_logout)
        // Window gravity and size are set after setContentView so that the dialog fills the
        // screen. It can be dismissed by an outside touch or by Back.
        this.window!!.setGravity(Gravity.CENTER)
        this.setCanceledOnTouchOutside(true)
        this.setCancelable(true)
        val lp: WindowManager.LayoutParams = this.window!!.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        this.window!!.attributes = lp
        // Logout cancels the shared timer and closes the dialog. It then checks the host screen's
        // connect_action button and finishes the host activity.
        bt_logout.setOnClickListener {
            timer!!.cancel()
            this.dismiss()
            // Disconnect first if the main screen still shows an active connection
            val connect_action = (mContext as Activity).findViewById<TextView>(R.id.connect_action)
            if (connect_action.text.toString() == context.getString(R.string.btn_disconnect)) {
                connect_action.performClick()
            }

            // This compiles because the cast above smart-casts the val mContext to Activity.
            mContext.finish()
        }
        bt_back.setOnClickListener {
            this.dismiss()

        }
        bt_website.setOnClickListener {
            // The stored "website" setting is passed to FindPasswd under the extra key "webSite".
            val web_site = SettingsStore().get(mContext, "website")
            val intent = Intent(mContext, FindPasswd::class.java)
            intent.putExtra("webSite", web_site)
            mContext.startActivity(intent)
        }
        bt_feedback.setOnClickListener {
            val url = SettingsStore().get(mContext, "api_website")
            val feedBack = feedBack_dialog(mContext, R.style.dialog)
            feedBack.show()
        }
        profile_language.setOnClickListener(){
            ShowChangeLanguageDialog()
        }
    }

    /**
     * The parameter shadows the mContext field. The language is stored through LocaleManager
     * first, and recreate then rebuilds the activity so the new locale applies.
     */
    private fun setNewLocale(mContext: AppCompatActivity, language: String) {
        LocaleManager.setLanguage(mContext, language)
        mContext.recreate()
    }

    /**
     * Property initializers run before this block in declaration order, so init() already sees the
     * timer field assigned.
     */
    init {
        init()
    }
}
