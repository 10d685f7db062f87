/*
 * Removes terminal escape sequences and invisible control or formatting characters from text.
 */
package org.veltevo.gradle.testlogger

internal object TextSanitizer {
    private val ansiSequence = "(?:\u001B\\[|\u009B)[0-?]*[ -/]*[@-~]".toRegex()
    private val stringSequences = "(?:\u001B[\\]PX^_]|[\u0090\u0098\u009D-\u009F])[\\s\\S]*?(?:\u0007|\u001B\\\\|\u009C)".toRegex()
    private val otherEscape = "\u001B[ -/]*[0-~]".toRegex()
    private val controlCharacters = "[\u0000-\u0008\u000B-\u001F\u0080-\u009F]".toRegex()
    private val formatCharacters = "[\u061C\u200B-\u200F\u202A-\u202E\u2060-\u2064\u2066-\u2069\uFEFF]".toRegex()

    /**
     * Removes only control sequences that start with ESC [ or the single-character CSI form.
     */
    fun stripAnsi(text: String): String = ansiSequence.replace(text, "")

    fun sanitize(text: String): String {
        var sanitized = text
        // This step runs first because removing the ESC and terminator characters earlier would
        // leave the sequence's payload behind as plain text.
        sanitized = stringSequences.replace(sanitized, "")
        sanitized = stripAnsi(sanitized)
        sanitized = otherEscape.replace(sanitized, "")
        // Tab and line feed are kept.
        sanitized = controlCharacters.replace(sanitized, "")
        sanitized = formatCharacters.replace(sanitized, "")
        return sanitized
    }
}
