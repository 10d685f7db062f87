// Stand-in for Gradle.
package org.gradle.api.logging

interface Logger {
    fun lifecycle(message: String)
}
