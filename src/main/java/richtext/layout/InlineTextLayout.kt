/*
 * Lays out text runs, inline placeholders and newlines into at most maxLines lines no wider than
 * maxWidthPx, and measures the widest word and the widest unwrapped line of the same content.
 * layoutInlineText walks the elements once and adds items to a pending line. flushLine emits,
 * sizes and resets that line whenever a newline comes or content no longer fits. Overflowing text
 * is split at the measurer's soft-wrap point or last fitting space, then trimmed to the exact
 * width by binary search. When nothing fits an empty line, it is cut to one code point. All
 * measuring uses single-line, unwrapped text.
 */
package richtext.layout

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import kotlin.math.ceil

fun layoutInlineText(
    annotated: InlineContent,
    constraints: TextStyle,
    density: Density,
    textContext: TextMeasurer,
    maxWidthPx: Float,
    maxLines: Int
): InlineTextBlock {
    // A non-positive line limit or width yields an empty block of zero height, and a negative
    // width is reported as 0.
    if (maxLines <= 0 || maxWidthPx <= 0f) {
        return InlineTextBlock(maxWidthPx.coerceAtLeast(0f), 0f, lines = emptyList())
    }

    // Text is measured without the style's line height. The line height enters only through
    // lineHeightPx, which flushLine uses as the minimum height of every line.
    val textOnlyConstraints = resetLineHeight(constraints)
    val lineHeightPx = resolveLineHeightPx(constraints, density)
    // Reference measurement used for lines that contain no text items.
    val baseHeight = textContext.measure(
        text = "Ag",
        style = textOnlyConstraints,
        softWrap = false,
        maxLines = 1,
        constraints = Constraints(maxWidth = Int.MAX_VALUE)
    )
    // The low 32 bits of size.packedValue are taken as the height, and measureText reads them the same way.
    val baseHeightPx =
        baseHeight.size.packedValue.and(0xFFFFFFFFL).toInt().toFloat()
    val baseline = baseHeight.firstBaseline

    val lines = mutableListOf<InlineFlowLine>()
    // State of the line being built. addTextItem and the inline-run branch append to it, and
    // flushLine emits it and resets it.
    var currentItems = mutableListOf<LineItem>()
    var currentWidth = 0f
    var currentHeight = 0f

    // Emits the collected items as one line, vertically centering the content within the line height.
    fun flushLine(forceEmit: Boolean) {
        // Only the final call passes false, so a trailing empty line is dropped, while a newline
        // always emits a line, even a blank one.
        if (!forceEmit && currentItems.isEmpty()) return
        val textItems = currentItems.filterIsInstance<LineItem.Text>()
        val maxAscent = textItems.maxOfOrNull { it.baselinePx } ?: baseline
        val maxDescent =
            textItems.maxOfOrNull { it.heightPx - it.baselinePx } ?: (baseHeightPx - baseline)
        val baseMaxHeight = maxAscent + maxDescent
        // A line is at least the resolved line height, the tallest item, and the tallest text
        // ascent plus the tallest text descent, with the reference measurement standing in when
        // there are no text items. Example: text baselines 12 and 10 with heights 16 and 15 give
        // ascent 12, descent 5 and content 17. With lineHeightPx 24 the line is 24, extraHeight is
        // 3.5 and the baseline is 15.5.
        val finalHeight = maxOf(lineHeightPx, maxOf(currentHeight, baseMaxHeight))
        val extraHeight = ((finalHeight - baseMaxHeight) / 2f).coerceAtLeast(0f)
        val baselinePx = extraHeight + maxAscent
        lines.add(
            InlineFlowLine(
                textStyle = textOnlyConstraints,
                lineWidthPx = currentWidth,
                lineHeightPx = finalHeight,
                baselinePx = baselinePx,
                textAlign = constraints.textAlign,
                items = currentItems.toList()
            )
        )
        currentItems = mutableListOf()
        currentWidth = 0f
        currentHeight = 0f
    }

    // Negative widths are clamped to zero both in the item and in the running width. sourceEnd
    // follows the text length and stays null when there is no source offset.
    fun addTextItem(
        text: AnnotatedString,
        metrics: MeasuredText,
        widthPx: Float,
        sourceStart: Int?
    ) {
        currentItems.add(
            LineItem.Text(
                text = text,
                widthPx = widthPx.coerceAtLeast(0f),
                heightPx = metrics.heightPx,
                baselinePx = metrics.baselinePx,
                sourceStart = sourceStart,
                sourceEnd = sourceStart?.plus(text.length)
            )
        )
        currentWidth += widthPx.coerceAtLeast(0f)
        currentHeight = maxOf(currentHeight, metrics.heightPx)
    }

    // Counts emitted lines and is incremented after every flushLine(true), so once it reaches
    // maxLines no further items are added.
    var lineIndex = 0

    for (element in annotated.elements) {
        if (lineIndex >= maxLines) break

        when (element) {
            is InlineElement.Newline -> {
                // Consecutive newlines each emit a line, and the empty ones get the reference
                // height.
                flushLine(true)
                lineIndex++
            }

            is InlineElement.InlineRun -> {
                val (runWidth, runHeight) = metricsPair(element.placeholder)
                // Placeholders with zero or negative width or height are skipped entirely and
                // leave no item.
                if (runWidth <= 0f || runHeight <= 0f) {
                    continue
                }
                // Wraps only when the line already has content, so a placeholder wider than
                // maxWidthPx on an empty line is placed anyway and that line is wider than the
                // limit.
                if (currentWidth > 0f && currentWidth + runWidth > maxWidthPx) {
                    flushLine(true)
                    lineIndex++
                }
                if (lineIndex >= maxLines) break
                currentItems.add(
                    LineItem.Inline(
                        runId = element.id,
                        widthPx = runWidth,
                        heightPx = runHeight,
                        placeholder = element.placeholder,
                        sourceStart = element.sourceStart,
                        sourceEnd = element.sourceEnd
                    )
                )
                currentWidth += runWidth
                currentHeight = maxOf(currentHeight, runHeight)
            }

            is InlineElement.TextRun -> {
                // Each pass places a piece of the remaining text and drops it, until the text is
                // used up or the line limit is reached. sourceStart tracks where remaining begins
                // in the source.
                var remaining = element.annotated
                var sourceStart = element.sourceStart
                while (remaining.length > 0 && lineIndex < maxLines) {
                    val metrics = measureText(remaining, textOnlyConstraints, textContext)
                    val metricsWidth = metrics.widthPx
                    val availableWidth = (maxWidthPx - currentWidth).coerceAtLeast(0f)

                    // Text that fits is added without flushing, so the next element continues on
                    // the same line.
                    if (metricsWidth <= availableWidth) {
                        addTextItem(remaining, metrics, metrics.widthPx, sourceStart)
                        break
                    }

                    // The line is already full, so start a new one and retry the same text with
                    // the whole width.
                    if (availableWidth <= 0f && currentItems.isNotEmpty()) {
                        flushLine(true)
                        lineIndex++
                        continue
                    }

                    // Yields the text up to the soft-wrap point, or up to just after the last
                    // space of the widest fitting prefix.
                    val split = splitFittingPart(
                        remaining,
                        textOnlyConstraints,
                        textContext,
                        availableWidth
                    )

                    if (split.first.length > 0) {
                        // findLineBreak rounds the width up, so the first part can be slightly
                        // wider than availableWidth, and this trims it to the exact width.
                        val accepted = prefixFittingWidth(
                            split.first,
                            textOnlyConstraints,
                            textContext,
                            availableWidth
                        )
                        if (accepted.length != 0) {
                            val acceptedMetrics =
                                measureText(accepted, textOnlyConstraints, textContext)
                            val acceptedWidth = acceptedMetrics.widthPx

                            addTextItem(accepted, acceptedMetrics, acceptedWidth, sourceStart)
                            flushLine(true)
                            lineIndex++

                            // Leading spaces of the next line are dropped but still counted in the source offset.
                            val consumed = accepted.length
                            val remainder = remaining.subSequence(consumed, remaining.length)
                            val leading = leadingSpaceCount(remainder)
                            if (sourceStart != null) {
                                sourceStart += consumed + leading
                            }
                            remaining = substringFrom(remainder, leading)
                            continue
                        }
                    }

                    // No fitting part was found: on a line with content, move to a fresh line and
                    // retry where the full width is available.
                    if (currentItems.isNotEmpty()) {
                        flushLine(true)
                        lineIndex++
                        continue
                    }

                    // Nothing fits on an empty line: force a single character (or surrogate pair) onto it.
                    val step = codePointLength(remaining.text)
                    val forced = remaining.subSequence(0, step)
                    val forcedMetrics = measureText(forced, textOnlyConstraints, textContext)
                    val forcedWidth = forcedMetrics.widthPx
                    addTextItem(forced, forcedMetrics, forcedWidth, sourceStart)
                    flushLine(true)
                    lineIndex++
                    if (sourceStart != null) {
                        sourceStart += step
                    }
                    remaining = remaining.subSequence(step, remaining.length)
                }
            }
        }
    }

    // lineIndex reaches maxLines only right after a flush, so in that case nothing is pending.
    if (lineIndex < maxLines) {
        flushLine(false)
    }

    val totalHeight = lines.sumOf { it.lineHeightPx.toDouble() }.toFloat()
    val firstBaseline = lines.firstOrNull()?.baselinePx
    // Offset of the last line's baseline from the block top, which is the heights of all earlier
    // lines plus its own baseline. Example: heights 24 and 24, then a last line with baseline 18,
    // give 66.
    val lastBaseline = lines.takeIf { it.isNotEmpty() }?.let { all ->
        var sum = 0f
        for (i in 0 until all.lastIndex) {
            sum += all[i].lineHeightPx
        }
        sum + all.last().baselinePx
    }
    // The block reports the full maxWidthPx as its width, not the widest line.
    return InlineTextBlock(
        widthPx = maxWidthPx,
        heightPx = totalHeight,
        firstBaselinePx = firstBaseline,
        lastBaselinePx = lastBaseline,
        lines = lines
    )
}

