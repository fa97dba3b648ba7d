package com.github.nordeno.gradle.prettier

/**
 * The `prettierJava` settings extension.
 *
 * A build may change these in its settings script; the plugin reads them once settings are evaluated.
 */
open class PrettierJavaExtension {
    /**
     * Even when true, the hook is installed only in a git folder.
     */
    var installGitHook: Boolean = true

    var overwriteGitHook: Boolean = false

    // Set by the plugin from PATH, so Node is downloaded only where none is installed.
    var downloadNode: Boolean = false
}
