package ge.devtool.app.updater

import app.update.FileVerifier
import app.update.ReleaseNote
import app.update.UpdateChecker
import app.update.UpdateInfo
import ge.devtool.app.model.APP_VERSION
import ge.devtool.app.model.wireJson
import ge.devtool.app.storage.AppLogger
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

private const val MANIFEST_URL = "https://mirror.example/download/latest.json"
private const val MANIFEST_SIG_URL = "https://mirror.example/download/latest.json.sig"
private const val EXPECTED_TYPE = "devscenario-installers"

/**
 * Reads the installer mirror's latest.json. When the mirror can't be reached, or its manifest is
 * unsigned, unreadable or of the wrong type, the answer is null and the caller asks GitHub instead.
 * The manifest's signature is checked before it is parsed.
 */
object UpdateManifest {

    fun fetchOffer(
        platform: String,
        currentVersion: String = APP_VERSION,
        download: (String) -> ByteArray = this::download,
    ): Answer? {
        // Both files must download before anything is checked. An IOException from either one,
        // including a non-200 status, falls back to GitHub.
        val (body, signature) = try {
            download(MANIFEST_URL) to download(MANIFEST_SIG_URL).decodeToString()
        } catch (e: IOException) {
            AppLogger.w("UpdateManifest", "Installer mirror unreachable; asking GitHub", e)
            return null
        }
        return offerFor(body, signature, platform, currentVersion)
    }

    /**
     * Returns null when the manifest is untrusted (wrong signature, type or download URLs), unreadable
     * or has no entry for [platform]; an [Answer] without an offer when the mirror's version isn't newer.
     */
    fun offerFor(
        body: ByteArray,
        signature: String,
        platform: String,
        currentVersion: String = APP_VERSION,
        verify: (ByteArray, String) -> Boolean = { bytes, sig -> FileVerifier.verify(bytes, sig) },
    ): Answer? {
        // The signature covers the exact downloaded bytes, so it is checked before they are
        // decoded or parsed.
        if (!verify(body, signature)) {
            AppLogger.w("UpdateManifest", "latest.json isn't signed by the release key; asking GitHub")
            return null
        }
        val manifest = runCatching {
            wireJson.decodeFromString<Manifest>(body.decodeToString())
        }.onFailure {
            AppLogger.w("UpdateManifest", "latest.json is unreadable; asking GitHub", it)
        }.getOrNull()
        // A manifest without a type decodes to an empty string, so it is rejected here.
        if (manifest == null || manifest.type != EXPECTED_TYPE) return null
        val entry = manifest.platforms[platform] ?: return null
        // A valid signature is not enough: the installer and its signature must also come from
        // trusted URLs.
        if (!UpdateChecker.isTrustedDownloadUrl(entry.url) || !UpdateChecker.isTrustedDownloadUrl(entry.signatureUrl)) return null
        if (!UpdateChecker.isNewerVersion(entry.version, currentVersion)) return Answer(offer = null)

        // Only notes for versions newer than the running one; the running version's own section is left out.
        val upgradeNotes = entry.releases
            .filter { UpdateChecker.isNewerVersion(it.version.substringAfterLast('v'), currentVersion) }
            .map { ReleaseNote(it.version, it.notes) }
        // The offer shows the tag, while the comparison uses version. The notes are empty when no
        // release entry's version equals the tag exactly.
        return Answer(
            UpdateInfo(
                tagName = entry.tag,
                notes = entry.releases.firstOrNull { it.version == entry.tag }?.notes.orEmpty(),
                publishedAt = entry.publishedAt,
                downloadUrl = entry.url,
                assetName = entry.file,
                assetSize = entry.size,
                releaseNotes = upgradeNotes,
                signatureUrl = entry.signatureUrl,
            ),
        )
    }

    /**
     * A null Answer means the mirror can't be used and GitHub should be asked; an Answer with a
     * null offer means the mirror answered and the running version is current.
     */
    data class Answer(val offer: UpdateInfo?)

    @Serializable
    private data class Manifest(
        val type: String = "",
        val schemaVersion: Int = 1,
        val platforms: Map<String, Entry> = emptyMap(),
    )

    @Serializable
    private data class Entry(
        val version: String,
        val tag: String,
        val publishedAt: String = "",
        val file: String,
        val size: Long = 0,
        val url: String,
        val signatureUrl: String,
        val releases: List<Notes> = emptyList(),
    )

    @Serializable
    private data class Notes(val version: String, val notes: String = "")

    private fun download(url: String): ByteArray {
        val connection = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 15_000
        }
        try {
            // Any status other than 200 is treated as unreachable.
            if (connection.responseCode != 200) {
                throw IOException("HTTP ${connection.responseCode} from $url")
            }
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }
}
