package org.veltevo.gradle.testlogger

/** The results of every test task of the build, for the summary across the build. */
class TestAggregator {
    private val tasks = mutableListOf<String>()
    private val totals = MutableList(3) { 0 }
    private val failures = mutableListOf<String>()
    private var useColor = true

    /** [counts]: passed, failed and skipped. */
    @Synchronized
    fun add(task: String, counts: List<Int>, failedTests: List<String>, useColor: Boolean) {
        tasks += "$task: ${formatCounts(counts)}"
        counts.forEachIndexed { i, count -> totals[i] += count }
        failedTests.mapTo(failures) { "${TestOutputStyle.FAILED} ${TestOutputStyle.ANSI_RED}${TextSanitizer.sanitize(it)} ($task)${TestOutputStyle.ANSI_RESET}" }
        this.useColor = this.useColor && useColor
    }

    /** Prints the summary, unless fewer than two test tasks reported. */
    @Synchronized
    fun printSummary() {
        if (tasks.size < 2) return
        val rule = TestOutputStyle.LINE_DOUBLE.repeat(TestReporter.WIDTH)
        val title = "${TestOutputStyle.ANSI_CYAN} Test summary: ${tasks.size} test tasks${TestOutputStyle.ANSI_RESET}"
        val lines = listOf(rule, title, rule) + tasks + "Total: ${formatCounts(totals)}" + failures
        printToStdout(lines.joinToString("\n"), useColor)
    }

    companion object {
        /** Build services have no task logger, so they write to stdout. */
        fun printToStdout(text: String, useColor: Boolean) =
            println(if (useColor && TestOutputStyle.stdoutSupportsAnsi) text else TextSanitizer.stripAnsi(text))

        fun formatCounts(counts: List<Int>) = "${counts[0]} passed, ${counts[1]} failed, ${counts[2]} skipped"
    }
}
