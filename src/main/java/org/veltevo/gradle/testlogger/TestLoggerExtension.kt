/*
 * Holds the test logger settings as Gradle properties, and the init block gives each one a
 * convention so that an unset property still yields the TestLoggerConfig default. The color and
 * output-mode settings are kept as strings rather than enums.
 */
package org.veltevo.gradle.testlogger

import org.gradle.api.provider.Property

abstract class TestLoggerExtension {
    abstract val showIndividualResults: Property<Boolean>
    abstract val groupParameterizedTests: Property<Boolean>
    abstract val showOnlyFailures: Property<Boolean>
    abstract val maxStackTraceLines: Property<Int>
    abstract val filterStackTrace: Property<Boolean>
    abstract val slowThreshold: Property<Long>
    abstract val verySlowThreshold: Property<Long>
    abstract val color: Property<String>
    abstract val fixtureThreshold: Property<Long>
    abstract val showTestOutput: Property<String>

    /**
     * Conventions are only fallbacks, so a value assigned later from a build script takes
     * precedence.
     */
    init {
        // Conventions mirror the defaults of TestLoggerConfig.
        val defaults = TestLoggerConfig()
        showIndividualResults.convention(defaults.showIndividualResults)
        groupParameterizedTests.convention(defaults.groupParameterizedTests)
        showOnlyFailures.convention(defaults.showOnlyFailures)
        maxStackTraceLines.convention(defaults.maxStackTraceLines)
        filterStackTrace.convention(defaults.filterStackTrace)
        slowThreshold.convention(defaults.slowThreshold)
        verySlowThreshold.convention(defaults.verySlowThreshold)
        color.convention(ColorMode.AUTO.name.lowercase())
        fixtureThreshold.convention(defaults.fixtureThreshold)
        // Stored in lowercase, as "onfailure", and TestOutputMode.parse ignores case, so the value
        // parses back to ONFAILURE.
        showTestOutput.convention(defaults.showTestOutput.name.lowercase())
    }
}
