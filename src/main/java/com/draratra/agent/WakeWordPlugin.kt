/*
 * Bridges JavaScript to the wake-word foreground service. In load, callbacks are registered on
 * WakeWordBus that turn detections and barge-in into "wakeword" and "bargein" events. The start
 * and stop calls launch and stop the service, while resume and barge-in calls invoke lambdas that
 * the service places on the bus once started. Until then those lambdas are null, and the calls
 * resolve without doing anything.
 */
package com.draratra.agent

import android.content.Intent
import android.os.Build
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "WakeWord")
class WakeWordPlugin : Plugin() {

    override fun load() {
        WakeWordBus.onDetected = { notifyListeners("wakeword", JSObject()) }
        WakeWordBus.onBargeIn = { notifyListeners("bargein", JSObject()) }
    }

    @PluginMethod
    fun start(call: PluginCall) {
        // A missing wakeModel keeps the previous value, but a missing threshold resets it to 0.5.
        call.getString("wakeModel")?.let { WakeWordService.wakeModel = it }
        WakeWordService.threshold = call.getFloat("threshold") ?: 0.5f
        val i = Intent(context, WakeWordService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(i)
        } else {
            context.startService(i)
        }
        call.resolve()
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        context.stopService(Intent(context, WakeWordService::class.java))
        call.resolve()
    }

    // Возобновить прослушку wake-word.
    @PluginMethod
    fun resume(call: PluginCall) {
        WakeWordBus.resume?.invoke()
        call.resolve()
    }

    // Старт/стоп barge-in мониторинга.
    @PluginMethod
    fun startBargeIn(call: PluginCall) {
        WakeWordBus.startBarge?.invoke()
        call.resolve()
    }

    @PluginMethod
    fun stopBargeIn(call: PluginCall) {
        WakeWordBus.stopBarge?.invoke()
        call.resolve()
    }

    @PluginMethod
    fun isRunning(call: PluginCall) {
        // Reports the bus flag that the service sets on each start command and clears in
        // onDestroy.
        call.resolve(JSObject().put("running", WakeWordBus.running))
    }
}
