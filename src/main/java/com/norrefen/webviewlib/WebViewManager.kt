/*
 * Builds one WebView at construction, attaches a router to it, and hands it out through
 * createWebView. createWebView configures the view, registers a JavaScript bridge named "Android"
 * and loads the bundled index page. Page scripts call the bridge with a controller name, optional
 * event fields and a JSON string. The JSON is parsed and passed to the router, and any failure
 * shows a toast and returns false. JavaScript alerts are shown as toasts and confirmed at once.
 */
package com.norrefen.webviewlib

import android.content.Context
import android.util.Log
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import org.json.JSONException
import org.json.JSONObject

class WebViewManager(private val context: Context) {

    private lateinit var webView: WebView
    private lateinit var sRouter: SphpRouter
    val router: SphpRouter get() = sRouter

    init {
        webView = WebView(context)

        // The router wraps the same WebView instance that createWebView later configures and
        // returns, so both act on one view.
        sRouter = SphpRouter(webView);
    }

    private inner class WebAppInterface {
        @JavascriptInterface
        fun callSphp(ctrl: String, json: String): Boolean {
            // Passes empty event fields so both bridge entry points share one parse-and-route
            // path.
            return callSphpEvent(ctrl, "", "", json)
        }

        @JavascriptInterface
        fun callSphpEvent(ctrl: String, evt: String, evtp: String, json: String): Boolean {
            // Parsing happens before routing, so invalid JSON such as "{" never reaches the router
            // and instead yields a toast and false.
            try {
                val data: JSONObject = JSONObject(json)

                try {
                    sRouter.RunApp(ctrl, evt, evtp, data)
                    return true
                } catch (e: Exception) {
                    ShowToast("Error: ${e.message}")
                    return false
                }

            } catch (e: JSONException) {
                ShowToast("JSONError Invalid JSON: ${e.message}")
                return false
            }
        }

        @JavascriptInterface
        fun ShowToast(msg: String) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }
    }

    fun createWebView(): WebView {
        webView.apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            settings.apply {
                javaScriptEnabled = true
                databaseEnabled = true
                allowContentAccess = true
                allowFileAccess = true
                javaScriptCanOpenWindowsAutomatically = true
            }

            webViewClient = WebViewClient()
            // Registered before loadUrl so the loaded page can reach window.Android.
            addJavascriptInterface(WebAppInterface(), "Android")

            webChromeClient = object : WebChromeClient() {
                override fun onJsAlert(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    result: JsResult?
                ): Boolean {
                    Log.d("WebViewAlert", "Alert message: $message")
                    Toast.makeText(context, "Alert: $message", Toast.LENGTH_LONG).show()
                    // Returning true marks the dialog as handled, and confirming the result lets
                    // the page's alert() call return.
                    result?.confirm()
                    return true
                }
            }

            loadUrl("file:///android_asset/index.html")
        }
        return webView
    }
}
