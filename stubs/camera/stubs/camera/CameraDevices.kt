// Stand-in for the camera hardware: two cameras registered with Robolectric's camera service.
package stubs.camera

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.util.Size
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** Registers camera "0" (back) and "1" (front): flash, 4x digital zoom, a 2560x1920 sensor. */
object CameraDevices {
    private val SIZES = listOf(Size(2560, 1920), Size(1920, 1080), Size(1280, 720), Size(640, 480))

    fun install(context: Context) {
        val manager = Shadow.extract<ShadowCameraManager>(context.getSystemService(CameraManager::class.java))
        // Unlike a real CameraManager, which reports each device's own characteristics, these two
        // cameras share one fixed set of sizes, formats and hardware level, and differ only in
        // lens facing and sensor orientation (back 90, front 270).
        manager.addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK, 90))
        manager.addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT, 270))
    }

    private fun characteristics(facing: Int, orientation: Int): CameraCharacteristics {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
        val streams = StreamConfigurationMapBuilder.newBuilder()
        // Internal formats: 33 BLOB carries JPEG, 35 YUV_420_888, 34 PRIVATE.
        for (format in listOf(33, ImageFormat.YUV_420_888, ImageFormat.PRIVATE)) {
            SIZES.forEach { streams.addOutputSize(format, it) }
        }
        shadow.set(CameraCharacteristics.LENS_FACING, facing)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation)
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 2560, 1920))
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build())
        return characteristics
    }
}
