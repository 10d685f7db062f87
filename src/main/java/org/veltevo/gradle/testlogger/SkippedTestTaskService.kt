/*
 * Prints one line, after each task finishes, for a registered test task that ran no tests because
 * it was skipped, up-to-date or taken from the cache. The testTasks parameter maps task paths to
 * project names, and a task whose path is not in it gets no line. A failure, or any other result
 * that does not match, also gives nothing. The line is built with ANSI codes and written to
 * stdout, where printToStdout strips the codes unless colour is on and stdout supports it.
 */
package org.veltevo.gradle.testlogger

import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener
import org.gradle.tooling.events.task.TaskFinishEvent
import org.gradle.tooling.events.task.TaskSkippedResult
import org.gradle.tooling.events.task.TaskSuccessResult

/** A line for each of its project's test tasks that ran no tests: their reporter never saw them. */
abstract class SkippedTestTaskService : BuildService<SkippedTestTaskService.Params>, OperationCompletionListener {
    interface Params : BuildServiceParameters {
        val testTasks: MapProperty<String, String>
        val useColor: Property<Boolean>
        val quiet: Property<Boolean>
    }

    override fun onFinish(event: FinishEvent) {
        if (event !is TaskFinishEvent) return
        val taskPath = event.descriptor.taskPath
        val project = parameters.testTasks.get()[taskPath] ?: return
        // A success that was neither up-to-date nor from cache means the tests ran, and the task's
        // own reporter has already printed them.
        val reason = when (val result = event.result) {
            is TaskSkippedResult -> result.skipMessage
            is TaskSuccessResult -> if (result.isUpToDate) "UP-TO-DATE" else if (result.isFromCache) "FROM-CACHE" else return
            else -> return
        }
        if (parameters.quiet.get()) return
        val line = "${TestOutputStyle.ANSI_YELLOW}${TestOutputStyle.SKIPPED} $project $taskPath: no tests ran ($reason)${TestOutputStyle.ANSI_RESET}"
        TestAggregator.printToStdout(line, parameters.useColor.get())
    }
}
