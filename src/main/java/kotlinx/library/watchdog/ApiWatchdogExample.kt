package kotlinx.library.watchdog

import java.io.File
import org.gradle.testfixtures.ProjectBuilder

/**
 * Does Gradle's part of a build that applies the plugin: builds a project in the folder given
 * first, hands the data files given after it to the task, and runs the task's actions. The
 * reports go to that folder's build/reports.
 */
fun main(args: Array<String>) {
    val project = ProjectBuilder.builder().withProjectDir(File(args[0]).absoluteFile).build()
    project.pluginManager.apply("kotlinx.library.watchdog")
    val task = project.tasks.getByName("aggregateApiWatchdogReports") as AggregateApiWatchdogReportsTask
    task.reportDataFiles.from(args.drop(1).map { File(it).absoluteFile })
    task.reports.htmlOutput.set(project.layout.buildDirectory.file("reports/api-watchdog/report.html"))
    task.reports.sarifOutput.set(project.layout.buildDirectory.file("reports/api-watchdog/report.sarif"))
    task.actions.forEach { it.execute(task) }
}
