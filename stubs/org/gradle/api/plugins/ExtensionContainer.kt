// Stand-in for Gradle.
package org.gradle.api.plugins

interface ExtensionContainer {
    fun <T> create(name: String, type: Class<T>): T
    fun getByName(name: String): Any
}
