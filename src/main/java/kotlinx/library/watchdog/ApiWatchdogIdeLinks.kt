package kotlinx.library.watchdog

import java.io.File

/**
 * IDE-link configuration for the reports: the root [project], whether Toolbox links should be used ([toolbox]), and
 * which IDE protocols ([tags], from [RunningIdes.Ide.tag]) may be linked to.
 */
@InternalWatchdogApi
data class ApiWatchdogIdeLinks(
    val project: ApiWatchdogIdeProject,
    val toolbox: Boolean,
    val tags: List<String>,
    // How IDE links are configured on this machine; `null` when not detected.
    val setup: ApiWatchdogIdeLinkSetup? = null,
) {
    companion object {
        // IDE tags that can be linked to, with their display names.
        val SUPPORTED_TAGS: Map<String, String> = mapOf(
            "idea" to "IntelliJ IDEA",
            "studio" to "Android Studio",
        )

        /**
         * Detects the IDEs running on this machine and builds the link configuration. On macOS without Toolbox
         * installed, returns links with no tags and Toolbox disabled.
         */
        fun detect(project: ApiWatchdogIdeProject, setup: ApiWatchdogIdeLinkSetup?): ApiWatchdogIdeLinks {
            val os = RunningIdes.Os.current
            val userHome = File(System.getProperty("user.home"))
            // On macOS without Toolbox, links are disabled and the given setup is dropped, unlike
            // the path below.
            if (os == RunningIdes.Os.MAC && !RunningIdes.toolboxInstalled(userHome)) {
                return ApiWatchdogIdeLinks(project = project, toolbox = false, tags = emptyList())
            }
            return of(project, RunningIdes.find(os, userHome)).copy(setup = setup)
        }

        /**
         * The link configuration for an already-detected [running] IDE list: takes the IDEs that have an open project
         * containing the build root, falling back to all [running] IDEs, and collects their tags. [toolbox] is `true`.
         */
        internal fun of(project: ApiWatchdogIdeProject, running: List<RunningIdes.Ide>): ApiWatchdogIdeLinks {
            // File.startsWith compares whole path segments, so root /work/app-old is not inside
            // open project /work/app.
            val root = File(project.rootDirectory)
            // An IDE is relevant if any of its open projects contains the build root.
            val withProject = running.filter { ide -> ide.openProjects.any { root.startsWith(it) } }
            // If no IDE has the root open, every running IDE counts.
            val relevant = withProject.ifEmpty { running }
            // IDEs with the same tag collapse to one entry: [idea, idea] gives [idea], while
            // [idea, studio] or no running IDEs offer all supported tags.
            val tags = relevant.map(RunningIdes.Ide::tag).distinct()
            // Exactly one tag -> offer only that one; otherwise offer all supported tags.
            val offered = tags.singleOrNull()?.let(::listOf) ?: SUPPORTED_TAGS.keys.toList()
            return ApiWatchdogIdeLinks(project = project, toolbox = true, tags = offered)
        }
    }
}
