/*
 * Rejects diagnostic data whose keys or strings match forbidden names or patterns, throwing
 * DiagnosticRedactionException rather than altering anything. validate walks each part of a
 * package input through scanValue, which recurses into maps, iterables and arrays and checks every
 * string and map key it reaches. Diagnostic fields get stricter rules: names must match
 * FIELD_NAME, and values must be scalar with no line feed. diagnosticText runs those same field
 * checks and then renders the fields as sorted key=value lines.
 */
package it.albetec.diagnostics

import java.util.Locale
import kotlin.math.abs

class DiagnosticRedactor {
    fun validate(input: DiagnosticPackageInput) {
        scanValue("metadata", input.metadata.toJsonMap(), allowRemovedFieldNames = false)
        input.events.forEachIndexed { index, event -> scanValue("events[$index]", event.toJsonMap(), allowRemovedFieldNames = false) }
        validateDiagnosticFields(input.diagnosticFields)
        scanValue("performance", input.performance, allowRemovedFieldNames = false)
        scanValue("moduleState", input.moduleState, allowRemovedFieldNames = false)
        input.targetState?.let { scanValue("targetState", it, allowRemovedFieldNames = false) }
        input.extraJsonFiles.forEach { (name, value) -> scanValue("extraJsonFiles.$name", value, allowRemovedFieldNames = false) }
        // Removed field names are only checked against FIELD_NAME, not against the forbidden key
        // list.
        input.removedFields.forEach { field ->
            if (!field.matches(FIELD_NAME)) fail("Invalid removed field name: $field")
        }
    }

    fun diagnosticText(fields: Map<String, Any?>): String {
        validateDiagnosticFields(fields)
        // Entries are ordered with DiagnosticJson.compareUtf8 on the key, and each line ends with
        // a line feed, so {a=null} renders as "a=none\n" and an empty map as a lone "\n".
        return fields.entries.sortedWith { left, right -> DiagnosticJson.compareUtf8(left.key, right.key) }
            .joinToString(separator = "\n", postfix = "\n") { (key, value) -> "$key=${scalarText(value)}" }
    }

    private fun validateDiagnosticFields(fields: Map<String, Any?>) {
        fields.entries.forEach { (key, value) ->
            if (!key.matches(FIELD_NAME)) fail("Invalid diagnostic field name: $key")
            scanKey("diagnosticFields.$key", key)
            when (value) {
                // Any number passes here; non-finite Float and Double values are rejected later,
                // by scalarText.
                null, is Boolean, is Byte, is Short, is Int, is Long, is Float, is Double -> Unit
                // diagnostic.txt is one key=value a line, so a line feed would start a new entry.
                is String -> if (value.contains('\n')) fail("LF is not allowed at diagnosticFields.$key") else scanString("diagnosticFields.$key", value)
                else -> fail("diagnostic.txt values must be scalar: $key")
            }
        }
    }

    /**
     * NaN and the infinities fail the abs(value) <= MAX_VALUE test, since every comparison with
     * NaN is false, so 1.5 prints as "1.5" but Double.NaN throws.
     */
    private fun scalarText(value: Any?): String = when (value) {
        null -> "none"
        is Float -> if (abs(value) <= Float.MAX_VALUE) value.toString() else fail("Non-finite diagnostic number")
        is Double -> if (abs(value) <= Double.MAX_VALUE) value.toString() else fail("Non-finite diagnostic number")
        else -> value.toString()
    }

    /**
     * The path grows as keys and indexes descend, e.g. events[0].name, so a failure message names
     * the offending element.
     */
    private fun scanValue(path: String, value: Any?, allowRemovedFieldNames: Boolean) {
        when (value) {
            null, is Boolean, is Number -> Unit
            is String -> scanString(path, value)
            is Map<*, *> -> value.forEach { (rawKey, child) ->
                val key = rawKey as? String ?: fail("Non-string key at $path")
                if (!allowRemovedFieldNames) scanKey("$path.$key", key)
                scanValue("$path.$key", child, allowRemovedFieldNames = false)
            }
            is Iterable<*> -> value.forEachIndexed { index, child -> scanValue("$path[$index]", child, allowRemovedFieldNames = false) }
            is Array<*> -> value.forEachIndexed { index, child -> scanValue("$path[$index]", child, allowRemovedFieldNames = false) }
            else -> fail("Unsupported value at $path: ${value.javaClass.name}")
        }
    }

    // Keys are lowercased and stripped to [a-z0-9] before matching, so "first_name" hits "firstname".
    private fun scanKey(path: String, key: String) {
        val normalized = key.lowercase(Locale.ROOT).replace(NON_ALPHANUMERIC, "")
        // Any substring match fails, so "user_email_hash" normalizes to "useremailhash" and is
        // rejected because it contains "email".
        if (FORBIDDEN_KEYS.any { forbidden -> normalized == forbidden || normalized.contains(forbidden) }) fail("Forbidden diagnostic key at $path")
    }

    private fun scanString(path: String, value: String) {
        // CR is refused in every scanned string, while LF is refused only in diagnostic field
        // values.
        if (value.contains('\r')) fail("CR is not allowed at $path")
        if (FORBIDDEN_PATTERNS.any { it.containsMatchIn(value) }) fail("Forbidden diagnostic content at $path")
    }

    /**
     * Returning Nothing lets fail sit in expression positions, such as the elvis in scanValue or a
     * branch of scalarText.
     */
    private fun fail(message: String): Nothing = throw DiagnosticRedactionException(message)

    private companion object {
        // A name must start with a letter and is at most 128 characters long.
        val FIELD_NAME = Regex("^[a-zA-Z][a-zA-Z0-9._-]{0,127}$")
        val NON_ALPHANUMERIC = Regex("[^a-z0-9]")
        val FORBIDDEN_KEYS = setOf(
            "authorization", "cookie", "password", "token", "fcmtoken", "playername", "eventname", "email",
            "phone", "address", "lastsaveduri", "mediastoreuri", "recordingfilename", "firstname", "lastname", "birthdate",
        )
        // Each pattern may match anywhere in the string, so one occurrence inside longer text is
        // enough to fail.
        val FORBIDDEN_PATTERNS = listOf(
            Regex("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}", RegexOption.IGNORE_CASE),
            Regex("\\bBearer\\s+\\S+", RegexOption.IGNORE_CASE),
            Regex("content://", RegexOption.IGNORE_CASE),
            Regex("\\.(?:mp4|mov|mkv|wav|mp3)\\b", RegexOption.IGNORE_CASE),
            Regex("(?:[A-Z]:\\\\Users\\\\|/data/user/|/home/)", RegexOption.IGNORE_CASE),
        )
    }
}
