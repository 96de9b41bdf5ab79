/*
 * Opens the profile dialog from MainActivity's refresh menu item and checks each control on it:
 * the plan text for VIP and free users, the payment hand-off, the site link and version, feedback,
 * language change, logout and back. profile() is the shared setup. It writes one ApiConf row and
 * the website preference before open, so both are in place when the dialog is built. It then
 * returns the activity with the dialog, so tests can follow started activities and Core state.
 */
package com.weldedor.spl

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService
import com.weldedor.spl.loading.feedBack_dialog
import com.weldedor.spl.loading.profile_dialog
import com.weldedor.spl.paymentwall.PayGoodsActivity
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
import java.util.TimerTask

class ProfileDialogTest : ApiTest() {
    private fun profile(vip: String, vararg nodeNames: String): Pair<MainActivity, profile_dialog> {
        // Only vip varies between tests: "1" must give the dated plan text and "0" the not-VIP
        // offer.
        NodeDatabase.getInstance(app).writableDatabase.execSQL("insert into ApiConf(id, email, vip, expiration) values(1, ?, ?, ?)",
            arrayOf("a@example.com", vip, "2027-12-31"))
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("website", "http://site.example/").commit()
        val main = open(*nodeNames)
        shadowOf(main).clickMenuItem(R.id.action_refresh)
        // The cast fails the test if the refresh item showed any other dialog.
        return main to ShadowDialog.getLatestDialog() as profile_dialog
    }

    private fun profile_dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun vipPlanShowsExpiration() {
        val (_, dialog) = profile("1")
        assertEquals("Your plan is valid until 2027-12-31", dialog.text(R.id.profile_code))
    }

    @Test
    fun freePlanOffersPaymentThatStaysUnpaid() {
        val (main, dialog) = profile("0")
        assertTrue(dialog.text(R.id.profile_code).startsWith("You are not a VIP member"))
        dialog.findViewById<View>(R.id.profile_code).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PayGoodsActivity::class.java.name, intent.component!!.className)
        // Robolectric only records the started intent, so the intent is replayed into a new
        // PayGoodsActivity to reach the pay button.
        val pay = Robolectric.buildActivity(PayGoodsActivity::class.java, intent).setup().get()
        // No payment is ever made here, so the status must read unpaid.
        pay.findViewById<View>(R.id.pay_button).performClick()
        assertEquals(pay.getString(R.string.unpaid), pay.findViewById<TextView>(R.id.pay_status).text.toString())
    }

    @Test
    fun siteAndVersion() {
        val (main, dialog) = profile("1")
        assertEquals("Version 1.0.0", dialog.text(R.id.profile_version))
        dialog.findViewById<View>(R.id.profile_site).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(FindPasswd::class.java.name, intent.component!!.className)
        assertEquals("http://site.example/", intent.getStringExtra("webSite"))
    }

    @Test
    fun feedbackIsSent() {
        // err 0 is the answer shape the dialog must treat as sent.
        answers["feedback"] = """{"err":0,"data":""}"""
        val (_, dialog) = profile("1")
        dialog.findViewById<View>(R.id.profile_feedback).performClick()
        val feedback = ShadowDialog.getLatestDialog() as feedBack_dialog
        feedback.findViewById<EditText>(R.id.feedback_content).setText("works well")
        feedback.findViewById<View>(R.id.feedback_send).performClick()
        // Sending runs off the main thread, and the dialog closes itself when it is done, so the
        // toast is read only after that.
        waitFor { !feedback.isShowing }
        assertEquals(app.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast())
        // The request recorded for feedback must carry the typed text as content.
        assertEquals("works well", call("feedback")!!.queryParameter("content"))
    }

    @Test
    fun languageChoiceStopsTimerAndRecreates() {
        val (main, dialog) = profile("1")
        dialog.findViewById<View>(R.id.profile_language).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        waitFor { !dialog.isShowing }
        // Picking item 0 must store a language, cancel the timer, after which schedule throws
        // IllegalStateException, and leave this instance destroyed.
        assertTrue(app.getSharedPreferences("language", 0).contains("language"))
        assertThrows(IllegalStateException::class.java) { main.timer.schedule(object : TimerTask() { override fun run() {} }, 1000) }
        assertTrue(main.isDestroyed)
    }

    @Test
    fun logoutDisconnectsAndFinishes() {
        val (main, dialog) = profile("1", "Tokyo")
        dialog.dismiss()
        main.findViewById<View>(R.id.ConnButton).performClick()
        assertEquals(BaseService.State.Connected, Core.state)
        shadowOf(main).clickMenuItem(R.id.action_refresh)
        (ShadowDialog.getLatestDialog() as profile_dialog).findViewById<View>(R.id.profile_logout).performClick()
        // Logout must stop the service and finish the activity.
        assertEquals(BaseService.State.Stopped, Core.state)
        assertTrue(main.isFinishing)
    }

    @Test
    fun backCloses() {
        val (_, dialog) = profile("1")
        dialog.findViewById<View>(R.id.profile_back_button).performClick()
        assertFalse(dialog.isShowing)
    }
}