fun resetLineHeight(base: TextStyle): TextStyle {
    // An unspecified line height has a NaN value, so the style is returned as is. Otherwise a copy
    // with the line height unset is returned.
    if (base.lineHeight.value.isNaN()) return base
    return base.copy(lineHeight = TextUnit.Unspecified)
}

// Uses the explicit line height, else 1.5 times the font size, else zero.
fun resolveLineHeightPx(constraints: TextStyle, density: Density): Float {
    val fromLineHeight = constraints.lineHeight.value
    val lineHeightPx = fromLineHeight.takeUnless(Float::isNaN)
    val fromFontSize = constraints.fontSize.value
    val fallbackFont = fromFontSize.takeUnless(Float::isNaN)?.times(1.5f)
    val chosen = lineHeightPx ?: fallbackFont ?: 0f
    // Example: font size 16 with no line height gives 24 sp, which at font scale 1 and density 2
    // is 48 px.
    return with(density) { chosen.sp.toPx() }.coerceAtLeast(0f)
}

/**
 * Width and height of a placeholder's metrics, read by layoutInlineText and by both width
 * measurements.
 */
fun TextMetrics.toMetricsPair(): Pair<Float, Float> = widthPx to heightPx

private fun metricsPair(metrics: TextMetrics): Pair<Float, Float> =
    metrics.toMetricsPair()

