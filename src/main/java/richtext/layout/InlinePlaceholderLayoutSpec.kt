package richtext.layout

/**
 * Placeholder size already in pixels, with alternateText kept alongside.
 */
internal data class InlinePlaceholderLayoutSpec(
    val alternateText: String,
    val widthPx: Float,
    val heightPx: Float,
)
