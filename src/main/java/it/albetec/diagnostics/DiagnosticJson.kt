package it.albetec.diagnostics

import java.util.Collections

object DiagnosticJson {
    /**
     * Compact JSON with keys in the map's own iteration order, so the same map always gives the
     * same text. Non-ASCII characters are written as they are; only quotes, backslashes and
     * control characters are escaped. Non-finite numbers and unsupported values throw.
     */
    @JvmStatic
    fun encode(map: Map<String, Any?>): String = StringBuilder().also { appendValue(it, map) }.toString()

    /**
     * Orders by the unsigned UTF-8 bytes of each string, which can differ from String.compareTo for
     * characters outside the Basic Multilingual Plane.
     */
    @JvmStatic
    fun compareUtf8(left: String, right: String): Int {
        val a = left.toByteArray(Charsets.UTF_8)
        val b = right.toByteArray(Charsets.UTF_8)
        for (index in 0 until minOf(a.size, b.size)) {
            val difference = (a[index].toInt() and 0xff) - (b[index].toInt() and 0xff)
            if (difference != 0) return difference
        }
        return a.size - b.size
    }

    /**
     * A deep, read-only copy: nested maps, lists and arrays are copied too, keeping their order,
     * so later changes to the caller's objects do not reach the copy.
     */
    @JvmStatic
    fun freezeMap(map: Map<String, Any?>): Map<String, Any?> {
        val copy = LinkedHashMap<String, Any?>()
        map.forEach { (key, value) -> copy[key] = freezeValue(value) }
        return Collections.unmodifiableMap(copy)
    }

    private fun freezeValue(value: Any?): Any? = when (value) {
        is Map<*, *> -> {
            val copy = LinkedHashMap<Any?, Any?>()
            value.forEach { (key, child) -> copy[key] = freezeValue(child) }
            Collections.unmodifiableMap(copy)
        }
        is Iterable<*> -> Collections.unmodifiableList(value.map { freezeValue(it) })
        is Array<*> -> Collections.unmodifiableList(value.map { freezeValue(it) })
        else -> value
    }

    private fun appendValue(output: StringBuilder, value: Any?) {
        when (value) {
            null -> output.append("null")
            is Boolean -> output.append(value)
            is String -> appendString(output, value)
            is Double -> output.append(finite(value.isFinite(), value))
            is Float -> output.append(finite(value.isFinite(), value))
            is Number -> output.append(value.toString())
            is Map<*, *> -> {
                output.append('{')
                var first = true
                value.forEach { (key, child) ->
                    require(key is String) { "JSON object keys must be strings" }
                    if (!first) output.append(',')
                    first = false
                    appendString(output, key)
                    output.append(':')
                    appendValue(output, child)
                }
                output.append('}')
            }
            is Iterable<*> -> appendArray(output, value)
            is Array<*> -> appendArray(output, value.asIterable())
            else -> throw IllegalArgumentException("Unsupported JSON value: ${value.javaClass.name}")
        }
    }

    private fun appendArray(output: StringBuilder, values: Iterable<*>) {
        output.append('[')
        values.forEachIndexed { index, child ->
            if (index > 0) output.append(',')
            appendValue(output, child)
        }
        output.append(']')
    }

    private fun finite(isFinite: Boolean, value: Number): String {
        require(isFinite) { "Non-finite JSON number" }
        return value.toString()
    }

    private fun appendString(output: StringBuilder, value: String) {
        output.append('"')
        for (character in value) {
            when (character) {
                '"' -> output.append("\\\"")
                '\\' -> output.append("\\\\")
                '\n' -> output.append("\\n")
                '\r' -> output.append("\\r")
                '\t' -> output.append("\\t")
                '\b' -> output.append("\\b")
                '\u000c' -> output.append("\\f")
                else -> if (character < ' ') {
                    output.append("\\u").append(String.format("%04x", character.code))
                } else {
                    output.append(character)
                }
            }
        }
        output.append('"')
    }
}
