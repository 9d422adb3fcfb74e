package app.camera.example

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import androidx.camera.camera2.Camera2Config
import androidx.camera.lifecycle.ProcessCameraProvider
import app.camera.NativeCameraPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.camera.CameraDevices
import java.io.ByteArrayOutputStream
import java.io.File

/** An error answer: its code and message. */
data class Failure(val code: String, val message: String?)

/** The answer to a method that no handler knows. */
object NotImplemented {
    override fun toString() = "notImplemented"
}

/** Does the Flutter engine's part: binds the plugin and sends calls on its channel as a Flutter app would. */
class FlutterHost {
    private val messenger = BinaryMessenger()
    private val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger, TextureRegistry())
    val plugin = NativeCameraPlugin()

    init {
        // The device stand-in, and the CameraX backend that an app's merged manifest would name.
        CameraDevices.install(binding.applicationContext)
        // This has to run before the plugin first asks for the ProcessCameraProvider, which is why
        // it sits in init, ahead of any attach().
        ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig())
    }

    fun attach() = plugin.onAttachedToEngine(binding)
    fun detach() = plugin.onDetachedFromEngine(binding)

    /** Sends a call and runs the main looper until it is answered: the value, a [Failure] or [NotImplemented]. */
    fun call(method: String, args: Map<String, Any?>? = null): Any? {
        val answer = Answer()
        messenger.send(NativeCameraPlugin.CHANNEL_NAME, MethodCall(method, args), answer)
        // A call that is never answered fails after 20 seconds with the method's name instead of
        // hanging the run.
        val deadline = System.currentTimeMillis() + 20_000
        while (!answer.done) {
            check(System.currentTimeMillis() < deadline) { "$method was not answered" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return answer.value
    }

    private class Answer : MethodChannel.Result {
        /**
         * Volatile because reply() may run on a thread other than the one polling in call(); value
         * is written before done, so once the poller sees done it also sees value.
         */
        @Volatile var done = false
        var value: Any? = null

        override fun success(result: Any?) = reply(result)
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            reply(Failure(errorCode, errorMessage))
        override fun notImplemented() = reply(NotImplemented)

        private fun reply(answer: Any?) {
            // A second reply to the same call throws, so a plugin that answers twice fails the
            // run.
            check(!done) { "Reply already submitted" }
            value = answer
            done = true
        }
    }
}

/** A plain colour JPEG of the given size. */
fun plainJpeg(width: Int, height: Int, color: Int = Color.rgb(40, 110, 170)): ByteArray {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    // Even at quality 95 JPEG shifts colours slightly, so the tests compare pixels with a
    // tolerance rather than exactly.
    return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
}

/** The start: a Flutter app's calls sent to the plugin, each answer printed; JPEGs go to target/example/. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleApp {
    private val out = File("target/example").apply { mkdirs() }

    /**
     * Holds no jpegBytes; each addWatermark call adds them with +, which builds a new map and
     * leaves this one unchanged.
     */
    private val watermark = mapOf(
        "timestamp" to "2026-12-16 17:30:00",
        "location" to "12 Harbour Road, Portsmouth",
        "customText" to "Site inspection, north wall",
        "shooterName" to "Alex Example",
        "relativeX" to 0.05,
        "relativeY" to 0.95,
        "aspectRatio" to "3:4",
        "scale" to 1.0
    )

    @Test
    fun run() {
        val host = FlutterHost()
        host.attach()
        send(host, "getCameraCount")
        send(host, "takePicture")
        val back = mapOf("cameraId" to "0", "width" to 1280, "height" to 720)
        send(host, "initialize", back)
        send(host, "initialize", back)
        send(host, "setFlashMode", mapOf("mode" to "torch"))
        send(host, "setFlashMode", mapOf("mode" to "strobe"))
        send(host, "setZoom", mapOf("zoomRatio" to 2.5))
        send(host, "getZoomInfo")
        // photo has to be a ByteArray, because save() casts it and addWatermark sends it on as
        // jpegBytes.
        val photo = send(host, "takePicture")
        save("photo.jpg", photo)
        save("photo-watermarked.jpg", send(host, "addWatermark", watermark + ("jpegBytes" to photo)))
        send(host, "switchCamera")
        send(host, "getZoomInfo")
        send(host, "dispose")
        // After dispose the camera calls answer NOT_INITIALIZED, yet the addWatermark on the next
        // line still works because it needs no camera.
        send(host, "setZoom", mapOf("zoomRatio" to 2.0))
        save("watermarked.jpg", send(host, "addWatermark", watermark + ("jpegBytes" to plainJpeg(1920, 1440))))
        send(host, "startRecording")
        host.detach()
        println("detached")
    }

    private fun send(host: FlutterHost, method: String, args: Map<String, Any?>? = null): Any? =
        host.call(method, args).also { println("$method -> ${describe(it)}") }

    private fun describe(answer: Any?): String {
        if (answer !is ByteArray) return answer.toString()
        // With inJustDecodeBounds the decoder reads only the header and fills outWidth and
        // outHeight without allocating pixels; for bytes that are not an image both stay at -1,
        // giving for example "4 bytes, -1x-1".
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(answer, 0, answer.size, bounds)
        return "${answer.size} bytes, ${bounds.outWidth}x${bounds.outHeight}"
    }

    private fun save(name: String, answer: Any?) {
        val file = File(out, name)
        // A Failure answer makes this cast throw ClassCastException, which ends the run.
        file.writeBytes(answer as ByteArray)
        println("wrote ${file.path}")
    }
}
