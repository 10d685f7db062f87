/*
 * Checks the text of app's test report from the example build: its layout, grouping of
 * parameterized tests, the two filters, the output modes, colour, sanitizing and class order. Most
 * checks are substring searches of the output, printed with colour off.
 */
package org.veltevo.gradle.testlogger

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class TestReporterTest {
    /**
     * Cuts at lib's header, which appears only when lib's tasks run, for example with --continue.
     */
    private fun appReport(vararg args: String) = example(*args).substringBefore("lib (test)")

    @Test
    fun `the report`() {
        // The 1.8s outside tests is the suite's 15300 ms minus 13500 ms of tests. The 15.3s is the
        // root suite's 15317 ms.
        assertShows(
            example(), TestOutputStyle.header("app", "test"), "com.example.DatabaseTest (+1.8s outside tests)\n  ✅ loads (1.5s) ⚠\n  ✅ migrates (12.0s) ⚠⚠\n",
            "  com.example.CalculatorTest > Memory\n    ✅ recalls (1ms)\n", "  ❌ divides (7ms)\n    java.lang.AssertionError: expected: <2> but was: <3>\n",
            "  ⏭️  rounds (0ms)\n", "❌ test: 6 passed, 1 failed, 1 skipped (15.3s)\n",
        )
        // Without --continue only app:test reports, which is fewer than two tasks, so there is no
        // summary. Reflection frames are filtered out of the stack trace.
        assertFalse("Test summary" in example() || "reflect." in example())
        // divides is the only test with an exception, so a limit of 1 leaves exactly one "at"
        // line.
        assertEquals(1, appReport("-Ptestlogger.maxStackTraceLines=1").lines().count { " at " in it })
    }

    @Test
    fun `parameterized tests grouped or not`() {
        // The two invocations take 3 and 2 ms, so the group shows 5ms.
        assertShows(example(), "  ✅ sums(int) [2 passed, 0 failed, 0 skipped] (5ms)\n")
        assertShows(example("-Ptestlogger.groupParameterizedTests=false"), "  ✅ sums(int)[1] (3ms)\n  ✅ sums(int)[2] (2ms)\n")
    }

    @Test
    fun `the two filters`() {
        val onlyFailures = appReport("-Ptestlogger.showOnlyFailures=true")
        val noIndividual = appReport("-Ptestlogger.showIndividualResults=false")
        // The class line right after the header rule shows that DatabaseTest and Memory, which
        // have no failures, were left out.
        assertShows(onlyFailures, "═\ncom.example.CalculatorTest\n  ❌ divides (7ms)\n")
        assertShows(noIndividual, "═\n❌ com.example.CalculatorTest > divides\n  java.lang.AssertionError")
        assertFalse("adds" in onlyFailures + noIndividual || "Database" in onlyFailures + noIndividual)
    }

    @Test
    fun `the three output modes`() {
        val shown = { mode: String -> listOf("| adding\n", "| dividing\n", "| by zero\n").filter { it in example("-Ptestlogger.showTestOutput=$mode") } }
        // In onfailure mode, only divides' stdout and stderr appear, and the passing test's
        // "adding" output does not.
        assertEquals(listOf("| dividing\n", "| by zero\n"), shown("onfailure"))
        // A mixed-case mode name is expected to be accepted.
        assertEquals(3, shown("Always").size)
        assertEquals(emptyList<String>(), shown("never"))
    }

    @Test
    fun `colour off and on`() {
        assertFalse("\u001B" in example())
        assertShows(example("-Ptestlogger.color=always"), "${TestOutputStyle.ANSI_GREEN}adds", "${TestOutputStyle.ANSI_RED}divides")
    }

    @Test
    fun `sanitizer patterns`() {
        // Each input surrounds control or escape sequences with a and b, and sanitize must remove
        // all of them.
        for (text in listOf("a\u001B[31;1mb", "a\u009B2Jb", "a\u001B]0;x\u0007b", "a\u001B]8;;x\u001B\\b", "a\u001BPq\u009Cb", "a\u001B(Bb", "a\u001B7b", "a\b\rb\u0085")) {
            assertEquals("ab", TextSanitizer.sanitize(text), text)
        }
        // Tab and newline survive sanitize.
        assertEquals("a\tb\nc", TextSanitizer.sanitize("a\tb\nc"))
        // stripAnsi removes only the escape sequence and keeps the carriage return.
        assertEquals("ab\r", TextSanitizer.stripAnsi("a\u001B[0mb\r"))
    }

    @Test
    fun `class order`() {
        val titles = appReport().lines().filter { it.trim().startsWith("com.") }
        // The expected order of class titles in app's report.
        assertEquals(listOf("com.example.DatabaseTest (+1.8s outside tests)", "  com.example.CalculatorTest > Memory", "com.example.CalculatorTest"), titles)
    }
}
