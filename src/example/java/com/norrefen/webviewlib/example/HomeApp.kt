/*
 * The router builds this app for "home". page_new greets the JSON's "name" field and
 * page_event_save echoes evtp, each queuing an "out" HTML block for the reply.
 */
package com.norrefen.webviewlib.example

import com.norrefen.webviewlib.BasicApp
import com.norrefen.webviewlib.JSServerC
import org.json.JSONObject

class HomeApp(
    JSServer: JSServerC,
    ctrl: String,
    evt: String,
    evtp: String,
    data: JSONObject
) : BasicApp(JSServer, ctrl, evt, evtp, data) {

    // First page load: Android.callSphp("home", json)
    override fun page_new() {
        JSServer.addJSONHTMLBlock("out", "Hello " + data.optString("name"))
    }

    // Android.callSphpEvent("home", "save", evtp, json)
    fun page_event_save(evtp: String) {
        JSServer.addJSONHTMLBlock("out", "Saved " + evtp)
    }
}
