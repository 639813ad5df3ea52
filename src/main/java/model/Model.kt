/*
 * Defines the paragraph input that the layout and renderers read: a Document is an ordered list of
 * annotated text runs and elements wrapping an InlineWidget. Every type is a data class, so
 * equality and toString follow the fields, which LayoutId and the default cache id rely on.
 */
package model

import textbounds.TextBounds

/**
 * One child of a paragraph: a text run or an inline widget.
 */
interface SpanElement

data class TextRun(val text: String, val annotations: List<Annotation> = emptyList()) : SpanElement

/**
 * type names the markup, such as strong or link, and attributes carry its data, such as a link's
 * target.
 */
data class Annotation(val type: String, val attributes: Map<String, String> = emptyMap())

data class InlineWidgetElement(val widget: InlineWidget) : SpanElement

interface InlineWidget {
    // Null places the widget in the paragraph's bounds.
    fun bounds(): TextBounds? = null
}

data class TextNode(val text: String) : InlineWidget

data class SpoilerWidget(val plainText: String, val children: Document) : InlineWidget

data class InlineCodeWidget(val code: String) : InlineWidget

data class ImageWidget(
    val url: String,
    val alt: String,
    val title: String?,
    val width: Int?,
    val height: Int?,
    val attributes: Map<String, String> = emptyMap(),
) : InlineWidget

/**
 * A directive: its name, attributes and text content.
 */
data class TextSplit(val name: String, val attributes: Map<String, String>, val content: String) : InlineWidget

data class RubyText(val base: String, val annotation: String) : InlineWidget

/**
 * One paragraph. Without a given source, the children name it by their content.
 */
data class Document(
    val children: List<SpanElement>,
    private val source: Source = Source(children.toString(), 0),
) {
    /**
     * The default source id is the children's toString and its version is 0, so documents with
     * equal children share cache entries.
     */
    fun source(): Source = source
}

/**
 * The id and version under which a document's inline model is cached.
 */
data class Source(private val id: String, private val version: Long) {
    fun id(): String = id

    fun version(): Long = version
}
