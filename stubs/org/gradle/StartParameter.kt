// Stand-in for Gradle.
package org.gradle

import org.gradle.api.logging.configuration.ConsoleOutput

class StartParameter(val consoleOutput: ConsoleOutput)
