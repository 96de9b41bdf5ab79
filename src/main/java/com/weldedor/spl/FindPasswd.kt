/*
 * The activity's whole content is a single WebView; when the "webSite" extra is missing, nothing
 * is loaded.
 */
package com.weldedor.spl

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/**
 * Shows the "webSite" extra in a WebView.
 */
class FindPasswd : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        intent.getStringExtra("webSite")?.let { webView.loadUrl(it) }
    }
}
