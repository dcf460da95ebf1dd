/*
 * Turns the per-project report data into one SARIF log. The not-applied entries of all projects
 * are flattened, in project-path order, into results. Each result gets a level mapped from its
 * severity, a message, and a location whose URI joins the project directory to the entry's path.
 * The distinct diagnostics among the same entries become the driver's rules, so every result's
 * ruleId has a matching rule. They are linked to the check catalogue where it knows them.
 */
package kotlinx.library.watchdog

import com.contrastsecurity.sarif.ArtifactLocation
import com.contrastsecurity.sarif.Location
import com.contrastsecurity.sarif.Message
import com.contrastsecurity.sarif.MultiformatMessageString
import com.contrastsecurity.sarif.PhysicalLocation
import com.contrastsecurity.sarif.Region
import com.contrastsecurity.sarif.ReportingDescriptor
import com.contrastsecurity.sarif.Result
import com.contrastsecurity.sarif.Run
import com.contrastsecurity.sarif.SarifSchema210
import com.contrastsecurity.sarif.Tool
import com.contrastsecurity.sarif.ToolComponent
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.net.URI

/** Writes the not-applied diagnostics as a SARIF 2.1.0 log; applied annotations are not results. */
internal object ApiWatchdogSarifReport {
    fun write(reports: List<ApiWatchdogProjectReport>, output: File) {
        // Each entry is paired with its report so that its result can use the report's
        // projectDirectory. Sorting by projectPath fixes the order across projects whatever order
        // the reports arrive in, and entries keep their own order within a project.
        val entries = reports.sortedBy { it.projectPath }.flatMap { report -> report.notApplied.map { report to it } }
        val results = entries.map { (report, entry) ->
            val check = WatchdogCheckDescriptions.checks[entry.diagnostic]
            // Severities are matched exactly, so any other string, such as "info" or "Error",
            // becomes a note.
            val level = when (entry.severity) {
                "error" -> Result.Level.ERROR
                "warning" -> Result.Level.WARNING
                else -> Result.Level.NOTE
            }
            // The path part of "path:line" is joined to the project directory as the aggregate
            // HTML report joins them; a line of 0 or none leaves the location whole.
            val line = with(ApiWatchdogHtmlReport) { entry.location.lineNumber() }
            val path = if (line == null) entry.location else entry.location.substringBeforeLast(':')
            // For example, projectDirectory "app" and location "src/main/kotlin/Main.kt:2" give
            // "app/src/main/kotlin/Main.kt". An empty projectDirectory is filtered out, leaving
            // just the path, and backslashes become slashes.
            val uri = listOf(report.projectDirectory, path).filter { it.isNotEmpty() }.joinToString("/").replace('\\', '/')
            // A full source range takes precedence over the bare line. With neither, the region is
            // null and the location names only the file.
            val region = entry.sourceRange?.let {
                Region().withStartLine(it.startLine).withStartColumn(it.startColumn).withEndLine(it.endLine).withEndColumn(it.endColumn)
            } ?: line?.let { Region().withStartLine(it) }
            Result()
                .withRuleId(entry.diagnostic)
                .withLevel(level)
                .withMessage(Message().withText(entry.message.ifBlank { check?.title ?: entry.diagnostic }))
                .withLocations(listOf(Location().withPhysicalLocation(
                    PhysicalLocation().withArtifactLocation(ArtifactLocation().withUri(uri)).withRegion(region),
                )))
        }
        // distinct keeps first-seen order, which the LinkedHashSet below preserves. A diagnostic
        // missing from the catalogue gets a rule with only its id.
        val rules = entries.map { it.second.diagnostic }.distinct().map { diagnostic ->
            val check = WatchdogCheckDescriptions.checks[diagnostic]
            ReportingDescriptor()
                .withId(diagnostic)
                .withShortDescription(check?.let { MultiformatMessageString().withText(it.title) })
                .withHelpUri(check?.let { URI(it.docsUrl) })
        }
        val driver = ToolComponent()
            .withName("Library API Watchdog")
            .withVersion("0.3.0-dev-109")
            .withInformationUri(URI(WatchdogCheckDescriptions.DOCS_URL))
            .withRules(rules.toCollection(LinkedHashSet()))
        val log = SarifSchema210()
            .withVersion(SarifSchema210.Version._2_1_0)
            .withRuns(listOf(Run().withTool(Tool().withDriver(driver)).withResults(results)))
        // parentFile is null for a bare relative file name, and then no folder is created.
        output.parentFile?.mkdirs()
        // The model leaves out values equal to SARIF's defaults, such as level "warning".
        ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(output, log)
    }
}
