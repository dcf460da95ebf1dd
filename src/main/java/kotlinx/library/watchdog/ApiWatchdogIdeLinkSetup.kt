package kotlinx.library.watchdog

/**
 * What is still needed to set up IDE links on the machine that generates the report.
 */
@InternalWatchdogApi
enum class ApiWatchdogIdeLinkSetup {
    /** The JetBrains Toolbox app needs to be installed. */
    INSTALL_TOOLBOX,

    /** Toolbox is installed but not yet set up to handle `jetbrains://` links. */
    REGISTER_TOOLBOX,
}
