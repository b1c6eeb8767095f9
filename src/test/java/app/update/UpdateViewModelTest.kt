/*
 * Tests UpdateViewModel with every outside effect injected: the release source, the signature
 * check, the install planner and the preparation runner are lambdas, and the installer opener and
 * the automatic starter record into opened and started. The data folder is redirected to the
 * temporary root through app.data.dir, where the tests plant marker files such as
 * update-refused.txt and settings.properties. A typical test checks, marks a file as downloaded
 * with onDownloaded, installs and then inspects error, phase and installing.
 */
package app.update

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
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

class UpdateViewModelTest {
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * This release has a signature URL, so by default it isn't refused as unsigned.
     */
    private val release = UpdateInfo("mac-v1.4.0", "", "", "https://updates.example/download/App.deb", "App.deb", 9, "https://updates.example/download/App.deb.sig")
    /**
     * The error expected when the previous install left a refusal marker.
     */
    private val refusedNotice = "The downloaded update isn't a valid Example App release, so it was deleted and not installed. Get it from https://downloads.example/."
    /**
     * The files the view model asked to open, in order; the list is shared by every view model in
     * one test.
     */
    private val opened = mutableListOf<File>()
    /**
     * The automatic plans the view model started instead of opening an installer.
     */
    private val started = mutableListOf<UpdateInstaller.InstallPlan.Automatic>()

    @Before
    fun dataFolder() {
        System.setProperty("app.data.dir", temp.root.path)
    }

    @After
    fun clearDataFolder() {
        System.clearProperty("app.data.dir")
    }

    /**
     * The defaults give a signed release, a passing signature check, an OpenInstaller plan and a
     * preparation that exits 0; each test overrides only what it needs.
     */
    private fun viewModel(
        source: () -> UpdateInfo? = { release },
        signed: (File) -> Boolean = { true },
        plans: (File) -> UpdateInstaller.InstallPlan = { UpdateInstaller.InstallPlan.OpenInstaller("test") },
        prepare: (UpdateInstaller.InstallPlan.Prepare) -> Int = { 0 },
    ) = UpdateViewModel(
        installer = { opened += it },
        releaseSource = source,
        signatureChecker = signed,
        installPlanner = plans,
        installStarter = { started += it },
        preparationRunner = prepare,
    )

    private fun UpdateViewModel.check(background: Boolean) = runBlocking {
        checkForUpdates(background)
        withTimeout(10_000) { state.first { it != CheckState.CHECKING } }
    }

    // Checks, then installs a downloaded file and waits for the install to end.
    private fun UpdateViewModel.install(): File {
        check(background = false)
        val file = File(temp.root, "App.deb").apply { writeText("installer") }
        // The .sig's contents don't matter here, because the signature check is the injected
        // lambda.
        File("${file.path}.sig").writeText("signature")
        onDownloaded(file)
        runBlocking {
            installDownloaded()
            withTimeout(10_000) { installing.first { !it } }
        }
        return file
    }

    @Test
    fun `no check runs while the settings turn updates off`() {
        // updates.allowed=false makes isUpdateBlocked true, and checkForUpdates then leaves state
        // IDLE with no release.
        File(temp.root, "settings.properties").writeText("updates.allowed=false\n")
        val vm = viewModel()
        assertTrue(vm.isUpdateBlocked)
        vm.checkForUpdates()
        assertEquals(CheckState.IDLE, vm.state.value)
        assertNull(vm.release.value)
    }

    @Test
    fun `polling reports the last install's refusal and swap failure, clears staging and keeps the notice`() {
        File(temp.root, "update-refused.txt").writeText("not notarized")
        File(temp.root, "App.dmg.app.new").mkdirs()
        // Three calls to the source show that polling repeats at the interval of 10 and that the
        // startup work has run by then.
        val checked = CountDownLatch(3)
        val vm = viewModel(source = { checked.countDown(); release })
        val scope = CoroutineScope(Dispatchers.Default)
        try {
            vm.startPolling(scope, interval = 10)
            assertTrue(checked.await(10, TimeUnit.SECONDS))
            // The previous install's refusal marker becomes the refused notice, and later polls
            // don't clear it.
            assertEquals(refusedNotice, vm.error.value)
            assertFalse(File(temp.root, "App.dmg.app.new").exists())
            assertFalse(File(temp.root, "update-refused.txt").exists())
        } finally {
            // Cancelling the scope ends the polling loop before the next part of the test.
            scope.cancel()
        }

        File(temp.root, "update-swap-failed.txt").writeText("couldn't swap the app")
        // reportReplaceFailed turns the swap-failure marker in the given folder into an error and
        // deletes it.
        vm.reportReplaceFailed(temp.root)
        assertEquals("The update couldn't replace the app, so this is still the old version. Download it and try again.", vm.error.value)
        assertFalse(File(temp.root, "update-swap-failed.txt").exists())
    }

