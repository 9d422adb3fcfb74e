// Stand-in for the camera hardware: Robolectric shadows that let CameraX's camera2 sessions run and hand out frames.
package stubs.camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.media.Image
import android.media.ImageReader
import android.util.Size
import android.view.Surface
import androidx.exifinterface.media.ExifInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNativeImageReader
import org.robolectric.shadows.ShadowNativeSurface
import org.robolectric.shadows.TotalCaptureResultBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.io.File
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/** A preview Surface made from a SurfaceTexture has no native object here: it counts as valid until released. */
@Implements(value = Surface::class, callNativeMethodsByDefault = true, isInAndroidSdk = false)
class ShadowFrameSurface : ShadowNativeSurface() {
    @RealObject private lateinit var surface: Surface
    private var fromTexture = false
    @Volatile private var released = false

    @Implementation
    protected fun __constructor__(texture: SurfaceTexture) {
        fromTexture = true
        Shadow.invokeConstructor(Surface::class.java, surface, ClassParameter.from(SurfaceTexture::class.java, texture))
    }

    @Implementation
    protected fun isValid(): Boolean =
        (fromTexture && !released) || reflector(SurfaceReflector::class.java, surface).isValid()

    @Implementation
    override fun release() {
        released = true
        super.release()
    }

    @ForType(Surface::class)
    private interface SurfaceReflector {
        @Direct
        fun isValid(): Boolean
    }
}

/** A SurfaceTexture that keeps the buffer size its producer is given, as the native one does. */
@Implements(SurfaceTexture::class)
class ShadowFrameTexture {
    var bufferSize: Size? = null
        private set

    @Implementation
    protected fun setDefaultBufferSize(width: Int, height: Int) {
        // Only records the size for the test to read; the real SurfaceTexture passes it on as the
        // size of the buffers its producer gets.
        bufferSize = Size(width, height)
    }
}

/** A capture session that answers every request on a frame thread, like a camera at about 30 frames a second. */
@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class ShadowFrameSession {
    @RealObject private lateinit var session: CameraCaptureSessionImpl
    private val frames = Executors.newSingleThreadScheduledExecutor { Thread(it, "camera-frames").apply { isDaemon = true } }
    private val sequences = AtomicInteger()
    private val frameNumbers = AtomicLong()
    private var repeating: ScheduledFuture<*>? = null

    @Implementation
    protected fun setSingleRepeatingRequest(request: CaptureRequest, executor: Executor, callback: CaptureCallback): Int =
        setRepeatingBurstRequests(listOf(request), executor, callback)

    @Implementation
    protected fun setRepeatingBurstRequests(requests: List<CaptureRequest>, executor: Executor, callback: CaptureCallback): Int {
        val sequence = sequences.incrementAndGet()
        synchronized(this) {
            stopRepeating()
            repeating = frames.scheduleAtFixedRate({ requests.forEach { answer(it, executor, callback) } }, 0, 33, TimeUnit.MILLISECONDS)
        }
        return sequence
    }

    @Implementation
    protected fun captureSingleRequest(request: CaptureRequest, executor: Executor, callback: CaptureCallback): Int =
        captureBurstRequests(listOf(request), executor, callback)

    @Implementation
    protected fun captureBurstRequests(requests: List<CaptureRequest>, executor: Executor, callback: CaptureCallback): Int {
        val sequence = sequences.incrementAndGet()
        frames.execute {
            val last = requests.map { answer(it, executor, callback) }.last()
            executor.execute { callback.onCaptureSequenceCompleted(session, sequence, last) }
        }
        return sequence
    }

    @Implementation
    @Synchronized
    protected fun stopRepeating() {
        repeating?.cancel(false)
        repeating = null
    }

    @Implementation
    protected fun abortCaptures() = stopRepeating()

    @Implementation
    protected fun close() {
        stopRepeating()
        frames.shutdown()
        ReflectionHelpers.getField<CameraCaptureSession.StateCallback>(session, "mStateCallback").onClosed(session)
    }

    /** One frame: started, an image into each ImageReader target, then a result with 3A converged. */
    private fun answer(request: CaptureRequest, executor: Executor, callback: CaptureCallback): Long {
        val frame = frameNumbers.incrementAndGet()
        val timestamp = System.nanoTime()
        executor.execute { callback.onCaptureStarted(session, request, timestamp, frame) }
        val orientation = request.get(CaptureRequest.JPEG_ORIENTATION) ?: 0
        // Every ImageReader target gets a JPEG whatever format the reader was made for, and other
        // surfaces, such as the preview, get no frame; a real camera fills each target in its own
        // format.
        for (target in request.targets) {
            val reader = ReflectionHelpers.callInstanceMethod<ImageReader?>(Shadow.extract(target), "getContainerImageReader")
            reader?.let { Shadow.extract<ShadowFrameImageReader>(it).deliver(cameraId(), orientation, timestamp) }
        }
        // 3A is always reported as settled, whatever the request asks, whereas a real camera
        // reports the states it has actually reached.
        val result = TotalCaptureResultBuilder.newBuilder()
            .set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
            .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED)
            .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
            .set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED)
            .build()
        ReflectionHelpers.setField(CaptureResult::class.java, result, "mRequest", request)
        ReflectionHelpers.setField(CaptureResult::class.java, result, "mFrameNumber", frame)
        executor.execute { callback.onCaptureCompleted(session, request, result) }
        return frame
    }

    private fun cameraId(): String = session.device.id
}

