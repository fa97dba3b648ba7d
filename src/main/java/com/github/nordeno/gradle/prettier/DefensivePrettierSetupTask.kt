package com.github.nordeno.gradle.prettier

import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputFile

/**
 * Installs the isolated Prettier Java tooling by running the tooling build's `npmInstall` through the
 * project's Gradle wrapper, as defensively as the format task.
 *
 * Gradle skips it once Prettier is installed and package.json is unchanged.
 */
abstract class DefensivePrettierSetupTask : DefensivePrettierTask() {
    /**
     * Gradle compares package.json by content, so the install reruns only when it changes, not
     * when the file is merely rewritten.
     */
    @get:InputFile
    abstract val packageJson: RegularFileProperty

    @get:OutputFile
    abstract val prettierExecutable: RegularFileProperty

    /**
     * The inherited action runs this name, so setup installs instead of formatting.
     */
    @get:Internal
    override val toolingTaskName: String = NPM_INSTALL_TASK_NAME

    private companion object {
        const val NPM_INSTALL_TASK_NAME = "npmInstall"
    }
}