    @Test
    fun `an unsigned release isn't downloaded`() {
        val vm = viewModel(source = { release.copy(signatureUrl = null) })
        vm.check(background = false)
        // With no signature URL the download fails at once, so phase is already ERROR without any
        // waiting.
        vm.startDownload()
        assertEquals(DownloadState.ERROR, vm.phase.value)
        assertEquals("This update isn't signed, so Example App won't open it. Download it from https://downloads.example/ instead.", vm.error.value)
    }

    @Test
    fun `install opens the installer, queueing the plugins' version`() {
        val vm = viewModel()
        val file = vm.install()
        assertEquals(listOf(file), opened)
        // The tag mac-v1.4.0 is queued for the plugins as 1.4.0.
        assertEquals("1.4.0", File(temp.root, "plugin-updates.txt").readText())
    }

    @Test
    fun `a prepared install starts automatically and restarts`() {
        val prepared = File(temp.root, "App.dmg.app.new")
        // The planner returns Prepare until the staging folder exists; the preparation creates it,
        // so the following plan is Automatic.
        val vm = viewModel(
            plans = {
                if (prepared.isDirectory) UpdateInstaller.InstallPlan.Automatic(listOf("install"))
                else UpdateInstaller.InstallPlan.Prepare(listOf("prepare"))
            },
            prepare = { prepared.mkdirs(); 0 },
        )
        val restarted = CountDownLatch(1)
        // The latch proves that restartAction ran after the automatic start.
        vm.restartAction = { restarted.countDown() }
        vm.check(background = false)
        vm.onDownloaded(File(temp.root, "App.deb").apply { writeText("installer"); File("$path.sig").writeText("sig") })
        vm.installDownloaded()
        assertTrue(restarted.await(10, TimeUnit.SECONDS))
        assertEquals(listOf(UpdateInstaller.InstallPlan.Automatic(listOf("install"))), started)
        // installing stays true after an automatic start.
        assertTrue(vm.installing.value)
    }

    @Test
    fun `a refused install or preparation deletes the download`() {
        // A Refused plan deletes the download and its .sig and shows the mismatch message.
        val vm = viewModel(plans = { UpdateInstaller.InstallPlan.Refused("unsigned") })
        val file = vm.install()
        assertFalse(file.exists() || File("${file.path}.sig").exists())
        assertEquals(DownloadState.ERROR, vm.phase.value)
        assertEquals("This download doesn't match its Example App signature, so it wasn't opened. Try again or get it from https://downloads.example/.", vm.error.value)

        // The preparation exits with 2 and leaves a refusal marker, which gives the refused
        // notice, and nothing is opened.
        val refusing = viewModel(plans = { UpdateInstaller.InstallPlan.Prepare(listOf("prepare")) }, prepare = {
            File(temp.root, "update-refused.txt").writeText("another app")
            2
        })
        refusing.install()
        assertEquals(refusedNotice, refusing.error.value)
        assertTrue(opened.isEmpty())
    }

    @Test
    fun `a failed preparation or a changed file is not installed automatically`() {
        // Exit code 1 from the preparation falls back to opening the installer and sets
        // preparationFailed.
        val failing = viewModel(plans = { UpdateInstaller.InstallPlan.Prepare(listOf("prepare")) }, prepare = { 1 })
        val file = failing.install()
        assertEquals(listOf(file), opened) // the installer is opened instead
        assertTrue(failing.preparationFailed.value)

        // A failing signature check blocks the install, so opened still holds only the earlier
        // file.
        val tampered = viewModel(signed = { false })
        tampered.install()
        assertEquals("This download doesn't match its Example App signature, so it wasn't opened. Try again or get it from https://downloads.example/.", tampered.error.value)
        assertEquals(listOf(file), opened)
    }

    @Test
    fun `a download that vanished must be downloaded again`() {
        val vm = viewModel()
        // The file was never written, so the install reports it gone and opens nothing.
        vm.onDownloaded(File(temp.root, "gone.deb"))
        vm.installDownloaded()
        assertEquals("The downloaded update is gone. Download it again.", vm.error.value)
        assertEquals(DownloadState.ERROR, vm.phase.value)
        assertTrue(opened.isEmpty())
    }

    @Test
    fun `the status line puts progress before installing, errors and checking`() {
        // Progress comes first: 0.42f is shown as 42% even with installing, an error and checking
        // all set.
        assertEquals("Downloading… 42%", statusText(DownloadState.DOWNLOADING, 0.42f, true, "error", true, true))
        assertEquals("Installing…", statusText(DownloadState.DONE, 1f, true, "error", true, true))
        assertEquals("error", statusText(DownloadState.DONE, 1f, false, "error", true, true))
        assertEquals("Checking for the new version…", statusText(DownloadState.IDLE, 0f, false, null, true, false))
        // With nothing going on and the last flag false, the status says no newer release exists;
        // with it true, the status is null.
        assertEquals("No newer release is available yet.", statusText(DownloadState.IDLE, 0f, false, null, false, false))
        assertNull(statusText(DownloadState.IDLE, 0f, false, null, false, true))
    }
}
