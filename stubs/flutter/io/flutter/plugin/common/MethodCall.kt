// Stand-in for Flutter's embedding API (not served by any registry): only what the plugin and its host use.
package io.flutter.plugin.common

/** A method name with its arguments, a map as Flutter's standard codec delivers them. */
class MethodCall(val method: String, val arguments: Map<String, Any?>?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments?.get(key) as T?
}
