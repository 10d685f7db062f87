// Stand-in for Gradle.
package org.gradle.api.tasks

import org.gradle.api.Action
import org.gradle.api.Task

interface TaskCollection<T : Task> {
    fun configureEach(action: Action<in T>)
}

interface TaskContainer {
    fun <S : Task> withType(type: Class<S>): TaskCollection<S>
}
