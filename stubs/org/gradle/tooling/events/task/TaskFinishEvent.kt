// Stand-in for Gradle.
package org.gradle.tooling.events.task

import org.gradle.tooling.events.FinishEvent

interface TaskOperationDescriptor {
    val taskPath: String
}

/**
 * Gradle also reports failed tasks through TaskFailureResult, absent here.
 */
interface TaskOperationResult

interface TaskSuccessResult : TaskOperationResult {
    val isUpToDate: Boolean
    val isFromCache: Boolean
}

interface TaskSkippedResult : TaskOperationResult {
    val skipMessage: String
}

interface TaskFinishEvent : FinishEvent {
    val descriptor: TaskOperationDescriptor
    val result: TaskOperationResult
}
