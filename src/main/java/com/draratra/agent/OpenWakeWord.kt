package com.draratra.agent

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.FileInputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import org.tensorflow.lite.Interpreter

/** openWakeWord-style wake word: a three-model pipeline run on the trained `agent.tflite`
 *  (melspectrogram + embedding model + wake-word classifier).
 *
 *  Preprocessing:
 *   1. chunk 1280 samples (80 ms)
 *   2. melspectrogram -> melFramesPerChunk frames of melBins, normalized as x/10 + 2
 *   3. every 8 new mel frames, run the embedding on the last embWindow mel frames
 *   4. embedding output dim D (e.g. 96)
 *   5. keep the last wwWindow embeddings, classifier score y[0] >= threshold,
 *      reported after 2 consecutive hits.
 *  The window, bin and embedding sizes are read from the loaded models.
 */
class OpenWakeWord(
    private val ctx: Context,
    private val wakeModel: String = "agent.tflite",
    private val threshold: Float = 0.5f,
    private val onDetected: () -> Unit
) {
    private companion object {
        const val SAMPLE_RATE = 16000
        const val CHUNK = 1280          // 80 ms
        const val MEL_STEP = 8          // step the embedding model every 8 mel frames
        const val MEL_DIV = 10f         // mel preprocessing: x/10 + 2
        const val MEL_ADD = 2f
        const val DETECT_STREAK = 2
    }

    @Volatile private var running = false
    private var thread: Thread? = null
    private var record: AudioRecord? = null
    private lateinit var melItp: Interpreter
    private lateinit var embItp: Interpreter
    private lateinit var wwItp: Interpreter

    // model dims; defaults are replaced by the loaded models' shapes in start()
    private var melFramesPerChunk = 5  // mel frames produced per chunk
    private var melBins = 32
    private var embWindow = 76         // embedding input W
    private var embDim = 96            // classifier input D
    private var wwWindow = 16          // embeddings kept

    // running buffers
    private val melBuffer = ArrayList<FloatArray>()
    private val embBuffer = ArrayDeque<FloatArray>()
    private var lastEmbAt = 0
    private var streak = 0

    fun start() {
        if (running) return
        val opt = Interpreter.Options().apply { setNumThreads(2) }
        melItp = Interpreter(loadAsset("melspectrogram.tflite"), opt)
        embItp = Interpreter(loadAsset("embedding_model.tflite"), opt)
        wwItp = Interpreter(loadAsset(wakeModel), opt)

        // Read the dimensions from the loaded models; the mel input is resized to one CHUNK.
        melItp.resizeInput(0, intArrayOf(1, CHUNK))
        melItp.allocateTensors()
        val melShape = melItp.getOutputTensor(0).shape()
        // The last two output dimensions give frames and bins, so either a [1,1,frames,bins] or a
        // [1,frames,bins] output shape works.
        melFramesPerChunk = melShape[melShape.size - 2]
        melBins = melShape[melShape.size - 1]

        // embedding input = [1, W, melBins, 1]; output = [1,1,1,D]
        embWindow = embItp.getInputTensor(0).shape()[1]
        // classifier input = [1, wwWindow, D]
        val wwShape = wwItp.getInputTensor(0).shape()
        // The classifier input is read as [1, wwWindow, D], so D must equal the embedding output
        // size.
        wwWindow = wwShape[1]; embDim = wwShape[2]

        // prime the embedding buffer with zero rows so classification can run immediately
        repeat(wwWindow) { embBuffer.addLast(FloatArray(embDim)) }

        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        record = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, CHUNK * 8))
        // A recorder that fails to start is released with the interpreters before the error goes on.
        try { record!!.startRecording() } catch (e: Exception) { record?.release(); stop(); throw e }
        running = true

        thread = Thread {
            val pcm = ShortArray(CHUNK)
            val audio = FloatArray(CHUNK)
            while (running) {
                var got = 0
                while (got < CHUNK && running) {
                    val n = record!!.read(pcm, got, CHUNK - got)
                    if (n <= 0) break; got += n
                }
                if (got < CHUNK) continue
                // Unlike the VAD path these samples are not scaled to [-1, 1); the mel model
                // receives raw int16 magnitudes.
                for (i in 0 until CHUNK) audio[i] = pcm[i].toFloat()  // raw int16 sample values
                step(audio)
            }
        }.also { it.isDaemon = true; it.start() }
    }

    private fun step(audio: FloatArray) {
        // melspectrogram -> output [1,1,frames,bins]
        val melIn = arrayOf(audio)                                  // [1,1280]
        val melOut = Array(1) { Array(1) { Array(melFramesPerChunk) { FloatArray(melBins) } } }
        // If the four-dimensional output fails, the chunk is run again into a three-dimensional
        // output buffer.
        try { melItp.run(melIn, melOut) } catch (e: Exception) { /* retry with a [1,frames,bins] output */
            val alt = Array(1) { Array(melFramesPerChunk) { FloatArray(melBins) } }; melItp.run(melIn, alt)
            for (f in 0 until melFramesPerChunk) melBuffer.add(normMel(alt[0][f]))
            afterMel(); return
        }
        for (f in 0 until melFramesPerChunk) melBuffer.add(normMel(melOut[0][0][f]))
        afterMel()
    }

    private fun normMel(frame: FloatArray): FloatArray =
        FloatArray(frame.size) { frame[it] / MEL_DIV + MEL_ADD }

    /** run the embedding model on the latest mel window, slide, and classify;
     *  then trim old mel frames. */
    private fun afterMel() {
        // step the embedding model every MEL_STEP (8) new mel frames once a full window is buffered
        while (melBuffer.size >= embWindow && melBuffer.size - lastEmbAt >= MEL_STEP) {
            // Uses the newest embWindow frames: with 76 required and 80 buffered, start is 4.
            val start = melBuffer.size - embWindow
            // embedding input [1, embWindow, melBins, 1]
            val embIn = Array(1) { Array(embWindow) { i ->
                Array(melBins) { b -> floatArrayOf(melBuffer[start + i][b]) } } }
            val embOut = Array(1) { Array(1) { Array(1) { FloatArray(embDim) } } }
            embItp.run(embIn, embOut)
            // Drops the oldest embedding before appending, keeping the classifier input at
            // wwWindow rows.
            embBuffer.removeFirst(); embBuffer.addLast(embOut[0][0][0])
            // lastEmbAt is a buffer index, so it has to move together with any frames trimmed from
            // the front.
            lastEmbAt = melBuffer.size
            classify()
        }
        // Trimming only once more than 32 extra frames are buffered avoids shifting the list on
        // every chunk; the trim leaves embWindow + 8 frames.
        if (melBuffer.size > embWindow + 32) {
            val drop = melBuffer.size - (embWindow + MEL_STEP)
            for (i in 0 until drop) melBuffer.removeAt(0)
            // Shifting lastEmbAt by the dropped count keeps the next-step distance unchanged; for
            // example 116 frames with window 76 drops 32.
            lastEmbAt -= drop
        }
    }

    private fun classify() {
        // classifier on the kept embeddings [1,wwWindow,D] -> y [1,1]
        val wwIn = Array(1) { Array(wwWindow) { i -> embBuffer[i] } } // list -> [1,wwWindow,D]
        val wwOut = Array(1) { FloatArray(1) }
        wwItp.run(wwIn, wwOut)
        val score = wwOut[0][0]
        // Two consecutive chunks scoring at least the threshold are needed, and the streak resets
        // after each detection so one utterance reports once.
        if (score >= threshold) { streak++; if (streak >= DETECT_STREAK) { streak = 0; onDetected() } }
        else streak = 0
    }

    fun stop() {
        running = false
        try { thread?.join(200) } catch (e: Exception) {}
        thread = null
        try { record?.stop(); record?.release() } catch (e: Exception) {}
        record = null
        // Emptying the embedding buffer is needed because start() primes it again with wwWindow
        // zero rows, which would otherwise double its size.
        melBuffer.clear(); embBuffer.clear(); lastEmbAt = 0
        try { melItp.close(); embItp.close(); wwItp.close() } catch (e: Exception) {}
    }

    private fun loadAsset(name: String): MappedByteBuffer =
        ctx.assets.openFd(name).use { afd -> FileInputStream(afd.fileDescriptor).channel.use { it.map(FileChannel.MapMode.READ_ONLY, afd.startOffset, afd.declaredLength) } }
}