/** An ImageReader whose images are the JPEG frames that [ShadowFrameSession] hands it. */
@Implements(value = ImageReader::class, callNativeMethodsByDefault = true, isInAndroidSdk = false)
class ShadowFrameImageReader : ShadowNativeImageReader() {
    @RealObject private lateinit var reader: ImageReader
    private val images = ConcurrentLinkedQueue<Image>()

    /**
     * Draws a frame of camera [cameraId] at the reader's size and announces it as the native side would. Like many
     * devices, it leaves the pixels as the sensor sees them and records the requested [orientation] in the EXIF data.
     */
    fun deliver(cameraId: String, orientation: Int, timestamp: Long) {
        val bitmap = Bitmap.createBitmap(reader.width, reader.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Back camera green, front camera purple; a white disc in the middle.
        canvas.drawColor(if (cameraId == "0") Color.rgb(30, 120, 60) else Color.rgb(110, 50, 140))
        canvas.drawCircle(bitmap.width / 2f, bitmap.height / 2f, bitmap.height / 4f, Paint().apply { color = Color.WHITE })
        val file = File.createTempFile("frame", ".jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(file).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
            rotate(orientation)
            saveAttributes()
        }
        val jpeg = file.readBytes().also { file.delete() }
        images.add(JpegImage(ByteBuffer.wrap(jpeg), reader.width, reader.height, timestamp))
        ReflectionHelpers.callStaticMethod<Unit>(
            ImageReader::class.java, "postEventFromNative", ClassParameter.from(Any::class.java, WeakReference(reader))
        )
    }

    @Implementation
    protected fun acquireNextImage(): Image? = images.poll()

    @Implementation
    protected fun acquireLatestImage(): Image? {
        var latest = images.poll() ?: return null
        while (true) {
            val next = images.poll() ?: return latest
            latest.close()
            latest = next
        }
    }

    private class JpegImage(private val data: ByteBuffer, private val width: Int, private val height: Int, private val time: Long) : Image() {
        init {
            mIsImageValid = true
        }

        override fun getFormat() = ImageFormat.JPEG
        override fun getWidth() = width
        override fun getHeight() = height
        override fun getTimestamp() = time
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer(): ByteBuffer = data
        })
        override fun close() {
            mIsImageValid = false
        }
    }
}
