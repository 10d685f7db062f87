/*
 * A Gradle plugin that replaces Gradle's built-in test logging with a TestReporter attached to
 * every AbstractTestTask. apply checks the Gradle version, creates the testLogger extension and
 * returns early if a property or environment variable turns the plugin off. Otherwise it registers
 * one build-wide aggregator service and a per-project service that reports skipped test tasks.
 * Settings are resolved lazily through a provider backed by resolveConfig, where a Gradle property
 * takes precedence over the matching extension value.
 */
package org.veltevo.gradle.testlogger

import java.util.EnumSet
import javax.inject.Inject
import org.gradle.api.GradleException
import org.gradle.api.InvalidUserDataException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.provider.Property
import org.gradle.api.tasks.testing.AbstractTestTask
import org.gradle.api.tasks.testing.logging.TestLogEvent
import org.gradle.build.event.BuildEventsListenerRegistry
import org.gradle.util.GradleVersion

public abstract class TestLoggerPlugin : Plugin<Project> {

    /**
     * Gradle injects this because the class is abstract; apply uses it to subscribe the
     * skipped-task service to task completion events.
     */
    @get:Inject
    public abstract val eventsListenerRegistry: BuildEventsListenerRegistry

    override fun apply(project: Project) {
        // The version check runs before anything is registered, so an older Gradle fails with no
        // extension or listeners in place.
        if (GradleVersion.current() < MINIMUM_GRADLE) {
            throw GradleException(
                "The Veltevo test-logger plugin requires Gradle ${MINIMUM_GRADLE.version} or newer, " +
                    "but this build runs Gradle ${GradleVersion.current().version}.",
            )
        }

        // The extension is created before the disable check, so a build script's testLogger block
        // still resolves when the plugin is switched off.
        val extension = project.extensions.create("testLogger", TestLoggerExtension::class.java)

        // Only the case-insensitive string "false" disables the plugin; values like "0" or "no"
        // leave it enabled.
        val disabledByProperty = project.testloggerProperty("enabled")?.lowercase() == "false"
        val disabledByEnv = project.providers.environmentVariable("TESTLOGGER_ENABLED").orNull?.lowercase() == "false"
        if (disabledByProperty || disabledByEnv) return

        val gradle = project.gradle
        // The fixed service name means every project in the build gets the same aggregator
        // instance.
        val aggregatorServiceProvider = gradle.sharedServices.registerIfAbsent(
            "testLoggerAggregator",
            TestAggregatorService::class.java,
        ) {}
        val aggregator = aggregatorServiceProvider.map { it.aggregator }

        val testTasks = mutableMapOf<String, String>()
        // Building the config through a provider defers resolveConfig until a reporter or service
        // queries it, so extension values set later in the build script are seen. An invalid
        // property value throws at that point.
        val config = project.provider { resolveConfig(project, extension) }

        project.tasks.withType(AbstractTestTask::class.java).configureEach {
            val listener = TestReporter(
                taskName = name,
                taskLogger = logger,
                aggregator = aggregator,
                projectName = project.name,
                config = config,
            )
            // Keyed by task path and filled only for test tasks that actually get configured; the
            // map is read lazily by the skipped-task service below.
            testTasks[path] = project.name
            // This declares the dependency on the shared service so Gradle keeps it available
            // while the task runs.
            usesService(aggregatorServiceProvider)
            configureTestTask(this, listener)
        }

        // Per-project service that is notified when tasks complete, so skipped test tasks can be reported
        val skippedTaskServiceProvider = gradle.sharedServices.registerIfAbsent(
            "testLoggerSkippedTasks${project.path}",
            SkippedTestTaskService::class.java,
        ) {
            // toMap copies the map when the provider is queried, so it includes every test task
            // configured before that moment.
            parameters.testTasks.set(project.provider { testTasks.toMap() })
            parameters.useColor.set(config.map { it.useColor })
            // Skipped-task output is suppressed when either only failures are shown or individual
            // results are hidden.
            parameters.quiet.set(config.map { it.showOnlyFailures || !it.showIndividualResults })
        }
        eventsListenerRegistry.onTaskCompletion(skippedTaskServiceProvider)
    }