private fun measureText(
    text: AnnotatedString,
    constraints: TextStyle,
    textContext: TextMeasurer
): MeasuredText {
    // Empty text is not measured and reports zero width, height and baseline.
    if (text.length == 0) {
        return MeasuredText(0f, 0f, 0f)
    }
    val metrics = textContext.measure(
        text = text,
        style = constraints,
        softWrap = false,
        maxLines = 1,
        constraints = Constraints(maxWidth = Int.MAX_VALUE)
    )
    // Width comes from the high 32 bits of the packed size.
    val widthPx = metrics.size.packedValue.shr(32).toInt().toFloat()
    val heightPx = metrics.size.packedValue.and(0xFFFFFFFFL).toInt().toFloat()
    return MeasuredText(
        widthPx = widthPx,
        heightPx = heightPx,
        baselinePx = metrics.firstBaseline
    )
}

/**
 * Returns the widest token or placeholder, rounded up to whole pixels. Newlines are ignored.
 */
fun measureMaxWordWidth(
    annotated: InlineContent,
    constraints: TextStyle,
    textContext: TextMeasurer
): Int {
    val textOnlyConstraints = resetLineHeight(constraints)
    var maxWord = 0f
    for (element in annotated.elements) {
        when (element) {
            is InlineElement.TextRun -> {
                val text = element.annotated.text
                // Splitting at whitespace boundaries keeps every whitespace character as its own
                // token, so the tokens join back into the text and the fold's running index stays
                // on each token's start. Whitespace tokens are measured too. Example: "ab cd"
                // gives tokens ab, space and cd at indexes 0, 2 and 3.
                text.split(whitespaceRegex).fold(0) { startIndex, word ->
                    if (word.isEmpty()) {
                        return@fold startIndex
                    }
                    // The styled slice is measured, so its span styles count toward the width.
                    val wordMetrics = measureText(
                        element.annotated.subSequence(startIndex, startIndex + word.length),
                        textOnlyConstraints,
                        textContext
                    )
                    maxWord = maxOf(maxWord, wordMetrics.widthPx)
                    startIndex + word.length
                }
            }
            is InlineElement.InlineRun -> {
                val (metricsWidth, _) = element.placeholder.toMetricsPair()
                maxWord = maxOf(maxWord, metricsWidth)
            }
            InlineElement.Newline -> Unit
        }
    }
    return ceil(maxWord).toInt()
}

