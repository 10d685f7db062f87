// Stand-in for Gradle.
package org.gradle.api

import org.gradle.api.invocation.Gradle
import org.gradle.api.logging.Logger
import org.gradle.api.plugins.ExtensionContainer
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.services.BuildService
import org.gradle.api.tasks.TaskContainer

/**
 * Gradle's Action takes the target as a parameter of execute. Here the target is the receiver
 * instead.
 */
fun interface Action<T> {
    fun T.execute()
}

open class GradleException(message: String) : RuntimeException(message)

class InvalidUserDataException(message: String) : GradleException(message)

interface Plugin<T> {
    fun apply(target: T)
}

interface Project {
    val name: String
    val path: String
    val gradle: Gradle
    val extensions: ExtensionContainer
    val providers: ProviderFactory
    val tasks: TaskContainer
    fun <T> provider(value: () -> T?): Provider<T>
}

interface Task {
    val name: String
    val path: String
    val logger: Logger
    fun doFirst(action: Action<in Task>)
    fun doLast(action: Action<in Task>)
    fun usesService(service: Provider<out BuildService<*>>)
}
