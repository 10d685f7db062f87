// Stand-in for Gradle.
package org.gradle.api.tasks.testing

import org.gradle.api.Action
import org.gradle.api.Task
import org.gradle.api.tasks.testing.logging.TestLoggingContainer

/**
 * Abstract in this stub, while Gradle's AbstractTestTask implements these and registers the
 * listeners itself.
 */
abstract class AbstractTestTask : Task {
    abstract fun addTestListener(listener: TestListener)
    abstract fun addTestOutputListener(listener: TestOutputListener)
    abstract fun testLogging(action: Action<in TestLoggingContainer>)
}

interface TestDescriptor {
    val name: String
    val className: String?
    val parent: TestDescriptor?
}

interface TestResult {
    val resultType: ResultType
    val startTime: Long
    val endTime: Long
    val exception: Throwable?

    enum class ResultType { SUCCESS, FAILURE, SKIPPED }
}

interface TestOutputEvent {
    val message: String
}

interface TestListener {
    fun beforeSuite(suite: TestDescriptor)
    fun afterSuite(suite: TestDescriptor, result: TestResult)
    fun beforeTest(testDescriptor: TestDescriptor)
    fun afterTest(testDescriptor: TestDescriptor, result: TestResult)
}

interface TestOutputListener {
    fun onOutput(testDescriptor: TestDescriptor, outputEvent: TestOutputEvent)
}