/**
 * Returns the widest line the content would take with no wrapping, rounded up, by summing runs
 * between newlines. Example: runs of 30.2 and 40.5, a newline, then 50 give max(70.7, 50), so 71.
 */
fun measureMaxLineWidth(
    annotated: InlineContent,
    constraints: TextStyle,
    textContext: TextMeasurer
): Int {
    val textOnlyConstraints = resetLineHeight(constraints)
    var current = 0f
    var maxLine = 0f
    for (element in annotated.elements) {
        when (element) {
            is InlineElement.Newline -> {
                maxLine = maxOf(maxLine, current)
                current = 0f
            }
            is InlineElement.InlineRun -> {
                val (metricsWidth, _) = element.placeholder.toMetricsPair()
                current += metricsWidth
            }
            is InlineElement.TextRun -> {
                if (element.annotated.length != 0) {
                    val metrics = measureText(
                        element.annotated,
                        textOnlyConstraints,
                        textContext
                    )
                    current += metrics.widthPx
                }
            }
        }
    }
    // The run after the last newline is counted here.
    return ceil(maxOf(maxLine, current)).toInt()
}

// Longest prefix that fits the width, found by binary search without splitting surrogate pairs.
private fun prefixFittingWidth(
    text: AnnotatedString,
    constraints: TextStyle,
    textContext: TextMeasurer,
    maxWidthPx: Float
): AnnotatedString {
    // Empty text or no room returns an empty string.
    if (text.length == 0 || maxWidthPx <= 0f) {
        return AnnotatedString("")
    }
    val fullMetrics = textContext.measure(
        text = text,
        style = constraints,
        softWrap = false,
        maxLines = 1,
        constraints = Constraints(maxWidth = Int.MAX_VALUE)
    )
    val fullWidth = fullMetrics.size.packedValue.shr(32).toInt().toFloat()
    // A text that fits whole needs only this one measurement.
    if (fullWidth <= maxWidthPx) {
        return text
    }
    // lo starts at 1 because a zero-length prefix is already the default result, best = 0.
    var lo = 1
    var hi = text.length
    var best = 0
    while (lo <= hi) {
        val mid = codePointStart(text.text, (lo + hi) / 2)
        // Only a probe inside the first surrogate pair snaps to 0. Then hi becomes negative and
        // the search ends with the best found so far.
        if (mid <= 0) {
            hi = mid - 1
            continue
        }
        val metrics = textContext.measure(
            text = text.subSequence(0, mid),
            style = constraints,
            softWrap = false,
            maxLines = 1,
            constraints = Constraints(maxWidth = Int.MAX_VALUE)
        )
        val width = metrics.size.packedValue.shr(32).toInt().toFloat()
        if (width <= maxWidthPx) {
            best = mid
            // A mid snapped back below lo would leave lo where it was, so step past it.
            lo = maxOf(lo, mid) + 1
        } else {
            hi = mid - 1
        }
    }
    // Example: five characters of which three fit. Probe 3 fits, setting best to 3 and lo to 4.
    // Probe 4 does not fit, setting hi to 3. The first three characters are returned.
    return if (best <= 0) AnnotatedString("")
    else text.subSequence(0, codePointStart(text.text, best))
}

