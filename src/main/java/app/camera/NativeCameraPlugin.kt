/*
 * Bridges a Flutter method channel to a CameraX camera, with onMethodCall routing each call to
 * initialization, capture, camera switching, flash, zoom, watermarking or disposal.
 * initializeCamera fetches the ProcessCameraProvider asynchronously, then startCamera creates a
 * Flutter surface texture, binds a preview drawing into it plus an ImageCapture to a lifecycle
 * owner held in RESUMED, and replies with the texture id. The camera, capture use case, texture
 * and lifecycle owner are shared mutable fields; capture, switching and zoom require a completed
 * initialize, and release clears them all. Most replies pass through markReplied so that
 * asynchronous callbacks and error paths answer a result at most once.
 */
package app.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.Log
import android.util.Size
import android.view.Surface

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry

import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.max
import kotlin.math.min

/**
 * Native camera plugin using CameraX.
 * Provides the camera preview through a Flutter texture.
 */
class NativeCameraPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Assigned in onAttachedToEngine; onDetachedFromEngine reads it, so attach must run first.
     */
    private lateinit var channel: MethodChannel
    private lateinit var textureRegistry: TextureRegistry
    /**
     * Application context, used for the camera service, the provider future and the main-thread
     * executor.
     */
    private lateinit var context: Context

    /**
     * Set in the provider future's listener; null before that and after release, which
     * switchCamera checks.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Returned by bindToLifecycle; zoom and torch go through its control and info, so both need a
     * bound camera.
     */
    private var camera: Camera? = null
    /**
     * Rebuilt on every startCamera, so each switch gets a fresh capture use case.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * Created once per initializeCamera; startCamera replies CAMERA_INIT_FAILED when it is null.
     */
    private var lifecycleOwner: CustomLifecycleOwner? = null

    private var textureEntry: TextureRegistry.SurfaceTextureEntry? = null
    /**
     * -1 means no texture; a new id is created on every bind, so Dart must use the id from the
     * latest reply.
     */
    private var textureId: Long = -1

    /**
     * Written only after a bind succeeds; switchCamera toggles against DEFAULT_BACK_CAMERA.
     */
    private var currentCameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    /**
     * Kept across rebinds because startCamera reapplies it after each bind.
     */
    private var flashMode: String = "off"
    /**
     * Requested preview size; overwritten by initialize arguments and reused on every later
     * switch.
     */
    private var previewWidth: Int = 1920
    private var previewHeight: Int = 1080
    /**
     * Counts every id CameraManager reports, once at attach; it is not refreshed later.
     */
    private var cameraCount: Int = 0

    /**
     * Last zoom ratio read back after setZoom; reported by getZoomInfo
     * when the camera has no zoom state.
     */
    private var currentZoomRatio: Float = 1.0f

    /** Whether the camera is bound and ready. */
    private val isInitialized = AtomicBoolean(false)

    /**
     * Per-result flags that prevent replying twice to the same result.
     * Uses AtomicBoolean for thread safety across camera callbacks.
     */
    private val repliedResults = Collections.synchronizedMap(WeakHashMap<MethodChannel.Result, AtomicBoolean>())

    /**
     * Registers the handler and stores the registry and context together, so no call reaches this
     * class before the fields it needs are set.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
        textureRegistry = binding.textureRegistry
        context = binding.applicationContext
        
        // Pre-compute camera count at startup for getCameraCount fast-path
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as android.hardware.camera2.CameraManager
        cameraCount = cameraManager.getCameraIdList().size
    }

    /**
     * Clears the handler before releasing, so no new call arrives while resources are torn down.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        release()
    }

    /**
     * Atomically marks a result as replied and returns whether it was
     * already replied to. Use before calling any result method to prevent
     * "Reply already submitted" exceptions.
     */
    private fun markReplied(result: MethodChannel.Result): Boolean {
        // The lock around getOrPut, and getAndSet, make check-and-set atomic. The first caller for a
        // result gets false and may reply, and every later caller gets true. Entries are weak, so
        // a result that is no longer held leaves the map.
        val flag = synchronized(repliedResults) { repliedResults.getOrPut(result) { AtomicBoolean(false) } }
        return flag.getAndSet(true)
    }

    /**
     * Each branch must reply exactly once. Exceptions thrown synchronously inside a branch become
     * CAMERA_ERROR; asynchronous failures are replied by their own callbacks.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "initialize" -> initializeCamera(call, result)
                "takePicture" -> {
                    // isInitialized is set only at the end of a successful startCamera, so the
                    // flag covers a completed bind.
                    if (!isInitialized.get() || imageCapture == null) {
                        result.error("NOT_INITIALIZED", "Camera not initialized. Call initialize() first.", null)
                    } else {
                        // The callback runs on the main executor, so JPEG encoding and rotation
                        // happen on the main thread.
                        imageCapture?.takePicture(
                            ContextCompat.getMainExecutor(context),
                            object : ImageCapture.OnImageCapturedCallback() {
                                override fun onCaptureSuccess(imageProxy: ImageProxy) {
                                    // Pixels are read before close, since the proxy's buffer must
                                    // not be used afterwards; closing returns the buffer to
                                    // CameraX.
                                    val jpegBytes = imageProxy.encodeJpeg()
                                    imageProxy.close()
                                    if (!markReplied(result)) {
                                        result.success(jpegBytes)
                                    }
                                }
                                override fun onError(exception: ImageCaptureException) {
                                    if (!markReplied(result)) {
                                        result.error("CAPTURE_FAILED", exception.message, null)
                                    }
                                }
                            }
                        )
                    }
                }
                "switchCamera" -> {
                    if (!isInitialized.get() || cameraProvider == null) {
                        result.error("NOT_INITIALIZED", "Camera not initialized. Call initialize() first.", null)
                    } else {
                        // Any selector not equal to DEFAULT_BACK_CAMERA, such as the front one,
                        // toggles back to the rear camera.
                        val newSelector = if (currentCameraSelector == CameraSelector.DEFAULT_BACK_CAMERA) {
                            CameraSelector.DEFAULT_FRONT_CAMERA
                        } else {
                            CameraSelector.DEFAULT_BACK_CAMERA
                        }
                        // startCamera replies with a new texture id, because it releases the old
                        // texture and creates another.
                        startCamera(newSelector, result)
                    }
                }
                "setFlashMode" -> setFlashMode(call, result)
                "addWatermark" -> drawWatermark(call, result)
                "setZoom" -> setZoom(call, result)
                "getZoomInfo" -> getZoomInfo(result)
                "getCameraCount" -> {
                    // cameraCount is pre-computed in onAttachedToEngine
                    if (!markReplied(result)) {
                        result.success(cameraCount)
                    }
                }
                "dispose" -> {
                    // Works even when nothing was initialized, since release skips null fields and
                    // swallows its own errors.
                    release()
                    if (!markReplied(result)) {
                        result.success(null)
                    }
                }
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            if (!markReplied(result)) {
                // The trace id is the first eight hex digits of a random UUID; the full exception
                // goes only to the log and Dart sees just the id.
                val traceId = UUID.randomUUID().toString().take(8)
                Log.e("NativeCameraPlugin", "[$traceId] CAMERA_ERROR: ${e.message}", e)
                result.error("CAMERA_ERROR", "Camera operation failed. Trace ID: $traceId", null)
            }
        }
    }

    /**
     * A second call while initialized replies with the existing texture id and ignores its new
     * arguments. Otherwise the reply is deferred until the provider future completes and
     * startCamera answers.
     */
    private fun initializeCamera(call: MethodCall, result: MethodChannel.Result) {
        if (isInitialized.get()) {
            if (!markReplied(result)) {
                result.success(textureId.toInt())
            }
            return
        }

        // Only "1" selects the front camera; any other value, or none, selects the rear camera.
        val cameraId = call.argument<String>("cameraId") ?: "0"
        // Stored before startCamera runs because the preview's resolution strategy reads these
        // fields.
        previewWidth = call.argument<Int>("width") ?: 1920
        previewHeight = call.argument<Int>("height") ?: 1080

        // Set camera selector
        currentCameraSelector = if (cameraId == "1") {
            CameraSelector.DEFAULT_FRONT_CAMERA
        } else {
            CameraSelector.DEFAULT_BACK_CAMERA
        }

        // Create lifecycle owner
        val owner = CustomLifecycleOwner()
        // CameraX runs use cases only while the owner is at least STARTED, so the owner is pushed
        // straight to RESUMED without following any Activity.
        owner.lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        lifecycleOwner = owner

        // Init camera provider
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        // The listener runs on the main executor after the future completes, so get() returns at
        // once or throws; a thrown failure is replied as CAMERA_INIT_FAILED.
        cameraProviderFuture.addListener({
            try {
                cameraProvider = cameraProviderFuture.get()
                startCamera(currentCameraSelector, result)
            } catch (e: Exception) {
                if (!markReplied(result)) {
                    result.error("CAMERA_INIT_FAILED", e.message, null)
                }
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Start CameraX with a given selector.
     * Safe to call again after switchCamera — recreates SurfaceProvider and rebinds.
     */
    private fun startCamera(cameraSelector: CameraSelector, result: MethodChannel.Result) {
        try {
            val provider = cameraProvider
            if (provider == null) {
                if (!markReplied(result)) {
                    result.error("CAMERA_INIT_FAILED", "Camera provider not available", null)
                }
                return
            }

            // Unbind previous use cases (before releasing resources)
            provider.unbindAll()

            // Release existing texture
            try {
                // Release errors are ignored and the fields reset, so a later failure never leaves
                // a stale texture id behind.
                textureEntry?.release()
            } catch (_: Exception) {}
            textureEntry = null
            textureId = -1

            // Create new texture
            textureEntry = textureRegistry.createSurfaceTexture()
            textureId = textureEntry!!.id()

            // Build preview use case at the requested resolution, backed by the Flutter texture
            val preview = Preview.Builder()
                .setResolutionSelector(
                    ResolutionSelector.Builder()
                        .setResolutionStrategy(
                            ResolutionStrategy(
                                Size(previewWidth, previewHeight),
                                ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER
                            )
                        )
                        .build()
                )
                .build()
                .also { useCase ->
                    useCase.setSurfaceProvider { request ->
                        textureEntry!!.surfaceTexture().setDefaultBufferSize(request.resolution.width, request.resolution.height)
                        val surface = Surface(textureEntry!!.surfaceTexture())
                        request.provideSurface(
                            surface,
                            ContextCompat.getMainExecutor(context)
                        ) {
                            // Runs when CameraX stops using the surface, releasing the Surface
                            // wrapper created for this request.
                            surface.release()
                        }
                    }
                }

            // Build ImageCapture with a fixed 1920x1080 target resolution
            imageCapture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                .setTargetResolution(Size(1920, 1080))
                .build()

            // Bind to lifecycle with proper owner
            val owner = lifecycleOwner
            // Unreachable from switchCamera before initialize, but release clears the owner, so a
            // later call without initialize ends here.
            if (owner == null) {
                if (!markReplied(result)) {
                    result.error("CAMERA_INIT_FAILED", "Camera lifecycle not initialized.", null)
                }
                return
            }
            val boundImageCapture = imageCapture
            if (boundImageCapture == null) {
                if (!markReplied(result)) {
                    result.error("CAMERA_INIT_FAILED", "ImageCapture not initialized.", null)
                }
                return
            }
            // Binding both use cases in one call ties preview and capture to the same camera and
            // owner.
            camera = provider.bindToLifecycle(
                owner,
                cameraSelector,
                preview,
                boundImageCapture
            )

            // Apply flash mode once the new camera is bound, so its torch follows the mode
            applyFlashMode()

            // Recorded only after bind returns; if bind throws, the selector and flag keep their
            // earlier values.
            currentCameraSelector = cameraSelector
            isInitialized.set(true)

            if (!markReplied(result)) {
                result.success(textureId.toInt())
            }
        } catch (e: Exception) {
            if (!markReplied(result)) {
                val traceId = UUID.randomUUID().toString().take(8)
                Log.e("NativeCameraPlugin", "[$traceId] CAMERA_INIT_FAILED: ${e.message}", e)
                result.error("CAMERA_INIT_FAILED", "Camera initialization failed. Trace ID: $traceId", null)
            }
        }
    }

    /**
     * Set flash mode.
     * Also updates CameraControl for torch mode.
     */
    private fun setFlashMode(call: MethodCall, result: MethodChannel.Result) {
        // Missing mode defaults to "off"; any value outside the four names replies
        // INVALID_ARGUMENT and changes nothing.
        val mode = call.argument<String>("mode") ?: "off"
        if (mode !in setOf("auto", "on", "off", "torch")) {
            result.error("INVALID_ARGUMENT", "Invalid flash mode: $mode. Use: auto, on, off, torch", null)
            return
        }
        flashMode = mode
        // Applied now if use cases exist; otherwise the stored mode is applied at the next bind.
        applyFlashMode()
        if (!markReplied(result)) {
            result.success(null)
        }
    }

    /**
     * Apply flash mode to both ImageCapture and CameraControl.
     * Torch mode uses CameraControl for real-time flash.
     */
    private fun applyFlashMode() {
        val capture = imageCapture
        if (capture != null) {
            // Map string flashMode to CameraX integer constants
            val flashInt = when (flashMode) {
                "on" -> ImageCapture.FLASH_MODE_ON
                "off" -> ImageCapture.FLASH_MODE_OFF
                "auto" -> ImageCapture.FLASH_MODE_AUTO
                "torch" -> ImageCapture.FLASH_MODE_ON // ImageCapture doesn't support torch, CameraControl handles it
                else -> ImageCapture.FLASH_MODE_OFF
            }
            capture.flashMode = flashInt
        }
        
        // Torch mode: enable/disable via CameraControl
        camera?.cameraControl?.enableTorch(flashMode == "torch")
    }

    /**
     * Convert ImageProxy to JPEG bytes at quality 100, turned upright by its rotation degrees.
     */
    private fun ImageProxy.encodeJpeg(): ByteArray {
        val sensorBitmap = toBitmap()
        val rotation = Matrix().apply { postRotate(imageInfo.rotationDegrees.toFloat()) }
        val imageBitmap = Bitmap.createBitmap(sensorBitmap, 0, 0, sensorBitmap.width, sensorBitmap.height, rotation, true)
        val outputStream = java.io.ByteArrayOutputStream()
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
        imageBitmap.recycle()
        val result = outputStream.toByteArray()
        outputStream.close()
        return result
    }

    /**
     * Draws a text watermark onto a JPEG, optionally cropping it to an aspect ratio first.
     * The background box is sized to the text content.
     */
    private fun drawWatermark(call: MethodCall, result: MethodChannel.Result) {
        try {
            val jpegBytes = call.argument<ByteArray>("jpegBytes") ?: run {
                result.error("INVALID_ARGUMENT", "jpegBytes is required", null)
                return
            }
            val timestamp = call.argument<String>("timestamp") ?: ""
            val location = call.argument<String>("location")
            val customText = call.argument<String>("customText")
            val shooterName = call.argument<String>("shooterName")
            val posX = (call.argument<Double>("relativeX") ?: 0.0).toFloat()
            val posY = (call.argument<Double>("relativeY") ?: 1.0).toFloat()
            val aspectRatio = call.argument<String>("aspectRatio")
            val scaleFactor = (call.argument<Double>("scale") ?: 1.0).toFloat().coerceIn(0.5f, 2.0f)

            // Decode JPEG to a mutable RGB_565 bitmap
            val options = BitmapFactory.Options().apply {
                // RGB_565 uses half the memory of ARGB_8888 and drops alpha, which JPEG does not
                // keep; mutable is required for drawing with a Canvas.
                inPreferredConfig = Bitmap.Config.RGB_565
                inMutable = true
            }
            // Bytes that do not decode are returned unchanged as a success, not an error.
            val bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size, options)
                ?: run {
                    result.success(jpegBytes)
                    return
                }

            // Crop to aspect ratio if specified
            var croppedBitmap = bitmap
            // An unknown ratio string returns the same bitmap, and the identity check keeps it
            // from being recycled while still in use.
            if (aspectRatio != null) {
                val cropped = cropToAspectRatio(bitmap, aspectRatio)
                if (cropped !== bitmap) {
                    bitmap.recycle()
                }
                croppedBitmap = cropped
            }

            // Draw watermark
            val canvas = Canvas(croppedBitmap)
            // Sizes scale with width: at 1080 px wide the unit is 3, so with scaleFactor 1 the
            // padding is 30, corner radius 24, line height 66 and primary text 45 px.
            val scale = croppedBitmap.width / 360f // Base scale unit
            val padding = scale * 10f * scaleFactor
            val cornerRadius = scale * 8f * scaleFactor
            val lineHeight = scale * 22f * scaleFactor

            val textPaint = Paint().apply {
                color = Color.WHITE
                textSize = scale * 15f * scaleFactor
                isAntiAlias = true
                typeface = Typeface.DEFAULT_BOLD
            }
            val secondaryTextPaint = Paint().apply {
                // Alpha 179 of 255 is about 70 percent opaque white.
                color = Color.argb(179, 255, 255, 255)
                textSize = scale * 13f * scaleFactor
                isAntiAlias = true
                typeface = Typeface.DEFAULT
            }

            // Calculate background size based on actual text content
            val shooterNameWidth = if (shooterName.isNullOrEmpty()) 0f else textPaint.measureText(shooterName)
            val timestampWidth = if (timestamp.isNotEmpty()) textPaint.measureText(timestamp) else 0f
            // Only the shooter name and timestamp set this width, with scale*40 as a floor when
            // both are short or absent.
            val primaryTextWidth = max(shooterNameWidth, timestampWidth)
            val baseBoxWidth = scale * 40f * scaleFactor // Minimum box width
            val calculatedBoxWidth = max(primaryTextWidth, baseBoxWidth)
            
            // Text panel is limited to 85% of the image width minus padding
            val maxTextWidth = croppedBitmap.width * 0.85f - padding * 2f
            val boxWidth = min(calculatedBoxWidth, maxTextWidth)
            // Location lines may run 5 percent wider than the primary width, still within
            // maxTextWidth.
            val maxLocationWidth = min(calculatedBoxWidth * 1.05f, maxTextWidth)

            // Build lines list with wrapping for location and custom text
            val lines = mutableListOf<WatermarkLine>()
            if (!shooterName.isNullOrEmpty()) {
                lines.add(WatermarkLine(shooterName, textPaint, isPrimary = true))
            }
            if (timestamp.isNotEmpty()) {
                lines.add(WatermarkLine(timestamp, textPaint, isPrimary = true))
            }
            if (!location.isNullOrEmpty()) {
                val locationLines = wrapText(location, secondaryTextPaint, maxLocationWidth)
                locationLines.forEach { lines.add(WatermarkLine(it, secondaryTextPaint, isPrimary = false)) }
            }
            if (!customText.isNullOrEmpty()) {
                // Custom text is cut to 50 characters plus "..." and wrapped at boxWidth, which is
                // narrower than the location limit.
                val displayText = if (customText.length > 50) customText.substring(0, 50) + "..." else customText
                val wrappedLines = wrapText(displayText, secondaryTextPaint, boxWidth)
                wrappedLines.forEach { lines.add(WatermarkLine(it, secondaryTextPaint, isPrimary = false)) }
            }

            // With no text lines the image is returned cropped and re-encoded at quality 95, with
            // no box drawn.
            if (lines.isEmpty()) {
                val outputStream = java.io.ByteArrayOutputStream()
                croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream)
                result.success(outputStream.toByteArray())
                outputStream.close()
                croppedBitmap.recycle()
                return
            }

            // Box width follows the widest line, limited by the location width
            val widestLineWidth = lines.maxOf { it.paint.measureText(it.text) }
            val textWidth = min(widestLineWidth, maxLocationWidth)
            val actualBoxWidth = textWidth + padding * 2
            val textHeight = lines.size * lineHeight
            val boxHeight = textHeight + cornerRadius * 2

            // Free space left for the box inside the image
            val maxX = (croppedBitmap.width - actualBoxWidth).coerceAtLeast(0f)
            val maxY = (croppedBitmap.height - boxHeight).coerceAtLeast(0f)

            // Clamp drawing coordinate within image canvas boundary
            val boxX = (posX * maxX).coerceIn(0f, maxX)
            val boxY = (posY * maxY).coerceIn(0f, maxY)

            // Baseline of the last line; earlier lines are drawn upward from it
            val startTextY = boxY + cornerRadius + textHeight

            // Draw background with rounded corners
            val bgPaint = Paint().apply {
                // Alpha 70 of 255 gives a black background about 27 percent opaque.
                color = Color.argb(70, 0, 0, 0)
                isAntiAlias = true
            }
            // The same rectangle as actualBoxWidth by boxHeight, placed at boxX, boxY.
            val rect = RectF(
                boxX,
                boxY,
                boxX + padding + textWidth + padding,
                textHeight + boxY + cornerRadius * 2
            )
            canvas.drawRoundRect(
                rect,
                cornerRadius,
                cornerRadius,
                bgPaint
            )

            // Draw lines
            lines.forEachIndexed { index, line ->
                val textY = startTextY - (lines.size - 1 - index) * lineHeight
                canvas.drawText(line.text, boxX + padding, textY, line.paint)
            }

            // Encode back to JPEG
            val outputStream = java.io.ByteArrayOutputStream()
            // The watermarked image is encoded at quality 95, below the capture path's 100.
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream)
            val resultBytes = outputStream.toByteArray()
            outputStream.close()
            croppedBitmap.recycle()

            if (!markReplied(result)) {
                result.success(resultBytes)
            }
        } catch (e: Exception) {
            if (!markReplied(result)) {
                val traceId = UUID.randomUUID().toString().take(8)
                Log.e("NativeCameraPlugin", "[$traceId] WATERMARK_FAILED: ${e.message}", e)
                result.error("WATERMARK_FAILED", "Watermark rendering failed. Trace ID: $traceId", null)
            }
        }
    }

    /**
     * Split text into lines that fit within maxWidth.
     * Returns multiple lines if text exceeds the width limit.
     */
    private fun wrapText(text: String, paint: Paint, maxWidth: Float): List<String> {
        val lines = mutableListOf<String>()
        var remaining = text
        while (remaining.isNotEmpty()) {
            val breakIndex = paint.breakText(remaining, true, maxWidth, null)
            if (breakIndex == 0) {
                // Not even one character fits — keep the rest as one line
                lines.add(remaining)
                break
            }
            lines.add(remaining.substring(0, breakIndex))
            remaining = remaining.substring(breakIndex)
        }
        return lines
    }

    /**
     * Centre crop to width/height aspect: 3000x4000 with "1:1" keeps width 3000, height 3000 and
     * y=500; with "9:16" (0.5625) it keeps height 4000, width 2250 and x=375.
     */
    private fun cropToAspectRatio(
        bitmap: Bitmap,
        ratio: String
    ): Bitmap {
        val aspect = when (ratio) {
            "3:4" -> 0.75f
            "1:1" -> 1.0f
            "9:16" -> 0.5625f
            else -> return bitmap
        }

        val targetWidth: Int
        val targetHeight: Int

        if (bitmap.width.toFloat() / bitmap.height > aspect) {
            targetHeight = bitmap.height
            targetWidth = (targetHeight * aspect).toInt()
        } else {
            targetWidth = bitmap.width
            targetHeight = (targetWidth / aspect).toInt()
        }

        val x = (bitmap.width - targetWidth) / 2
        val y = (bitmap.height - targetHeight) / 2

        // Clamp crop dimensions before Bitmap.createBitmap
        return Bitmap.createBitmap(bitmap, maxOf(0, x), maxOf(0, y),
            minOf(targetWidth, bitmap.width - x),
            minOf(targetHeight, bitmap.height - y))
    }

    /**
     * Set the camera zoom ratio.
     * Clamps the requested ratio to 1.0 up to the camera's maximum zoom ratio.
     */
    private fun setZoom(call: MethodCall, result: MethodChannel.Result) {
        if (!isInitialized.get() || camera == null) {
            result.error("NOT_INITIALIZED", "Camera not initialized.", null)
            return
        }
        val newZoom = (call.argument<Double>("zoomRatio") ?: 1.0).toFloat()
        try {
            // Get max zoom ratio from camera, fallback to 1.0 if not available
            val maxZoom: Float = camera?.cameraInfo?.zoomState?.value?.maxZoomRatio ?: 1.0f
            camera?.cameraControl?.setZoomRatio(newZoom.coerceIn(1.0f, maxZoom))
            currentZoomRatio = camera?.cameraInfo?.zoomState?.value?.zoomRatio ?: newZoom
            if (!markReplied(result)) {
                result.success(null)
            }
        } catch (e: Exception) {
            if (!markReplied(result)) {
                result.error("ZOOM_ERROR", e.message, null)
            }
        }
    }

    /**
     * Return current camera zoom info: minZoom, maxZoom, currentZoom.
     */
    private fun getZoomInfo(result: MethodChannel.Result) {
        if (!isInitialized.get() || camera == null) {
            result.error("NOT_INITIALIZED", "Camera not initialized.", null)
            return
        }
        try {
            val zoomState = camera?.cameraInfo?.zoomState?.value
            val minZoom = zoomState?.minZoomRatio ?: 1.0f
            val maxZoom = zoomState?.maxZoomRatio ?: 1.0f
            val current = zoomState?.zoomRatio ?: currentZoomRatio
            val zoomInfo = mapOf(
                "minZoom" to minZoom,
                "maxZoom" to maxZoom,
                "currentZoom" to current
            )
            if (!markReplied(result)) {
                result.success(zoomInfo)
            }
        } catch (e: Exception) {
            if (!markReplied(result)) {
                result.error("ZOOM_ERROR", e.message, null)
            }
        }
    }

    /**
     * Releases camera resources and marks the lifecycle DESTROYED.
     */
    private fun release() {
        isInitialized.set(false)
        repliedResults.clear()
        try {
            cameraProvider?.unbindAll()
        } catch (_: Exception) {}

        camera = null
        imageCapture = null
        cameraProvider = null
        try {
            textureEntry?.release()
        } catch (_: Exception) {}
        textureEntry = null
        textureId = -1

        // Mark DESTROYED before dropping the lifecycle owner
        try {
            lifecycleOwner?.lifecycleRegistry?.currentState = Lifecycle.State.DESTROYED
        } catch (_: Exception) {}
        lifecycleOwner = null
    }

    /**
     * The name must match the channel the Dart side opens, or calls never reach this handler.
     */
    companion object {
        const val CHANNEL_NAME = "com.example.camera/native_camera"
    }
}
