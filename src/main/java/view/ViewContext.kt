/*
 * Carries the dark-theme flag that InlineCodeThemes reads to pick its palette.
 */
package view

data class ViewContext(val darkTheme: Boolean)
