/*
 * The size contract of a placeholder that LineItem.Inline stores.
 */
package richtext.layout

/**
 * A measured size in pixels.
 */
interface TextMetrics {
    val widthPx: Float
    val heightPx: Float
}
