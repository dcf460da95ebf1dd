package kotlinx.library.watchdog

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * The JetBrains IDEs running on this machine, read from the files that the IDEs and Toolbox keep
 * under the user's home.
 */
internal object RunningIdes {
    enum class Os {
        MAC, LINUX, WINDOWS;

        companion object {
            /** From the os.name property; anything not Mac or Windows counts as Linux. */
            val current: Os
                get() = System.getProperty("os.name").let {
                    when {
                        it.startsWith("Mac") -> MAC
                        it.startsWith("Windows") -> WINDOWS
                        else -> LINUX
                    }
                }
        }
    }

    /** A running IDE: its [tag] from [ApiWatchdogIdeLinks.SUPPORTED_TAGS] and the projects it has open. */
    data class Ide(val tag: String, val openProjects: List<File>)

    // Config folder name prefixes under the OS's config root, with the tag of their IDE.
    private val configFolders = listOf(
        "JetBrains/IntelliJIdea" to "idea",
        "JetBrains/IdeaIC" to "idea",
        "Google/AndroidStudio" to "studio",
    )

    fun toolboxInstalled(userHome: File, os: Os = Os.current): Boolean = userHome.resolve(
        when (os) {
            Os.MAC -> "Library/Application Support/JetBrains/Toolbox"
            Os.LINUX -> ".local/share/JetBrains/Toolbox"
            Os.WINDOWS -> "AppData/Local/JetBrains/Toolbox"
        },
    ).isDirectory

    /** An IDE runs while its config folder holds a .port file. */
    fun find(os: Os, userHome: File): List<Ide> {
        val configRoot = userHome.resolve(
            when (os) {
                Os.MAC -> "Library/Application Support"
                Os.LINUX -> ".config"
                Os.WINDOWS -> "AppData/Roaming"
            },
        )
        return configFolders.flatMap { (prefix, tag) ->
            val vendor = configRoot.resolve(prefix.substringBefore('/'))
            vendor.listFiles().orEmpty()
                .filter { it.name.startsWith(prefix.substringAfter('/')) && it.resolve(".port").isFile }
                .sortedBy { it.name }
                .map { Ide(tag, openProjects(it.resolve("options/recentProjects.xml"), userHome)) }
        }
    }

    /** The keys of the entries whose RecentProjectMetaInfo is opened, with `$USER_HOME$` resolved. */
    private fun openProjects(recentProjects: File, userHome: File): List<File> {
        if (!recentProjects.isFile) return emptyList()
        val entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(recentProjects)
            .getElementsByTagName("entry")
        return (0 until entries.length).map { entries.item(it) as Element }
            .filter { entry ->
                val info = entry.getElementsByTagName("RecentProjectMetaInfo")
                (0 until info.length).any { (info.item(it) as Element).getAttribute("opened") == "true" }
            }
            .map { File(it.getAttribute("key").replace("\$USER_HOME\$", userHome.path)) }
    }
}
