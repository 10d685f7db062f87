// Stand-in for Gradle.
package org.gradle.tooling.events

interface FinishEvent

interface OperationCompletionListener {
    fun onFinish(event: FinishEvent)
}
