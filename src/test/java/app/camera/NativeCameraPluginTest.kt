package app.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import app.camera.example.Failure
import app.camera.example.FlutterHost
import app.camera.example.NotImplemented
import app.camera.example.plainJpeg
import io.flutter.view.TextureRegistry
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import stubs.camera.ShadowFrameTexture

/**
 * Native graphics mode makes Bitmap, Canvas and JPEG encoding produce real pixels, and every size
 * and pixel check here depends on that.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NativeCameraPluginTest {
    private val host = FlutterHost()
    private val back = mapOf("cameraId" to "0", "width" to 1280, "height" to 720)

    @After
    fun shutDownCameraX() {
        // get() waits until the shutdown has finished, so the next test's FlutterHost can
        // configure CameraX again from scratch.
        ProcessCameraProvider.shutdown().get()
    }

    /**
     * Each use reruns onAttachedToEngine on the same plugin, and watermark() does so on every
     * call.
     */
    private fun attached() = host.apply { attach() }

    private fun decode(answer: Any?): Bitmap = BitmapFactory.decodeByteArray(answer as ByteArray, 0, answer.size)

    private fun watermark(jpeg: ByteArray, vararg args: Pair<String, Any?>) =
        attached().call("addWatermark", mapOf("jpegBytes" to jpeg, *args))

    private fun assertFailure(code: String, answer: Any?) = assertEquals(code, (answer as Failure).code)

    /**
     * Alpha is ignored, and each of red, green and blue may differ by at most 11: an expected (40,
     * 110, 170) matches (45, 104, 171), whose gaps are 5, 6 and 1.
     */
    private fun isNear(expected: Int, actual: Int) =
        listOf(Color::red, Color::green, Color::blue).all { Math.abs(it(expected) - it(actual)) < 12 }

    // Attach and detach, getCameraCount, unknown methods

    @Test
    fun attachRegistersTheHandlerAndDetachRemovesIt() {
        assertSame(NotImplemented, host.call("getCameraCount"))
        host.attach()
        assertTrue(host.call("getCameraCount") is Int)
        host.detach()
        assertSame(NotImplemented, host.call("getCameraCount"))
    }

    @Test
    fun getCameraCountCountsTheCameras() {
        assertEquals(2, attached().call("getCameraCount"))
    }

    @Test
    fun unknownMethodAnswersNotImplemented() {
        assertSame(NotImplemented, attached().call("startRecording"))
    }

    // addWatermark

    @Test
    fun addWatermarkDrawsTheTextBoxAtThePosition() {
        val background = Color.rgb(40, 110, 170)
        val image = decode(watermark(plainJpeg(1080, 1440, background),
            "shooterName" to "Alex Example", "timestamp" to "2026-12-16 17:30:00", "relativeX" to 0.0, "relativeY" to 1.0))
        assertEquals(1080 to 1440, image.width to image.height)
        // Two primary lines: the box is 2 * 66 + 2 * 24 = 180 high at the bottom left, its text white.
        assertTrue(isNear(Color.rgb(29, 80, 124), image.getPixel(12, 1440 - 90)))
        // y = 1240 lies just above the box, whose top is at 1440 - 180 = 1260.
        assertTrue(isNear(background, image.getPixel(12, 1440 - 200)))
        // The point x = 1000, y = 1400 is in the box's rows but to its right, so the box does not
        // span the full width.
        assertTrue(isNear(background, image.getPixel(1000, 1400)))
        assertTrue((30 until 400).any { x -> (1260 until 1440).any { y -> isNear(Color.WHITE, image.getPixel(x, y)) } })
    }

    @Test
    fun addWatermarkCropsToTheAspectRatioAndKeepsTheSizeForAnUnknownOne() {
        val landscape = plainJpeg(1920, 1440)
        val sizes = listOf("3:4", "1:1", "9:16", "4:3").map { ratio ->
            decode(watermark(landscape, "shooterName" to "Alex", "aspectRatio" to ratio)).let { it.width to it.height }
        }
        // From 1920x1440 the height is kept and the width is cut: 3:4 gives 1440 * 3 / 4 = 1080,
        // 1:1 gives 1440 and 9:16 gives 1440 * 9 / 16 = 810; 4:3, which the test treats as
        // unknown, leaves 1920x1440.
        assertEquals(listOf(1080 to 1440, 1440 to 1440, 810 to 1440, 1920 to 1440), sizes)
        val square = decode(watermark(plainJpeg(1440, 1920), "shooterName" to "Alex", "aspectRatio" to "1:1"))
        // For a portrait input the width is kept and the height is cut instead, so 1440x1920 at
        // 1:1 becomes 1440x1440.
        assertEquals(1440 to 1440, square.width to square.height)
    }

    @Test
    fun addWatermarkWithoutTextStillReencodesTheCroppedImage() {
        val jpeg = plainJpeg(1920, 1440)
        val answer = watermark(jpeg, "aspectRatio" to "3:4")
        assertFalse(jpeg.contentEquals(answer as ByteArray))
        assertEquals(1080 to 1440, decode(answer).let { it.width to it.height })
    }

    @Test
    fun addWatermarkRejectsMissingBytesAndReturnsUndecodableBytesUnchanged() {
        assertFailure("INVALID_ARGUMENT", attached().call("addWatermark", mapOf("timestamp" to "now")))
        val notJpeg = byteArrayOf(1, 2, 3, 4)
        assertArrayEquals(notJpeg, watermark(notJpeg, "timestamp" to "now") as ByteArray)
    }

    @Test
    fun addWatermarkCutsCustomTextOver50Characters() {
        val jpeg = plainJpeg(1080, 1440)
        // Exactly 50 characters; the " east side" suffix adds ten more.
        val first50 = "Inspection of the north wall and the roof, level 3"
        val cut = watermark(jpeg, "customText" to first50 + " east side") as ByteArray
        // Sixty characters must give the same bytes as the first 50 plus "...", which relies on
        // the watermark's drawing and encoding being deterministic.
        assertArrayEquals(watermark(jpeg, "customText" to "$first50...") as ByteArray, cut)
        assertFalse(cut.contentEquals(watermark(jpeg, "customText" to first50) as ByteArray))
    }

    // The camera calls

    private fun assertCameraCallsNotInitialized() {
        for (method in listOf("takePicture", "switchCamera", "setZoom", "getZoomInfo")) {
            // Each call carries a zoomRatio, so setZoom fails for lack of a camera rather than for
            // a missing argument; the other methods ignore it.
            assertFailure("NOT_INITIALIZED", host.call(method, mapOf("zoomRatio" to 2.0)))
        }
    }

    @Test
    fun cameraCallsAnswerNotInitializedBeforeInitialize() {
        attached()
        assertCameraCallsNotInitialized()
    }

    @Test
    fun initializeAnswersATextureIdAndARepeatTheSameId() {
        val id = attached().call("initialize", back)
        assertTrue(id is Int)
        // The preview texture's buffers take the size CameraX chose: 640x480, the 4:3 size below 1280x720.
        val entry = ReflectionHelpers.getField<TextureRegistry.SurfaceTextureEntry>(host.plugin, "textureEntry")
        assertEquals(Size(640, 480), Shadow.extract<ShadowFrameTexture>(entry.surfaceTexture()).bufferSize)
        assertEquals(id, host.call("initialize", mapOf("cameraId" to "1", "width" to 640, "height" to 480)))
    }

    @Test
    fun takePictureAnswersAJpegOfTheBackCamerasFrame() {
        attached().call("initialize", back)
        val photo = decode(host.call("takePicture"))
        // The sensor is turned 90 degrees from the portrait display, so the upright photo is portrait.
        assertEquals(1920 to 2560, photo.width to photo.height)
        // The stand-in's back camera frame: green with a white disc in the middle.
        assertTrue(isNear(Color.rgb(30, 120, 60), photo.getPixel(10, 10)))
        assertTrue(isNear(Color.WHITE, photo.getPixel(photo.width / 2, photo.height / 2)))
    }

    @Test
    fun switchCameraBindsTheFrontCameraOnANewTexture() {
        val first = attached().call("initialize", back)
        val second = host.call("switchCamera")
        assertNotEquals(first, second)
        assertTrue(isNear(Color.rgb(110, 50, 140), decode(host.call("takePicture")).getPixel(10, 10)))
    }

    private fun torchState(selector: CameraSelector): Int? {
        val cameras = ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get().availableCameraInfos
        return selector.filter(cameras).single().torchState.value
    }

    @Test
    fun setFlashModeTurnsOnTheTorchAndRejectsOtherModes() {
        // A mode set before initialize, and kept over switchCamera, lights the camera that is bound.
        assertEquals(null, attached().call("setFlashMode", mapOf("mode" to "torch")))
        host.call("initialize", back)
        assertEquals(TorchState.ON, torchState(CameraSelector.DEFAULT_BACK_CAMERA))
        host.call("switchCamera")
        assertEquals(TorchState.ON, torchState(CameraSelector.DEFAULT_FRONT_CAMERA))
        assertEquals(null, host.call("setFlashMode", mapOf("mode" to "off")))
        assertEquals(TorchState.OFF, torchState(CameraSelector.DEFAULT_FRONT_CAMERA))
        assertFailure("INVALID_ARGUMENT", host.call("setFlashMode", mapOf("mode" to "strobe")))
    }

    private fun zoomAfter(ratio: Double): Any? {
        assertEquals(null, host.call("setZoom", mapOf("zoomRatio" to ratio)))
        // The zoom values come back as Floats, so the assertions compare with 2.5f rather than
        // 2.5.
        return (host.call("getZoomInfo") as Map<*, *>)["currentZoom"]
    }

    @Test
    fun setZoomSetsTheRatioClampedToOneAndTheMaximum() {
        attached().call("initialize", back)
        assertEquals(2.5f, zoomAfter(2.5))
        assertEquals(4f, zoomAfter(10.0))
        assertEquals(1f, zoomAfter(0.2))
    }

    @Test
    fun getZoomInfoAnswersTheCamerasRange() {
        attached().call("initialize", back)
        assertEquals(mapOf("minZoom" to 1f, "maxZoom" to 4f, "currentZoom" to 1f), host.call("getZoomInfo"))
    }

    @Test
    fun disposeReleasesTheCamera() {
        attached().call("initialize", back)
        assertEquals(null, host.call("dispose"))
        assertCameraCallsNotInitialized()
    }
}
