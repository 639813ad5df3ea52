/*
 * Draws inline images at a fixed size taken from the params or TextDefaults. LocalImageRenderer
 * can supply a replacement drawer. DefaultImage decodes the named file with Skia, remembers the
 * bitmap per url, and otherwise shows a light grey box with the alt text.
 */
package theme

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import defaults.TextDefaults
import java.io.File
import java.net.URI

data class ImageParams(
    val url: String,
    val alt: String,
    val title: String?,
    val width: Int?,
    val height: Int?,
    val attributes: Map<String, String>,
)

/**
 * An image renderer that replaces DefaultImage where one is provided.
 */
val LocalImageRenderer = staticCompositionLocalOf<(@Composable (ImageParams, Modifier) -> Unit)?> { null }

/**
 * Draws the picture file that the url names (a path or a file: URL) at its dp size, or a grey box
 * with the alt text where the file can't be read.
 */
@Composable
fun DefaultImage(params: ImageParams) {
    // Width and height fall back independently, so an image with only width 40 gets 40 by 32 dp.
    val modifier = Modifier.size(
        params.width?.dp ?: TextDefaults.defaultImageWidth,
        params.height?.dp ?: TextDefaults.defaultImageHeight,
    )
    // Keyed by url only, so a file is read once per url and later changes to it are not picked up.
    val bitmap = remember(params.url) {
        // Any failure, from a bad URI to an unreadable or undecodable file, becomes null and leads
        // to the fallback box.
        runCatching {
            // file: URLs go through URI so escapes decode; anything else is read as a plain path.
            val file = if (params.url.startsWith("file:")) File(URI(params.url)) else File(params.url)
            org.jetbrains.skia.Image.makeFromEncoded(file.readBytes()).toComposeImageBitmap()
        }.getOrNull()
    }
    if (bitmap != null) {
        Image(bitmap, contentDescription = params.alt, modifier = modifier)
    } else {
        Box(modifier.background(Color.LightGray), contentAlignment = Alignment.Center) {
            BasicText(params.alt)
        }
    }
}
