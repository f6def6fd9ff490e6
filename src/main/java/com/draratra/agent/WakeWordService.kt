/*
 * Runs microphone wake-word detection as a foreground service and hands its controls to JavaScript
 * as lambdas on WakeWordBus. Each start command shows the ongoing notification, starts a detector
 * if none is active, and reinstalls those lambdas. A detection discards the detector, lights the
 * screen and posts the JS event to the main thread, so listening stays off until resume is called.
 * The barge-in monitor switches audio mode while it runs and sets it back to normal when stopped.
 * onDestroy clears the running flag and stops the monitor as stopBargeIn does, then releases the
 * detector and wake lock.
 */
package com.draratra.agent

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat

// Foreground-служба. Держит OpenWakeWord и управляет barge-in мониторингом.
//  • По wake-word → пауза wake-детектора, пробуждение экрана и событие в JS.
//  • Barge-in монитор включает режим связи (MODE_IN_COMMUNICATION) и громкую связь;
//    при срабатывании JS получает событие onBargeIn.
class WakeWordService : Service() {

    /**
     * Non-null only while listening; null means paused or not yet started, which lets
     * startDetector build a new one.
     */
    private var detector: OpenWakeWord? = null
    private var barge: BargeMonitor? = null
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's Stop action delivers ACTION_STOP here, stopping the service instead
        // of starting detection.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        startForegroundCompat()
        startDetector()
        // Даём JS шину для управления прослушкой и barge-in.
        WakeWordBus.resume = { resumeListening() }
        WakeWordBus.startBarge = { startBargeMonitor() }
        WakeWordBus.stopBarge = { stopBargeMonitor() }
        WakeWordBus.running = true
        // START_STICKY lets the system recreate the service after it is killed; a null intent on
        // that restart falls through to normal startup.
        return START_STICKY
    }

    private fun startDetector() {
        // Keeps repeated start commands or resume calls from opening a second detector.
        if (detector != null) return
        val word = OpenWakeWord(applicationContext, wakeModel, threshold) {
            // The detector is stopped before JS hears about the detection, so no further
            // detections fire until resumeListening runs.
            pauseListening()
            acquireWake()
            Handler(mainLooper).post { WakeWordBus.onDetected?.invoke() }
        }
        word.start()
        detector = word
    }

    fun pauseListening() {
        try {
            detector?.stop()
            // Clearing the field is what lets resumeListening build a fresh detector; if stop
            // throws, the old instance stays and resume returns early.
            detector = null
        } catch (_: Exception) {}
    }

    fun resumeListening() {
        startDetector()
    }

    private fun startBargeMonitor() {
        // A second call while a monitor exists leaves the audio mode untouched.
        if (barge != null) return
        // Включаем режим связи и громкую связь
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        am.isSpeakerphoneOn = true
        val monitor = BargeMonitor(applicationContext) {
            Handler(mainLooper).post { WakeWordBus.onBargeIn?.invoke() }
        }
        monitor.start()
        barge = monitor
    }

    private fun stopBargeMonitor() {
        barge?.stop()
        barge = null
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Runs even when no monitor was active, so audio mode always ends up normal.
        am.mode = AudioManager.MODE_NORMAL
    }

    private fun acquireWake() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        @Suppress("DEPRECATION")
        val wl = pm.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "agent:wake"
        )
        // The lock releases itself after 8,000 ms; onDestroy releases it earlier if still held.
        wl.acquire(8_000)
        wakeLock = wl
    }

    private fun startForegroundCompat() {
        val stopIntent = Intent(this, WakeWordService::class.java).apply { action = ACTION_STOP }
        // Separate request codes 0 and 1 keep the stop and open PendingIntents apart.
        val stopPi = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE)
        val openPi = PendingIntent.getActivity(
            this, 1,
            packageManager.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE
        )
        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Агент слушает")
            .setContentText("Скажи ключевое слово, чтобы начать")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .setContentIntent(openPi)
            .addAction(0, "Стоп", stopPi)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            // Below API 29 no foreground service type is passed.
            startForeground(NOTIF_ID, notif)
        }
    }

    private fun createChannel() {
        // Notification channels exist only from API 26; older versions rely on the builder's
        // priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(
                CHANNEL_ID,
                "Голосовой агент",
                NotificationManager.IMPORTANCE_LOW
            ).apply { description = "Фоновая прослушка wake-word" }
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(ch)
        }
    }

    override fun onDestroy() {
        WakeWordBus.running = false
        // A stopped service takes no more calls from JavaScript.
        WakeWordBus.resume = null; WakeWordBus.startBarge = null; WakeWordBus.stopBarge = null
        if (barge != null) stopBargeMonitor()
        try { detector?.stop() } catch (_: Exception) {}
        detector = null
        // The isHeld check covers a lock that already timed out or was never acquired.
        if (wakeLock?.isHeld == true) wakeLock?.release()
        super.onDestroy()
    }

    companion object {
        const val CHANNEL_ID = "wakeword_channel"
        const val NOTIF_ID = 7701
        const val ACTION_STOP = "com.draratra.agent.STOP_WAKEWORD"

        /**
         * Written by the plugin and read only when a detector is created, so new values apply at
         * the next startDetector.
         */
        @Volatile var wakeModel: String = "agent.tflite"
        @Volatile var threshold: Float = 0.5f
    }
}
