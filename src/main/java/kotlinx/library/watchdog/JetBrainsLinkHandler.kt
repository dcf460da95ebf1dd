package kotlinx.library.watchdog

import java.io.File

/** Tells what this machine still lacks to open `jetbrains://` links. */
internal object JetBrainsLinkHandler {
    /**
     * Null when nothing is missing. On Linux the handler is registered by the command that the
     * report's setup text gives, which writes the mapping into .config/mimeapps.list.
     */
    fun setup(os: RunningIdes.Os, userHome: File): ApiWatchdogIdeLinkSetup? {
        if (!RunningIdes.toolboxInstalled(userHome, os)) return ApiWatchdogIdeLinkSetup.INSTALL_TOOLBOX
        if (os != RunningIdes.Os.LINUX) return null
        val mimeApps = userHome.resolve(".config/mimeapps.list")
        val registered = mimeApps.isFile && mimeApps.readLines().any { line ->
            line.substringBefore('=').trim() == "x-scheme-handler/jetbrains" &&
                line.substringAfter('=').substringBefore(';').trim() == "jetbrains-toolbox.desktop"
        }
        return if (registered) null else ApiWatchdogIdeLinkSetup.REGISTER_TOOLBOX
    }
}
