/*
 * Ids come from the widget's data-class toString, so widgets with equal fields share one id and
 * one placeholder entry.
 */
package markdown.inline

import model.InlineWidget

/**
 * The id of an inline widget's placeholder. Equal widgets get equal ids.
 */
data class LayoutId(val value: String) {
    companion object {
        fun ofSource(widget: InlineWidget): LayoutId = LayoutId(widget.toString())
    }
}
