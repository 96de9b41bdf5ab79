/*
 * The send button posts the typed text as "content" to api/feedback. On failure the dialog stays
 * open, so the same text can be sent again.
 */
package com.weldedor.spl.loading

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.Toast
import app.network.HttpClient
import com.weldedor.spl.R

/**
 * Sends the typed text to api/feedback and toasts whether it was sent.
 */
class feedBack_dialog(context: Context, theme: Int) : Dialog(context, theme) {
    init {
        setContentView(R.layout.dialog_feedback)
        findViewById<View>(R.id.feedback_send).setOnClickListener {
            val content = findViewById<EditText>(R.id.feedback_content).text.toString()
            HttpClient().api(context, "feedback", "content" to content) { json ->
                val sent = json != null && json.optInt("err", -1) == 0
                // No answer, bad JSON or a non-zero or missing err all toast feedback_failed.
                Toast.makeText(context, if (sent) R.string.feedback_sent else R.string.feedback_failed, Toast.LENGTH_SHORT).show()
                if (sent) dismiss()
            }
        }
    }
}
