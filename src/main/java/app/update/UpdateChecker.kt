/*
 * Finds the newest installable release for this platform and downloads its installer.
 * fetchLatestUpdate asks the mirror first and falls back to GitHub through resolveUpdate.
 * fetchAllReleases pages through the release list, and selectUpdate filters tags with isReleaseTag
 * and isNewerVersion, sorts them with VersionComparator, and lets buildUpdate pick the installer
 * via findAssetForPlatform. Every download address passes isTrustedDownloadUrl, both when an
 * UpdateInfo is built and again in downloadAsset. The only state is tagPrefix, fixed from the host
 * OS when the object loads; it drives both tag matching and the platform name sent to the mirror.
 */
package app.update

import ge.devtool.app.model.APP_VERSION
import ge.devtool.app.model.wireJson
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.HostOs
import ge.devtool.app.updater.UpdateManifest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

/** Checks the project's GitHub releases for a newer app release and downloads the platform installer. */
object UpdateChecker {
    /**
     * Every host that isn't Windows, including Linux, follows the mac tags.
     */
    private val tagPrefix = if (HostOs.isWindows()) "win-v" else "mac-v" // which family of release tags this copy follows

    /**
     * Ask the update mirror first; GitHub is consulted as described in [resolveUpdate].
     */
    fun fetchLatestUpdate(): UpdateInfo? =
        resolveUpdate(
            UpdateManifest.fetchOffer(platformName()),
            fallback = { selectUpdate(fetchAllReleases()) },
        )

    /** The platform this copy updates, as named to the mirror. */
    private fun platformName(): String = if (tagPrefix == "win-v") "windows" else "mac"

    /**
     * Reduce a mirror answer to an [UpdateInfo]:
     *  - an offer from the mirror is final;
     *  - without any answer, GitHub is asked directly and its errors propagate;
     *  - when the mirror answered without an offer, GitHub is asked to confirm, and a GitHub
     *    failure then reads as "no update".
     */
    fun resolveUpdate(answer: UpdateManifest.Answer?, fallback: () -> UpdateInfo?): UpdateInfo? =
        when {
            // No mirror answer at all, so GitHub's errors reach the caller.
            answer == null -> fallback()
            answer.offer != null -> answer.offer
            else -> try {
                // The mirror reported nothing new, yet GitHub is still asked, and whatever GitHub
                // selects is returned instead of the mirror's answer.
                fallback()
            } catch (e: RuntimeException) {
                // Either kind of failure is logged and gives null, so the mirror's no-update
                // answer stands.
                AppLogger.w("UpdateChecker", "GitHub couldn't confirm the mirror's answer", e)
                null
            } catch (e: IOException) {
                AppLogger.w("UpdateChecker", "GitHub couldn't confirm the mirror's answer", e)
                null
            }
        }

    /**
     * Read a release-list page, degrading to an empty page instead of failing the whole scan.
     */
    private fun fetchReleasePage(fetch: (Int) -> List<JsonObject>, page: Int): List<JsonObject> =
        try {
            fetch(page)
        } catch (e: RuntimeException) {
            AppLogger.w("UpdateChecker", "Couldn't read page $page of the releases", e)
            emptyList()
        } catch (e: IOException) {
            AppLogger.w("UpdateChecker", "Couldn't read page $page of the releases", e)
            emptyList()
        }

    /**
     * Gather the release list, reading pages of 100 until one comes back short, at most ten pages.
     * Only the first page's failure is passed on; later pages degrade to empty.
     */
    fun fetchAllReleases(
        fetch: (Int) -> List<JsonObject> = ::requestReleasePage,
    ): List<JsonObject> {
        // Pages are appended in the order they are fetched, so the list keeps GitHub's order;
        // selectUpdate re-sorts it.
        val results = mutableListOf<JsonObject>()
        // Fetch the first page.
        var page = fetch(1)
        results.addAll(page)
        // For pages of 100, 100 and 37 releases, this makes three requests and returns 237
        // releases. Ten full pages stop at 1000 without an eleventh request.
        var pageNum = 2
        // If the page was full (100), there may be more.
        while (page.size == 100 && pageNum <= 10) {
            // A failed later page comes back empty, and since 0 is not 100 the loop ends there.
            page = fetchReleasePage(fetch, pageNum)
            results.addAll(page)
            pageNum++
        }
        return results
    }

