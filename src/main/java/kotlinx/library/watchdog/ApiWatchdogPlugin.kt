package kotlinx.library.watchdog

import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Registers the aggregate report task, with the IDE-link settings that the build can tell on its
 * own; the build script sets the data files and the outputs.
 */
class ApiWatchdogPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        project.tasks.register("aggregateApiWatchdogReports", AggregateApiWatchdogReportsTask::class.java) { task ->
            task.ideProject.set(ApiWatchdogHtmlReport.ideProject(project.providers, project.rootProject.layout.projectDirectory))
            val html = task.reports.htmlOutput.locationOnly.map { true }.orElse(false)
            task.ideLinkSetup.set(ApiWatchdogHtmlReport.ideLinkSetup(project.providers, html))
        }
    }
}
