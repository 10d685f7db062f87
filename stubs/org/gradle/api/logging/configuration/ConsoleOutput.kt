// Stand-in for Gradle.
package org.gradle.api.logging.configuration

enum class ConsoleOutput { Plain, Auto, Rich }
