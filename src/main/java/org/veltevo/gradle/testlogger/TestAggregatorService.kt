package org.veltevo.gradle.testlogger

import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/** Holds the build's one aggregator and prints its summary when Gradle closes the service at the build's end. */
abstract class TestAggregatorService : BuildService<BuildServiceParameters.None>, AutoCloseable {
    val aggregator = TestAggregator()

    override fun close() = aggregator.printSummary()
}
