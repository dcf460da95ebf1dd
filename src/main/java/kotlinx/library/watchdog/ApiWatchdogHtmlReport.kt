/*
 * Builds one self-contained HTML page from per-project Watchdog reports, and supplies Gradle
 * providers for the IDE project identity and link setup that the page's "Open in IDE" links use.
 * write turns each report's applied annotations and not-applied diagnostics into Finding objects,
 * then emits totals, filter controls and two grouped sections into one string, which it writes to
 * the output file. Each finding carries data attributes (path, line, project, diagnostic keys,
 * source range offsets) for the embedded script to read. The stylesheet, scripts and favicon are
 * classpath resources, read lazily on first use and inlined into the page.
 */
package kotlinx.library.watchdog

import java.io.File
import java.net.URLEncoder
import java.util.Base64
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

@InternalWatchdogApi
public object ApiWatchdogHtmlReport {
    /**
     * Reports are sorted by project path first, so every list derived from them follows that
     * order. When aggregate is false, the scope line expects exactly one report: with zero or
     * several, singleOrNull gives null and the project path is empty.
     */
    public fun write(
        reports: List<ApiWatchdogProjectReport>,
        output: File,
        aggregate: Boolean,
        ideLinks: ApiWatchdogIdeLinks? = null,
    ) {
        val sortedReports = reports.sortedBy { it.projectPath }
        // For each report, this first collects the (location, annotation) pairs flagged
        // REDUNDANT_EXEMPTION. An applied entry that matches a pair gets that diagnostic appended
        // and redundant = true, so it groups apart from other uses of the same annotation.
        // Annotations missing from diagnosticsByAnnotation get the single diagnostic "unknown".
        val applied = sortedReports.flatMap { report ->
            val redundant = report.notApplied
                .filter { it.diagnostic == REDUNDANT_EXEMPTION && it.annotation != null }
                .mapTo(hashSetOf()) { it.location to it.annotation }
            report.applied.map { entry ->
                val diagnostics = WatchdogCheckDescriptions.diagnosticsByAnnotation[entry.annotation] ?: listOf("unknown")
                if (redundant.contains(entry.location to entry.annotation)) {
                    Finding(report, entry.location, diagnostics + REDUNDANT_EXEMPTION, entry.annotation, redundant = true)
                } else {
                    Finding(report, entry.location, diagnostics, entry.annotation)
                }
            }
        }
        val redundantCount = applied.count { it.redundant }
        // An entry without its own annotation borrows the first annotation whose diagnostic list
        // contains its diagnostic, in the map's iteration order. If none matches, annotation stays
        // null and the heading reads "No exemption annotation".
        val notApplied = sortedReports.flatMap { report ->
            report.notApplied.map { entry ->
                val annotation = entry.annotation ?: WatchdogCheckDescriptions.diagnosticsByAnnotation.entries
                    .firstOrNull { entry.diagnostic in it.value }?.key
                Finding(report, entry.location, listOf(entry.diagnostic), annotation, diagnostic = entry)
            }
        }

        // A bare file name has no parent, so nothing is created and the file is written relative
        // to the working directory.
        output.parentFile?.mkdirs()
        output.writeText(
            buildString {
                appendLine("<!doctype html>")
                appendLine("<html lang=\"en\"><head><meta charset=\"utf-8\">")
                appendLine("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
                appendLine("<title>API Watchdog report</title>")
                // The SVG is base64-encoded so it fits in a data: URL without escaping.
                appendLine("<link rel=\"icon\" type=\"image/svg+xml\" href=\"data:image/svg+xml;base64,$favicon\">")
                appendLine("<style>$stylesheet</style>")
                appendLine("</head><body><main>")
                appendLine("<h1>API Watchdog report</h1>")
                val scope = if (aggregate) {
                    "Aggregate report for ${countLabel(sortedReports.size, "project")}"
                } else {
                    "Project ${sortedReports.singleOrNull()?.projectPath.orEmpty()}"
                }
                appendLine("<p class=\"scope\">${scope.escape()}</p>")
                appendLine("<ul class=\"totals\">")
                appendLine("<li><a href=\"#not-applied\">${notApplied.size} not applied</a></li>")
                // Only not-applied findings are counted here; a severity other than "error" or
                // "warning" is counted in neither total.
                appendLine("<li>${notApplied.count { it.diagnostic?.severity == "error" }.let { countLabel(it, "error") }}</li>")
                appendLine("<li>${notApplied.count { it.diagnostic?.severity == "warning" }.let { countLabel(it, "warning") }}</li>")
                appendLine("<li><a href=\"#applied\">${countLabel(applied.size, "applied annotation")}</a></li>")
                if (redundantCount > 0) appendLine("<li>${countLabel(redundantCount, "redundant annotation")}</li>")
                appendLine("</ul>")
                // The controls are skipped when there are no findings at all. Project names are
                // passed only in aggregate mode, and the project selector appears only when there
                // is more than one.
                if (applied.isNotEmpty() || notApplied.isNotEmpty()) {
                    val projects = if (aggregate) sortedReports.map { it.projectPath } else emptyList()
                    appendControls(applied + notApplied, projects, ideLinks)
                }
                appendSection("not-applied", "Not applied", "No diagnostics without an exemption.", notApplied, aggregate, ideLinks)
                appendSection("applied", "Applied annotations", "No Watchdog @Intentionally* annotations found.", applied, aggregate, ideLinks)
                appendLine("</main><footer><a href=\"${WatchdogCheckDescriptions.DOCS_URL.escape()}\">Library API Watchdog</a> ")
                appendLine("0.3.0-dev-109</footer>")
                // Setting the highlighter's global to manual mode before the script loads keeps it
                // from highlighting automatically on load.
                appendLine("<script>window.Prism = {manual: true};\n$highlighter</script>")
                appendLine("<script>$reportScript</script>")
                appendLine("</body></html>")
            },
        )
    }

    /**
     * The controls container is emitted hidden and carries the IDE project name, root and target
     * as data attributes. The diagnostic options list each distinct diagnostic once, sorted by
     * displayed title. Their values come from filterKey, so they match the data-diagnostics tokens
     * on groups and findings.
     */
    private fun StringBuilder.appendControls(
        findings: List<Finding>,
        projects: List<String>,
        ideLinks: ApiWatchdogIdeLinks?,
    ) {
        append("<div class=\"report-controls\"")
        if (ideLinks != null) {
            append(" data-ide-project=\"${ideLinks.project.name.escape()}\"")
            append(" data-ide-root=\"${ideLinks.project.rootDirectory.escape()}\"")
            // In toolbox mode, a fixed target is written only when exactly one tag exists; with
            // several tags the selector below offers them, and with none there is no target.
            // Outside toolbox mode the target is always "idea-url".
            val target = if (ideLinks.toolbox) ideLinks.tags.singleOrNull() else "idea-url"
            if (target != null) append(" data-ide-target=\"${target.escape()}\"")
        }
        appendLine(" hidden>")
        appendLine("<label>View <select id=\"view-mode\"><option value=\"diagnostic\">By diagnostic</option><option value=\"directory\">Directory tree</option></select></label>")
        appendLine("<label>Diagnostic <select id=\"diagnostic-filter\"><option value=\"\">All diagnostics</option>")
        findings.flatMap { it.diagnostics }.distinct().sortedBy { diagnosticTitle(it) }.forEach { diagnostic ->
            appendLine("<option value=\"${diagnostic.filterKey().escape()}\">${diagnosticTitle(diagnostic).escape()}</option>")
        }
        appendLine("</select></label>")
        if (projects.size > 1) {
            appendLine("<label>Project <select id=\"project-filter\"><option value=\"\">All projects</option>")
            projects.forEach { appendLine("<option value=\"${it.escape()}\">${it.escape()}</option>") }
            appendLine("</select></label>")
        }
        appendLine("<button type=\"button\" id=\"reset-filter\" disabled>Reset filter</button>")
        appendLine("<output id=\"filter-summary\" aria-live=\"polite\"></output>")
        if (ideLinks?.toolbox == true && ideLinks.tags.size > 1) {
            append("<label class=\"ide-target\">Open in <select id=\"ide-target\">")
            ideLinks.tags.forEach { tag ->
                append("<option value=\"${tag.escape()}\">${(ApiWatchdogIdeLinks.SUPPORTED_TAGS[tag] ?: tag).escape()}</option>")
            }
            appendLine("</select></label>")
        }
        ideLinks?.setup?.let { appendLine("<p class=\"ide-setup\">${ideSetupText(it)}</p>") }
        appendLine("</div>")
    }

    /**
     * Returns raw HTML that the caller inserts unescaped, so only the URL inside it is escaped
     * here.
     */
    private fun ideSetupText(setup: ApiWatchdogIdeLinkSetup): String = when (setup) {
        ApiWatchdogIdeLinkSetup.INSTALL_TOOLBOX ->
            "The <strong>Open in IDE</strong> buttons need <a href=\"${TOOLBOX_URL.escape()}\">JetBrains Toolbox</a>."
        ApiWatchdogIdeLinkSetup.REGISTER_TOOLBOX ->
            "The <strong>Open in IDE</strong> buttons open <code>jetbrains://</code> links. To open the links with JetBrains Toolbox, run <code>xdg-mime default jetbrains-toolbox.desktop x-scheme-handler/jetbrains</code>."
    }

    /**
     * An empty section prints emptyText and returns early, so it has no directory-tree or
     * filter-empty placeholder. title and emptyText are inserted without escaping.
     */
    private fun StringBuilder.appendSection(
        id: String,
        title: String,
        emptyText: String,
        findings: List<Finding>,
        aggregate: Boolean,
        ideLinks: ApiWatchdogIdeLinks?,
    ) {
        appendLine("<section class=\"report-section\" data-view=\"diagnostic\" aria-labelledby=\"$id\">")
        appendLine("<h2 id=\"$id\">$title</h2>")
        if (findings.isEmpty()) {
            appendLine("<p class=\"empty\">$emptyText</p></section>")
            return
        }
        appendLine("<div class=\"diagnostic-groups\">")
        // Groups are keyed by the whole diagnostics list plus the annotation, so [A] and [A,
        // REDUNDANT_EXEMPTION] form separate groups. Groups sort by joined title, then by
        // annotation, with a null annotation first.
        val groups = findings.groupBy { it.diagnostics to it.annotation }.values.sortedWith(
            compareBy<List<Finding>> { it.first().title }
                .thenBy { it.first().annotation },
        )
        for (groupFindings in groups) {
            val first = groupFindings.first()
            appendLine("<details class=\"diagnostic-group\" data-diagnostics=\"${first.diagnostics.joinToString(" ") { it.filterKey() }.escape()}\" data-annotation=\"${first.annotation.orEmpty().escape()}\" open><summary>")
            appendFindingHeading(first)
            appendLine("<span class=\"group-count\">(${groupFindings.size})</span></summary>")
            appendLine("<ul class=\"findings\">")
            // Findings sort by path, then by line (0 when missing), then by start column, then by
            // project path. The last key keeps the order stable in aggregate mode when the other
            // keys tie.
            for (finding in groupFindings.sortedWith(compareBy(
                { it.path(aggregate) },
                { it.line ?: 0 },
                { it.diagnostic?.sourceRange?.startColumn ?: 0 },
                { it.report.projectPath },
            ))) {
                val path = finding.path(aggregate)
                val line = finding.line ?: 0
                val project = if (aggregate) " data-project=\"${finding.report.projectPath.escape()}\"" else ""
                appendLine("<li class=\"finding\" data-diagnostics=\"${finding.diagnostics.joinToString(" ") { it.filterKey() }.escape()}\" data-path=\"${path.escape()}\" data-line=\"$line\"$project>")
                appendLine("<div class=\"finding-heading\">")
                appendFindingHeading(finding)
                appendLine("</div>")
                appendLocation(finding, aggregate, ideLinks)
                val entry = finding.diagnostic
                // A null entry means an applied annotation, which shows only its applied or
                // redundant status.
                if (entry == null) {
                    val (status, text) = if (finding.redundant) "redundant" to "Redundant" else "applied" to "Applied"
                    appendLine("<p class=\"check\"><span class=\"fix-status $status\">$text</span></p>")
                } else {
                    // Any severity other than "warning" gets the error class, while the label
                    // still shows the raw severity text.
                    val severity = if (entry.severity == "warning") "warning" else "error"
                    val fix = if (entry.autoFixAvailable) "not-fixed" else "unfixable"
                    val fixText = if (entry.autoFixAvailable) "Wasn't auto-fixed" else "Can't be auto-fixed"
                    appendLine("<p class=\"check\"><span class=\"severity $severity\">${entry.severity.escape()}</span> <span class=\"fix-status $fix\">$fixText</span></p>")
                    // When the message renderer returns null, the collapsible message block is
                    // left out.
                    DiagnosticMessageHtml.render(entry)?.let { message ->
                        appendLine("<details class=\"diagnostic-message\"><summary>Diagnostic message</summary>$message</details>")
                    }
                    if (entry.reason.isNotEmpty()) appendLine("<p class=\"reason\">${entry.reason.escape()}</p>")
                }
                // Applied findings get a null severity, so their snippet has no severity marker.
                val severity = entry?.let { if (it.severity == "warning") "warning" else "error" }
                appendSource(finding.report, finding.location, entry?.sourceRange, severity)
                appendLine("</li>")
            }
            appendLine("</ul></details>")
        }
        appendLine("</div><div class=\"directory-tree\" hidden></div>")
        appendLine("<p class=\"filter-empty\" hidden>No findings match the filters.</p></section>")
    }

    /**
     * Known checks link to their docs under their title; unknown diagnostics show plain
     * diagnosticTitle text. Group summaries call this with the group's first finding, so every
     * finding in a group shares that heading.
     */
    private fun StringBuilder.appendFindingHeading(finding: Finding) {
        append("<span class=\"group-title\">")
        finding.diagnostics.forEachIndexed { index, diagnostic ->
            if (index > 0) append(", ")
            val check = WatchdogCheckDescriptions.checks[diagnostic]
            if (check == null) {
                append(diagnosticTitle(diagnostic).escape())
            } else {
                append("<a href=\"${check.docsUrl.escape()}\">${check.title.escape()}</a>")
            }
        }
        appendLine("</span>")
        if (finding.annotation == null) {
            appendLine("<span class=\"group-annotation\">No exemption annotation</span>")
        } else {
            appendLine("<code class=\"group-annotation\">@${finding.annotation.escape()}</code>")
        }
    }

    private fun StringBuilder.appendLocation(
        finding: Finding,
        aggregate: Boolean,
        ideLinks: ApiWatchdogIdeLinks?,
    ) {
        if (aggregate) {
            appendLine("<p class=\"project\">Project <code>${finding.report.projectPath.escape()}</code></p>")
        }
        append("<p class=\"location\"><code>${finding.location.escape()}</code>")
        // The link appears only when ideLinks is given and idePath resolves. The line comes from
        // the diagnostic's start line when the range has a positive line and column, then from the
        // location, and is otherwise 0. The column is 0 without a valid range.
        val path = ideLinks?.let { finding.idePath() }
        if (path != null) {
            val range = finding.diagnostic?.sourceRange?.takeIf { it.startLine >= 1 && it.startColumn >= 1 }
            val line = range?.startLine ?: finding.line ?: 0
            append(" <a class=\"open-in-ide\" data-ide-path=\"${path.escape()}\" data-ide-line=\"$line\" ")
            append("data-ide-column=\"${range?.startColumn ?: 0}\" hidden>Open in IDE</a>")
        }
        appendLine("</p>")
    }

    /**
     * Joins the project directory and the source path, converts backslashes and normalizes the
     * result. It returns null for an empty source path or for any result containing ':', so a path
     * such as C:/p/A.kt yields no link.
     */
    private fun Finding.idePath(): String? {
        if (sourcePath.isEmpty()) return null
        val path = listOf(report.projectDirectory, sourcePath)
            .filter { it.isNotEmpty() }
            .joinToString("/")
            .replace('\\', '/')
            .normalizePath()
        return path.takeUnless { ':' in it }
    }

    // Resolves "." and ".." segments; leading ".." segments are kept.
    private fun String.normalizePath(): String {
        val parts = ArrayDeque<String>()
        for (part in split('/')) {
            when {
                part.isEmpty() || part == "." -> {}
                part == ".." && parts.isNotEmpty() && parts.last() != ".." -> parts.removeLast()
                else -> parts.addLast(part)
            }
        }
        return (if (startsWith('/')) "/" else "") + parts.joinToString("/")
    }

    /**
     * The name comes from .idea/.name, trimmed, and falls back to the root directory's name when
     * that file is missing or blank. The root is given as an absolute path with forward slashes.
     */
    public fun ideProject(
        providers: ProviderFactory,
        rootDirectory: Directory,
    ): Provider<ApiWatchdogIdeProject> = providers.fileContents(rootDirectory.file(".idea/.name")).asText
        .map { it.trim() }.filter { it.isNotEmpty() }
        .orElse(rootDirectory.asFile.name)
        .map { name ->
            ApiWatchdogIdeProject(
                name = name,
                rootDirectory = rootDirectory.asFile.absoluteFile.invariantSeparatorsPath,
            )
        }

    /**
     * The value source is queried only when html is true. Otherwise the provider yields null,
     * which Gradle treats as having no value.
     */
    public fun ideLinkSetup(
        providers: ProviderFactory,
        html: Provider<Boolean>,
    ): Provider<ApiWatchdogIdeLinkSetup> {
        val setup = providers.of(ApiWatchdogIdeLinkSetupSource::class.java) {}
        val none = providers.provider { null as ApiWatchdogIdeLinkSetup? }
        return html.flatMap { if (it) setup else none }
    }

    private fun StringBuilder.appendSource(
        report: ApiWatchdogProjectReport,
        location: String,
        sourceRange: ApiWatchdogSourceRange?,
        severity: String?,
    ) {
        // Line endings are normalized to \n first, so line counts and offsets below match the text
        // that is written out.
        val snippet = report.sourceSnippets[location]
            ?.let { it.copy(code = it.code.replace("\r\n", "\n").replace('\r', '\n')) }
        if (snippet == null) {
            appendLine("<p class=\"source-unavailable\">Source unavailable.</p>")
            return
        }
        val numbered = snippet.startLine > 0
        val line = (sourceRange?.startLine ?: location.lineNumber())?.takeIf {
            numbered && it >= snippet.startLine && it < snippet.startLine + snippet.code.lines().size
        }
        append("<pre")
        if (numbered) append(" class=\"line-numbers\" data-start=\"${snippet.startLine}\"")
        if (line != null) append(" data-line=\"$line\" data-line-offset=\"${snippet.startLine - 1}\"")
        if (severity != null) append(" data-severity=\"$severity\"")
        val offsets = if (numbered) sourceRange?.let {
            snippet.offsetsIn(it)
        } else null
        if (offsets != null) {
            append(" data-range-start=\"${offsets.first}\" data-range-end=\"${offsets.second}\"")
        }
        appendLine("><code class=\"language-kotlin\">${snippet.code.escape()}</code></pre>")
    }

    /**
     * Converts a line/column range into character offsets within the normalized code, or gives
     * null when the range is invalid, empty or backward. For example, with startLine 10, code
     * "ab\ncd" and a range from 11:1 to 11:3, the result is (3, 5), which covers "cd".
     */
    private fun ApiWatchdogSourceSnippet.offsetsIn(range: ApiWatchdogSourceRange): Pair<Int, Int>? {
        if (range.startLine < 1 || range.startColumn < 1 || range.endLine < range.startLine || range.endColumn < 1) return null
        val lines = code.split('\n')
        val start = offsetAt(lines, range.startLine, range.startColumn) ?: return null
        val end = offsetAt(lines, range.endLine, range.endColumn) ?: return null
        return (start to end).takeIf { end > start }
    }

    private fun ApiWatchdogSourceSnippet.offsetAt(
        lines: List<String>,
        line: Int,
        column: Int,
    ): Int? {
        // Lines before the snippet clamp to offset 0 and lines after it clamp to the code length,
        // so a range partly outside the snippet is cut to fit.
        val index = line - startLine
        if (index < 0) return 0
        if (index >= lines.size) return code.length
        // A column may point one past the end of its line.
        if (column > lines[index].length + 1) return null
        return lines.take(index).sumOf { it.length + 1 } + column - 1
    }

    /**
     * Parses the text after the last colon as a positive integer: "src/A.kt:42" gives 42, while
     * "src/A.kt" and "A.kt:0" give null.
     */
    internal fun String.lineNumber(): Int? = substringAfterLast(':', "").toIntOrNull()?.takeIf { it > 0 }

    /**
     * Spaces become %20 so a key never contains a space, which lets keys be joined by spaces in
     * data-diagnostics. An empty name maps to "~", which URLEncoder itself encodes as %7E, so it
     * can't clash with a real key.
     */
    private fun String.filterKey(): String =
        if (isEmpty()) "~" else URLEncoder.encode(this, Charsets.UTF_8).replace("+", "%20")

    /**
     * For example, (1, "error") gives "1 error" and (0, "error") gives "0 errors".
     */
    private fun countLabel(count: Int, singular: String): String = "$count $singular${if (count == 1) "" else "s"}"

    /**
     * Prefers the check's title, then the raw name. "unknown" and blank names become "Unknown
     * diagnostic".
     */
    private fun diagnosticTitle(diagnostic: String): String =
        WatchdogCheckDescriptions.checks[diagnostic]?.title ?: diagnostic.takeUnless { it == "unknown" || it.isBlank() } ?: "Unknown diagnostic"

    /**
     * Escapes all five characters that matter in text content and in double- or single-quoted
     * attributes.
     */
    internal fun String.escape() = buildString(length) { for (c in this@escape) append(when (c) {
        '&' -> "&amp;"; '<' -> "&lt;"; '>' -> "&gt;"; '"' -> "&quot;"; '\'' -> "&#39;"; else -> c
    }) }

    private val reportScript by lazy { resource("report.js") }

    /**
     * One row in either section. diagnostic is set only for not-applied entries. sourcePath drops
     * the ":line" suffix only when a positive line was parsed, so "A.kt:12" becomes "A.kt" while
     * "A.kt:x" stays whole.
     */
    private class Finding(
        val report: ApiWatchdogProjectReport,
        val location: String,
        val diagnostics: List<String>,
        val annotation: String?,
        val diagnostic: NotAppliedExemptionReportEntry? = null,
        val redundant: Boolean = false,
    ) {
        val title = diagnostics.joinToString(", ") { diagnosticTitle(it) }
        val line = location.lineNumber()
        val sourcePath = line?.let { location.substringBeforeLast(':') } ?: location
        /**
         * The project directory is prefixed only in aggregate mode. The result serves as both the
         * sort key and data-path.
         */
        fun path(aggregate: Boolean): String = listOf(if (aggregate) report.projectDirectory else "", sourcePath)
            .filter { it.isNotEmpty() }
            .joinToString("/")
            .replace('\\', '/')
    }

    private const val REDUNDANT_EXEMPTION = "REDUNDANT_EXEMPTION"

    private const val TOOLBOX_URL = "https://www.jetbrains.com/toolbox-app/"
    private val stylesheet by lazy { resource("report.css") }
    private val highlighter by lazy { resource("prism-kotlin.js") }
    /**
     * The name resolves relative to this class's package. A missing resource throws
     * IllegalStateException at the first use of the lazy property that reads it.
     */
    private fun resource(name: String): String =
        checkNotNull(ApiWatchdogHtmlReport::class.java.getResourceAsStream(name)).bufferedReader().use { it.readText() }
    private val favicon by lazy {
        Base64.getEncoder()
            .encodeToString(resource("favicon.svg").toByteArray())
    }
}
