package app.update

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.HostOs
import ge.devtool.app.util.ProcessRunner
import java.io.File
import kotlin.time.Duration.Companion.minutes

/**
 * Turns a verified update into an installed one, per platform.
 *
 * macOS: a prepare script builds the new bundle as a staging directory next to the download, then an
 * install script swaps it over the install path and relaunches. Windows: a PowerShell script runs
 * msiexec once this process has exited and starts the new app. Anything else is handed to the user
 * as an installer to open.
 */
object UpdateInstaller {

    /**
     * Applies only to the prepare step; the detached install step runs without a time limit.
     */
    private val timeout = 5.minutes

    /** What to do with a downloaded installer. */
    sealed interface InstallPlan {
        /** Build the staging bundle; run with [runPreparation]. */
        data class Prepare(val command: List<String>) : InstallPlan

        /** Install and relaunch in a detached process; run with [startInstall]. */
        data class Automatic(val command: List<String>) : InstallPlan

        /** Verified but not installable from here. Carries the reason for the UI. */
        data class OpenInstaller(val reason: String) : InstallPlan

        /** Not allowed to install at all. */
        data class Refused(val reason: String) : InstallPlan
    }

    /** How an update can be installed, decided from where the running app lives. */
    enum class InstallMode { AUTOMATIC, MOVE_FIRST, OPEN_INSTALLER }

    /**
     * Automatic when the app's folder is writable and the app isn't translocated (always on Windows),
     * move-first when it is translocated or runs from a mounted volume, else open the installer.
     */
    fun chooseInstallMode(
        appPath: String? = System.getProperty("jpackage.app-path"),
        os: String = HostOs.name,
        canWrite: (File) -> Boolean = File::canWrite,
    ): InstallMode {
        // Without a located bundle there is nothing to replace, so the user is handed the
        // installer.
        val bundle = locateAppBundle(appPath, os) ?: return InstallMode.OPEN_INSTALLER
        // Windows skips the translocation, volume and write checks below.
        if (HostOs.isWindows(os)) return InstallMode.AUTOMATIC
        // A translocated app runs from a read-only randomized path, so swapping it in place would
        // not update the copy the user launches.
        val inAppTranslocation = bundle.path.contains("/AppTranslocation/")
        val mounted = bundle.path.startsWith("/Volumes/")
        // A bundle with no parent counts as not writable.
        val writable = bundle.parentFile?.let(canWrite) == true
        return when {
            // This is checked first, so a writable bundle under /Volumes/ is still installed
            // automatically.
            writable && !inAppTranslocation -> InstallMode.AUTOMATIC
            inAppTranslocation || mounted -> InstallMode.MOVE_FIRST
            else -> InstallMode.OPEN_INSTALLER
        }
    }

    /**
     * Builds the install plan for the downloaded installer [file]; Refused when [isSigned] rejects it.
     */
    fun planInstall(
        file: File,
        pid: Long = ProcessHandle.current().pid(),
        appPath: String? = System.getProperty("jpackage.app-path"),
        os: String = HostOs.name,
        isSigned: (File) -> Boolean = { FileVerifier.verifyFile(it) },
    ): InstallPlan {
        // Only installers signed with the release key are installed.
        if (!isSigned(file)) {
            // This is checked before any script or log path is created, so a rejected file leaves
            // nothing behind.
            return InstallPlan.Refused("the installer isn't signed with the release key")
        }
        val bundle = locateAppBundle(appPath, os)
            ?: return InstallPlan.OpenInstaller("not a packaged install")
        val log = File(file.parentFile, "install.log")
        if (HostOs.isMac(os) && file.name.endsWith(".dmg")) {
            // The default write check is used here, not an injected one.
            return when (val mode = chooseInstallMode(appPath, os)) {
                InstallMode.AUTOMATIC -> {
                    val staging = stagingFile(file)
                    // Two passes: the first call returns Prepare, which creates the staging
                    // directory. A later call for the same file finds it and returns Automatic.
                    if (staging.isDirectory) {
                        // The argument order must match the install script's parameters: pid, DMG,
                        // staging, bundle, log, relaunch flag.
                        InstallPlan.Automatic(
                            listOf(
                                "/bin/bash", writeExecutableScript(file, "install-update.sh", UpdateScripts.INSTANCE.installScript).path,
                                pid.toString(), file.path, staging.path, bundle.path, log.path, "relaunch"
                            )
                        )
                    } else {
                        InstallPlan.Prepare(
                            listOf(
                                "/bin/bash", writeExecutableScript(file, "prepare-update.sh", UpdateScripts.INSTANCE.prepareScript).path,
                                file.path, staging.path, bundle.path, log.path
                            )
                        )
                    }
                }
                else -> InstallPlan.OpenInstaller("install mode $mode for ${bundle.path}")
            }
        }
        // On Windows the bundle is the app path itself. Arguments follow the script's param block:
        // AppPid, Msi, Exe, Log, ProductName.
        if (HostOs.isWindows(os) && file.name.endsWith(".msi")) {
            return InstallPlan.Automatic(
                listOf(
                    "powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass", "-WindowStyle", "Hidden",
                    "-File", writeExecutableScript(file, "install-update.ps1", installScript).path,
                    pid.toString(), file.path, bundle.path, log.path, "Brightline Studio"
                )
            )
        }
        return InstallPlan.OpenInstaller("no automatic install for ${file.name} on $os")
    }

    /** Where the new bundle is staged: next to the downloaded DMG. */
    fun stagingFile(dmg: File): File = File(dmg.parentFile, "${dmg.name}.app.new")

