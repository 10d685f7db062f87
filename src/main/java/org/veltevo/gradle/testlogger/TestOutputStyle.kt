package org.veltevo.gradle.testlogger

import java.util.Locale
import java.util.Properties

import org.gradle.api.logging.configuration.ConsoleOutput

object TestOutputStyle {
    const val ANSI_GREEN = "\u001B[32m"
    const val ANSI_RED = "\u001B[31m"
    const val ANSI_YELLOW = "\u001B[33m"
    const val ANSI_CYAN = "\u001B[36m"
    const val ANSI_DIM = "\u001B[2m"
    const val ANSI_RESET = "\u001B[0m"

    /** Cursor erase-to-end-of-line. */
    const val CLEAR_TO_EOL = "\u001B[K"

    /**
     * Read once per JVM, so later changes to these variables are not seen.
     */
    private val useAscii: Boolean by lazy {
        useAsciiFor(
            osName = System.getProperty("os.name"),
            wtSession = System.getenv("WT_SESSION"),
            termProgram = System.getenv("TERM_PROGRAM"),
        )
    }

    /**
     * Whether global ANSI writes to stdout will actually render as color. False when there is no
     * console, no TERM and no CI environment variable.
     */
    val stdoutSupportsAnsi: Boolean by lazy {
        // Also computed once; System.console() is null when there is no interactive console.
        stdoutSupportsAnsiFor(
            hasConsole = System.console() != null,
            term = System.getenv("TERM"),
            ci = System.getenv("CI"),
        )
    }

    internal fun useAsciiFor(osName: String?, wtSession: String?, termProgram: String?): Boolean {
        // Locale.ROOT keeps the match independent of the default locale's case rules.
        val isWindows = osName?.lowercase(Locale.ROOT)?.contains("windows") == true
        return isWindows && wtSession == null && termProgram == null
    }

    // No console, no $TERM and not in CI (piped/redirected): raw escapes would appear literally in plain text.
    internal fun stdoutSupportsAnsiFor(hasConsole: Boolean, term: String?, ci: String?): Boolean =
        hasConsole || term != null || ci != null

    // Version read once from the plugin version properties resource. Null when unbuilt or tokenless.
    val pluginVersion: String? by lazy {
        val props = TestOutputStyle::class.java
            .getResourceAsStream("/org/veltevo/gradle/testlogger/version.properties")
            ?.use { Properties().apply { load(it) } }
        // A value starting with '$' counts as an unreplaced token and yields null, so the header
        // omits the version.
        props?.getProperty("version")?.takeIf { it.isNotBlank() && !it.startsWith("$") }
    }

    // Glyphs: emoji by default, ASCII fallback on Windows outside Windows Terminal and without TERM_PROGRAM.
    val PASSED get() = if (useAscii) "[OK]" else "✅"
    val FAILED get() = if (useAscii) "[FAIL]" else "❌"
    val SKIPPED get() = if (useAscii) "[SKIP]" else "\u23ED\uFE0F "
    val LINE_SINGLE get() = if (useAscii) "-" else "─"
    val LINE_DOUBLE get() = if (useAscii) "=" else "═"
    val SLOW get() = if (useAscii) "[!]" else "⚠"
    val VERY_SLOW get() = if (useAscii) "[!!]" else "⚠⚠"

    /**
     * Heading: plugin title + version and project name, then the task name.
     */
    fun header(projectName: String, taskName: String): String {
        // Missing parts are dropped, e.g. " Veltevo test-logger (test)" when both version and
        // project name are absent.
        val version = pluginVersion?.let { " $it" } ?: ""
        val project = if (projectName.isNotEmpty()) " · $projectName" else ""
        return " Veltevo test-logger$version$project ($taskName)"
    }

    /** Resolves color based on mode, ConsoleOutput, TERM and the NO_COLOR / FORCE_COLOR env vars */
    fun resolveColor(mode: ColorMode, console: ConsoleOutput, noColor: String?, term: String?, forceColor: String? = null): Boolean =
        when (mode) {
            ColorMode.ALWAYS -> true
            ColorMode.NEVER -> false
            ColorMode.AUTO -> when {
                // FORCE_COLOR wins over NO_COLOR.
                !forceColor.isNullOrEmpty() -> true
                !noColor.isNullOrEmpty() -> false
                // "dumb" only affects AUTO; ALWAYS still forces color.
                term == "dumb" -> false
                console == ConsoleOutput.Plain -> false
                else -> true
            }
        }

    // Duration is dim, yellow ⚠ (>= slowThreshold), red ⚠⚠ (>= verySlowThreshold).
    // Thresholds <= 0 disable marking.
    fun formatTime(millis: Long): String {
        // Examples: 999 gives "999ms", 1500 gives "1.5s", 12345 gives "12.3s". Locale.ROOT keeps a
        // dot as the decimal mark.
        return if (millis >= 1000) "${"%.1f".format(Locale.ROOT, millis / 1000.0)}s" else "${millis}ms"
    }

    /**
     * With the default thresholds of 0 the result is plain dim output with no marker.
     */
    fun formatDuration(millis: Long, slowThreshold: Long = 0, verySlowThreshold: Long = 0): String {
        val time = formatTime(millis)
        val (color, marker) = when {
            // Very slow is checked first, so a time past both thresholds gets only the red ⚠⚠.
            // With thresholds 2000 and 10000, 12000 gives "(12.0s) ⚠⚠".
            verySlowThreshold > 0 && millis >= verySlowThreshold -> ANSI_RED to " $VERY_SLOW"
            slowThreshold > 0 && millis >= slowThreshold -> ANSI_YELLOW to " $SLOW"
            else -> ANSI_DIM to ""
        }
        // The reset is added in every branch, including dim, so no color leaks into following
        // text.
        return "$color($time)$marker$ANSI_RESET"
    }

    // FQN with nested-class separators ($) shown as " > ", sanitized first.
    fun formatClassName(className: String): String {
        return TextSanitizer.sanitize(className).replace("$", " > ")
    }

    // One 2-space unit per nesting level, based on the raw FQN's $ separators.
    fun nestingIndent(className: String): String = "  ".repeat(className.count { it == '$' })
}
