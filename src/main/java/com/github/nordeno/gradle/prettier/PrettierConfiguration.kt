/*
 * Holds the Prettier state directory and the config file path.
 */
package com.github.nordeno.gradle.prettier

import java.io.File

data class PrettierConfiguration(val stateDirectory: File, val configFile: File)
