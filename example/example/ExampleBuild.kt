// Example: a user's build, run on the stand-in for Gradle in stubs/.
package example

import org.gradle.api.tasks.testing.TestResult.ResultType.FAILURE
import org.gradle.api.tasks.testing.TestResult.ResultType.SKIPPED
import org.veltevo.gradle.testlogger.TestLoggerExtension
import standin.*

fun main(args: Array<String>) {
    // Build reads -P properties and --continue from these arguments, so tests can pass them
    // straight through main.
    val build = Build(args.toList())
    build.project(":")
    // The plugin is applied before any test task exists, and DefaultProject.test hands each task
    // made later to the plugin's configureEach actions.
    val (app, lib) = listOf(":app", ":lib").map { build.project(it).apply { apply("org.veltevo.test-logger") } }
    (app.extensions.getByName("testLogger") as TestLoggerExtension).slowThreshold.set(1000)
    // DatabaseTest's 1800 ms setup shows as time outside tests, and its 1500 ms test is above the
    // 1000 ms slow threshold set just before.
    app.test().classes += listOf(
        ScriptedClass(
            "com.example.CalculatorTest", 0,
            ScriptedTest("adds", 4, stdout = "adding\n"),
            ScriptedTest("divides", 7, FAILURE, AssertionError("expected: <2> but was: <3>"), "dividing\n", "by zero\n"),
            ScriptedTest("rounds", 0, SKIPPED),
            ScriptedTest("sums(int)[1]", 3), ScriptedTest("sums(int)[2]", 2),
        ),
        ScriptedClass("com.example.CalculatorTest\$Memory", 0, ScriptedTest("recalls", 1)),
        ScriptedClass("com.example.DatabaseTest", 1800, ScriptedTest("loads", 1500), ScriptedTest("migrates", 12000)),
    )
    lib.test().classes += ScriptedClass("com.example.ParserTest", 0, ScriptedTest("parses", 2500))
    lib.test("integrationTest").outcome = "UP-TO-DATE"
    // app:test has a failing test and throws, so without --continue the run stops before lib's
    // tasks.
    build.run()
}
