/*
 * Tests UpdateInstaller's planning, which maps a downloaded file, the app's path, the OS name and
 * a signature check to an InstallPlan: Refused, OpenInstaller, Prepare or Automatic. On macOS a
 * bundle is first prepared into a staging folder named after the download plus .app.new, and only
 * once that folder exists does a second call plan the automatic swap. The one-time refusal marker,
 * the cleanup of stale staging and the running of a preparation command are covered as well.
 */
package app.update

import ge.devtool.app.util.ProcessRunner
import java.io.File
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class UpdateInstallerTest {
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * newFolder fails if data already exists, so this helper can be called only once per test; the
     * file holds the text "installer".
     */
    private fun download(name: String) = File(temp.newFolder("data"), name).apply { writeText("installer") }

    @Test
    fun `unsigned installers are refused and unpackaged copies open the installer`() {
        val dmg = download("App.dmg")
        // An unsigned file is refused before any plan is made.
        val refused = UpdateInstaller.planInstall(dmg, appPath = "/Applications/App.app/Contents/MacOS/App", os = "Mac OS X", isSigned = { false })
        assertTrue(refused is UpdateInstaller.InstallPlan.Refused)
        assertEquals(listOf("App.dmg"), dmg.parentFile.list()!!.toList()) // nothing written beside it
        // A null appPath means the app isn't a packaged install, and the plan carries that reason.
        assertEquals(
            UpdateInstaller.InstallPlan.OpenInstaller("not a packaged install"),
            UpdateInstaller.planInstall(dmg, appPath = null, os = "Mac OS X", isSigned = { true }),
        )
        // On Linux even a packaged app gets OpenInstaller rather than an automatic swap.
        assertTrue(UpdateInstaller.planInstall(dmg, appPath = "/opt/app/bin/App", os = "Linux", isSigned = { true }) is UpdateInstaller.InstallPlan.OpenInstaller)
    }

    @Test
    fun `on macOS a writable bundle is prepared first, then installed automatically`() {
        val dmg = download("App.dmg")
        val bundle = File(temp.root, "Applications/App.app").apply { mkdirs() }
        val appPath = File(bundle, "Contents/MacOS/App").path
        // The staging folder doesn't exist yet, so the first plan is Prepare.
        val prepare = UpdateInstaller.planInstall(dmg, pid = 42, appPath = appPath, os = "Mac OS X", isSigned = { true })
        prepare as UpdateInstaller.InstallPlan.Prepare
        val staging = File(dmg.parentFile, "App.dmg.app.new")
        val log = File(dmg.parentFile, "install.log")
        // After the interpreter and the script path come the dmg, the staging folder, the bundle
        // found by going up from Contents/MacOS/App, and install.log beside the download.
        assertEquals(listOf(dmg.path, staging.path, bundle.path, log.path), prepare.command.drop(2))
        // The script written to disk must hold exactly UpdateScripts' prepare script.
        assertEquals(UpdateScripts.INSTANCE.prepareScript, File(prepare.command[1]).readText())

        // Creating the staging folder makes the next call plan the automatic install.
        staging.mkdirs()
        val install = UpdateInstaller.planInstall(dmg, pid = 42, appPath = appPath, os = "Mac OS X", isSigned = { true })
        install as UpdateInstaller.InstallPlan.Automatic
        // The automatic command adds the pid 42 first and a relaunch flag last, around the same
        // paths.
        assertEquals(listOf("42", dmg.path, staging.path, bundle.path, log.path, "relaunch"), install.command.drop(2))
        assertTrue(File(install.command[1]).readText().startsWith("#!/bin/bash\nPID=\"$1\""))

        // A translocated copy can't be replaced in place.
        assertTrue(UpdateInstaller.planInstall(dmg, appPath = "/private/var/AppTranslocation/X/d/App.app/Contents/MacOS/App", os = "Mac OS X", isSigned = { true }) is UpdateInstaller.InstallPlan.OpenInstaller)
    }

    @Test
    fun `on Windows an msi is installed by the PowerShell script`() {
        val msi = download("App.msi")
        // The script gets the pid 7, the msi, the exe path, the log path and a publisher name as
        // its last five arguments.
        val plan = UpdateInstaller.planInstall(msi, pid = 7, appPath = "C:\\Program Files\\App\\App.exe", os = "Windows 11", isSigned = { true })
        plan as UpdateInstaller.InstallPlan.Automatic
        assertEquals("powershell.exe", plan.command.first())
        assertEquals(listOf("7", msi.path, "C:\\Program Files\\App\\App.exe", File(msi.parentFile, "install.log").path, "Brightline Studio"), plan.command.takeLast(5))
        // The script's path sits just before those five arguments, at index size minus 6.
        assertTrue(File(plan.command[plan.command.size - 6]).readText().startsWith("param([int]\$AppPid"))
    }

    @Test
    fun `markers of the last install are taken once and stale staging is cleared`() {
        val data = temp.newFolder("data")
        // Surrounding whitespace is trimmed from the reason.
        File(data, "update-refused.txt").writeText("  not notarized \n")
        assertEquals("not notarized", UpdateInstaller.takeRefusalReason(data))
        // takeRefusalReason deletes the marker, so a second call gives null.
        assertNull(UpdateInstaller.takeRefusalReason(data))
        // A blank marker gives null and is still deleted.
        File(data, "update-refused.txt").writeText(" ")
        assertNull(UpdateInstaller.takeRefusalReason(data))
        assertFalse(File(data, "update-refused.txt").exists())

        // Both the staging folder and a sibling with the .copy suffix must be removed while the
        // download itself stays.
        File(data, "App.dmg.app.new/Contents").mkdirs()
        File(data, "App.dmg.app.new.copy").mkdirs()
        File(data, "App.dmg").writeText("keep")
        UpdateInstaller.cleanStaleStaging(data)
        assertEquals(listOf("App.dmg"), data.list()!!.toList())
        // A folder that doesn't exist must not make the cleanup throw.
        UpdateInstaller.cleanStaleStaging(File(data, "missing"))
    }

    @Test
    fun `preparation gives the script's exit code, and a command past its time is ended`() {
        // runPreparation returns the command's exit code: 0 for the echo, 2 for exit 2.
        assertEquals(0, UpdateInstaller.runPreparation(UpdateInstaller.InstallPlan.Prepare(listOf("/bin/sh", "-c", "echo prepared"))))
        assertEquals(2, UpdateInstaller.runPreparation(UpdateInstaller.InstallPlan.Prepare(listOf("/bin/sh", "-c", "exit 2"))))
        // A 30 s sleep with a 200 ms timeout must throw well within 10 s, which shows that the
        // process is killed rather than waited out.
        val started = System.nanoTime()
        try {
            ProcessRunner.runBlocking(listOf("sleep", "30"), timeout = 200.milliseconds, logOutput = false)
            fail("a command past its time throws")
        } catch (e: ProcessTimeoutException) {
            assertTrue((System.nanoTime() - started) < 10.seconds.inWholeNanoseconds)
        }
    }
}