    /**
     * Fetches one page of the release list. A 404 gives an empty list. Any other non-200 answer is
     * logged with at most 300 characters of its error body and thrown as IOException. A 200 body
     * must be a JSON array of objects, or jsonArray/jsonObject throw IllegalArgumentException.
     */
    private fun requestReleasePage(page: Int): List<JsonObject> {
        val url = "https://api.github.com/repos/example-org/releases/releases?per_page=100&page=$page"
        val conn = URI(url).toURL().openConnection() as HttpURLConnection
        conn.setRequestProperty("Accept", "application/vnd.github+json")
        conn.setRequestProperty("X-GitHub-Api-Version", "2022-11-28")
        // Timeouts are in milliseconds: 10 s to connect and 15 s per read. Reaching either throws
        // SocketTimeoutException, which is an IOException.
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        try {
            val code = conn.responseCode
            // A 404 reads as an empty release list, not an error.
            if (code == 404) return emptyList() // no releases
            if (code != 200) {
                val err = conn.errorStream?.bufferedReader()?.readText().orEmpty()
                AppLogger.w("UpdateChecker", "release lookup answered HTTP $code: ${err.take(300)}")
                throw IOException("The update server answered HTTP $code.")
            }
            val body = conn.inputStream.bufferedReader().readText()
            return wireJson.parseToJsonElement(body).jsonArray.map { it.jsonObject }
        } finally {
            // Runs on every path, including the early 404 return and any thrown error.
            conn.disconnect()
        }
    }

    /**
     * Pick the newest installable release newer than [currentVersion] and carry the notes of it and
     * every older candidate after it.
     *
     * Candidates are sorted by version, newest first, rather than trusting the order GitHub lists them in.
     */
    fun selectUpdate(releases: List<JsonObject>, currentVersion: String = APP_VERSION): UpdateInfo? {
        // A release becomes a (tag, release) pair only when its tag belongs to this app on this
        // platform and is newer than currentVersion. Everything else is dropped before sorting.
        val candidates = releases
            .mapNotNull { release -> matchingTag(release, currentVersion)?.let { tag -> tag to release } }
            .sortedWith { left, right -> compareReleaseTags(left, right) }

        // The newest release with an installer for this platform owns the download; it and every
        // candidate after it are kept as notes.
        var update: UpdateInfo? = null
        // Example: the candidates are 1.3 (no installer), 1.2 (has an installer) and 1.1. The
        // update is 1.2, its notes are 1.2 then 1.1, and 1.3 contributes nothing.
        val notes = mutableListOf<ReleaseNote>()
        for ((tag, release) in candidates) {
            // A missing or JSON-null body reads as an empty note.
            val body = release["body"]?.jsonPrimitive?.contentOrNull.orEmpty()
            // The first candidate with a usable installer becomes the update. Newer candidates
            // without one are skipped and contribute no notes. Every candidate from the chosen one
            // down to the oldest is kept as a note.
            if (update == null) update = buildUpdate(release, tag, body)
            if (update != null) notes += ReleaseNote(tag, body)
        }

        // The collected notes replace whatever releaseNotes buildUpdate set, newest first.
        return update?.let { it.copy(releaseNotes = notes) }
    }

    /**
     * Versions the comparator can't order count as equal, so sortedWith, being stable, keeps them
     * in GitHub's order.
     */
    private fun compareReleaseTags(left: Pair<String, JsonObject>, right: Pair<String, JsonObject>): Int {
        // For tags mac-v1.10 and v1.9 these give 1.10 and 1.9. Comparing 1.9 against 1.10 is
        // negative, so the 1.10 tag sorts first.
        val version1 = stripTagPrefix(left.first)
        val version2 = stripTagPrefix(right.first)

        // Prefer newer versions
        return VersionComparator.compare(version2, version1) ?: 0
    }

    private fun matchingTag(release: JsonObject, currentVersion: String): String? {
        // A release without tag_name is skipped instead of stopping the scan.
        val tag = release["tag_name"]?.jsonPrimitive?.content ?: return null
        if (!isReleaseTag(tag)) return null
        val version = stripTagPrefix(tag)
        // With currentVersion 1.0.0, mac-v1.0.1 is kept. mac-v1.0 and mac-v1.0.0 compare as equal
        // to it and are dropped.
        return tag.takeIf { isNewerVersion(version, currentVersion) }
    }

