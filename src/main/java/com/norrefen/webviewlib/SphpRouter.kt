package com.norrefen.webviewlib

import android.webkit.WebView
import kotlin.reflect.full.declaredFunctions
import kotlin.reflect.full.superclasses
import org.json.JSONObject

class SphpRouter(val webView1: WebView) {
    private val RegApp: MutableMap<String, String> = mutableMapOf()


    fun RegisterApp(ctrl: String, classname: String)
    {
        RegApp.put(ctrl, classname)

    }

    fun RunApp(ctrl: String, evt: String, evtp: String, data: JSONObject)
    {
        val jsserver=JSServerC(webView1)
        // Throws if ctrl was never registered or the class cannot be built; the registered name
        // must be a fully qualified class name.
        val sphpApp=createAppObject(jsserver, RegApp[ctrl]!!, ctrl,evt,evtp,data)
        (sphpApp as? BasicApp)?.onstart()
        // An empty evt means a first page load; otherwise evt "save" calls page_event_save(evtp).
        if(evt==""){
          callAppFunctionIfExists(sphpApp,"page_new")

        }else{
            callAppFunctionIfExists(sphpApp,"page_event_"+evt,evtp)

        }
        // Reached even when the handler was missing, since that is only printed below; a failing
        // handler throws to the caller instead.
        jsserver.getResponse()





    }


    private fun createAppObject(
        jsserver: JSServerC,
        className: String,
        ctrl: String,
        evt: String,
        evtp: String,
        data: JSONObject
    ): Any {
        return try {
            val clazz = Class.forName(className).kotlin
            // The first constructor must accept (JSServerC, ctrl, evt, evtp, data) in that order,
            // as BasicApp's does.
            val constructor = clazz.constructors.first()  // Get the first constructor
            // Call the constructor with all 5 arguments and return the object
            constructor.call(jsserver, ctrl, evt, evtp, data)
        } catch (e: Exception) {
            e.printStackTrace()
            throw IllegalStateException("Cannot create $className for $ctrl", e)
        }
    }

    private fun callAppFunctionIfExists(obj: Any, functionName: String, vararg args: Any?): Any? {
        return try {
            val clazz = obj::class

            // Search for the function in the class
            val function = clazz.declaredFunctions.firstOrNull { it.name == functionName }

            // If function exists, call it with the provided arguments
            if (function != null) {
                function.call(obj, *args)
            } else {
                // Otherwise look in the first superclass and call it with the same arguments
                val superFunction = clazz.superclasses.firstOrNull()?.declaredFunctions?.firstOrNull { it.name == functionName }
                if (superFunction != null) {
                    // Only the first superclass is searched.
                    superFunction.call(obj, *args)
                } else {
                    println("Function '$functionName' not found in class ${clazz.simpleName}")
                    null
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw IllegalStateException("$functionName failed", e)
        }
    }





}
