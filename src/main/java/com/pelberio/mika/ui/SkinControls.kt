/*
 * The controls shown while a skin is active: whether the accent colour follows the image (its
 * hue is taken from the image's average colour) and a row that removes the skin.
 */
package com.pelberio.mika.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.SkinSpec
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.SkinImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Both rows report through onChange: the switch stores an image hue or clears it, and the remove
 * row calls onRemove and then hands back a SkinSpec built with its defaults.
 */
@Composable
internal fun ColumnScope.SkinControls(
    skin: SkinSpec,
    onChange: (SkinSpec) -> Unit,
    onRemove: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A non-null accentHue is what marks the accent as following the image, for both the switch
    // and the row click; turning on decodes the image before onChange fires, and turning off
    // passes null at once.
    val follow: (Boolean) -> Unit = { on ->
        scope.launch {
            // imageHue returns null for an unreadable or empty image, so switching on then stores
            // null and the switch shows off again.
            val hue = if (on) withContext(Dispatchers.IO) { imageHue(context) } else null
            onChange(skin.copy(accentHue = hue))
        }
    }
    // A tap on the row asks for the opposite of the current state: with no hue stored,
    // skin.accentHue == null is true, so it turns following on.
    ListRow(
        icon = null,
        title = tr(R.string.skin_accent_follows_image),
        onClick = { follow(skin.accentHue == null) },
        trailing = { MikaSwitch(checked = skin.accentHue != null, onCheckedChange = follow) },
    )
    ListRow(
        icon = null,
        title = tr(R.string.skin_remove_background),
        titleColor = MikaTheme.colors.bad,
        onClick = {
            onRemove()
            onChange(SkinSpec())
        },
    )
}

/** The hue of the image's average colour, read from a small sample; null when unreadable. */
private fun imageHue(context: Context): Float? {
    // inSampleSize 16 shrinks each side by 16, so a 4000×3000 image is summed as about 250×188
    // pixels.
    val options = BitmapFactory.Options().apply { inSampleSize = 16 }
    val bitmap = BitmapFactory.decodeFile(SkinImage.file(context).path, options) ?: return null
    // The sums are Longs, since each pixel adds up to 255 to each channel.
    var r = 0L
    var g = 0L
    var b = 0L
    val n = bitmap.width.toLong() * bitmap.height
    for (y in 0 until bitmap.height) for (x in 0 until bitmap.width) {
        val p = bitmap.getPixel(x, y)
        r += Color.red(p); g += Color.green(p); b += Color.blue(p)
    }
    // The pixels are no longer needed once the sums are taken.
    bitmap.recycle()
    // This guards the divisions below against an empty bitmap.
    if (n == 0L) return null
    val hsv = FloatArray(3)
    // Integer division gives each channel's average; sums of 2550, 1275 and 0 over 10 pixels give
    // (255, 127, 0), whose hue is about 30.
    Color.RGBToHSV((r / n).toInt(), (g / n).toInt(), (b / n).toInt(), hsv)
    // hsv[0] is the hue in degrees, from 0 up to but not including 360.
    return hsv[0]
}
