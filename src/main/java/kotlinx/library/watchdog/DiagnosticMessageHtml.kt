package kotlinx.library.watchdog

/** Renders the message of a diagnostic as HTML. */
internal object DiagnosticMessageHtml {
    private val codeSpan = Regex("`([^`]*)`")

    /**
     * Null when the message is blank. Otherwise the escaped message, with each `backtick` span a
     * code element and each line break a br element.
     */
    fun render(entry: NotAppliedExemptionReportEntry): String? {
        if (entry.message.isBlank()) return null
        val escaped = with(ApiWatchdogHtmlReport) { entry.message.escape() }
        return codeSpan.replace(escaped) { "<code>${it.groupValues[1]}</code>" }.lines().joinToString("<br>")
    }
}
