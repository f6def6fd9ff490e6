package com.draratra.agent

/** Process-wide holder for the wake-word and barge-in callbacks and state,
 *  shared between components through a plain static object. */
object WakeWordBus {
    /** Wake word detected. */
    var onDetected: (() -> Unit)? = null

    /** Barge-in detected. */
    var onBargeIn: (() -> Unit)? = null

    /** Whether wake-word capture is running. */
    var running: Boolean = false

    /** Starts barge-in monitoring. */
    var startBarge: (() -> Unit)? = null

    /** Stops barge-in monitoring. */
    var stopBarge: (() -> Unit)? = null

    /** Resumes listening. */
    var resume: (() -> Unit)? = null
}
