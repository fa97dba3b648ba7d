package com.github.nordeno.gradle.prettier

import javax.inject.Inject

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations

/**
 * Formats all Java files by running the isolated tooling build's format task through the project's
 * Gradle wrapper.
 *
 * It never fails the build, as the git hook never blocks a commit: a wrapper that is missing, cannot
 * start or exits non-zero only ends the task with a warning.
 */
abstract class DefensivePrettierTask : DefaultTask() {
    // Neither path is an input, because Gradle would fail the build when one is missing.
    @get:Internal
    abstract val stateDirectory: DirectoryProperty

    @get:Internal
    abstract val gradleWrapper: RegularFileProperty

    /** The task of the isolated tooling build that this task runs. */
    @get:Internal
    protected open val toolingTaskName: String = TOOLING_FORMAT_TASK_NAME

    /**
     * Gradle supplies this because the task is abstract.
     */
    @get:Inject
    protected abstract val execOperations: ExecOperations

    @TaskAction
    fun runTooling() {
        val wrapper = gradleWrapper.get().asFile
        val problem = try {
            val exitValue = execOperations.exec { spec ->
                spec.commandLine(wrapper.path, "-p", stateDirectory.get().asFile.path, toolingTaskName)
                // Without this a non-zero exit would throw and fail the build; instead the code is
                // checked above.
                spec.isIgnoreExitValue = true
            }.exitValue
            // Success returns here, so only a failed or unstartable run reaches the warning.
            if (exitValue == 0) return
            "exited with code $exitValue"
        } catch (exception: GradleException) {
            // A missing wrapper or one that cannot start ends here.
            "could not start: ${exception.message}"
        }
        // Only logs, so the build goes on whatever the wrapper did.
        logger.warn("WARNING: Prettier Java skipped because the Gradle wrapper $wrapper running $toolingTaskName $problem")
    }

    private companion object {
        const val TOOLING_FORMAT_TASK_NAME = "formatAllJava"
    }
}
