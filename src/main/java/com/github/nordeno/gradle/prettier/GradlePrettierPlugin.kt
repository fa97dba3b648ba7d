/*
 * Sets up Prettier Java formatting from Gradle settings. It creates the prettierJava extension and
 * fills in the git-hook and Node-download choices from a Gradle property and PATH. After settings
 * are evaluated, it writes a configuration whose state directory feeds both tasks and the hook
 * script. The root project gets a setup task and a format task, and every project's assemble task
 * depends on the setup task. The pre-commit script is registered only when hooks are enabled and
 * written only when a .git directory exists. When CI is set, only the extension is created.
 */
package com.github.nordeno.gradle.prettier

import java.io.File

import org.danilopianini.gradle.git.hooks.GitHooksExtension
import org.danilopianini.gradle.git.hooks.GradleGitHooksPlugin
import org.gradle.api.Plugin
import org.gradle.api.initialization.Settings
import org.gradle.api.logging.Logging

/**
 * Applies Prettier Java formatting tooling to a build through its settings.
 *
 * Registers the setup and format tasks on the root project and makes every project's `assemble` task depend on the
 * setup task. Nothing is applied when the CI environment variable is set.
 */
class GradlePrettierPlugin : Plugin<Settings> {
    override fun apply(settings: Settings) {
        val extension = settings.extensions.create(EXTENSION_NAME, PrettierJavaExtension::class.java)

        // Only presence is checked, so CI set to any value, even "false", skips everything after
        // the extension is created.
        if (settings.providers.environmentVariable(CI_ENVIRONMENT_VARIABLE).isPresent) {
            Logging.getLogger(GradlePrettierPlugin::class.java)
                .info("Prettier Java is disabled because the $CI_ENVIRONMENT_VARIABLE environment variable is set")
            return
        }
        // Defaults to true, and toBoolean yields true only for "true" in any case, so any other
        // value such as "yes" turns the hook off.
        extension.installGitHook = settings.providers
            .gradleProperty("installGitHooks")
            .getOrElse("true")
            .toBoolean()
        val path = settings.providers.environmentVariable(PATH_ENVIRONMENT_VARIABLE).orNull
        // Node is downloaded only when no PATH entry holds a usable node executable; a missing
        // PATH is treated as empty and so forces a download.
        extension.downloadNode = !hasSystemNode(path)

        // Deferred until settings are evaluated, so values the settings script assigns to the
        // extension are seen by the configuration writer.
        settings.gradle.settingsEvaluated {
            // The returned configuration supplies the state directory used by both tasks and the
            // hook, and the config file passed to prettier in the hook.
            val configuration = PrettierConfigurationWriter(settings.settingsDir, extension).write()
            settings.gradle.rootProject { project ->
                val setupTask = project.tasks.register(PRETTIER_SETUP_TASK_NAME, DefensivePrettierSetupTask::class.java) { task ->
                    task.group = "formatting"
                    task.description = "Installs the isolated Prettier Java tooling."
                    task.stateDirectory.set(configuration.stateDirectory)
                    // The wrapper script is picked by host OS at configuration time: gradlew.bat
                    // on Windows, gradlew elsewhere.
                    task.gradleWrapper.set(settings.settingsDir.resolve(if (isWindows()) "gradlew.bat" else "gradlew"))
                    task.packageJson.set(configuration.stateDirectory.resolve("package.json"))
                    // This is the same prettier path the hook script checks for before formatting;
                    // if it is missing, the hook only warns.
                    task.prettierExecutable.set(configuration.stateDirectory.resolve("node_modules/.bin/prettier"))
                }
                project.tasks.register(FORMAT_TASK_NAME, DefensivePrettierTask::class.java) { task ->
                    task.group = "formatting"
                    task.description = "Formats all Java files with Prettier."
                    task.stateDirectory.set(configuration.stateDirectory)
                    task.gradleWrapper.set(settings.settingsDir.resolve(if (isWindows()) "gradlew.bat" else "gradlew"))
                }
                // matching plus configureEach is lazy, so assemble tasks registered later in any
                // project still gain the dependency on the setup task.
                project.allprojects { currentProject ->
                    currentProject.tasks.matching { task -> task.name == ASSEMBLE_TASK_NAME }.configureEach { task ->
                        task.dependsOn(setupTask)
                    }
                }
            }
            configureGitHook(settings, extension, configuration)
        }
    }

    /**
     * Adds the pre-commit script through the git-hooks plugin, which is applied only when hooks
     * are enabled.
     */
    private fun configureGitHook(
        settings: Settings,
        extension: PrettierJavaExtension,
        configuration: PrettierConfiguration,
    ) {
        if (!extension.installGitHook) return

        settings.pluginManager.apply(GradleGitHooksPlugin::class.java)
        val gitHooks = settings.extensions.getByType(GitHooksExtension::class.java)
        gitHooks.preCommit {
            from {
                preCommitHook(settings.settingsDir, configuration)
            }
        }
        // Hook files are written only when the settings directory itself holds .git, so a build
        // nested below its repository root gets no hook.
        if (settings.settingsDir.resolve(".git").exists()) {
            gitHooks.createHooks(extension.overwriteGitHook)
        } else {
            Logging.getLogger(GradlePrettierPlugin::class.java)
                .info("Skipping the Prettier Java git hook because no .git directory exists")
        }
    }