    private fun buildUpdate(release: JsonObject, tag: String, notes: String): UpdateInfo? {
        // A release with no assets array, or with no asset carrying this platform's installer
        // suffix, gives null, and selectUpdate moves on to the next older candidate.
        val assets = release["assets"]?.jsonArray ?: return null

        val asset = findAssetForPlatform(assets) ?: return null

        // `url` is GitHub's asset API endpoint. The public browser URL is preferred; the API URL is
        // only used when the browser URL is missing.
        val apiUrl = asset["url"]?.jsonPrimitive?.content?.takeIf { isTrustedDownloadUrl(it) }
        val browserUrl = asset["browser_download_url"]?.jsonPrimitive?.content
            ?.takeIf { isTrustedDownloadUrl(it) }
        val assetName = asset["name"]?.jsonPrimitive?.content
        // The signature is matched by the name "<assetName>.sig" and dropped unless its URL also
        // passes the trust check.
        val detachedSignature = release["assets"]?.jsonArray
            ?.filterIsInstance<JsonObject>()
            ?.firstOrNull { it["name"]?.jsonPrimitive?.contentOrNull == "$assetName.sig" }
            ?.let { it["browser_download_url"]?.jsonPrimitive?.contentOrNull }
            ?.takeIf(::isTrustedDownloadUrl)
        // A missing publish time becomes an empty string, not null.
        val publishedAt = release["published_at"]?.jsonPrimitive?.contentOrNull.orEmpty()
        // If neither URL passed the trust check, the return null inside downloadUrl ends
        // buildUpdate, so an UpdateInfo never carries an untrusted download address. A missing
        // name becomes update. A missing or non-integer size becomes 0, which downloadAsset treats
        // as unknown.
        return UpdateInfo(
            tagName = tag,
            notes = notes,
            publishedAt = publishedAt,
            downloadUrl = browserUrl ?: apiUrl ?: return null,
            assetName = assetName ?: "update",
            assetSize = asset["size"]?.jsonPrimitive?.longOrNull ?: 0L,
            // Set when only the API URL is available for the download.
            requiresApiDownload = browserUrl == null && apiUrl != null,
            signatureUrl = detachedSignature,
        )
    }

    /**
     * Whether a release tag belongs to this app on this platform:
     *
     *  - `win-v…` / `mac-v…`  — the application's own tags (see [tagPrefix]);
     *  - `vX.Y.Z`             — also accepted on macOS;
     *  - anything mentioning `plugin`, or containing `/`, is never the app.
     */
    private fun isReleaseTag(tag: String): Boolean {
        // Plugin and nested tags are rejected before any prefix check, so "mac-v1.0-plugin" never
        // matches.
        if (tag.contains("plugin", ignoreCase = true)) return false // plugins — a different product
        if (tag.contains("/")) return false // nested tags are not this app's releases
        if (tag.startsWith(tagPrefix)) {
            // Only dotted digits may follow the prefix: mac-v1.2.3 passes, while mac-v1.2-beta and
            // a bare mac-v fail.
            return Regex("^\\d+(\\.\\d+)*$").matches(tag.removePrefix(tagPrefix))
        }
        // On macOS, bare `vX.Y.Z` tags without a platform part also count.
        if (tagPrefix == "mac-v" && !tag.contains("-")) {
            // v2.0 passes here. win-v2.0 never reaches this line because it contains a hyphen, so
            // a Windows tag is never taken for a mac one.
            return Regex("^\\d+(\\.\\d+)*$").matches(tag.removePrefix("v"))
        }
        return false
    }

    /** Strip the tag prefixes so tags all compare as bare versions. */
    private fun stripTagPrefix(tag: String): String = tag.removePrefix(tagPrefix).removePrefix("v")

