/*
 * Lookup is by exact name; an unknown name gives null, and so does every name under the default
 * empty map.
 */
package directive

import androidx.compose.runtime.Composable
import payload.DirectiveData

/**
 * The composables that draw directives, by directive name.
 */
class TextLocale(private val renderers: Map<String, @Composable (DirectiveData) -> Unit> = emptyMap()) {
    fun rendererFor(name: String): (@Composable (DirectiveData) -> Unit)? = renderers[name]
}
