/*
 * Defers to a previous comparator and only breaks its ties by result count, so entries with more
 * results come first.
 */
package org.veltevo.gradle.testlogger

class ResultCountDescendingComparator<T>(val previousComparator: Comparator<MutableMap.MutableEntry<T, TestReporter.ClassState>>) : Comparator<MutableMap.MutableEntry<T, TestReporter.ClassState>> {
    override fun compare(a: MutableMap.MutableEntry<T, TestReporter.ClassState>, b: MutableMap.MutableEntry<T, TestReporter.ClassState>): Int {
        val previousCompare = previousComparator.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // Arguments swapped for descending order
            compareValues(b.value.results.size, a.value.results.size)
        }
    }
}
