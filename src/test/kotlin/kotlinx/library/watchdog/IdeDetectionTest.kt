/*
 * Drives the link-handler setup and the running-IDE scan against a temporary directory used as the
 * user's home. The test adds Toolbox folders, mimeapps.list and IDE config folders one at a time,
 * so each call sees one more piece in place. The last test gives ApiWatchdogIdeLinks.of a
 * hand-made list of running IDEs and checks which IDE tags it keeps.
 */
package kotlinx.library.watchdog

import java.io.File
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class IdeDetectionTest {
    @TempDir
    lateinit var dir: Path

    private val home get() = dir.toFile()

    @Test
    fun `the link handler setup asks for Toolbox, then for its registration on Linux`() {
        // With an empty home there is no Toolbox folder, so installation is asked for before
        // anything else.
        assertEquals(ApiWatchdogIdeLinkSetup.INSTALL_TOOLBOX, JetBrainsLinkHandler.setup(RunningIdes.Os.LINUX, home))
        home.resolve(".local/share/JetBrains/Toolbox").mkdirs()
        // Toolbox now exists on Linux, but there is no mimeapps.list yet, so registration is asked
        // for.
        assertEquals(ApiWatchdogIdeLinkSetup.REGISTER_TOOLBOX, JetBrainsLinkHandler.setup(RunningIdes.Os.LINUX, home))
        home.resolve(".config").mkdirs()
        // The section header line does not match and is skipped; only the key and the first
        // ;-separated value of each line are compared.
        home.resolve(".config/mimeapps.list").writeText("[Default Applications]\nx-scheme-handler/jetbrains=jetbrains-toolbox.desktop\n")
        assertNull(JetBrainsLinkHandler.setup(RunningIdes.Os.LINUX, home))
        // The Toolbox folder is looked up per OS, so the Linux one does not count for Mac; once
        // the Mac folder exists nothing further is checked.
        assertEquals(ApiWatchdogIdeLinkSetup.INSTALL_TOOLBOX, JetBrainsLinkHandler.setup(RunningIdes.Os.MAC, home))
        home.resolve("Library/Application Support/JetBrains/Toolbox").mkdirs()
        assertNull(JetBrainsLinkHandler.setup(RunningIdes.Os.MAC, home))
    }

    @Test
    fun `running IDEs are found with their open projects`() {
        // The folder name starts with IntelliJIdea, which maps to the tag "idea".
        val idea = home.resolve(".config/JetBrains/IntelliJIdea2024.2").apply { resolve("options").mkdirs() }
        // Only the existence of .port matters to find, not its contents.
        idea.resolve(".port").writeText("63342")
        idea.resolve("options/recentProjects.xml").writeText(
            """
            <application><component name="RecentProjectsManager"><option name="additionalInfo"><map>
              <entry key="${'$'}USER_HOME${'$'}/work/app"><value><RecentProjectMetaInfo opened="true"/></value></entry>
              <entry key="/closed"><value><RecentProjectMetaInfo/></value></entry>
            </map></option></component></application>
            """.trimIndent(),
        )
        // Android Studio's folder has no .port file, so it is not running.
        home.resolve(".config/Google/AndroidStudio2024.1").mkdirs()
        assertEquals(
            listOf(RunningIdes.Ide("idea", listOf(home.resolve("work/app")))),
            RunningIdes.find(RunningIdes.Os.LINUX, home),
        )
    }

    @Test
    fun `links narrow to the IDE that has the build root open`() {
        val running = listOf(RunningIdes.Ide("idea", listOf(File("/work/app"))), RunningIdes.Ide("studio", listOf(File("/other"))))
        // /work/app/lib lies inside /work/app, which only idea has open, so only idea remains.
        assertEquals(listOf("idea"), ApiWatchdogIdeLinks.of(ApiWatchdogIdeProject("app", "/work/app/lib"), running).tags)
        // /work/app-old is not inside /work/app, so no IDE has it open and every IDE counts.
        assertEquals(listOf("idea", "studio"), ApiWatchdogIdeLinks.of(ApiWatchdogIdeProject("old", "/work/app-old"), running).tags)
    }
}
