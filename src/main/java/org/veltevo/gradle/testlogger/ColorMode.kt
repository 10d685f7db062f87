package org.veltevo.gradle.testlogger

import org.gradle.api.InvalidUserDataException

/** Whether the report is coloured: AUTO decides from the console and environment. */
enum class ColorMode {
    AUTO,
    ALWAYS,
    NEVER;

    companion object {
        fun parse(value: String): ColorMode =
            entries.firstOrNull { it.name.equals(value.trim(), ignoreCase = true) }
                ?: throw InvalidUserDataException("Invalid value '$value' for testlogger.color: expected auto, always or never")
    }
}
