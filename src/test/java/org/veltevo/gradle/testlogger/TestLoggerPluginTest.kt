/*
 * Tests the plugin by running the example build and searching its printed text, or by inspecting a
 * test task the plugin configured. example captures System.out for the run and restores it even
 * when main throws. It forces colour off so that ANSI codes do not break the substring checks.
 * Each test builds its own Build, but GradleVersion.running is global state and has to be
 * restored.
 */
package org.veltevo.gradle.testlogger

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.gradle.api.GradleException
import org.gradle.api.logging.configuration.ConsoleOutput.Plain
import org.gradle.api.logging.configuration.ConsoleOutput.Rich
import org.gradle.util.GradleVersion
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import standin.Build

/** What the example build prints, with colour off. */
fun example(vararg args: String): String {
    val out = ByteArrayOutputStream()
    val stdout = System.out
    System.setOut(PrintStream(out, true))
    try {
        // The forced colour setting comes first. Build.properties keeps the last value for each
        // key, so a later -Ptestlogger.color argument wins.
        example.main(arrayOf("-Ptestlogger.color=never", *args))
    } finally {
        System.setOut(stdout)
    }
    return out.toString()
}

/**
 * Each part must appear somewhere in the log, and the part itself is the assertion's failure
 * message.
 */
fun assertShows(log: String, vararg parts: String) = parts.forEach { assertTrue(it in log, it) }

class TestLoggerPluginTest {
    private fun testTask(build: Build) = build.project(":app").apply { apply("org.veltevo.test-logger") }.test()

    @Test
    fun `applied by id, it takes over test logging unless off`() {
        assertTrue(testTask(Build(emptyList())).run { events.isEmpty() && !showExceptions })
        assertFalse(testTask(Build(listOf("-Ptestlogger.enabled=false"))).events.isEmpty())
        // The environment variable disables the plugin too, even with its value in upper case.
        assertFalse(testTask(Build(emptyList(), mapOf("TESTLOGGER_ENABLED" to "FALSE"))).events.isEmpty())
    }

    @Test
    fun `a property overrides the extension, a bad one fails`() {
        // loads took 1500 ms, above the example's 1000 ms threshold, so it gets the mark. With the
        // property at 2000 the mark goes, which shows the property beats the extension.
        assertShows(example(), "loads (1.5s) ⚠\n")
        assertShows(example("-Ptestlogger.slowThreshold=2000"), "loads (1.5s)\n")
        // The bad value fails app:test, and Build.run prints that failure after the run.
        assertShows(example("-Ptestlogger.color=blue"), "FAILURE: Execution failed for task ':app:test': Invalid value 'blue' for testlogger.color")
    }

    @Test
    fun `an older Gradle is refused`() {
        // The version is lowered for this test only. The finally block restores it so that other
        // tests can still apply the plugin.
        GradleVersion.running = "8.13"
        try {
            assertShows(assertThrows<GradleException> { testTask(Build(emptyList())) }.message!!, "requires Gradle 8.14 or newer")
        } finally {
            GradleVersion.running = "8.14.3"
        }
    }

    @Test
    fun `colour rules`() = with(TestOutputStyle) {
        assertTrue(resolveColor(ColorMode.ALWAYS, Plain, "1", "dumb") && resolveColor(ColorMode.AUTO, Plain, "1", "dumb", "1"))
        assertFalse(resolveColor(ColorMode.NEVER, Rich, null, null, "1") || resolveColor(ColorMode.AUTO, Rich, "1", null))
        assertFalse(resolveColor(ColorMode.AUTO, Rich, null, "dumb") || resolveColor(ColorMode.AUTO, Plain, null, null))
        assertTrue(resolveColor(ColorMode.AUTO, Rich, "", "xterm"))
    }

    @Test
    fun `the build summary`() {
        // --continue lets lib run after app's failure. app's 6 passes are adds, both sums,
        // recalls, loads and migrates. The up-to-date integrationTest adds nothing to the summary,
        // so there are 2 tasks.
        assertShows(
            example("--continue").substringAfter("Test summary: 2 test tasks"), "app:test: 6 passed, 1 failed, 1 skipped\nlib:test: 1 passed",
            "Total: 7 passed, 1 failed, 1 skipped\n❌ com.example.CalculatorTest > divides (app:test)\n",
        )
    }

    @Test
    fun `an up-to-date test task gets a line unless quiet`() {
        // integrationTest is up-to-date, so it gets the no-tests line. The test expects
        // showOnlyFailures to suppress this line as well.
        assertShows(example("--continue"), "⏭️  lib :lib:integrationTest: no tests ran (UP-TO-DATE)\n")
        assertFalse("no tests ran" in example("--continue", "-Ptestlogger.showOnlyFailures=true"))
    }
}
