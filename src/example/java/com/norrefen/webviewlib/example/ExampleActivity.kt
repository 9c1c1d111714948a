/*
 * Builds the example host screen: a WebViewManager for this activity, with HomeApp's class name
 * registered under "home", and the manager's new WebView set as the content view.
 */
package com.norrefen.webviewlib.example

import android.app.Activity
import android.os.Bundle
import com.norrefen.webviewlib.WebViewManager

/**
 * The host app's part: one WebViewManager, one registered app, its WebView as the screen.
 */
class ExampleActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val manager = WebViewManager(this)
        // The page's Android.callSphp("home", ...) reaches HomeApp.
        manager.router.RegisterApp("home", HomeApp::class.java.name)
        setContentView(manager.createWebView())
    }
}
