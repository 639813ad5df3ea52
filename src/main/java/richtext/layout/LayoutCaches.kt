/*
 * Two memo tables that skip rebuilding the inline model and the wrapped lines when their inputs
 * repeat. Each keys a HashMap on a list of its inputs, so lookups depend on the inputs' equals and
 * hashCode. The line table matches models by identity, because WidgetLayout is a plain class.
 */
package richtext.layout

import androidx.compose.ui.text.TextStyle
import markdown.inline.WidgetLayout

/**
 * Inline models by layout key, source id, source version and constraints.
 */
internal class WidgetCache {
    /**
     * Nothing removes entries, so every distinct key stays for the cache's lifetime.
     */
    private val entries = HashMap<List<Any?>, WidgetLayout>()

    fun getOrBuild(
        key: LayoutKey,
        id: String,
        version: Long,
        constraints: TextStyle,
        build: () -> WidgetLayout,
    ): WidgetLayout = entries.getOrPut(listOf(key, id, version, constraints), build)
}

/**
 * Wrapped lines by inline model (by identity), layout key, minimum width, width, maxLines and constraints.
 */
internal class LineCache {
    private val entries = HashMap<List<Any?>, InlineTextBlock>()

    fun getOrBuild(
        widget: WidgetLayout,
        key: LayoutKey,
        minWidth: Int,
        w: Float,
        maxLines: Int,
        constraints: TextStyle,
        build: () -> InlineTextBlock,
    ): InlineTextBlock = entries.getOrPut(listOf(widget, key, minWidth, w, maxLines, constraints), build)

    fun clear() = entries.clear()
}
