package com.github.nordeno.gradle.prettier

import java.io.File
import java.nio.file.Files

import org.gradle.api.Project
import org.gradle.api.internal.GradleInternal
import org.gradle.api.internal.initialization.ScriptHandlerFactory
import org.gradle.api.internal.properties.GradleProperties
import org.gradle.groovy.scripts.TextResourceScriptSource
import org.gradle.initialization.SettingsFactory
import org.gradle.internal.instantiation.InstantiatorFactory
import org.gradle.internal.resource.StringTextResource
import org.gradle.testfixtures.ProjectBuilder

/**
 * Does Gradle's part in this JVM with Gradle's own classes, as no Gradle can be had here: real settings
 * with the plugin applied by id, [configure] run on its extension, then settings evaluated and projects loaded.
 */
fun loadBuild(projectDirectory: File, configure: PrettierJavaExtension.() -> Unit = {}): Project {
    // The Gradle user home lies outside the folder, so only the plugin writes into it.
    val project = ProjectBuilder.builder()
        .withProjectDir(projectDirectory)
        .withGradleUserHomeDir(Files.createTempDirectory("gradle-user-home").toFile())
        .build()
    // The internal type gives access to services and lets settings be attached, which the public
    // Project API does not.
    val gradle = project.gradle as GradleInternal
    val services = gradle.services
    // An empty settings script, so the settings are configured only by the plugin applied below.
    val settingsState = SettingsFactory(
        services.get(InstantiatorFactory::class.java).decorateLenient(services),
        services,
        services.get(ScriptHandlerFactory::class.java),
    ).createSettings(
        gradle,
        projectDirectory,
        TextResourceScriptSource(StringTextResource("settings", "")),
        services.get(GradleProperties::class.java),
        gradle.startParameter,
        gradle.classLoaderScope,
    )
    // Attached so that gradle.settings returns these settings, which the tests read.
    gradle.attachSettings(settingsState)
    val settings = settingsState.settings
    settings.pluginManager.apply(PLUGIN_ID)
    settings.extensions.getByType(PrettierJavaExtension::class.java).configure()
    // Fired in Gradle's order, after configure has run, so the plugin reads the extension's final
    // values before projects are loaded.
    gradle.buildListenerBroadcaster.settingsEvaluated(settings)
    gradle.buildListenerBroadcaster.projectsLoaded(gradle)
    return project
}

/** Runs the actions of the named root-project task, as Gradle would execute it. */
fun runTask(project: Project, name: String) {
    val task = project.tasks.getByName(name)
    println("> Task :$name")
    // Runs only the actions, so dependencies and up-to-date checks do not take place.
    task.actions.forEach { action -> action.execute(task) }
}

/** Runs the named root-project tasks in order on the build in the folder given first. */
fun main(args: Array<String>) {
    // Made absolute so that the paths the plugin writes into the tooling build do not depend on
    // the working directory.
    val project = loadBuild(File(args[0]).absoluteFile)
    args.drop(1).forEach { name -> runTask(project, name) }
}

private const val PLUGIN_ID = "com.github.nordeno.gradle.prettier"
