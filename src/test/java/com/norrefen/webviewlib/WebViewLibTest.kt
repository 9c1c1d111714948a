/*
 * Robolectric tests that build ExampleActivity, call the page's Android bridge on its WebView by
 * reflection, and read each reply back from the last evaluated script. Three BasicApp subclasses
 * cover router cases the example app lacks. A second group drives a JSServerC over a WebView that
 * records every script, to check block layout, sendData and flush. JUnit builds a new instance per
 * test, so the activity, server and recorded list start fresh each time.
 */
package com.norrefen.webviewlib

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebView
import com.norrefen.webviewlib.example.ExampleActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** An app that keeps BasicApp's page_new. */
class PlainApp(s: JSServerC, ctrl: String, evt: String, evtp: String, data: JSONObject) :
    BasicApp(s, ctrl, evt, evtp, data)

/** An app whose onstart reads its own property, and whose event handler a subclass inherits. */
open class StartApp(s: JSServerC, ctrl: String, evt: String, evtp: String, data: JSONObject) :
    BasicApp(s, ctrl, evt, evtp, data) {
    /**
     * Set in StartApp's constructor after BasicApp's has finished, so the expected "Ann" shows
     * that onstart runs only once the app is fully built.
     */
    private val name = data.optString("name")
    override fun onstart() = JSServer.addJSONHTMLBlock("start", name)
    /**
     * ChildApp inherits this, so the router's handler lookup must reach methods declared on a
     * superclass.
     */
    fun page_event_save(evtp: String) = JSServer.addJSONHTMLBlock("out", "Saved " + evtp)
}

class ChildApp(s: JSServerC, ctrl: String, evt: String, evtp: String, data: JSONObject) :
    StartApp(s, ctrl, evt, evtp, data)

@RunWith(RobolectricTestRunner::class)
class WebViewLibTest {
    /**
     * setup() runs onCreate through resume, so the WebView is already the content view's first
     * child.
     */
    private val activity: Activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
    private val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /** Calls the page's window.Android as the WebView would; the main looper then runs the reply. */
    private fun android(view: WebView, method: String, vararg args: Any): Any? {
        val bridge = shadowOf(view).getJavascriptInterface("Android")
        // Takes the first public method with that name, inherited ones included. The returned
        // value is the bridge method's own, such as callSphp's true or false.
        val result = bridge.javaClass.methods.first { it.name == method }.invoke(bridge, *args)
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    /** The reply's "response" object out of the script that reached the page. */
    private fun response(script: String?): JSONObject {
        // The script reads javascript:parseAndroidData("..."), so stripping both ends leaves only
        // the quoted JSON string literal.
        val quoted = script!!.removePrefix("javascript:parseAndroidData(").removeSuffix(")")
        // Bracketing the literal makes a one-element JSON array, so JSONArray undoes its escaping
        // and getString(0) returns the reply's own JSON text.
        return JSONObject(JSONArray("[$quoted]").getString(0)).getJSONObject("response")
    }

    private fun lastScript() = shadowOf(webView).lastEvaluatedJavascript

    @Test
    fun createWebViewShowsIndexHtmlWithTheBridge() {
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.allowFileAccess)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") != null)
        assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun callSphpSendsTheAppsPageNewReply() {
        assertEquals(true, android(webView, "callSphp", "home", """{"name":"Ann"}"""))
        assertTrue(lastScript()!!.startsWith("javascript:parseAndroidData(\""))
        val response = response(lastScript())
        assertEquals("Hello Ann", response.getJSONArray("html").getJSONObject(0).getString("out"))
        assertEquals("jsonweb", response.getString("type"))
    }

    @Test
    fun callSphpEventRunsTheEventHandler() {
        assertEquals(true, android(webView, "callSphpEvent", "home", "save", "draft", "{}"))
        assertEquals("Saved draft", response(lastScript()).getJSONArray("html").getJSONObject(0).getString("out"))
    }

    @Test
    fun bridgeErrorsAreToastedAndReturnFalse() {
        // Bad JSON and an unregistered app both return false and toast with different prefixes,
        // and neither sends any script.
        assertEquals(false, android(webView, "callSphp", "home", "not json"))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("JSONError Invalid JSON: "))
        assertEquals(false, android(webView, "callSphp", "nobody", "{}"))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error:"))
        assertNull(lastScript())
    }

