/*
 * Stand-in for TensorFlow Lite's Java Interpreter (org.tensorflow.lite), whose Android build has
 * no native code for the JVM: only the members that OpenWakeWord calls, over float32 tensors given
 * as nested float arrays. TFLite's own runtime does the work, through its C API as JavaCPP's
 * org.bytedeco:tensorflow-lite serves it.
 */
package org.tensorflow.lite

import java.nio.ByteBuffer
import org.bytedeco.javacpp.BytePointer
import org.bytedeco.javacpp.FloatPointer
import org.bytedeco.tensorflowlite.TfLiteTensor
import org.bytedeco.tensorflowlite.global.tensorflowlite.*

class Interpreter(model: ByteBuffer, options: Options) {

    class Options {
        internal var numThreads = -1

        fun setNumThreads(numThreads: Int): Options = apply { this.numThreads = numThreads }
    }

    class Tensor internal constructor(internal val tensor: TfLiteTensor) {
        fun shape(): IntArray = IntArray(TfLiteTensorNumDims(tensor)) { TfLiteTensorDim(tensor, it) }
    }

    // TFLite reads the model in place, so its bytes stay referenced until close.
    private val modelBytes = BytePointer(model)
    private val tfModel = TfLiteModelCreate(modelBytes, model.capacity().toLong())
        ?: throw IllegalArgumentException("not a TFLite model")
    private val tfOptions = TfLiteInterpreterOptionsCreate().also {
        TfLiteInterpreterOptionsSetNumThreads(it, options.numThreads)
    }
    private val interpreter = TfLiteInterpreterCreate(tfModel, tfOptions)
        ?: throw IllegalArgumentException("the model cannot be interpreted")
    // Tensors are allocated at the first run, after any resize, not here.
    private var allocated = false

    fun resizeInput(index: Int, dims: IntArray) {
        ok(TfLiteInterpreterResizeInputTensor(interpreter, index, dims, dims.size), "resize input $index")
        allocated = false
    }

    fun allocateTensors() {
        ok(TfLiteInterpreterAllocateTensors(interpreter), "allocate tensors")
        allocated = true
    }

    fun getInputTensor(index: Int) = Tensor(TfLiteInterpreterGetInputTensor(interpreter, index))

    fun getOutputTensor(index: Int) = Tensor(TfLiteInterpreterGetOutputTensor(interpreter, index))

    /** Runs input tensor 0 from [input] into output tensor 0, copied into [output]. */
    fun run(input: Any, output: Any) {
        if (!allocated) allocateTensors()
        val inTensor = getInputTensor(0)
        val outTensor = getOutputTensor(0)
        val values = FloatArray(size(inTensor, input))
        val result = FloatArray(size(outTensor, output))
        flatten(input, values, 0)
        FloatPointer(*values).use {
            ok(TfLiteTensorCopyFromBuffer(inTensor.tensor, it, 4L * values.size), "copy input")
        }
        ok(TfLiteInterpreterInvoke(interpreter), "invoke")
        FloatPointer(result.size.toLong()).use {
            ok(TfLiteTensorCopyToBuffer(outTensor.tensor, it, 4L * result.size), "copy output")
            it.get(result)
        }
        fill(output, result, 0)
    }

    fun close() {
        TfLiteInterpreterDelete(interpreter)
        TfLiteInterpreterOptionsDelete(tfOptions)
        TfLiteModelDelete(tfModel)
        modelBytes.close()
    }

    private fun ok(status: Int, what: String) {
        if (status != 0) throw IllegalStateException("TFLite failed to $what (status $status)")
    }

    /** The number of floats in [array], which must have the shape of [tensor]. */
    private fun size(tensor: Tensor, array: Any): Int {
        val shape = shapeOf(array)
        if (!shape.contentEquals(tensor.shape())) throw IllegalArgumentException(
            "array of shape ${shape.contentToString()} for a tensor of shape ${tensor.shape().contentToString()}")
        return shape.fold(1) { n, d -> n * d }
    }

    private fun shapeOf(array: Any?): IntArray = when (array) {
        is FloatArray -> intArrayOf(array.size)
        is Array<*> -> intArrayOf(array.size) + (array.firstOrNull()?.let { shapeOf(it) } ?: IntArray(0))
        else -> throw IllegalArgumentException("not a float array: $array")
    }

    private fun flatten(array: Any?, into: FloatArray, at: Int): Int = when (array) {
        is FloatArray -> { array.copyInto(into, at); at + array.size }
        else -> (array as Array<*>).fold(at) { i, row -> flatten(row, into, i) }
    }

    private fun fill(array: Any?, from: FloatArray, at: Int): Int = when (array) {
        is FloatArray -> { from.copyInto(array, 0, at, at + array.size); at + array.size }
        else -> (array as Array<*>).fold(at) { i, row -> fill(row, from, i) }
    }
}
