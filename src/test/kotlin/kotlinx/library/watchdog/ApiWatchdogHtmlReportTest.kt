/*
 * Covers the single-project HTML report and the naming of the IDE project. The first test builds a
 * report by hand whose entries hit several cases: a redundant annotation, mixed severities, a
 * source range inside a CRLF snippet, message markup, and a drive-letter path. It then looks for
 * the exact markup each case produces. The second test writes .idea/.name under a temporary Gradle
 * project and reads the name back through the provider.
 */
package kotlinx.library.watchdog

import java.io.File
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.io.TempDir

class ApiWatchdogHtmlReportTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `one project's report marks redundant annotations, counts severities and places ranges`() {
        val report = ApiWatchdogProjectReport(
            projectPath = ":lib",
            projectDirectory = "",
            applied = listOf(AppliedExemptionReportEntry("src/A.kt:2", "IntentionallyOpen")),
            notApplied = listOf(
                NotAppliedExemptionReportEntry("src/A.kt:2", "REDUNDANT_EXEMPTION", "warning", annotation = "IntentionallyOpen"),
                NotAppliedExemptionReportEntry(
                    "src/A.kt:3", "MUTABLE_PUBLIC_PROPERTY", "error",
                    sourceRange = ApiWatchdogSourceRange(3, 9, 3, 12),
                    message = "Make `x` a `val`.\nOr exempt it.",
                ),
                NotAppliedExemptionReportEntry("C:/B.kt:1", "OPEN_PUBLIC_CLASS", "error"),
                NotAppliedExemptionReportEntry("src/A.kt:1", "OPEN_PUBLIC_CLASS", "info"),
            ),
            sourceSnippets = mapOf("src/A.kt:3" to ApiWatchdogSourceSnippet("open class A {\r\n    var x = 1\r\n}", 2)),
        )
        val output = dir.resolve("report.html").toFile()
        // Toolbox present with the single tag "idea" is what produces the data-ide-target="idea"
        // attribute.
        val ideLinks = ApiWatchdogIdeLinks(ApiWatchdogIdeProject("lib", "/work/lib"), toolbox = true, tags = listOf("idea"))
        ApiWatchdogHtmlReport.write(listOf(report), output, aggregate = false, ideLinks = ideLinks)

        val html = output.readText()
        assertTrue("Project :lib" in html)
        assertTrue("<li>1 redundant annotation</li>" in html)
        assertTrue("<span class=\"fix-status redundant\">Redundant</span>" in html)
        // The "info" entry counts as not applied but as neither error nor warning.
        assertTrue("4 not applied</a></li>\n<li>2 errors</li>\n<li>1 warning</li>" in html)
        assertTrue("data-line=\"3\" data-line-offset=\"1\" data-severity=\"error\" data-range-start=\"23\" data-range-end=\"26\"" in html)
        // Markup is applied after escaping, so only the backtick spans and the line break turn
        // into elements.
        assertTrue("Make <code>x</code> a <code>val</code>.<br>Or exempt it." in html)
        assertTrue("data-ide-target=\"idea\"" in html)
        assertTrue("data-ide-path=\"src/A.kt\"" in html)
        // The drive-letter path of C:/B.kt must not be offered as an IDE path.
        assertFalse("data-ide-path=\"C:" in html)
    }

    @Test
    fun `the IDE project is named by idea name, or by its folder when that is blank`() {
        val root = dir.resolve("app").toFile()
        val project = ProjectBuilder.builder().withProjectDir(root).build()
        // A lambda, so each call reads the provider again and sees the rewritten .name file.
        val ideProject = { ApiWatchdogHtmlReport.ideProject(project.providers, project.layout.projectDirectory).get() }
        root.resolve(".idea").mkdirs()
        root.resolve(".idea/.name").writeText("My App\n")
        // The trailing line break of "My App\n" is trimmed, and the directory is given with
        // forward slashes.
        assertEquals(ApiWatchdogIdeProject("My App", root.invariantSeparatorsPath), ideProject())
        root.resolve(".idea/.name").writeText(" \n")
        // A space and a line break count as blank, so the folder name "app" is used.
        assertEquals("app", ideProject().name)
    }
}
