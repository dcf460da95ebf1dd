package kotlinx.library.watchdog

/**
 * Marks API that is public only so that the plugin's own parts can share it; it may change
 * without notice.
 */
@RequiresOptIn(message = "This is internal API of the API Watchdog plugin.")
@Retention(AnnotationRetention.BINARY)
annotation class InternalWatchdogApi