// Splits at the text layout's own line break, or else after the last whitespace of the longest fitting prefix.
private fun splitFittingPart(
    text: AnnotatedString,
    constraints: TextStyle,
    textContext: TextMeasurer,
    maxWidthPx: Float
): TextSplit {
    if (text.length == 0 || maxWidthPx <= 0f) {
        return TextSplit(AnnotatedString(""), text)
    }
    // The measurer's own wrap point is preferred, and the binary search below runs only when it
    // reports none.
    val breakAt = findLineBreak(text, constraints, textContext, maxWidthPx)
    if (breakAt != null) {
        return TextSplit(text.subSequence(0, breakAt), text.subSequence(breakAt, text.length))
    }
    val rawText = text.text
    var lo = 0
    var hi = rawText.length
    var best = 0
    while (lo <= hi) {
        // Searches lengths 0 to the full length for the longest prefix whose unwrapped width fits.
        val mid = (lo + hi).ushr(1)
        val metrics = textContext.measure(
            text = text.subSequence(0, mid),
            style = constraints,
            softWrap = false,
            maxLines = 1,
            constraints = Constraints(maxWidth = Int.MAX_VALUE)
        )
        val width = metrics.size.packedValue.shr(32).toInt().toFloat()
        if (width <= maxWidthPx) {
            best = mid
            lo = mid + 1
        } else {
            hi = mid - 1
        }
    }
    if (best <= 0) {
        return TextSplit(AnnotatedString(""), text)
    }
    // Cuts just after the last whitespace in the fitting prefix, keeping that whitespace in the
    // first part. If there is no whitespace, or the only one is at index 0, the cut stays at best.
    // Example: "hello world" with eight characters fitting gives "hello " and "world".
    var cut = best
    for (i in best - 1 downTo 0) {
        if (rawText[i].isWhitespace()) {
            if (i >= 1) cut = i + 1
            break
        }
    }
    return TextSplit(text.subSequence(0, cut), text.subSequence(cut, rawText.length))
}

// End offset of the first soft-wrapped line, or null if the text does not overflow the width.
private fun findLineBreak(
    text: AnnotatedString,
    constraints: TextStyle,
    textContext: TextMeasurer,
    maxWidthPx: Float
): Int? {
    // Rounded up to whole pixels and kept at least 1, since Constraints takes integers.
    val maxWidth = ceil(maxWidthPx).toInt().coerceAtLeast(1)
    val metrics = textContext.measure(
        text = text,
        style = constraints,
        softWrap = true,
        maxLines = 1,
        constraints = Constraints(maxWidth = maxWidth)
    )
    // A single line that neither overflows means the whole text fits.
    if (!metrics.didOverflowWidth && !metrics.didOverflowHeight) {
        return null
    }
    // The line end includes trailing whitespace, and offsets of 0 or the full length are treated
    // as no break.
    val offset = metrics.getLineEnd(0, false)
    return offset.takeIf {
        it > 0 && it < text.length
    }
}

/**
 * Counts leading whitespace but stops at a line feed, so a line feed is never dropped.
 */
private fun leadingSpaceCount(text: AnnotatedString): Int {
    val value = text.text
    var index = 0
    while (index < value.length && value[index].isWhitespace() && value[index] != '\n') {
        index++
    }
    return index
}

private fun substringFrom(text: AnnotatedString, startIndex: Int): AnnotatedString =
    if (startIndex == 0) text else text.subSequence(startIndex, text.length)

/**
 * Length of the first code point: 2 for a surrogate pair, otherwise 1, or 0 for an empty string.
 */
private fun codePointLength(text: String): Int {
    if (text.length >= 2 && Character.isHighSurrogate(text[0]) && Character.isLowSurrogate(text[1])) {
        return 2
    }
    return 1.coerceAtMost(text.length)
}

// Moves an index that falls inside a surrogate pair back to the pair's start.
private fun codePointStart(text: String, index: Int): Int {
    val clamped = index.coerceIn(0, text.length)
    if (clamped <= 0 || clamped >= text.length) {
        return clamped
    }
    val previous = text[clamped - 1]
    val next = text[clamped]
    return if (Character.isHighSurrogate(previous) && Character.isLowSurrogate(next)) {
        clamped - 1
    } else {
        clamped
    }
}

// The part of a text that fits the width, and the rest.
private typealias TextSplit = Pair<AnnotatedString, AnnotatedString>

/**
 * Size and first baseline of a single unwrapped line, in pixels.
 */
data class MeasuredText(
    val widthPx: Float,
    val heightPx: Float,
    val baselinePx: Float
)

/**
 * Matches the empty positions just before and just after each whitespace character.
 */
private val whitespaceRegex = "(?<=\\s)|(?=\\s)".toRegex()
