/*
 * Groups a text's offset, pixel size and width range, with a helper that moves an offset
 * horizontally.
 */
package textbounds

import androidx.compose.ui.unit.IntSize

/**
 * Where a text sits: its offset, its size and its width limits in pixels.
 */
data class TextBounds(
    private val offset: Long,
    private val size: IntSize,
    private val minWidth: Int,
    private val maxWidth: Int,
) {
    fun offset(): Long = offset

    fun size(): IntSize = size

    fun minWidth(): Int = minWidth

    fun maxWidth(): Int = maxWidth
}

/**
 * toLong truncates toward zero, so 2.9 adds 2 and -2.9 adds -2.
 */
object OffsetOps {
    // Moves an offset by x pixels, dropping the fraction.
    fun offsetBy(offset: Long, x: Float): Long = offset + x.toLong()
}