    @Test
    fun showToastShowsTheMessage() {
        android(webView, "ShowToast", "hi there")
        assertEquals("hi there", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun alertIsToastedAndConfirmed() {
        var confirmed = false
        // The receiver runs when the client confirms or cancels, and it.result is true only after
        // a confirm.
        val result = JsResult { confirmed = it.result }
        assertTrue(webView.webChromeClient!!.onJsAlert(webView, "file:///android_asset/index.html", "careful", result))
        assertEquals("Alert: careful", ShadowToast.getTextOfLatestToast())
        assertTrue(confirmed)
    }

    @Test
    fun routerDispatchRules() {
        val manager = WebViewManager(activity)
        manager.router.RegisterApp("plain", PlainApp::class.java.name)
        // Registering a class name that doesn't exist doesn't throw; the failure shows only when
        // the app is called.
        manager.router.RegisterApp("ghost", "com.norrefen.webviewlib.NoSuchApp")
        val view = manager.createWebView()
        // No page_new of its own: BasicApp's runs, and it queues nothing.
        assertEquals(true, android(view, "callSphp", "plain", "{}"))
        assertTrue(ShadowLog.getLogsForTag("BasicApp").any { it.msg == "new event done" })
        // No handler for the event: nothing fails and nothing is sent.
        assertEquals(true, android(view, "callSphpEvent", "plain", "delete", "1", "{}"))
        assertNull(shadowOf(view).lastEvaluatedJavascript)
        assertEquals(false, android(view, "callSphp", "ghost", "{}"))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error:"))
        // onstart sees the app's own properties; an inherited handler gets evtp.
        manager.router.RegisterApp("child", ChildApp::class.java.name)
        assertEquals(true, android(view, "callSphpEvent", "child", "save", "draft", """{"name":"Ann"}"""))
        val html = response(shadowOf(view).lastEvaluatedJavascript).getJSONArray("html")
        // onstart's block precedes the handler's, index 0 then 1, so onstart runs before the event
        // method.
        assertEquals("Ann", html.getJSONObject(0).getString("start"))
        assertEquals("Saved draft", html.getJSONObject(1).getString("out"))
    }

    // JSServerC's replies, on a WebView that records every script handed to it.
    private val sent = mutableListOf<String>()
    /**
     * Overriding evaluateJavascript records each script instead of running it, so every reply this
     * server sends lands in sent.
     */
    private val server = JSServerC(object : WebView(activity) {
        override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
            sent += script
        }
    })

    /**
     * Returns the shared list, which grows across calls within one test, so a result includes
     * earlier scripts.
     */
    private fun send(action: JSServerC.() -> Unit): List<String> {
        server.action()
        shadowOf(Looper.getMainLooper()).idle()
        return sent
    }

    @Test
    fun getResponseSendsEveryQueuedBlock() {
        // html is filled by both addJSONHTMLBlock and addJSONBlock("html"), repeated ipc keys
        // collect into one array [5,6], and of two return blocks only the last survives.
        send {
            addJSONHTMLBlock("a", "1")
            addJSONBlock("html", "b", "2")
            addJSONBlock("css", "c", "3")
            callJsFunction("f", "4")
            addJSONIpcBlock("n", 5)
            addJSONIpcBlock("n", 6)
            addJSONJSBlock("go()")
            addJSONReturnBlock("first")
            addJSONReturnBlock("last")
            setBlockType("jsonipc")
            getResponse()
        }
        val response = response(sent.single())
        // After the two queued blocks, this jsonipc reply ends html with a srvmsg entry.
        assertEquals("""[{"a":"1"},{"b":"2"},{"srvmsg":"Error Msg"}]""", response.getJSONArray("html").toString())
        assertEquals("""[{"c":"3"}]""", response.getJSONArray("css").toString())
        assertEquals("""[{"f":"4"}]""", response.getJSONArray("jsf").toString())
        assertEquals("""{"n":[5,6]}""", response.getJSONObject("ipc").toString())
        assertEquals("""[{"proces":"go()"}]""", response.getJSONArray("jsp").toString())
        assertEquals("last", response.getString("retobj"))
        assertEquals("jsonipc", response.getString("type"))
    }

    @Test
    fun sendDataSendsPlainTextAndNothingQueuedIsNotSent() {
        // With nothing queued, getResponse sends no script.
        assertEquals(emptyList<String>(), send { getResponse() })
        send {
            addJSONHTMLBlock("a", "1")
            // sendData sends its text unchanged as the parseAndroidData argument, and getResponse
            // then doesn't send the block queued before it.
            sendData("plain")
            getResponse()
        }
        assertEquals(listOf("javascript:parseAndroidData(\"plain\")"), sent)
    }

    @Test
    fun flushSendsThenResets() {
        send {
            setBlockType("jsonipc")
            addJSONHTMLBlock("a", "1")
            // This flush sends with type jsonipc; the next one, with nothing queued, sends
            // nothing.
            flush()
            flush()
            addJSONHTMLBlock("b", "2")
            // The first flush reset the block type, so this reply goes out as "jsonweb".
            flush()
        }
        assertEquals(2, sent.size)
        // Each flushed html array ends with an empty object after its queued blocks.
        assertEquals("""[{"a":"1"},{}]""", response(sent[0]).getJSONArray("html").toString())
        assertEquals("jsonipc", response(sent[0]).getString("type"))
        assertEquals("""[{"b":"2"},{}]""", response(sent[1]).getJSONArray("html").toString())
        assertEquals("jsonweb", response(sent[1]).getString("type"))
    }
}
