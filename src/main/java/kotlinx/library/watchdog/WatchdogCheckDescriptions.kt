package kotlinx.library.watchdog

/** The catalogue of checks, and the exemption annotations that exempt their diagnostics. */
internal object WatchdogCheckDescriptions {
    /** The documentation address that the report footer links. */
    const val DOCS_URL = "https://kotlin.github.io/Library-API-Watchdog/"

    class Check(val title: String, val docsUrl: String)

    // Diagnostic, title, and the simple name of the annotation that exempts it, if any.
    private val catalogue = listOf(
        Triple("OPEN_PUBLIC_CLASS", "Open public class", "IntentionallyOpen"),
        Triple("MUTABLE_PUBLIC_PROPERTY", "Mutable public property", "IntentionallyMutable"),
        Triple("EXPOSED_MUTABLE_COLLECTION", "Exposed mutable collection", "IntentionallyMutable"),
        Triple("REDUNDANT_EXEMPTION", "Redundant exemption", null),
    )

    val checks: Map<String, Check> = catalogue.associate { (diagnostic, title) ->
        diagnostic to Check(title, "${DOCS_URL}checks#${diagnostic.lowercase().replace('_', '-')}")
    }

    val diagnosticsByAnnotation: Map<String, List<String>> = catalogue
        .filter { it.third != null }
        .groupBy({ it.third!! }, { it.first })
}
