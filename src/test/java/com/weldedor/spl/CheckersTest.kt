/*
 * Tests the notice and update checkers of MainActivity through the mock API. Notices are shown
 * once per mark kept in the "checkNote" prefs, and only the higher versionCode leads to the
 * package being downloaded into external files.
 */
package com.weldedor.spl

import android.content.Context
import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.io.File

class CheckersTest : ApiTest() {
    private fun noteMark() = app.getSharedPreferences("checkNote", Context.MODE_PRIVATE).getString("check", null)

    @Test
    fun noticesShowOnce() {
        app.getSharedPreferences("checkNote", Context.MODE_PRIVATE).edit().putString("check", "loading").commit()
        answers["getNoticeList"] = """{"err":0,"data":[{"enTitle":"Hello","enContent":"New servers"},{"enTitle":"Hi","enContent":"Faster"}]}"""
        val main = open()
        // Opening the main screen clears the mark to an empty string.
        assertEquals("", noteMark())
        main.noticeChecker.fetchNotices(main)
        // Two notices give two AlertDialogs, one per entry, with enContent as the message.
        waitFor { ShadowDialog.getShownDialogs().count { it is AlertDialog } == 2 }
        val shown = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        assertEquals(listOf("New servers", "Faster"), shown.map { it.findViewById<TextView>(android.R.id.message)!!.text.toString() })
        val dialog = shown.last()
        // While the dialogs are up the mark reads "loading", so a second fetch must show nothing
        // new.
        assertEquals("loading", noteMark())
        main.noticeChecker.fetchNotices(main)
        waitFor { calls.count { it.pathSegments().last() == "getNoticeList" } == 2 }
        settle()
        assertSame(dialog, ShadowDialog.getLatestDialog())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the last dialog clears the mark again.
        waitFor { noteMark() == "" }
    }

    private fun checkVersion(code: Int): File {
        // updateUrl points at the mock server, so the download is served from answers["spl.apk"].
        val answer = """{"err":0,"data":{"forceUpdate":"1","updateUrl":"${server.url("/download/spl.apk")}","updateVersion":"5.3",
            "versionCode":"$code","updateSize":"1 KB","updateInfo":"Faster"}}"""
        answers["checkVersion"] = answer
        answers["spl.apk"] = "update package"
        val main = open()
        main.updateChecker.checkForUpdate(main)
        return File(main.getExternalFilesDir(null), "spl.apk")
    }

    @Test
    fun newerVersionIsDownloaded() {
        val file = checkVersion(530)
        waitFor { file.exists() && file.readText() == "update package" }
    }

    @Test
    fun sameVersionIsNotDownloaded() {
        // With versionCode 520 nothing is downloaded; the test waits for the check call, then
        // settles so a late download would still show up.
        val file = checkVersion(520)
        waitFor { call("checkVersion") != null }
        settle()
        assertFalse(file.exists())
        assertEquals(null, call("spl.apk"))
    }
}
