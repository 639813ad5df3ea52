package textalign

import androidx.compose.ui.text.style.TextAlign

/**
 * Compares text alignments by their TextAlign codes.
 */
object TextAlignUtil {
    fun matches(align: Int, other: Int): Boolean = align == other

    object VerticalAlignments {
        fun left(): Int = TextAlign.Left.value

        fun right(): Int = TextAlign.Right.value

        fun center(): Int = TextAlign.Center.value

        fun justify(): Int = TextAlign.Justify.value

        fun start(): Int = TextAlign.Start.value

        fun end(): Int = TextAlign.End.value

        fun unspecified(): Int = TextAlign.Unspecified.value
    }
}
