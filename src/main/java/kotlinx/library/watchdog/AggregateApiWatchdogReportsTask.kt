/*
 * Merges per-project report data files into one aggregate HTML report and/or one SARIF report.
 * `generateReport` reads every data file, keeps one report per project path and prepends any
 * configured directory prefix to that project's directory. The merged list then goes to whichever
 * outputs the nested `reports` has set. IDE links are detected only for the HTML report, and only
 * when `ideProject` is present.
 */
package kotlinx.library.watchdog

import java.io.File
import org.gradle.api.Action
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Nested
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.kotlin.dsl.mapProperty
import org.gradle.kotlin.dsl.newInstance
import org.gradle.kotlin.dsl.property

/** A task that aggregates the report data files into one report. */
@CacheableTask
internal abstract class AggregateApiWatchdogReportsTask : DefaultTask() {

    /**
     * Mapping from a project path to a directory prefix that should be prepended to the project directories in the report.
     */
    @get:Input
    internal val projectDirectoryPrefixes: MapProperty<String, String> = project.objects.mapProperty<String, String>().convention(emptyMap())

    /** The root project of the build, used for IDE links. */
    @get:Input
    @get:Optional
    internal val ideProject: Property<ApiWatchdogIdeProject> = project.objects.property<ApiWatchdogIdeProject>()

    /** The detected IDE-links configuration. */
    @get:Input
    @get:Optional
    internal val ideLinkSetup: Property<ApiWatchdogIdeLinkSetup> = project.objects.property<ApiWatchdogIdeLinkSetup>()

    @get:Nested
    val reports: WatchdogReports = project.objects.newInstance()

    /**
     * With `PathSensitivity.NONE`, only file contents count toward the cache key, so moving a data
     * file does not invalidate the cached result.
     */
    @get:PathSensitive(PathSensitivity.NONE)
    @get:InputFiles
    abstract val reportDataFiles: ConfigurableFileCollection

    fun reports(action: Action<WatchdogReports>) {
        action.execute(reports)
    }

    @TaskAction
    internal fun generateReport() {
        val prefixes = projectDirectoryPrefixes.getOrElse(emptyMap())
        // Sorting by absolute path makes duplicate handling deterministic: if `/a/r.bin` and
        // `/b/r.bin` both hold `:core`, `distinctBy` keeps the one from `/a`.
        val projectReports: List<ApiWatchdogProjectReport> = reportDataFiles.files
            .sortedBy { it.absolutePath }
            .map(ApiWatchdogReportData::read)
            .distinctBy(ApiWatchdogProjectReport::projectPath)
            .map { report ->
                val prefix = prefixes[report.projectPath].orEmpty()
                // A missing or empty prefix keeps the report as is; prefix `libs` with directory
                // `core/../api` becomes `libs/api`, always with forward slashes.
                if (prefix.isEmpty()) report
                else report.copy(
                    projectDirectory = File(prefix).resolve(report.projectDirectory)
                        .normalize()
                        .invariantSeparatorsPath,
                )
            }

        // Each output is optional and handled on its own, so the task may write both reports, one
        // or neither.
        reports.htmlOutput.orNull?.asFile?.let { htmlFile ->
            val ideLinks = ideProject.orNull?.let { ApiWatchdogIdeLinks.detect(it, ideLinkSetup.orNull) }
            ApiWatchdogHtmlReport.write(projectReports, htmlFile, aggregate = true, ideLinks = ideLinks)
            logger.lifecycle("Aggregate API Watchdog report: ${htmlFile.toPath().toUri()}")
        }
        reports.sarifOutput.orNull?.asFile?.let { sarifFile ->
            ApiWatchdogSarifReport.write(projectReports, sarifFile)
            logger.lifecycle("Aggregate API Watchdog SARIF report: ${sarifFile.toPath().toUri()}")
        }
    }
}
