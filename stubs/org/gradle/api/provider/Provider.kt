// Stand-in for Gradle.
package org.gradle.api.provider

interface Provider<T> {
    val orNull: T?
    fun get(): T
    fun <R> map(transform: (T) -> R): Provider<R>
}

interface Property<T> : Provider<T> {
    fun set(value: T?)
    fun set(provider: Provider<out T>)
    fun convention(value: T?): Property<T>
}

interface MapProperty<K, V> : Provider<Map<K, V>> {
    fun set(provider: Provider<out Map<K, V>>)
}

interface ProviderFactory {
    fun gradleProperty(name: String): Provider<String>
    fun environmentVariable(name: String): Provider<String>
}
