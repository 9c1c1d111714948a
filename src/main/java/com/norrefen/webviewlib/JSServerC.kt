package com.norrefen.webviewlib

import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class JSServerC(val webView1: WebView) {
    var json: Any? = null
    var ajaxRender: Boolean = false
    private var jsonOut: MutableMap<String, Any> = mutableMapOf()
    private var dataOut: Any? = null
    var jsonReady: Boolean = false
    var jsonPlain: Boolean = false
    private var blnAjax: Boolean = false
    private var type: String = "jsonweb"

    /**
     * Reset the server state.
     */
    fun init() {
        // Returns every field to its declared default; flush() calls this so the same instance can
        // build the next response.
        json = null
        ajaxRender = false
        jsonOut = mutableMapOf()
        dataOut = null
        jsonReady = false
        jsonPlain = false
        blnAjax = false
        type = "jsonweb"
    }

    /**
     * Send data to the web (marks jsonPlain).
     */
    fun sendData(data: Any, contentType: String = "") {
        // Setting jsonPlain makes getResponse() and flush() send dataOut as a string and ignore
        // all queued blocks.
        jsonReady = true
        jsonPlain = true
        dataOut = data
    }

    /**
     * Add JSON HTML block: convenience that adds a 'html' block.
     */
    fun addJSONHTMLBlock(tagId: String, dataAr: Any) {
        addJSONBlock("html", tagId, dataAr)
    }

    /**
     * Add JSON block with action (eg html, css), engine id, and data.
     */
    fun addJSONBlock(sAct: String, evtp: String, dataAr: Any) {
        jsonReady = true
        // ensure "response" exists
        val response = jsonOut.getOrPut("response") { mutableMapOf<String, Any>() } as MutableMap<String, Any>
        // Blocks accumulate per action in call order; two "html" calls give a list of two
        // single-entry maps.
        val blocks = response.getOrPut(sAct) { mutableListOf<Any>() } as MutableList<Any>
        blocks.add(mapOf(evtp to dataAr))
    }

    /**
     * Call JS function on the client.
     */
    fun callJsFunction(jsFun: String, dataA: Any) {
        jsonReady = true
        val response = jsonOut.getOrPut("response") { mutableMapOf<String, Any>() } as MutableMap<String, Any>
        val jsf = response.getOrPut("jsf") { mutableListOf<Any>() } as MutableList<Any>
        jsf.add(mapOf(jsFun to dataA))
    }

    /**
     * Add JSON IPC block.
     */
    fun addJSONIpcBlock(aName: String, structure: Any) {
        jsonReady = true
        val response = jsonOut.getOrPut("response") { mutableMapOf<String, Any>() } as MutableMap<String, Any>
        val ipc = response.getOrPut("ipc") { mutableMapOf<String, Any>() } as MutableMap<String, Any>
        // Structures are grouped by aName under response.ipc, each name holding its own list.
        val list = ipc.getOrPut(aName) { mutableListOf<Any>() } as MutableList<Any>
        list.add(structure)
    }

    /**
     * Set response type (e.g., "jsonweb" or "jsonipc").
     */
    fun setBlockType(type: String = "jsonweb") {
        this.type = type
    }

    /**
     * Add JS code to be executed on client (key by type, eg "jsp").
     */
    fun addJSONJSBlock(jsData: String = "", type: String = "jsp") {
        jsonReady = true
        val response = jsonOut.getOrPut("response") { mutableMapOf<String, Any>() } as MutableMap<String, Any>
        val typeList = response.getOrPut(type) { mutableListOf<Any>() } as MutableList<Any>
        typeList.add(mapOf("proces" to jsData))
    }

    /**
     * Add an object to be returned to the browser.
     */
    fun addJSONReturnBlock(data: Any) {
        jsonReady = true
        val response = jsonOut.getOrPut("response") { mutableMapOf<String, Any>() } as MutableMap<String, Any>
        // Replaces any earlier value, so only the last return object reaches the browser.
        response["retobj"] = data
    }

    /**
     * Build the final JSON response (mutates jsonOut) and send it to the front end.
     */
    fun getResponse() {
        // Plain data takes precedence over blocks; with neither flag set nothing is sent.
        if (jsonPlain) {
            // if data was sent with sendData(...)
            // send data as string
            sendToFront(dataOut.toString())
        } else if (jsonReady) {
            // State is not reset here, so a second call appends another message entry to the html
            // list and resends earlier blocks.
            val response = jsonOut.getOrPut("response") { mutableMapOf<String, Any>() } as MutableMap<String, Any>
            response["id"] = "546"   // placeholder
            response["con"] = 0
            response["tok"] = "hfjfj"
            response["type"] = type

            // add message block
            val html = response.getOrPut("html") { mutableListOf<Any>() } as MutableList<Any>
            html.add(mapOf("srvmsg" to "Error Msg"))

            // Build final result object and convert to JSON
            sendToFront(JSONObject(jsonOut).toString())


        }
    }

    /**
     * Builds a minimal JSON response, sends it and resets the state.
     */
    fun flush() {


        if (jsonPlain) {
            // if data was sent with sendData(...)
            // send data as string
            sendToFront(dataOut.toString())


        } else if (jsonReady) {

            val response = jsonOut.getOrPut("response") { mutableMapOf<String, Any>() } as MutableMap<String, Any>
            response["id"] = "none"
            response["con"] = 0
            response["tok"] = "hfghf"
            response["type"] = type

            // add empty html block
            val html = response.getOrPut("html") { mutableListOf<Any>() } as MutableList<Any>
            html.add(emptyMap<String, Any>())

            // Convert and send
            sendToFront(JSONObject(jsonOut).toString())


        }
        // The reset runs even when nothing was sent.
        init()
    }

    /**
     * Send JSON data to JS front-end by invoking parseAndroidData(...) in WebView.
     */
    fun sendToFront(jsonstr: String) {
        // Launch a coroutine on the main thread

        CoroutineScope(Dispatchers.Main).launch {

            // JSONObject.quote turns the payload into a JS string literal, so parseAndroidData
            // receives text, not an object. evaluateJavascript must run on the main thread, and
            // sendToFront returns before the script executes.
            webView1.evaluateJavascript(
                "javascript:parseAndroidData(${JSONObject.quote(jsonstr)})"

            ) {

            }

        }

    }
}