    /**
     * Reads and deletes the refusal reason an earlier install attempt left in [dataDir], so it is
     * shown once. Null when there is none or it is empty or unreadable.
     */
    fun takeRefusalReason(dataDir: File): String? {
        val marker = File(dataDir, "update-refused.txt")
        if (!marker.isFile) return null
        // A read failure gives null but still falls through to delete, so a bad marker isn't
        // retried on every start.
        val reason = runCatching { marker.readText().trim() }.getOrNull()
        marker.delete()
        return reason?.takeIf { it.isNotEmpty() }
    }

    /** Deletes leftover staging bundles in [dataDir]. */
    fun cleanStaleStaging(dataDir: File) {
        // listFiles is null when dataDir is missing or unreadable, and that is treated as empty.
        // Any name containing ".app.new" matches, not only a suffix.
        dataDir.listFiles().orEmpty().filter { it.name.contains(".app.new") }.forEach { it.deleteRecursively() }
    }

    /** Deletes the marker a failed swap left in [dataDir]; true if there was one. */
    fun clearSwapFailure(dataDir: File): Boolean = File(dataDir, "update-swap-failed.txt").delete()

    /** The installed app: the enclosing `.app` on macOS, the app path itself on Windows, else null. */
    fun locateAppBundle(appPath: String?, os: String): File? {
        // Null or blank happens when the app isn't running from a packaged launcher.
        if (appPath.isNullOrBlank()) return null
        return if (HostOs.isMac(os)) {
            // Walk up from the app path to the enclosing .app.
            generateSequence(File(appPath)) { it.parentDir() }.firstOrNull { it.name.endsWith(".app") }
        } else if (HostOs.isWindows(os)) {
            File(appPath)
        } else {
            null
        }
    }

    /**
     * Null at the filesystem root, which ends the walk. When no ".app" ancestor exists the result
     * is null.
     */
    private fun File.parentDir(): File? = parentFile

    /**
     * Runs the prepare step and waits for it. Returns its exit code, or -1 when it doesn't finish
     * within the timeout.
     */
    fun runPreparation(plan: InstallPlan.Prepare): Int {
        AppLogger.i("UpdateInstaller", "Preparing the update: ${plan.command.joinToString(" ")}")
        return try {
            // Other failures to start or run the process propagate to the caller. Only a timeout
            // becomes -1.
            ProcessRunner.runBlocking(plan.command, timeout = timeout, logOutput = true).exitCode
        } catch (e: ProcessTimeoutException) {
            AppLogger.e("UpdateInstaller", "Preparing the update took over $timeout", e)
            -1
        }
    }

    /**
     * Starts the install in a separate process with its output discarded. Nothing waits on it;
     * the scripts log to install.log.
     */
    fun startInstall(plan: InstallPlan.Automatic) {
        AppLogger.i("UpdateInstaller", "Installing the update: ${plan.command.joinToString(" ")}")
        // Never waited on. Merging stderr and discarding both streams means the child can't stall
        // on a pipe no one reads.
        ProcessBuilder(plan.command)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
    }

    /** Writes [body] as an executable script named [name] next to the downloaded installer. */
    private fun writeExecutableScript(dmg: File, name: String, body: String): File {
        // Any earlier script with the same name is overwritten.
        val script = File(dmg.parentFile, name)
        script.writeText(body)
        // The commands pass the script to bash or PowerShell explicitly, so it runs even if the
        // bit can't be set.
        script.setExecutable(true)
        return script
    }

    // Windows: waits for the app to exit, installs the MSI, then starts the new app
    // (or opens the installer when msiexec fails). Everything is logged to a transcript.
    private val installScript = """
        param([int]${'$'}AppPid, [string]${'$'}Msi, [string]${'$'}Exe, [string]${'$'}Log, [string]${'$'}ProductName)
        Start-Transcript -Path ${'$'}Log -Append | Out-Null
        Write-Output "--- ${'$'}(Get-Date) installing ${'$'}Msi"
        ${'$'}waited = 0
        while ((Get-Process -Id ${'$'}AppPid -ErrorAction SilentlyContinue) -and ${'$'}waited -lt 60) { Start-Sleep -Milliseconds 500; ${'$'}waited += 0.5 }
        ${'$'}p = Start-Process msiexec.exe -ArgumentList "/i `"${'$'}Msi`" /passive /norestart" -Wait -PassThru
        if (${'$'}p.ExitCode -ne 0 -and ${'$'}p.ExitCode -ne 3010) {
          Write-Output "msiexec exit ${'$'}(${'$'}p.ExitCode); opening the installer instead"
          Start-Process ${'$'}Msi
        } else {
          Write-Output "installed"
          if (Test-Path ${'$'}Exe) {
            Start-Process ${'$'}Exe
          } elseif (${'$'}ProductName) {
            ${'$'}root = Split-Path (Split-Path ${'$'}Exe)
            ${'$'}new = Get-ChildItem -Path ${'$'}root -Filter "${'$'}ProductName.exe" -Recurse -Depth 1 -ErrorAction SilentlyContinue | Select-Object -First 1
            if (${'$'}new) { Write-Output "starting ${'$'}(${'$'}new.FullName)"; Start-Process ${'$'}new.FullName }
            else { Write-Output "installed, but couldn't find ${'$'}ProductName.exe under ${'$'}root to start it" }
          }
        }
        Stop-Transcript | Out-Null
    """.trimIndent() + "\n"
}
