// Stand-in for Flutter's embedding API (not served by any registry): only what the plugin and its host use.
package io.flutter.view

import android.graphics.SurfaceTexture
import java.util.concurrent.atomic.AtomicLong

/** Hands out textures backed by real SurfaceTextures, their ids counting up from 0. */
class TextureRegistry {
    private val nextId = AtomicLong(0)

    fun createSurfaceTexture(): SurfaceTextureEntry =
        SurfaceTextureEntry(nextId.getAndIncrement(), SurfaceTexture(0))

    class SurfaceTextureEntry(private val id: Long, private val texture: SurfaceTexture) {
        fun id(): Long = id
        fun surfaceTexture(): SurfaceTexture = texture
        fun release() = texture.release()
    }
}
