/*
 * Registers WakeWordPlugin before super.onCreate builds the Capacitor bridge, so JavaScript calls
 * can reach the plugin.
 */
package com.draratra.agent

import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(WakeWordPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
