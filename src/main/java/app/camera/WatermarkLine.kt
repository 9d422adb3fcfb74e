package app.camera

import android.graphics.Paint

/** One line of watermark text with the paint it is drawn in. */
class WatermarkLine(val text: String, val paint: Paint, val isPrimary: Boolean)
