package richtext.layout

/**
 * Counts cache requests and rebuilds of the layout cache.
 */
internal class LayoutCounters {
    /**
     * buildCount and wrapCount count requests; rebuildCount and flushCount count builds.
     */
    var buildCount: Long = 0
    var rebuildCount: Long = 0
    var heightCount: Long = 0
    var wrapCount: Long = 0
    var flushCount: Long = 0
}
