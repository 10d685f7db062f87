package org.veltevo.gradle.testlogger

internal object TextSanitizer {
    private val ansiSequence = "".toRegex()
    private val stringSequences = "".toRegex()
    private val otherEscape = "".toRegex()
    private val controlCharacters = "".toRegex()
    private val formatCharacters = "[\u061C\u200B-\u200F\u202A-\u202E\u2060-\u2064\u2066-\u2069\uFEFF]".toRegex()

    fun stripAnsi(text: String): String = ansiSequence.replace(text, "")

    fun sanitize(text: String): String {
        var sanitized = text
        sanitized = stringSequences.replace(sanitized, "")
        sanitized = stripAnsi(sanitized)
        sanitized = otherEscape.replace(sanitized, "")
        sanitized = controlCharacters.replace(sanitized, "")
        sanitized = formatCharacters.replace(sanitized, "")
        return sanitized
    }
}
