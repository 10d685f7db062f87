// Stand-in for Gradle.
package org.gradle.api.invocation

import org.gradle.StartParameter
import org.gradle.api.services.BuildServiceRegistry

interface Gradle {
    val sharedServices: BuildServiceRegistry
    val startParameter: StartParameter
}