    internal fun configureTestTask(testTask: AbstractTestTask, listener: TestReporter) {
        testTask.addTestListener(listener)
        testTask.addTestOutputListener(listener)
        // Silence Gradle's built-in test logging; the reporter takes over
        testTask.testLogging {
            // An empty event set stops Gradle from printing per-test events, so they are not shown
            // twice.
            events = EnumSet.noneOf(TestLogEvent::class.java)
            showExceptions = false
            showStackTraces = false
            showCauses = false
        }
        // doFirst and doLast bracket the test run so the reporter can mark task start and finish
        // around the listener callbacks.
        testTask.doFirst { listener.taskStarted() }
        testTask.doLast { listener.taskFinished() }
    }

    private fun Project.gradleProperty(name: String): String? = providers.gradleProperty(name).orNull

    /**
     * The lowercase prefix is checked first, so if both spellings are set, testlogger.X wins.
     */
    private fun Project.testloggerProperty(name: String): String? =
        gradleProperty("testlogger.$name") ?: gradleProperty("testLogger.$name")

    // A Gradle property overrides the extension value; an unparsable property value is rejected
    private fun <T : Any> Project.setting(
        name: String,
        fallback: Property<T>,
        expected: String,
        parse: (String) -> T?,
    ): T {
        // An absent property falls back to the extension Property; get throws if that property has
        // neither a value nor a convention. For example, testlogger.maxStackTraceLines=abc makes
        // toIntOrNull return null, which raises "expected a whole number".
        val raw = testloggerProperty(name) ?: return fallback.get()
        return parse(raw)
            ?: throw InvalidUserDataException("Invalid value '$raw' for testlogger.$name: expected $expected")
    }

    private fun resolveConfig(project: Project, extension: TestLoggerExtension): TestLoggerConfig {
        val showIndividualResults =
            project.setting("showIndividualResults", extension.showIndividualResults, "true or false") {
                // Lowercasing before the strict parse accepts "TRUE" but still rejects "yes" or
                // "1".
                it.lowercase().toBooleanStrictOrNull()
            }
        val groupParameterizedTests =
            project.setting("groupParameterizedTests", extension.groupParameterizedTests, "true or false") {
                it.lowercase().toBooleanStrictOrNull()
            }
        val showOnlyFailures = project.setting("showOnlyFailures", extension.showOnlyFailures, "true or false") {
            it.lowercase().toBooleanStrictOrNull()
        }
        val maxStackTraceLines =
            project.setting("maxStackTraceLines", extension.maxStackTraceLines, "a whole number") { it.toIntOrNull() }
        val filterStackTrace = project.setting("filterStackTrace", extension.filterStackTrace, "true or false") {
            it.lowercase().toBooleanStrictOrNull()
        }
        val slowThreshold =
            project.setting("slowThreshold", extension.slowThreshold, "a number of milliseconds") { it.toLongOrNull() }
        val verySlowThreshold =
            project.setting("verySlowThreshold", extension.verySlowThreshold, "a number of milliseconds") {
                it.toLongOrNull()
            }

        val colorName = project.testloggerProperty("color") ?: extension.color.get()
        // The chosen mode is combined with the console output setting and the NO_COLOR, TERM and
        // FORCE_COLOR environment variables to decide whether colour is used.
        val color = TestOutputStyle.resolveColor(
            mode = ColorMode.parse(colorName),
            console = project.gradle.startParameter.consoleOutput,
            noColor = System.getenv("NO_COLOR"),
            term = System.getenv("TERM"),
            forceColor = System.getenv("FORCE_COLOR"),
        )

        val fixtureThreshold =
            project.setting("fixtureThreshold", extension.fixtureThreshold, "a number of milliseconds") {
                it.toLongOrNull()
            }

        val showTestOutputName = project.testloggerProperty("showTestOutput") ?: extension.showTestOutput.get()
        val showTestOutput = TestOutputMode.parse(showTestOutputName)

        return TestLoggerConfig(
            showIndividualResults = showIndividualResults,
            groupParameterizedTests = groupParameterizedTests,
            showOnlyFailures = showOnlyFailures,
            maxStackTraceLines = maxStackTraceLines,
            filterStackTrace = filterStackTrace,
            slowThreshold = slowThreshold,
            verySlowThreshold = verySlowThreshold,
            useColor = color,
            fixtureThreshold = fixtureThreshold,
            showTestOutput = showTestOutput,
        )
    }

    public companion object {
        private val MINIMUM_GRADLE: GradleVersion = GradleVersion.version("8.14")
    }
}
