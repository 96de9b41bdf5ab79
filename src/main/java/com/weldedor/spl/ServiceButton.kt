/*
 * Maps a service state to a label and a background colour. Connecting and Stopping share one busy
 * look, Connected offers disconnect, and every other state offers connect.
 */
package com.weldedor.spl

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.github.shadowsocks.bg.BaseService

/**
 * The connect button: a word and a colour per service state, also put into the activity's connect_action label.
 */
class ServiceButton(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs) {
    fun changeState(state: BaseService.State, previous: BaseService.State) {
        val (word, colour) = when (state) {
            BaseService.State.Connecting, BaseService.State.Stopping -> R.string.btn_connecting to "#F09A37"
            BaseService.State.Connected -> R.string.btn_disconnect to "#D9534F"
            else -> R.string.btn_connect to "#3CB371"
        }
        // The text is read back after it is set, so connect_action shows exactly the button's
        // word; that label changes only when the context is an Activity that has such a view.
        text = context.getString(word)
        setBackgroundColor(Color.parseColor(colour))
        (context as? Activity)?.findViewById<TextView>(R.id.connect_action)?.text = text
    }
}
