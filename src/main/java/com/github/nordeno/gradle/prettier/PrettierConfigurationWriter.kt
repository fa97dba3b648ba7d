package com.github.nordeno.gradle.prettier

import java.io.File

/**
 * Writes the isolated Prettier Java tooling, a Gradle build of its own with the node plugin, into a
 * state directory under the settings folder.
 *
 * The files are written anew on every run so that a changed setting takes effect.
 */
class PrettierConfigurationWriter(private val rootDirectory: File, private val extension: PrettierJavaExtension) {
    fun write(): PrettierConfiguration {
        val stateDirectory = rootDirectory.resolve(STATE_DIRECTORY)
        val configuration = PrettierConfiguration(stateDirectory, stateDirectory.resolve(CONFIG_FILE_NAME))
        // The result is not checked; if the folder cannot be made, the first write below throws.
        stateDirectory.mkdirs()
        // An empty config keeps Prettier's defaults.
        configuration.configFile.writeText("{}\n")
        // The script runs from the state directory, so the paths that point back into the build
        // are absolute, as the settings folder is.
        val formatCommand = "prettier --plugin prettier-plugin-java" +
            " --config ${shellQuote(configuration.configFile.path)}" +
            " --ignore-path ${shellQuote(rootDirectory.resolve(".prettierignore").path)}" +
            " --write ${shellQuote(rootDirectory.resolve("**/*.java").path)}"
        // The npm script and the tooling task share one name, so `npm run` inside the tooling task
        // finds the script.
        stateDirectory.resolve("package.json").writeText(
            """
            {
              "private": true,
              "scripts": {
                "$TOOLING_FORMAT_TASK_NAME": ${jsonString(formatCommand)}
              },
              "devDependencies": {
                "prettier": "$PRETTIER_VERSION",
                "prettier-plugin-java": "$PRETTIER_PLUGIN_JAVA_VERSION"
              }
            }
            """.trimIndent() + "\n",
        )
        // Its own settings file keeps Gradle from taking the state directory for part of the
        // enclosing build.
        stateDirectory.resolve("settings.gradle.kts").writeText("rootProject.name = \"prettier-java\"\n")
        // The state directory always lies two levels below the settings folder, whose
        // .gradle/nodejs is where the git hook looks for a downloaded Node.
        stateDirectory.resolve("build.gradle.kts").writeText(
            """
            plugins {
                id("com.github.node-gradle.node") version "$NODE_PLUGIN_VERSION"
            }

            node {
                download.set(${extension.downloadNode})
                workDir.set(file("../../.gradle/nodejs"))
            }

            tasks.register<com.github.gradle.node.npm.task.NpmTask>("$TOOLING_FORMAT_TASK_NAME") {
                dependsOn("npmInstall")
                args.set(listOf("run", "$TOOLING_FORMAT_TASK_NAME"))
            }
            """.trimIndent() + "\n",
        )
        return configuration
    }

    private companion object {
        /**
         * Two levels deep, which the generated build's `../../.gradle/nodejs` relies on; changing
         * the depth moves where Node is downloaded.
         */
        const val STATE_DIRECTORY = ".gradle/prettier-java"
        const val CONFIG_FILE_NAME = ".prettierrc.json"
        /**
         * Names both the npm script and the Gradle task of the tooling build, and must equal the
         * name DefensivePrettierTask runs by default.
         */
        const val TOOLING_FORMAT_TASK_NAME = "formatAllJava"
        const val PRETTIER_VERSION = "3.10.2"
        const val PRETTIER_PLUGIN_JAVA_VERSION = "2.11.0"
        const val NODE_PLUGIN_VERSION = "7.1.0"

        /**
         * Backslashes are escaped before quotes, so the backslashes added for quotes are not
         * doubled. For example, a"b\ becomes "a\"b\\".
         */
        fun jsonString(value: String): String = "\"${value.replace("\\", "\\\\").replace("\"", "\\\"")}\""
    }
}
