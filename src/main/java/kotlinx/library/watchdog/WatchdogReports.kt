package kotlinx.library.watchdog

import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile

/** The outputs of the aggregate task; an output that is not set is not written. */
internal abstract class WatchdogReports {
    @get:OutputFile
    @get:Optional
    abstract val htmlOutput: RegularFileProperty

    @get:OutputFile
    @get:Optional
    abstract val sarifOutput: RegularFileProperty
}
