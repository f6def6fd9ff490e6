/*
 * Drives the app end to end through its own loop. post hands a JSON message to the WebView's
 * androidBridge, and step advances the main looper one task at a time, keeping each evaluated
 * script as a parsed response and playing Android's service lifecycle. call and await join the
 * two, waiting until a callback id has a successful response. Each AudioRecord gets a Microphone
 * over whatever `microphone` holds when the recorder first reads, so tests set it before the calls
 * that create recorders. Recorders are told apart by audio source: VOICE_RECOGNITION for detectors
 * and VOICE_COMMUNICATION for monitors.
 */
package com.draratra.agent

import android.app.Notification
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Looper
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import java.util.concurrent.ConcurrentHashMap
import javax.sound.sampled.AudioSystem
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowPowerManager

/**
 * The app as its user runs it: Robolectric launches MainActivity, and each WakeWord call is the
 * JSON message that Capacitor's JavaScript posts to "androidBridge", answered in the WebView.
 * Android's part is played here: the service that the app starts or stops is started or
 * destroyed, and every AudioRecord hears [microphone]'s samples.
 */
@RunWith(RobolectricTestRunner::class)
class WakeWordAppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audio get() = app.getSystemService(AudioManager::class.java)!!
    private lateinit var webView: WebView
    private val scripts = mutableListOf<JSONObject>()
    /**
     * The shadow keeps only the last evaluated script, so this reference tells step whether a new
     * one has arrived.
     */
    private var lastScript: String? = null
    private var callbacks = 0
    /**
     * Null while no service runs; step sets and clears it, so tests read null as a finished stop.
     */
    private var service: ServiceController<WakeWordService>? = null
    /**
     * Raised for each delivered intent, so every startCommand gets a new start id.
     */
    private var startId = 0
    private var microphone = speech
    /**
     * Keyed by recorder; a recorder appears here only after its first read, which is why tests
     * await its arrival.
     */
    private val recorders = ConcurrentHashMap<AudioRecord, Microphone>()

    @Before
    fun launch() {
        // Robolectric asks the provider at each read: each AudioRecord keeps its own microphone.
        ShadowAudioRecord.setSourceProvider { record -> recorders.computeIfAbsent(record) { Microphone(microphone) } }
        // Runs the activity through setup and keeps the bridge's WebView, whose JavaScript
        // interface and evaluated scripts the helpers use.
        webView = Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge.webView
    }

    @After
    fun destroyService() {
        // Destroys a service left running; tests that stopped it have already set this to null.
        service?.destroy()
    }

    @Test
    fun openApp_callsReachThePlugin() {
        assertEquals(false, call("isRunning").getBoolean("running"))
    }

    @Test
    fun start_runsTheServiceInTheForegroundAndListens() {
        call("start", """{"wakeModel":"agent.tflite","threshold":0.5}""")

        assertEquals(true, call("isRunning").getBoolean("running"))
        // The shadow keeps the notification last passed to startForeground.
        val notification = shadowOf(service!!.get()).lastForegroundNotification
        assertEquals("Агент слушает", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Стоп", notification.actions.single().title)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // The detector appears only once it has read, so wait for it before checking its state.
        await { detectors().isNotEmpty() }
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, detectors().single().recordingState)
    }

    @Test
    fun wakeWord_firesOnlyOnThePhraseThenPausesAndWakesTheScreen() {
        val wakeword = post("addListener", """{"eventName":"wakeword"}""")
        call("start")

        await { answers(wakeword).isNotEmpty() }

        // Only "hey jarvis" fires, not the other speech before it.
        assertTrue(recorders.values.single().position > HEY_JARVIS_AT)
        // After the phrase the detector recorder is released, which is what pausing means here.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, detectors().single().state)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun resume_hearsThePhraseAgain() {
        val wakeword = post("addListener", """{"eventName":"wakeword"}""")
        call("start")
        await { answers(wakeword).isNotEmpty() }

        // Resume builds a fresh detector, which reads speech from the start again.
        call("resume")

        await { answers(wakeword).size == 2 }
        // Two detectors in all: the one released at the first event and the one built by resume.
        assertEquals(2, detectors().size)
    }

    @Test
    fun startBargeIn_speechGivesOneEventInCommunicationMode() {
        // Silence for start, then speech for the later monitor; a Microphone copies the samples
        // chosen when its recorder first reads.
        microphone = silence
        call("start")
        microphone = speech
        val bargein = post("addListener", """{"eventName":"bargein"}""")

        call("startBargeIn")

        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertTrue(audio.isSpeakerphoneOn)
        await { answers(bargein).isNotEmpty() }
        // Gives further bargein events a second to arrive before the count is checked.
        drain(1000)
        assertEquals(1, answers(bargein).size)
    }

    @Test
    fun stopBargeIn_stopsTheMonitorAndRestoresNormalMode() {
        microphone = silence
        call("start")
        call("startBargeIn")
        // The monitor must have read to be in recorders before it is stopped.
        await { monitors().isNotEmpty() }

        call("stopBargeIn")

        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertEquals(AudioRecord.STATE_UNINITIALIZED, monitors().single().state)
    }

    @Test
    fun stop_stopsTheServiceAndReleasesTheMicrophone() {
        microphone = silence
        call("start")
        call("startBargeIn")
        // Both the detector and the monitor have read, so both are checked for release below.
        await { recorders.size == 2 }
        assertEquals(true, call("isRunning").getBoolean("running"))

        call("stop")

        // Null means step saw the stop and destroyed the service.
        assertEquals(null, service)
        assertEquals(false, call("isRunning").getBoolean("running"))
        assertTrue(recorders.keys.all { it.state == AudioRecord.STATE_UNINITIALIZED })
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }

    @Test
    fun notificationStop_stopsTheService() {
        microphone = silence
        call("start")
        val notification = shadowOf(service!!.get()).lastForegroundNotification

        // Sends the notification's single action intent, as a user tapping Stop would.
        notification.actions.single().actionIntent.send()

        await { service == null }
        assertEquals(false, call("isRunning").getBoolean("running"))
    }

    @Test
    fun notificationTap_opensTheApp() {
        microphone = silence
        call("start")

        shadowOf(service!!.get()).lastForegroundNotification.contentIntent.send()

        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun callsWithNothingRunning_resolveAndDoNothing() {
        microphone = silence
        // With no service yet, each call must still resolve without creating a recorder.
        for (method in listOf("resume", "startBargeIn", "stopBargeIn")) call(method)
        call("start")
        await { detectors().isNotEmpty() }
        call("stop")
        for (method in listOf("resume", "startBargeIn", "stopBargeIn")) call(method)
        // Leaves time for any late recorder to appear before counting.
        drain(200)

        // Only the detector from start remains; nothing after stop built another.
        assertEquals(1, detectors().size)
        assertTrue(monitors().isEmpty())
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }

    @Test
    fun repeatedCalls_keepOneDetectorAndOneMonitor() {
        microphone = silence
        call("start", """{"wakeModel":"agent.tflite","threshold":0.8}""")
        // The threshold from the options is held in a companion field of the service.
        assertEquals(0.8f, WakeWordService.threshold)
        call("start")
        call("resume")
        call("startBargeIn")
        call("startBargeIn")
        // Gives the repeated calls time to create any extra recorders.
        drain(200)

        assertEquals(1, detectors().size)
        assertEquals(1, monitors().size)
        // Without options the threshold is back to 0.5.
        assertEquals(0.5f, WakeWordService.threshold)
    }

    @Test
    fun silence_firesNeither() {
        microphone = silence
        val wakeword = post("addListener", """{"eventName":"wakeword"}""")
        val bargein = post("addListener", """{"eventName":"bargein"}""")
        call("start")
        call("startBargeIn")

        // Waits until both recorders have read all of the silence, so neither missed any audio.
        await { recorders.size == 2 && recorders.values.all { it.position == silence.size } }
        drain(200)

        assertTrue(answers(wakeword).isEmpty() && answers(bargein).isEmpty())
    }

    private fun detectors() = recorders.keys.filter { it.audioSource == MediaRecorder.AudioSource.VOICE_RECOGNITION }

    private fun monitors() = recorders.keys.filter { it.audioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION }

    /** Posts a call as Capacitor's JavaScript does and returns its callback id. */
    private fun post(method: String, options: String = "{}"): String {
        // Ids count up from 1, so each call in a test has its own.
        val id = (++callbacks).toString()
        val bridge = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
        // The message has the fields Capacitor's JavaScript sends: callbackId, pluginId,
        // methodName and options.
        bridge.postMessage("""{"callbackId":"$id","pluginId":"WakeWord","methodName":"$method","options":$options}""")
        return id
    }

    /** Calls a method and returns the data that it resolves with. */
    private fun call(method: String, options: String = "{}"): JSONObject {
        val id = post(method, options)
        await { answers(id).isNotEmpty() }
        // Exactly one response is required and it must report success; a response without data
        // gives an empty object.
        return answers(id).single().also { assertTrue(it.getBoolean("success")) }.optJSONObject("data") ?: JSONObject()
    }

    private fun answers(callbackId: String) = scripts.filter { it.getString("callbackId") == callbackId }

    private fun await(done: () -> Boolean) {
        // A real-time limit of 60 seconds; past it, check fails with "timed out".
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            step()
        }
    }

    private fun drain(millis: Long) {
        val end = System.currentTimeMillis() + millis
        // Runs steps for the whole time even when nothing happens, so late events can still be
        // seen.
        while (System.currentTimeMillis() < end) step()
    }

    /**
     * Runs one task of the main looper, keeps each script that Capacitor evaluates in the WebView,
     * and starts, delivers to or destroys the service as Android would.
     */
    private fun step() {
        val looper = shadowOf(Looper.getMainLooper())
        // An idle looper sleeps 5 ms instead of spinning, letting other threads post work.
        if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        val script = shadowOf(webView).lastEvaluatedJavascript
        // Compared by reference, so the same evaluation seen at a later step is not added twice.
        if (script != null && script !== lastScript) {
            lastScript = script
            // Strips the fromNative( ... ) wrapper so the JSON response inside can be parsed.
            scripts += JSONObject(script.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
        }
        shadowOf(app).nextStartedService?.let { intent ->
            val started = service ?: Robolectric.buildService(WakeWordService::class.java, intent).create()
            service = started.withIntent(intent).startCommand(0, ++startId)
        }
        // The service ends on stopService from outside or on stopSelf from within.
        if (shadowOf(app).nextStoppedService != null || service?.let { shadowOf(it.get()).isStoppedBySelf } == true) {
            service?.destroy()
            service = null
        }
    }

    /** Plays [samples] once; then a read gives nothing, as a microphone with no data ready. */
    private class Microphone(private val samples: ShortArray) : ShadowAudioRecord.AudioRecordSource {
        @Volatile var position = 0

        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            // n falls to 0 once every sample has been played.
            val n = minOf(sizeInShorts, samples.size - position)
            // Sleeping on an empty read keeps a reading loop from spinning.
            if (n == 0) Thread.sleep(5)
            samples.copyInto(audioData, offsetInShorts, position, position + n)
            position += n
            return n
        }
    }

    private companion object {
        /** The sample where "hey jarvis" begins in speech.wav, after other speech. */
        const val HEY_JARVIS_AT = 117_000
        /**
         * 48,000 zero samples.
         */
        val silence = ShortArray(3 * 16_000)
        val speech: ShortArray = AudioSystem.getAudioInputStream(WakeWordAppTest::class.java.getResource("/speech.wav")).use {
            val bytes = it.readAllBytes()
            // Joins each pair of little-endian bytes into a 16-bit sample: the low byte is masked
            // to unsigned, the high byte keeps its sign, so bytes 0x34, 0x12 give 0x1234.
            ShortArray(bytes.size / 2) { i -> ((bytes[2 * i + 1].toInt() shl 8) or (bytes[2 * i].toInt() and 0xff)).toShort() }
        }
    }
}
