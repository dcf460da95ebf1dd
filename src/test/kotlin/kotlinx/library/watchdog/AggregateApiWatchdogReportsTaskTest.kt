/*
 * Runs the registered aggregate task on three data files and checks both of its outputs. For the
 * HTML page it checks the project count, the findings and the IDE link attributes. For the SARIF
 * log it checks the rule ids, levels, artifact URIs and regions. The "libs" prefix given to :core
 * appears both in the HTML IDE path and in the SARIF URI of that project's finding.
 */
package kotlinx.library.watchdog

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.gradle.testfixtures.ProjectBuilder

class AggregateApiWatchdogReportsTaskTest {
    /** The page's own test (src/test/js) reads the report that this test writes. */
    @Test
    fun `the registered task aggregates the data files into HTML and SARIF`() {
        // Deleting the folder first means the assertions can only see files that this run writes.
        val dir = File("target/aggregate-test").absoluteFile.apply { deleteRecursively() }
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.pluginManager.apply("kotlinx.library.watchdog")
        val task = project.tasks.getByName("aggregateApiWatchdogReports") as AggregateApiWatchdogReportsTask
        val data = File("src/test/resources/data").absoluteFile
        // stale/app.json repeats :app and sorts after app.json, so it is dropped.
        task.reportDataFiles.from(data.resolve("stale/app.json"), data.resolve("core.json"), data.resolve("app.json"))
        task.projectDirectoryPrefixes.put(":core", "libs")
        task.reports.htmlOutput.set(dir.resolve("build/report.html"))
        task.reports.sarifOutput.set(dir.resolve("build/report.sarif"))
        // Runs the task's actions directly, outside Gradle's task execution.
        task.actions.forEach { it.execute(task) }

        val html = dir.resolve("build/report.html").readText()
        assertTrue("Aggregate report for 2 projects" in html)
        assertEquals(3, Regex("<li class=\"finding\"").findAll(html).count())
        assertFalse("Old.kt" in html)
        assertTrue("data-ide-path=\"libs/core/src/main/kotlin/Api.kt\" data-ide-line=\"7\" data-ide-column=\"5\"" in html)
        // invariantSeparatorsPath uses forward slashes on every OS, so this expectation holds on
        // Windows as well.
        assertTrue("data-ide-root=\"${dir.invariantSeparatorsPath}\"" in html)
        assertTrue("<select id=\"ide-target\">" in html)

        val results = ObjectMapper().readTree(dir.resolve("build/report.sarif"))["runs"][0]["results"]
        // :app sorts before :core, so the Main.kt result comes first.
        assertEquals(listOf("OPEN_PUBLIC_CLASS", "MUTABLE_PUBLIC_PROPERTY"), results.map { it["ruleId"].asText() })
        // SARIF's default level, warning, is left out.
        assertEquals(listOf("warning", "error"), results.map { it.path("level").asText("warning") })
        val locations = results.map { it["locations"][0]["physicalLocation"] }
        assertEquals(
            listOf("app/src/main/kotlin/Main.kt", "libs/core/src/main/kotlin/Api.kt"),
            locations.map { it["artifactLocation"]["uri"].asText() },
        )
        // This entry has no source range, so its region holds only the line taken from the ":2" of
        // its location.
        assertEquals("""{"startLine":2}""", locations[0]["region"].toString())
        // The second entry carries a source range, so all four of its fields reach the region.
        assertEquals("""{"startLine":7,"startColumn":5,"endLine":7,"endColumn":18}""", locations[1]["region"].toString())
    }
}
