package richtext.layout

/**
 * One paragraph's inline elements, in the order that layoutInlineText wraps them.
 */
class InlineContent internal constructor(internal val elements: List<InlineElement>)