    /**
     * Downloads an installer into memory and returns its bytes, reporting progress after each
     * chunk as a fraction from 0 to 1. A failed trust check throws IllegalArgumentException from
     * require, and the warning is logged only then, because require builds its message lazily. A
     * non-200 answer throws IOException, and a redirect off https throws IllegalStateException.
     */
    fun downloadAsset(
        url: String,
        size: Long,
        onProgress: (Float) -> Unit,
        requiresApiDownload: Boolean = false,
    ): ByteArray {
        // Only ever fetch update artifacts from the project's own release locations.
        require(isTrustedDownloadUrl(url)) {
            AppLogger.w("UpdateChecker", "refusing to download from $url: not an https URL of our releases")
            "The update's download address isn't an Example App one, so it wasn't downloaded."
        }
        // The API asset endpoint is asked for the raw file.
        val conn = URI(url).toURL().openConnection() as HttpURLConnection
        // Without this header the API asset endpoint answers with JSON metadata instead of the
        // file bytes.
        if (requiresApiDownload || url.startsWith("https://api.github.com/")) {
            conn.setRequestProperty("Accept", "application/octet-stream")
        }
        conn.connectTimeout = 15_000
        // The 120 s limit applies to each read, not to the whole transfer, so a slow but steady
        // download does not reach it.
        conn.readTimeout = 120_000
        conn.instanceFollowRedirects = true
        try {
            // Reading responseCode completes any redirects, so conn.url is the address finally
            // reached, which is the one the protocol check below inspects.
            val code = conn.responseCode

            // Redirects are followed, but a download that ended up off HTTPS is refused.
            if (conn.url.protocol != "https") {
                AppLogger.w("UpdateChecker", "download of $url redirected off https: ${conn.url}")
                error("The download was redirected to an insecure address, so it was stopped.")
            }

            if (code != 200) {
                val err = conn.errorStream?.bufferedReader()?.readText().orEmpty()
                AppLogger.w("UpdateChecker", "download failed from $url (HTTP $code): ${err.take(300)}")
                throw IOException("The server answered HTTP $code.")
            }

            // A size of 0 or less falls back to Content-Length, and an unknown length (-1) becomes
            // 1. For example, size 0 with no Content-Length gives totalSize 1, so progress reads
            // 1.0 after the first chunk.
            val totalSize = if (size > 0) size else conn.contentLengthLong.coerceAtLeast(1L)
            val buffer = ByteArray(8192)
            // The installer is held in memory, so capacity is sized to its expected length up front.
            val baos = ByteArrayOutputStream(totalSize.toInt().coerceAtLeast(8192))
            val input = conn.inputStream
            var downloaded = 0L
            var read: Int
            // read returns -1 only at end of stream, so a 0-byte read just loops.
            while (input.read(buffer).also { read = it } >= 0) {
                baos.write(buffer, 0, read)
                downloaded += read
                // After 8192 bytes of a known 20000, progress is 0.4096. coerceIn holds it at 1 if
                // more arrives than expected.
                onProgress((downloaded.toFloat() / totalSize).coerceIn(0f, 1f))
            }
            return baos.toByteArray()
        } finally {
            conn.disconnect()
        }
    }

    /**
     * An incomparable pair reads as -1, so it is never treated as newer.
     */
    fun isNewerVersion(remote: String, local: String): Boolean =
        (VersionComparator.compare(remote, local) ?: -1) > 0

    /** Find the installer nested in a raw GitHub release for a platform. */
    fun findAssetForPlatform(assets: JsonArray, platform: String = HostOs.name): JsonObject? {
        // Mac is tested first, then Windows, then Linux. An OS that matches none of them gets no
        // installer, so no update is ever offered there.
        val suffix = when {
            HostOs.isMac(platform) -> ".dmg"
            HostOs.isWindows(platform) -> ".msi"
            HostOs.isLinux(platform) -> ".deb"
            else -> return null
        }
        // The first asset whose name ends with the suffix wins, ignoring case.
        return assets.filterIsInstance<JsonObject>()
            .firstOrNull { asset ->
                asset["name"]?.jsonPrimitive?.contentOrNull.orEmpty().endsWith(suffix, ignoreCase = true)
            }
    }

    /**
     * Whether a URL is one of the project's own release locations, and only those, over HTTPS.
     *
     * URL userinfo is forbidden, the port must be absent or 443, and the path must remain under
     * this application's release-artifact paths.
     */
    fun isTrustedDownloadUrl(url: String): Boolean {
        // An unparsable URL, or one without a host, is rejected instead of throwing. The host is
        // lowercased, so GitHub.com matches.
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        val host = uri.host?.lowercase() ?: return false
        // A URL without a scheme fails equals and is rejected.
        if (!uri.scheme.equals("https", ignoreCase = true) || uri.rawUserInfo != null) return false
        // A port of -1 means the URL names none.
        if (uri.port != -1 && uri.port != 443) return false

        // Path traversal is rejected before the path prefix is checked.
        if (uri.path.orEmpty().contains("..")) return false
        // Only three hosts pass, each limited to its path prefix: release downloads on github.com,
        // API asset URLs on api.github.com, and the mirror's download folder. http, a user@ part,
        // or port 8443 were already rejected above.
        return when (host) {
            "updates.example" -> uri.path?.startsWith("/download/") == true
            "github.com" -> uri.path?.startsWith("/example-org/releases/releases/download/") == true
            "api.github.com" -> uri.path?.startsWith("/repos/example-org/releases/releases/assets/") == true
            else -> false
        }
    }

}
