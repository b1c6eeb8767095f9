/*
 * Drives UpdateViewModel end to end against an HTTPS ReleaseHost that serves a temporary releases
 * folder, with the app's data redirected to a second temporary folder through the app.data.dir
 * property. Helpers write a mirror manifest (latest.json) or a tagged release folder, then check
 * or download and block until the view model's flows settle. The tests cover the choice between
 * the mirror and GitHub, a silent background failure, the signed download and install, and the
 * refusal of a changed installer.
 */
package app.update

import com.sun.net.httpserver.HttpsServer
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import stubs.ReleaseHost

// Checks, downloads and installs through the stand-in release hosts (stubs/ReleaseHost.java), which
// the code's own URLs reach through surefire's hosts-file and trust-store settings.
class ReleaseHostTest {
    @get:Rule
    val temp = TemporaryFolder()

    private lateinit var releases: File
    private lateinit var data: File
    private var server: HttpsServer? = null

    @Before
    fun startServer() {
        releases = temp.newFolder("releases")
        data = temp.newFolder("data")
        // Set before each test builds its view model, so the downloads and marker files it writes
        // land in data.
        System.setProperty("app.data.dir", data.path)
        server = ReleaseHost.start(releases.toPath())
    }

    @After
    fun stopServer() {
        // server is null when a test has already stopped it, and stop(0) doesn't wait for open
        // exchanges to finish.
        server?.stop(0)
        System.clearProperty("app.data.dir")
    }

    /**
     * Writes the mirror manifest for the mac platform at the given version; size 9 matches the
     * nine bytes of the text "installer" that the download test serves.
     */
    private fun mirror(version: String) = File(releases, "latest.json").writeText(
        """{"type":"devscenario-installers","platforms":{"mac":{"version":"$version","tag":"mac-v$version",
          "file":"App-$version.deb","size":9,"url":"https://updates.example/download/App-$version.deb",
          "signatureUrl":"https://updates.example/download/App-$version.deb.sig",
          "releases":[{"version":"mac-v$version","notes":"- feat: from the mirror"}]}}}""",
    )

    /**
     * Lays out a release folder named after the tag with one installer asset and a body.md that
     * holds the release notes.
     */
    private fun github(tag: String) = File(releases, tag).apply {
        mkdirs()
        File(this, "App-$tag.deb").writeText("installer $tag")
        File(this, "body.md").writeText("- fix: from GitHub")
    }

    /**
     * Starts a check and suspends until state leaves CHECKING, failing after 30 s; the settled
     * state is returned.
     */
    private fun UpdateViewModel.check(background: Boolean = false) = runBlocking {
        checkForUpdates(background)
        withTimeout(30_000) { state.first { it != CheckState.CHECKING } }
    }

    /**
     * Waits for the phase to end in DONE or ERROR and then for preparing to drop back to false, so
     * the work after the download has finished before anything is asserted.
     */
    private fun UpdateViewModel.download() = runBlocking {
        startDownload()
        withTimeout(30_000) { phase.first { it == DownloadState.DONE || it == DownloadState.ERROR } }
        withTimeout(30_000) { preparing.first { !it } }
    }

    @Test
    fun `a signed mirror offer wins, else GitHub's newest release`() {
        // The mirror's 1.3.0 is expected to win although GitHub holds the newer 1.5.0, because a
        // signed mirror offer takes precedence.
        mirror("1.3.0")
        github("mac-v1.5.0")
        val vm = UpdateViewModel()
        vm.check()
        assertEquals("mac-v1.3.0", vm.release.value?.tagName)
        assertEquals(listOf(ReleaseNote("mac-v1.3.0", "- feat: from the mirror")), vm.release.value?.releaseNotes)

        mirror("1.0.0") // the mirror answers without an offer
        vm.check()
        // Without an offer GitHub's mac-v1.5.0 is taken, and its signature URL is the asset's
        // download URL with .sig appended.
        assertEquals("mac-v1.5.0", vm.release.value?.tagName)
        assertEquals("https://github.com/example-org/releases/releases/download/mac-v1.5.0/App-mac-v1.5.0.deb.sig", vm.release.value?.signatureUrl)

        File(releases, "latest.json").delete()
        File(releases, "mac-v1.5.0").deleteRecursively()
        // With no release at either source the check ends IDLE with a null release rather than
        // ERROR.
        vm.check()
        assertNull(vm.release.value)
        assertEquals(CheckState.IDLE, vm.state.value)
    }

    @Test
    fun `without the hosts a manual check shows the error and a background one stays silent`() {
        // With the server stopped, both sources are unreachable for the rest of this test.
        server?.stop(0)
        server = null
        val vm = UpdateViewModel()
        // A background check swallows the failure: state goes back to IDLE and error stays null,
        // while the manual check below ends in ERROR with a message.
        vm.check(background = true)
        assertEquals(CheckState.IDLE, vm.state.value)
        assertNull(vm.error.value)
        vm.check()
        assertEquals(CheckState.ERROR, vm.state.value)
        assertTrue(vm.error.value!!.isNotBlank())
    }

    @Test
    fun `the signed installer is downloaded, then opened with the plugins queued`() {
        mirror("1.3.0")
        File(releases, "App-1.3.0.deb").writeText("installer")
        // Deleting the opener's log first means the read at the end can only see this run's
        // record.
        val log = File(System.getenv("XDG_OPEN_LOG")).apply { delete() }
        val vm = UpdateViewModel()
        vm.check()
        vm.download()
        assertEquals(DownloadState.DONE, vm.phase.value)
        assertEquals(1f, vm.progress.value)
        val installer = File(data, "App-1.3.0.deb")
        assertEquals("installer", installer.readText())
        // The saved copy must hold the served bytes and also pass FileVerifier.verifyFile.
        assertTrue(FileVerifier.verifyFile(installer))

        runBlocking {
            vm.installDownloaded()
            withTimeout(30_000) { vm.installing.first { !it } }
        }
        // Installing queues the offered version 1.3.0 for the plugins in plugin-updates.txt.
        assertEquals("1.3.0", File(data, "plugin-updates.txt").readText())
        // The desktop opener stand-in (stubs/bin/xdg-open) records what it was asked to open.
        for (i in 0 until 100) if (!log.exists()) Thread.sleep(100)
        // The loop above waits up to 100 × 100 ms, about 10 s, for the log; it must name the
        // installer's absolute path.
        assertEquals(installer.absolutePath, log.readText().trim())
    }

    @Test
    fun `a changed installer on the host is refused and deleted`() {
        mirror("1.3.0")
        // The host serves changed bytes with a signature over the original "installer" text, so
        // verification must fail.
        File(releases, "App-1.3.0.deb").writeText("changed installer")
        File(releases, "App-1.3.0.deb.sig").writeText(ReleaseHost.sign("installer".toByteArray()))
        val vm = UpdateViewModel()
        vm.check()
        vm.download()
        assertEquals(DownloadState.ERROR, vm.phase.value)
        assertEquals("This download doesn't match its Example App signature, so it wasn't opened. Try again or get it from https://downloads.example/.", vm.error.value)
        // Both the refused installer and its .sig must be gone from data.
        assertFalse(File(data, "App-1.3.0.deb").exists() || File(data, "App-1.3.0.deb.sig").exists())
    }
}
