package com.draratra.agent

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor

/** Light voice-activity monitor used while TAO is speaking ("barge-in").
 *
 *  Records from the voice-communication source, attaches the device echo canceller and
 *  noise suppressor when they are available, and runs silero_vad.onnx on 512-sample frames
 *  with a (2,1,128) recurrent state and an sr tensor. Enough consecutive voiced frames
 *  fire onBargeIn once and end the monitoring thread. Any failure while starting prints
 *  the stack trace and stops the monitor.
 */
class BargeMonitor(
    private val ctx: Context,
    private val onBargeIn: () -> Unit
) {
    @Volatile private var running = false
    private var thread: Thread? = null
    private var env: OrtEnvironment? = null
    private var session: OrtSession? = null
    private var state = Array(2) { Array(1) { FloatArray(128) } }

    // Device echo canceller and noise suppressor on the recorder's audio session.
    private var aec: AcousticEchoCanceler? = null
    private var ns: NoiseSuppressor? = null
    private var record: AudioRecord? = null

    fun start() {
        if (running) return
        try {
            env = OrtEnvironment.getEnvironment()
            val bytes = ctx.assets.open("silero_vad.onnx").use { it.readBytes() }
            session = env!!.createSession(bytes, OrtSession.SessionOptions())

            val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            record = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, FRAME * 8))

            val sid = record!!.audioSessionId
            // Enable the echo canceller and noise suppressor only where the device offers them.
            if (AcousticEchoCanceler.isAvailable()) {
                aec = AcousticEchoCanceler.create(sid)?.also { it.enabled = true }
            }
            if (NoiseSuppressor.isAvailable()) {
                ns = NoiseSuppressor.create(sid)?.also { it.enabled = true }
            }

            record!!.startRecording()
            running = true

            thread = Thread {
                val pcm = ShortArray(FRAME)
                val audio = FloatArray(FRAME)
                var streak = 0
                var warmup = WARMUP_FRAMES
                while (running) {
                    var got = 0
                    while (got < FRAME && running) {
                        val n = record!!.read(pcm, got, FRAME - got)
                        if (n <= 0) break
                        got += n
                    }
                    // A short or failed read drops the partial frame and starts over, so the VAD
                    // only ever sees whole 512-sample frames.
                    if (got < FRAME) continue
                    // Scales int16 samples into [-1, 1); for example -32768 maps to -1.0 and 16384
                    // to 0.5.
                    for (i in 0 until FRAME) audio[i] = pcm[i] / 32768f
                    // Warmup frames are read and discarded before the VAD runs, so they never add
                    // to the streak or advance the recurrent state.
                    if (warmup > 0) { warmup--; continue } // ignore the first frames after recording starts
                    val p = runVad(audio)
                    if (p >= VOICE_THRESHOLD) {
                        // Only consecutive voiced frames count: four frames of 512 samples at 16
                        // kHz is 2048 samples, about 128 ms.
                        if (++streak >= NEEDED_FRAMES) {
                            // Clearing running before the callback keeps stop() from waiting on
                            // this thread, and the callback fires at most once per start().
                            running = false
                            onBargeIn()
                            return@Thread
                        }
                    } else streak = 0
                }
            }.also { it.isDaemon = true; it.start() }
        } catch (e: Exception) {
            e.printStackTrace()
            stop()
        }
    }

    private fun runVad(audio: FloatArray): Float {
        val e = env ?: return 0f
        val s = session ?: return 0f
        return try {
            // Each call builds new tensors from the current frame and closes them once the outputs
            // are read.
            val inputTensor = OnnxTensor.createTensor(e, java.nio.FloatBuffer.wrap(audio), longArrayOf(1, FRAME.toLong()))
            val srTensor = OnnxTensor.createTensor(e, java.nio.LongBuffer.wrap(longArrayOf(SAMPLE_RATE.toLong())), longArrayOf(1))
            val flat = FloatArray(2 * 1 * 128)
            var k = 0
            // Flattens the (2,1,128) state in row-major order, matching the shape given to the
            // state tensor.
            for (a in 0 until 2) for (d in 0 until 128) flat[k++] = state[a][0][d]
            val stateTensor = OnnxTensor.createTensor(e, java.nio.FloatBuffer.wrap(flat), longArrayOf(2, 1, 128))
            val out = s.run(mapOf("input" to inputTensor, "state" to stateTensor, "sr" to srTensor))
            val prob = (out[0].value as Array<FloatArray>)[0][0]
            // The returned state feeds the next frame, so frames must reach the model in recording
            // order.
            state = out[1].value as Array<Array<FloatArray>>
            inputTensor.close(); srTensor.close(); stateTensor.close(); out.close()
            prob
        } catch (e: Exception) { 0f }
    }

    fun stop() {
        running = false
        // The join waits at most 200 ms, and the release below still runs even if the thread is
        // blocked in read.
        try { thread?.join(200) } catch (e: Exception) {}
        thread = null
        // Stop and release the recorder, then the audio effects, then the VAD session.
        try { record?.stop(); record?.release() } catch (e: Exception) {}
        record = null
        aec?.release(); aec = null
        ns?.release(); ns = null
        try { session?.close() } catch (e: Exception) {}
        session = null
        // Resetting the recurrent state means the next start() does not carry context from an
        // earlier session.
        state = Array(2) { Array(1) { FloatArray(128) } }
    }

    private companion object {
        const val SAMPLE_RATE = 16000
        const val FRAME = 512            // samples per VAD frame
        const val VOICE_THRESHOLD = 0.6f // minimum speech probability for a voiced frame
        const val NEEDED_FRAMES = 4      // ~128 ms of consecutive voiced frames
        const val WARMUP_FRAMES = 8      // ~256 ms skipped after recording starts
    }
}
