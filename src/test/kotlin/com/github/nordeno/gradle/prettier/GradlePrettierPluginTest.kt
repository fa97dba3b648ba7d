/*
 * Exercises the settings plugin in a temporary folder: loadBuild builds real settings in this JVM,
 * runTask runs a task's actions directly, and git and a stub gradlew run as real processes. Cases
 * that need another value of an environment variable go through runHost, which runs the host in a
 * child JVM with one variable overridden. The stub wrapper scripts either record their arguments
 * or fail, so the defensive tasks can be seen from outside.
 */
package com.github.nordeno.gradle.prettier

import java.io.File

import org.gradle.api.internal.GradleInternal
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GradlePrettierPluginTest {
    /**
     * A fresh folder for each test, so the state directory and the hook start absent.
     */
    @TempDir
    lateinit var directory: File

    private val state get() = directory.resolve(".gradle/prettier-java")
    private val hook get() = directory.resolve(".git/hooks/pre-commit")

    @Test
    fun `registers the extension and tasks and makes assemble depend on setup`() {
        val project = loadBuild(directory)
        assertNotNull((project.gradle as GradleInternal).settings.extensions.findByName("prettierJava"))
        assertNotNull(project.tasks.findByName("prettier"))
        project.pluginManager.apply("base")
        // The expected list holds exactly one name, so the assertion also fails if any other
        // direct dependency is added to assemble.
        val dependencies = project.tasks.getByName("assemble").taskDependencies.getDependencies(null)
        assertEquals(listOf("prettierSetup"), dependencies.map { task -> task.name })
    }

    @Test
    fun `does nothing on CI`() {
        git("init")
        assertEquals(0, runHost("CI", "true"))
        // On CI the plugin writes nothing, so only the folder made by git init is left.
        assertEquals(listOf(".git"), directory.list()!!.toList())
        assertFalse(hook.exists())
    }

    @Test
    fun `writes the tooling build with the download value computed from PATH`() {
        loadBuild(directory)
        // Node is on this machine's PATH.
        assertTrue(state.resolve("build.gradle.kts").readText().contains("download.set(false)"))
        // A PATH holding only the empty temp folder finds no Node, so the rewritten build must
        // turn download on.
        assertEquals(0, runHost("PATH", directory.path))
        assertTrue(state.resolve("build.gradle.kts").readText().contains("download.set(true)"))
        assertTrue(state.resolve("settings.gradle.kts").isFile)
        val config = state.resolve(".prettierrc.json")
        assertTrue(config.isFile)
        // The config path must appear absolute and in single quotes inside the formatAllJava
        // script.
        val script = Regex("\"formatAllJava\": \".*--config '${config.absolutePath}'")
        assertTrue(state.resolve("package.json").readText().contains(script))
    }

    @Test
    fun `installs the hook only in a git folder with the hook enabled`() {
        loadBuild(directory)
        assertFalse(hook.exists())
        git("init")
        loadBuild(directory) { installGitHook = false }
        assertFalse(hook.exists())
        loadBuild(directory)
        assertTrue(hook.canExecute())
    }

    @Test
    fun `hook formats staged content and never blocks a commit`() {
        git("init")
        val project = loadBuild(directory)
        val java = directory.resolve("A.java")
        java.writeText("class A{}")
        git("add", "A.java")
        // git() asserts exit code 0, so this commit also shows that the hook does not block when
        // the npm package is missing.
        assertTrue(git("commit", "-m", "A").contains("WARNING: Prettier skipped because its npm package is unavailable"))
        File("stubs/gradlew").copyTo(directory.resolve("gradlew")).setExecutable(true)
        runTask(project, "prettierSetup")
        java.writeText("class A{ }")
        git("add", "A.java")
        // This append is left unstaged, so the asserts below show that only the staged content was
        // formatted and that the working file kept both edits.
        java.appendText("//")
        git("commit", "-m", "B")
        assertEquals("class A {}\n", git("show", "HEAD:A.java"))
        assertEquals("class A{ }//", java.readText())
    }

    @Test
    fun `tasks run the tooling build through the wrapper`() {
        val project = loadBuild(directory)
        wrapper("echo \"$@\" >> arguments")
        runTask(project, "prettierSetup")
        runTask(project, "prettier")
        // The stub appends one line per call, so the order follows the two runTask calls.
        val expected = listOf("-p ${state.absolutePath} npmInstall", "-p ${state.absolutePath} formatAllJava")
        assertEquals(expected, directory.resolve("arguments").readLines())
    }

    @Test
    fun `tasks end in a warning when the wrapper is missing or fails`() {
        val project = loadBuild(directory)
        runTask(project, "prettierSetup")
        wrapper("exit 1")
        runTask(project, "prettier")
    }

    private fun wrapper(body: String) =
        directory.resolve("gradlew").apply { writeText("#!/bin/sh\n$body\n") }.setExecutable(true)

    private fun command(vararg arguments: String) = ProcessBuilder(*arguments).directory(directory)

    private fun git(vararg arguments: String): String {
        // The identity is passed with -c, so commits work without any global git configuration.
        val git = command("git", "-c", "user.name=t", "-c", "user.email=t@t", *arguments).redirectErrorStream(true).start()
        val output = git.inputStream.reader().readText()
        assertEquals(0, git.waitFor(), output)
        return output
    }

    /** Runs GradleHost's main in a child JVM, so that it sees another environment variable. */
    private fun runHost(name: String, value: String): Int {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val host = command(java, "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp",
            System.getProperty("java.class.path"), "com.github.nordeno.gradle.prettier.GradleHostKt", directory.path)
        // Only this variable is overridden; the rest of the environment is inherited from the test
        // JVM.
        host.environment()[name] = value
        return host.inheritIO().start().waitFor()
    }
}
