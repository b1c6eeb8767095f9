package app.update

import ge.devtool.app.model.APP_VERSION
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import ge.devtool.app.storage.supervisedScope
import java.io.File
import javax.swing.SwingUtilities
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the state of checking, downloading and installing an update as StateFlows for the UI.
 * Every step is a constructor parameter, so each can be swapped out without touching the others.
 */
class UpdateViewModel internal constructor(
    private val installer: (File) -> Unit,
    private val updateBlockedCheck: () -> Boolean = { !AppContainer.settings().isUpdateAllowed },
    // Each step of checking, verifying and installing can be replaced on its own.
    private val releaseSource: () -> UpdateInfo? = UpdateChecker::fetchLatestUpdate,
    private val signatureChecker: (File) -> Boolean = FileVerifier::verifyFile,
    private val installPlanner: (File) -> UpdateInstaller.InstallPlan =
        { file -> UpdateInstaller.planInstall(file) },
    private val installStarter: (UpdateInstaller.InstallPlan.Automatic) -> Unit =
        UpdateInstaller::startInstall,
    private val preparationRunner: (UpdateInstaller.InstallPlan.Prepare) -> Int =
        UpdateInstaller::runPreparation,
) {
    // Without injected steps, installing means opening the downloaded file with openDownloadedFile.
    constructor() : this(installer = ::openDownloadedFile)

    val isUpdateBlocked: Boolean
        get() = updateBlockedCheck()

    private val scope = supervisedScope()

    private val _state = MutableStateFlow(CheckState.IDLE)
    val state: StateFlow<CheckState> = _state.asStateFlow()

    private val _release = MutableStateFlow<UpdateInfo?>(null)
    val release: StateFlow<UpdateInfo?> = _release.asStateFlow()

    private val _phase = MutableStateFlow(DownloadState.IDLE)
    val phase: StateFlow<DownloadState> = _phase.asStateFlow()

    private val _progress = MutableStateFlow(0f)
    val progress: StateFlow<Float> = _progress.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _installing = MutableStateFlow(false)
    val installing: StateFlow<Boolean> = _installing.asStateFlow()

    private val _preparing = MutableStateFlow(false)
    val preparing: StateFlow<Boolean> = _preparing.asStateFlow()

    private val _preparationFailed = MutableStateFlow(false)
    val preparationFailed: StateFlow<Boolean> = _preparationFailed.asStateFlow()

    // Guards preparing the downloaded file, which both the download and the install button do.
    private val lock = Any()

    // How this machine installs updates, decided once and cached.
    val installMode: UpdateInstaller.InstallMode by lazy { UpdateInstaller.chooseInstallMode() }

    // The verified download waiting to be installed.
    @Volatile
    private var downloadedFile: File? = null

    val appVersion: String = APP_VERSION

    fun onDownloaded(file: File) {
        downloadedFile = file
        _phase.value = DownloadState.DONE
    }

    // Runs once the installer has started; exits the app by default.
    var restartAction: () -> Unit = { exitProcess(0) }

    // The last version seen; updateLastVersion returns true only when it changes.
    private var lastVersion: String? = null

    // Synchronized so two callers passing the same new version can't both get true. For example,
    // "1.2" then "1.2" returns true, then false.
    @Synchronized
    fun updateLastVersion(version: String): Boolean =
        if (lastVersion == version) false else version.also { lastVersion = it }
            .let { true }

    // Reports the outcome of the last install, then checks for updates every interval (milliseconds).
    fun startPolling(scope: CoroutineScope, interval: Long = 21_600_000L) {
        // While updates aren't allowed, nothing is reported and no polling starts.
        if (isUpdateBlocked) return
        reportRefused(AppPaths.rootDir())
        reportReplaceFailed(AppPaths.rootDir())
        scope.launch {
            // Stale staging folders are cleared on IO before the first check, so that check never
            // sees them.
            withContext(Dispatchers.IO) { UpdateInstaller.cleanStaleStaging(AppPaths.rootDir()) }
            // The loop ends when the given scope is cancelled. The default interval of 21,600,000
            // ms is 6 hours.
            while (isActive) {
                checkForUpdates(background = true)
                delay(interval)
            }
        }
    }

    // Tells the user that the last install refused the downloaded update.
    fun reportRefused(dir: File) {
        val reason = UpdateInstaller.takeRefusalReason(dir) ?: return
        AppLogger.w("UpdateViewModel", "The last update was refused: $reason")
        _error.value =
            "The downloaded update isn't a valid Example App release, " +
                "so it was deleted and not installed. Get it from https://downloads.example/."
    }

    // Tells the user that the last update couldn't replace the app.
    fun reportReplaceFailed(dir: File) {
        if (!UpdateInstaller.clearSwapFailure(dir)) return
        AppLogger.w("UpdateViewModel", "The last update couldn't replace the app; see install.log")
        _error.value =
            "The update couldn't replace the app, so this is still the old version. " +
                "Download it and try again."
    }

    fun checkForUpdates(background: Boolean = false) {
        if (isUpdateBlocked) return
        // A second check is ignored while one is still running.
        if (_state.value == CheckState.CHECKING) return

        _state.value = CheckState.CHECKING
        scope.launch(Dispatchers.IO) {
            // A manual check starts without an error.
            if (!background) _error.value = null
            try {
                val info = releaseSource()
                // A background check clears any error except a rejection notice.
                if (background && _error.value !in updateFailureMessages) {
                    _error.value = null
                }
                _release.value = info
                _state.value = CheckState.IDLE
            } catch (e: Exception) {
                // A failed background check stays silent and goes back to IDLE, so the next poll
                // runs normally.
                if (!background) {
                    _error.value = ErrorMessages.format(e)
                    _state.value = CheckState.ERROR
                } else {
                    _state.value = CheckState.IDLE
                }
            }
        }
    }

    fun startDownload() {
        val info = _release.value ?: return
        if (isUpdateBlocked || _phase.value == DownloadState.DOWNLOADING) return
        // An unsigned release is refused before any bytes are downloaded.
        if (info.signatureUrl == null) {
            val message =
                "This update isn't signed, so Example App won't open it. " +
                    "Download it from https://downloads.example/ instead."
            _error.value = message
            _phase.value = DownloadState.ERROR
            return
        }

        _phase.value = DownloadState.DOWNLOADING
        _progress.value = 0f
        _error.value = null
        _preparationFailed.value = false

        scope.launch(Dispatchers.IO) {
            try {
                val dir = AppPaths.rootDir().also { it.mkdirs() }
                val bytes = UpdateChecker.downloadAsset(
                    info.downloadUrl,
                    info.assetSize,
                    onProgress = { _progress.value = it },
                    requiresApiDownload = info.requiresApiDownload,
                )
                // Only the last path component is kept, so the file always lands in dir. For
                // example, "a/b/x.zip" becomes "x.zip".
                val target = File(dir, File(info.assetName).name).also { file ->
                    file.writeBytes(bytes)
                }
                // Clears any staging folder left from an earlier download of this name.
                UpdateInstaller.stagingFile(target).deleteRecursively()
                // Replaces any signature left from an earlier download.
                val signature = File("${target.path}.sig").apply {
                    delete()
                    // The size is 0 because the signature's length isn't known ahead.
                    writeBytes(UpdateChecker.downloadAsset(info.signatureUrl, 0, {}))
                }
                // A non-null result is the message to show, and it means the file failed the
                // check.
                val refusal = checkSignature(target, signatureChecker)
                if (refusal != null) {
                    AppLogger.w("UpdateViewModel", "Refusing the downloaded update ${target.name}: signature check failed")
                    // A refused file is deleted before onDownloaded runs, so installDownloaded
                    // never sees it.
                    target.delete()
                    signature.delete()
                    _error.value = refusal
                    _phase.value = DownloadState.ERROR
                    return@launch
                }
                // Set while the verified file is handed over and prepared.
                _preparing.value = true
                // This must come before prepareUpdate, because preparePath returns null for any
                // file other than downloadedFile.
                onDownloaded(target)
                prepareUpdate(target)
            } catch (e: Exception) {
                _error.value = "Download failed. ${ErrorMessages.format(e)}"
                _phase.value = DownloadState.ERROR
            } finally {
                // Cleared on every exit
                _preparing.value = false
            }
        }
    }

    internal fun prepareUpdate(file: File) {
        try {
            val plan = preparePath(file)
            if (plan is UpdateInstaller.InstallPlan.Refused) refuseDownload(file, plan)
        } catch (e: Exception) {
            AppLogger.e("UpdateViewModel", "Couldn't prepare the update", e)
            _preparationFailed.value = true
        }
    }

    // Locked so the download and the install button don't prepare the same file at once.
    private fun preparePath(file: File): UpdateInstaller.InstallPlan? = synchronized(lock) {
        // The file has been replaced or cleared since this call began, so nothing is prepared.
        if (downloadedFile != file) return@synchronized null
        // A download that already failed to prepare is one we don't re-run
        if (_preparationFailed.value) {
            return@synchronized UpdateInstaller.InstallPlan.OpenInstaller(
                "couldn't prepare the update; see install.log",
            )
        }
        val plan = installPlanner(file)
        if (plan !is UpdateInstaller.InstallPlan.Prepare) return@synchronized plan
        // 0: prepared, 2: refused, anything else: preparation failed.
        when (preparationRunner(plan)) {
            0 -> {
                _preparationFailed.value = false
                // The file is inspected again so the returned plan describes the prepared file,
                // not the unprepared one.
                installPlanner(file)
            }

            2 -> {
                // The download's folder holds the refusal reason.
                val reason = UpdateInstaller.takeRefusalReason(file.parentFile)
                AppLogger.w("UpdateViewModel", "The downloaded update was refused: $reason")
                // Clearing this makes installDownloaded return without doing anything.
                downloadedFile = null
                _error.value =
                    "The downloaded update isn't a valid Example App release, " +
                        "so it was deleted and not installed. Get it from https://downloads.example/."
                _phase.value = DownloadState.ERROR
                null
            }

            else -> {
                _preparationFailed.value = true
                UpdateInstaller.InstallPlan.OpenInstaller("couldn't prepare the update; see install.log")
            }
        }
    }

    fun installDownloaded() {
        if (isUpdateBlocked) return
        // Nothing has been downloaded, so there is nothing to install.
        val prepared = downloadedFile ?: return
        if (!prepared.exists()) {
            // The file was removed after the download; a new download is needed.
            AppLogger.w("UpdateViewModel", "The downloaded update ${prepared.name} is gone")
            downloadedFile = null
            _error.value = "The downloaded update is gone. Download it again."
            _phase.value = DownloadState.ERROR
            return
        }
        // Only one install at a time.
        if (!_installing.compareAndSet(false, true)) return
        _error.value = null
        scope.launch(Dispatchers.IO) {
            var handedOver = false
            try {
                // Queues plugin updates for the release's version (the part of the tag after "-v").
                _release.value?.let { info ->
                    runCatching {
                        // For example, "app-v1.4.0" gives "1.4.0". A tag without "-v", such as
                        // "v1.4.0", is kept whole by substringAfter, and removePrefix then gives
                        // "1.4.0".
                        PluginUpdater.queueUpdates(info.tagName.substringAfter("-v").removePrefix("v"))
                    }.onFailure {
                        // A plugin queueing failure is only logged; the install still goes ahead.
                        AppLogger.w("UpdateViewModel", "Couldn't save the plugins to update after the restart", it)
                    }
                }
                handedOver = verifyAndOpen(prepared)
            } catch (e: Exception) {
                AppLogger.e("UpdateViewModel", "Couldn't prepare the update", e)
                _error.value = "Couldn't prepare the update. See the log."
                _phase.value = DownloadState.ERROR
            } finally {
                // Released unless the install was handed over.
                if (!handedOver) _installing.value = false
            }
        }
    }

    // Checks the signature again, then installs or opens the file.
    // Returns true once the restart has been queued.
    fun verifyAndOpen(prepared: File): Boolean {
        // The signature is checked again, because the file may have changed on disk since the
        // download.
        val refusal = checkSignature(prepared, signatureChecker)
        if (refusal != null) {
            AppLogger.w("UpdateViewModel", "Not opening ${prepared.name}: signature check failed")
            _error.value = refusal
            _phase.value = DownloadState.ERROR
            return false
        }
        // preparePath takes the same lock as the download path, so the two never prepare this file
        // at the same time.
        when (val plan = preparePath(prepared)) {
            is UpdateInstaller.InstallPlan.Automatic -> try {
                installStarter(plan)
                // The restart runs on the EDT.
                SwingUtilities.invokeLater { restartAction() }
                return true
            } catch (e: Exception) {
                // The automatic install couldn't start, so the installer opens instead.
                AppLogger.e("UpdateViewModel", "Couldn't start the update installer", e)
                // When the automatic install fails, control falls through and the method returns
                // false, so installing is released.
                openInstaller(prepared)
            }

            is UpdateInstaller.InstallPlan.OpenInstaller -> {
                AppLogger.i("UpdateViewModel", "Opening the installer: ${plan.reason}")
                openInstaller(prepared)
            }

            is UpdateInstaller.InstallPlan.Refused -> refuseDownload(prepared, plan)

            // Preparation ran, yet the file still needs it.
            is UpdateInstaller.InstallPlan.Prepare -> {
                AppLogger.w("UpdateViewModel", "${prepared.name} is still not prepared after preparing it")
                _preparationFailed.value = true
            }

            // The file is no longer the downloaded one, or preparation already reported an error.
            null -> {}
        }
        return false
    }

    // Deletes a refused download and its signature.
    private fun refuseDownload(prepared: File, plan: UpdateInstaller.InstallPlan.Refused) {
        AppLogger.w("UpdateViewModel", "Refused ${prepared.name}: ${plan.reason}")
        prepared.delete()
        // The signature has to go with the file, or a later download of the same name could reuse
        // it.
        File("${prepared.path}.sig").delete()
        downloadedFile = null
        _error.value =
            "This download doesn't match its Example App signature, so it wasn't opened. " +
                "Try again or get it from https://downloads.example/."
        _phase.value = DownloadState.ERROR
    }

    private fun openInstaller(file: File) {
        try {
            installer(file)
        } catch (e: Exception) {
            _error.value = "Could not open installer: ${e.message}"
        }
    }
}