    private companion object {
        const val EXTENSION_NAME = "prettierJava"
        const val CI_ENVIRONMENT_VARIABLE = "CI"
        const val PATH_ENVIRONMENT_VARIABLE = "PATH"
        const val TOOLING_FORMAT_TASK_NAME = "formatAllJava"
        const val PRETTIER_SETUP_TASK_NAME = "prettierSetup"
        const val FORMAT_TASK_NAME = "prettier"
        const val ASSEMBLE_TASK_NAME = "assemble"

        /**
         * Builds a bash script that needs bash because of arrays, process substitution and read
         * -d. It exits at once when no non-deleted Java files are staged, and it exits 0 with a
         * warning when prettier or Node is missing, so the commit proceeds. Each staged blob is
         * piped through prettier, written as a new object and put back into the index with its
         * original mode. The worktree copy is reset from the index only when it had no unstaged
         * edits.
         */
        fun preCommitHook(rootDirectory: File, configuration: PrettierConfiguration): String {
            val stateDirectory = shellQuote(relativePath(rootDirectory, configuration.stateDirectory))
            val configPath = shellQuote(relativePath(configuration.stateDirectory, configuration.configFile))
            val prettierPath =
                shellQuote(
                    relativePath(
                        rootDirectory,
                        configuration.stateDirectory.resolve("node_modules/.bin/prettier"),
                    ),
                )
            // Node is found first under ./.gradle/nodejs, then on PATH, and is made absolute
            // because prettier runs after a cd into the state directory. --stdin-filepath uses the
            // physical root so that ignore rules see the file's real path.
            return """
                git diff --cached --quiet --diff-filter=d -- '*.java' && exit 0

                if [ ! -f $prettierPath ]; then
                    echo "WARNING: Prettier skipped because its npm package is unavailable. Run ./gradlew $PRETTIER_SETUP_TASK_NAME." >&2
                    exit 0
                fi
                NODE=${'$'}(find ./.gradle/nodejs -path '*/bin/node' -type f 2>/dev/null | head -1)
                [ -z "${'$'}NODE" ] && NODE=${'$'}(command -v node 2>/dev/null)
                if [ -z "${'$'}NODE" ]; then
                    echo "WARNING: Prettier skipped because Node is unavailable. Run ./gradlew $PRETTIER_SETUP_TASK_NAME." >&2
                    exit 0
                fi
                NODE=${'$'}(cd "${'$'}(dirname "${'$'}NODE")" && pwd)/${'$'}(basename "${'$'}NODE")

                ROOT=${'$'}(pwd -P)
                IGNORE_ARGS=()
                [ -f "${'$'}ROOT/.prettierignore" ] && IGNORE_ARGS=(--ignore-path "${'$'}ROOT/.prettierignore")
                while IFS= read -r -d '' FILE; do
                    git diff --quiet -- "${'$'}FILE"; UNSTAGED=${'$'}?
                    if ! BLOB=${'$'}(set -o pipefail; git cat-file blob ":${'$'}FILE" | (
                        cd $stateDirectory
                        "${'$'}NODE" node_modules/.bin/prettier --plugin prettier-plugin-java --config $configPath "${'$'}{IGNORE_ARGS[@]}" --stdin-filepath "${'$'}ROOT/${'$'}FILE"
                    ) | git hash-object -w --stdin); then
                        echo "WARNING: Prettier could not format ${'$'}FILE; leaving it staged as-is." >&2
                        continue
                    fi
                    # Only the staged content is formatted, so unstaged edits stay out of the commit.
                    git update-index --cacheinfo "${'$'}(git ls-files -s -- "${'$'}FILE" | cut -d' ' -f1),${'$'}BLOB,${'$'}FILE"
                    [ ${'$'}UNSTAGED = 1 ] || git checkout -- "${'$'}FILE"
                done < <(git diff --name-only --cached --diff-filter=d -z -- '*.java')
            """.trimIndent()
        }

        /**
         * relativeTo throws when the paths share no root, such as different Windows drives, and
         * the absolute path is used instead; root /repo and file /repo/a/b give a/b.
         */
        fun relativePath(rootDirectory: File, file: File): String =
            runCatching { file.relativeTo(rootDirectory).path }.getOrElse { file.absolutePath }

        /**
         * Matches any os.name beginning with "Windows", ignoring case.
         */
        fun isWindows(): Boolean = System.getProperty("os.name").startsWith("Windows", ignoreCase = true)

        /**
         * Checks whether one of the non-blank entries of the given path list holds a Node executable.
         */
        fun hasSystemNode(path: String?): Boolean =
            hasExecutable(
                directories =
                    path.orEmpty()
                        .split(File.pathSeparator)
                        .filter(String::isNotBlank)
                        .map { File(it.trim().trim('"')) },
                names = nodeExecutableNames(),
            )

        /**
         * True when any directory contains any of the names as a regular file. On Windows,
         * existence is enough; elsewhere the file must also be executable.
         */
        fun hasExecutable(directories: List<File>, names: List<String>): Boolean =
            directories.any { directory ->
                names.any { name ->
                    val candidate = directory.resolve(name)
                    candidate.isFile && (isWindows() || candidate.canExecute())
                }
            }

        /**
         * Windows candidates include launcher extensions plus a bare node; other systems look only
         * for node.
         */
        fun nodeExecutableNames(): List<String> =
            if (isWindows()) {
                listOf("node.exe", "node.cmd", "node.bat", "node")
            } else {
                listOf("node")
            }
    }
}

/**
 * Wraps the value in single quotes and turns each embedded quote into '\'', which closes, escapes
 * and reopens; for example it's becomes 'it'\''s'.
 */
internal fun shellQuote(value: String): String = "'${value.replace("'", "'\\''")}'"
