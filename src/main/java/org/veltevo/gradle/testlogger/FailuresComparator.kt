/*
 * Orders class-state entries by whether they have failures, with entries that have failures last,
 * since false sorts before true.
 */
package org.veltevo.gradle.testlogger

class FailuresComparator<T> : Comparator<MutableMap.MutableEntry<T, TestReporter.ClassState>> {
    override fun compare(a: MutableMap.MutableEntry<T, TestReporter.ClassState>, b: MutableMap.MutableEntry<T, TestReporter.ClassState>): Int {
        return compareValues(a.value.hasFailures(), b.value.hasFailures())
    }
}
