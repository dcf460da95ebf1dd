package kotlinx.library.watchdog

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.File

/** Reads the report data file that the check of one project writes. */
internal object ApiWatchdogReportData {
    private val mapper = jacksonObjectMapper()

    /** The JSON keys are the property names; members with defaults may be left out. */
    fun read(file: File): ApiWatchdogProjectReport = mapper.readValue(file)
}

/**
 * The findings of one project. Locations are "path:line", the path relative to
 * [projectDirectory]; [sourceSnippets] are keyed by location.
 */
@InternalWatchdogApi
data class ApiWatchdogProjectReport(
    val projectPath: String,
    val projectDirectory: String,
    val applied: List<AppliedExemptionReportEntry> = emptyList(),
    val notApplied: List<NotAppliedExemptionReportEntry> = emptyList(),
    val sourceSnippets: Map<String, ApiWatchdogSourceSnippet> = emptyMap(),
)

/** An exemption [annotation] (simple name) that exempts the declaration at [location]. */
@InternalWatchdogApi
data class AppliedExemptionReportEntry(
    val location: String,
    val annotation: String,
)

/**
 * A [diagnostic] that no exemption covers. [annotation] is set where the diagnostic is about an
 * annotation, as for REDUNDANT_EXEMPTION.
 */
@InternalWatchdogApi
data class NotAppliedExemptionReportEntry(
    val location: String,
    val diagnostic: String,
    val severity: String,
    val annotation: String? = null,
    val sourceRange: ApiWatchdogSourceRange? = null,
    val autoFixAvailable: Boolean = false,
    val reason: String = "",
    val message: String = "",
)

/** A range in a source file; lines and columns are 1-based. */
@InternalWatchdogApi
data class ApiWatchdogSourceRange(
    val startLine: Int,
    val startColumn: Int,
    val endLine: Int,
    val endColumn: Int,
)

/** The [code] around a finding, whose first line is line [startLine] of its file. */
@InternalWatchdogApi
data class ApiWatchdogSourceSnippet(
    val code: String,
    val startLine: Int,
)
