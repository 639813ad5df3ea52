/*
 * Hands a directive's name, attributes and content to its TextLocale renderer.
 */
package payload

data class DirectiveData(val name: String, val attributes: Map<String, String>, val content: String)
