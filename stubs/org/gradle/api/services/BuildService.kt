// Stand-in for Gradle.
package org.gradle.api.services

import org.gradle.api.Action
import org.gradle.api.provider.Provider

interface BuildServiceParameters {
    interface None : BuildServiceParameters
}

interface BuildService<P : BuildServiceParameters> {
    val parameters: P
}

interface BuildServiceSpec<P : BuildServiceParameters> {
    val parameters: P
}

interface BuildServiceRegistry {
    fun <T : BuildService<P>, P : BuildServiceParameters> registerIfAbsent(
        name: String,
        implementationType: Class<T>,
        configureAction: Action<in BuildServiceSpec<P>>,
    ): Provider<T>
}
