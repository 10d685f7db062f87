// Stand-in for Gradle.
package org.gradle.util

class GradleVersion private constructor(val version: String) : Comparable<GradleVersion> {
    private val number = (version.split('.').map { it.toInt() } + 0).take(3).fold(0) { n, part -> n * 1000 + part }

    override fun compareTo(other: GradleVersion) = number.compareTo(other.number)

    companion object {
        // Gradle's current() reports the Gradle that is running. Here it reads this settable
        // string.
        var running = "8.14.3"

        fun current() = version(running)

        fun version(version: String) = GradleVersion(version)
    }
}
