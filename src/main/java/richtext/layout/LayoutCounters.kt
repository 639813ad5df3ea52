package richtext.layout

/**
 * Counts cache requests and rebuilds of the layout cache.
 */
internal class LayoutCounters {
    /**
     * elementCount sums the elements of the inline models built.
     */
    var widgetRequestCount: Long = 0
    var widgetBuildCount: Long = 0
    var elementCount: Long = 0
    var lineRequestCount: Long = 0
    var lineBuildCount: Long = 0
}
