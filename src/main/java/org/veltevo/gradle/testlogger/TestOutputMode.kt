/*
 * Names the three ways test output can be printed and parses a user string into one of them,
 * trimming it and ignoring case, so " Always " gives ALWAYS; any other value throws
 * InvalidUserDataException.
 */
package org.veltevo.gradle.testlogger

import org.gradle.api.InvalidUserDataException

/** How test stdout/stderr is printed. */
enum class TestOutputMode {
    ONFAILURE,
    ALWAYS,
    NEVER;

    companion object {
        fun parse(value: String): TestOutputMode =
            entries.firstOrNull { it.name.equals(value.trim(), ignoreCase = true) }
                ?: throw InvalidUserDataException(
                    "Invalid value '$value' for testlogger.showTestOutput: expected onfailure, always or never"
                )
    }
}
