package org.veltevo.gradle.testlogger

/**
 * Settings snapshot; its defaults are the single source for the extension's conventions.
 */
data class TestLoggerConfig(
    val showIndividualResults: Boolean = true,
    val groupParameterizedTests: Boolean = true,
    val showOnlyFailures: Boolean = false,
    val maxStackTraceLines: Int = 5,
    val filterStackTrace: Boolean = true,
    val slowThreshold: Long = 2000, // 2s — triggers ⚠
    val verySlowThreshold: Long = 10000, // 10s — triggers ⚠⚠
    val useColor: Boolean = true,
    val fixtureThreshold: Long = 500, // 500ms
    val showTestOutput: TestOutputMode = TestOutputMode.ONFAILURE
)
