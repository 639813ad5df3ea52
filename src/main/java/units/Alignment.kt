package units

/**
 * The paragraph's writing direction, which start and end alignment follow.
 */
enum class Alignment {
    LTR,
    RTL,
}
