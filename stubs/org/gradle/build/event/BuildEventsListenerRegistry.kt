// Stand-in for Gradle.
package org.gradle.build.event

import org.gradle.api.provider.Provider
import org.gradle.tooling.events.OperationCompletionListener

interface BuildEventsListenerRegistry {
    fun onTaskCompletion(listener: Provider<out OperationCompletionListener>)
}
