package com.garrilio.app.ui

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** Keeps links out of the WebView; mailto: addresses go to [onMailto] and others open in an external app. */
internal class HtmlBodyWebViewClient(
    private val onMailto: (String) -> Unit,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        if (uri.scheme.equals("mailto", ignoreCase = true)) {
            // Only the address part is passed on; any ?query after it is dropped.
            val to = uri.schemeSpecificPart.substringBefore('?')
            onMailto(to)
        } else {
            // A failed start, such as no app handling the scheme, is swallowed and the tap does
            // nothing.
            runCatching {
                view.context.startActivity(
                    Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
        // Always true, so the WebView itself never loads any link target.
        return true
    }
}
