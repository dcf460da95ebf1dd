package kotlinx.library.watchdog

import java.io.Serializable

/**
 * A snapshot of the root project of the build: its [name] and [rootDirectory]. The IDE links compare the open
 * projects of running IDEs with [rootDirectory] to pick the relevant IDEs.
 */
@InternalWatchdogApi
data class ApiWatchdogIdeProject(
    val name: String,
    val rootDirectory: String,
) : Serializable
