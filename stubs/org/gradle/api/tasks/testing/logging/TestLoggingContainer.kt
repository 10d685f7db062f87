// Stand-in for Gradle.
package org.gradle.api.tasks.testing.logging

/**
 * Gradle's TestLogEvent has more constants, but this stub has only FAILED.
 */
enum class TestLogEvent { FAILED }

interface TestLoggingContainer {
    var events: Set<TestLogEvent>
    var showExceptions: Boolean
    var showStackTraces: Boolean
    var showCauses: Boolean
}
