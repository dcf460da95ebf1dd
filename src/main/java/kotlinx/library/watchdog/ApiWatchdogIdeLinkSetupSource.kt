package kotlinx.library.watchdog

import java.io.File
import org.gradle.api.provider.ValueSource
import org.gradle.api.provider.ValueSourceParameters

/**
 * A fresh read of the IDE link setup of this machine, on every query. The setup state lives outside the Gradle build,
 * so it is read through a [ValueSource] rather than captured at configuration time.
 */
@InternalWatchdogApi
internal abstract class ApiWatchdogIdeLinkSetupSource : ValueSource<ApiWatchdogIdeLinkSetup?, ValueSourceParameters.None> {

    /**
     * Returning null leaves the provider without a value. user.home is read at every query, never
     * cached.
     */
    override fun obtain(): ApiWatchdogIdeLinkSetup? = JetBrainsLinkHandler.setup(
        os = RunningIdes.Os.current,
        userHome = File(System.getProperty("user.home")),
    )
}
