package com.norrefen.webviewlib

import android.util.Log
import org.json.JSONObject

open class BasicApp(
    val JSServer: JSServerC,   // Pass JSServer object here
    val ctrl: String,
    val evt: String,
    val evtp: String,
    val data: JSONObject
) {
    // Initialization logic when the instance is created; SphpRouter calls it once the whole
    // instance, subclass properties included, is built.
    open fun onstart() {
       Log.d("BasicApp","on start")
    }

    open fun page_new()
    {
        Log.d("BasicApp","new event done")
    }//page new


}
