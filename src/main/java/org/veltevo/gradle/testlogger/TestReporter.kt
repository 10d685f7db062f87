/*
 * Collects one test task's results and output from Gradle's listener callbacks, then prints a
 * grouped report through the task's logger and adds the task's counts and failed tests to the
 * build-wide aggregator. taskStarted must be called first, because it reads the settings and
 * clears any state left by an earlier run. Output is buffered per class and test until afterTest
 * stores it with that test's result. A class suite's afterSuite marks the class complete, and the
 * root suite's afterSuite prints the report. The reported flag keeps taskFinished from printing
 * the report a second time.
 */
package org.veltevo.gradle.testlogger

import org.gradle.api.logging.Logger
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.testing.TestDescriptor
import org.gradle.api.tasks.testing.TestListener
import org.gradle.api.tasks.testing.TestOutputEvent
import org.gradle.api.tasks.testing.TestOutputListener
import org.gradle.api.tasks.testing.TestResult
import org.gradle.api.tasks.testing.TestResult.ResultType.FAILURE
import org.gradle.api.tasks.testing.TestResult.ResultType.SKIPPED
import org.gradle.api.tasks.testing.TestResult.ResultType.SUCCESS

/** The report of one test task, printed when its root suite finishes. */
class TestReporter(
    private val taskName: String,
    private val taskLogger: Logger,
    private val aggregator: Provider<TestAggregator>,
    private val projectName: String,
    private val config: Provider<TestLoggerConfig>,
) : TestListener, TestOutputListener {

    /**
     * millis is the result's end time minus its start time, and failed is true only for FAILURE,
     * so a skipped test is never treated as failed.
     */
    class TestState(val name: String, val resultType: TestResult.ResultType, val millis: Long, val exception: Throwable?, val output: String) {
        val failed = resultType == FAILURE
    }

    /**
     * One test class's results, in the order afterTest delivered them. complete and suiteMillis
     * stay false and 0 until that class's suite finishes.
     */
    class ClassState {
        val results = mutableListOf<TestState>()
        var complete = false
        var suiteMillis = 0L

        fun hasFailures() = results.any { it.failed }

        fun isComplete() = complete
    }

    /**
     * Set in taskStarted. The report, details and log read it, and accessing it before taskStarted
     * throws.
     */
    private lateinit var settings: TestLoggerConfig
    private val classes = mutableMapOf<String, ClassState>()
    /**
     * Keyed by class name, which may be null, and test name. An entry with no matching afterTest,
     * such as suite output or output of a test without a class, stays until taskStarted clears the
     * map.
     */
    private val output = mutableMapOf<Pair<String?, String>, StringBuilder>()
    private var reported = false
    private var totalMillis = 0L

    /**
     * The header rules are logged after settings is assigned, because log needs settings.useColor.
     */
    fun taskStarted() {
        settings = config.get()
        classes.clear()
        output.clear()
        reported = false
        val rule = TestOutputStyle.LINE_DOUBLE.repeat(WIDTH)
        log(rule)
        log(TestOutputStyle.ANSI_CYAN + TestOutputStyle.header(projectName, taskName) + TestOutputStyle.ANSI_RESET)
        log(rule)
    }

    /**
     * Prints the report only if the root suite's afterSuite did not already print it.
     */
    fun taskFinished() {
        if (!reported) report()
    }

    override fun beforeSuite(suite: TestDescriptor) {}

    override fun beforeTest(testDescriptor: TestDescriptor) {}

    /**
     * A test without a class name is ignored. stdout and stderr text, appended in arrival order,
     * moves from the buffer into the test's state.
     */
    override fun afterTest(testDescriptor: TestDescriptor, result: TestResult) {
        val className = testDescriptor.className ?: return
        val text = output.remove(className to testDescriptor.name)?.toString() ?: ""
        classes.getOrPut(className) { ClassState() }.results +=
            TestState(testDescriptor.name, result.resultType, result.endTime - result.startTime, result.exception, text)
    }

    override fun afterSuite(suite: TestDescriptor, result: TestResult) {
        val millis = result.endTime - result.startTime
        // Only the root suite has no parent. Its span is the whole run's time for the final line,
        // and finishing it triggers the report.
        if (suite.parent == null) {
            totalMillis = millis
            report()
        } else {
            // A suite whose class recorded no tests has no entry here, so its time is dropped.
            suite.className?.let(classes::get)?.apply {
                complete = true
                suiteMillis = millis
            }
        }
    }

    override fun onOutput(testDescriptor: TestDescriptor, outputEvent: TestOutputEvent) {
        output.getOrPut(testDescriptor.className to testDescriptor.name) { StringBuilder() }.append(outputEvent.message)
    }

    private fun report() {
        reported = true
        val sorted = classes.entries.sortedWith(CompleteDescendingComparator(ResultCountDescendingComparator(FailuresComparator())))
        for ((className, state) in sorted) {
            val title = TestOutputStyle.formatClassName(className)
            // With individual results off, only failed tests are printed, each with a flat "class
            // > test" label and no class header or duration.
            if (!settings.showIndividualResults) {
                state.results.filter { it.failed }.forEach { details(it, "", "${TestOutputStyle.FAILED} $title > ${it.name}") }
                continue
            }
            // With grouping on, INVOCATION removes a trailing [n], so sums(int)[1] and
            // sums(int)[2] share the key sums(int). With showOnlyFailures, a group stays only if
            // one of its tests failed.
            val groups = state.results
                .groupBy { if (settings.groupParameterizedTests) it.name.replace(INVOCATION, "") else it.name }
                .filterValues { tests -> !settings.showOnlyFailures || tests.any { it.failed } }
            // A class whose groups were all filtered out prints no header at all.
            if (groups.isEmpty()) continue
            val indent = TestOutputStyle.nestingIndent(className)
            // The suite's span minus its tests' time. DatabaseTest spans 1800+1500+12000 = 15300
            // ms and its tests take 13500 ms, giving 1800 ms. For a class whose suite never
            // finished, suiteMillis is 0 and the result is negative.
            val fixtureMillis = state.suiteMillis - state.results.sumOf { it.millis }
            val fixture = " ${TestOutputStyle.ANSI_DIM}(+${TestOutputStyle.formatTime(fixtureMillis)} outside tests)${TestOutputStyle.ANSI_RESET}"
            log(indent + title + if (fixtureMillis >= settings.fixtureThreshold) fixture else "")
            for ((name, tests) in groups) {
                // A group is FAILURE if any test failed, otherwise SUCCESS if any passed,
                // otherwise SKIPPED.
                val type = listOf(FAILURE, SUCCESS).firstOrNull { type -> tests.any { it.resultType == type } } ?: SKIPPED
                // The key differs from the first test's name only when grouping stripped a suffix.
                // In that case counts are shown, and each test's details are labelled with its
                // full name.
                val grouped = tests.first().name != name
                val counts = if (grouped) " [${TestAggregator.formatCounts(countsOf(tests))}]" else ""
                val duration = TestOutputStyle.formatDuration(tests.sumOf { it.millis }, settings.slowThreshold, settings.verySlowThreshold)
                log("$indent  ${paint(type, TextSanitizer.sanitize(name))}$counts $duration")
                // An ungrouped test passes a null label, so its details print at indent plus four
                // without a name line.
                tests.forEach { details(it, "$indent    ", it.name.takeIf { grouped }) }
            }
        }
        // Totals cover every class, including those the filters left out of the listing.
        val all = classes.values.flatMap { it.results }
        val counts = countsOf(all)
        log(TestOutputStyle.LINE_SINGLE.repeat(WIDTH))
        // The task line is painted as failed when any test failed. totalMillis is the root suite's
        // span: for app:test, 16+1+15300 = 15317 ms, shown as 15.3s.
        log("${paint(if (counts[1] == 0) SUCCESS else FAILURE, taskName)}: ${TestAggregator.formatCounts(counts)} ${TestOutputStyle.formatDuration(totalMillis)}")
        val failures = classes.flatMap { (className, state) -> state.results.filter { it.failed }.map { "$className > ${it.name}" } }
        // Failure names go in unsanitized, and the aggregator sanitizes them. The aggregator keeps
        // colour only while every task reports useColor.
        aggregator.get().add("$projectName:$taskName", counts, failures, settings.useColor)
    }

    /** A test's failure and output, where there is something to show. */
    private fun details(test: TestState, labelIndent: String, label: String?) {
        // Output is shown only when there is some and the mode allows it. ONFAILURE shows it only
        // for failed tests.
        val showOutput = test.output.isNotEmpty() && when (settings.showTestOutput) {
            TestOutputMode.ALWAYS -> true
            TestOutputMode.ONFAILURE -> test.failed
            TestOutputMode.NEVER -> false
        }
        val exception = test.exception
        // A test with no exception and no output to show prints nothing, not even its label.
        if (exception == null && !showOutput) return
        label?.let { log("$labelIndent${TextSanitizer.sanitize(it)}") }
        // When a label is printed, the exception and output lines are indented two further spaces
        // under it.
        val indent = if (label == null) labelIndent else "$labelIndent  "
        if (exception != null) {
            // listOfNotNull drops a null message, leaving just the class name. Otherwise the line
            // reads, for example, "java.lang.AssertionError: expected: <2> but was: <3>".
            val message = listOfNotNull(exception.javaClass.name, exception.message).joinToString(": ")
            log("$indent${TestOutputStyle.ANSI_RED}${TextSanitizer.sanitize(message)}${TestOutputStyle.ANSI_RESET}")
            // Framework frames are removed before the maxStackTraceLines cut, so the limit counts
            // only the frames that are kept.
            exception.stackTrace
                .filter { frame -> !settings.filterStackTrace || FRAMEWORK_FRAMES.none { frame.className.startsWith(it) } }
                .take(settings.maxStackTraceLines)
                .forEach { log("$indent  at ${TextSanitizer.sanitize(it.toString())}") }
        }
        // trimEnd stops a trailing newline from adding an empty "| " line. Each remaining line is
        // prefixed with "| ".
        if (showOutput) TextSanitizer.sanitize(test.output).trimEnd().lines().forEach { log("$indent| $it") }
    }

    private fun paint(type: TestResult.ResultType, text: String) = when (type) {
        SUCCESS -> "${TestOutputStyle.PASSED} ${TestOutputStyle.ANSI_GREEN}"
        FAILURE -> "${TestOutputStyle.FAILED} ${TestOutputStyle.ANSI_RED}"
        SKIPPED -> "${TestOutputStyle.SKIPPED} ${TestOutputStyle.ANSI_YELLOW}"
    } + text + TestOutputStyle.ANSI_RESET

    /**
     * The order passed, failed, skipped matches TestAggregator.formatCounts and the aggregator's
     * totals.
     */
    private fun countsOf(tests: List<TestState>) = listOf(SUCCESS, FAILURE, SKIPPED).map { type -> tests.count { it.resultType == type } }

    /**
     * ANSI codes are stripped when colour is off. The check reads settings, so log works only
     * after taskStarted.
     */
    private fun log(line: String) = taskLogger.lifecycle(if (settings.useColor) line else TextSanitizer.stripAnsi(line))

    internal companion object {
        const val WIDTH = 60
        // Matches a bracketed number at the very end of a name, as in the [1] of sums(int)[1].
        val INVOCATION = Regex("""\[\d+]$""")
        // Prefixes compared with each stack frame's class name when filterStackTrace is on.
        val FRAMEWORK_FRAMES = listOf(
            "org.junit.", "junit.", "org.testng.", "org.gradle.", "worker.org.gradle.",
            "java.lang.reflect.", "jdk.internal.reflect.", "sun.reflect.",
        )
    }
}
