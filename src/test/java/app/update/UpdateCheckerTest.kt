/*
 * Unit tests for UpdateChecker's pure parts, fed JSON built with the project's wireJson parser in
 * the shape of GitHub release listings. They cover picking the newest installable release from a
 * list, paging through release pages, combining a mirror answer with a GitHub lookup, the
 * trusted-URL check and dotted version comparison.
 */
package app.update

import ge.devtool.app.updater.UpdateManifest
import java.io.IOException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import ge.devtool.app.model.wireJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

// Runs on Linux: this copy follows the mac-v tags and installs .deb files.
class UpdateCheckerTest {
    private val download = "https://github.com/example-org/releases/releases/download"

    /**
     * Builds one release object whose assets are named after the last path segment of each URL,
     * each with size 7; the body defaults to "notes of" followed by the tag.
     */
    private fun release(tag: String, vararg assets: String, body: String = "notes of $tag") = wireJson.parseToJsonElement(
        """{"tag_name":"$tag","body":"$body","published_at":"2026-01-01T00:00:00Z","assets":[${
            assets.joinToString(",") { """{"name":"${it.substringAfterLast('/')}","size":7,"browser_download_url":"$it"}""" }
        }]}""",
    ).jsonObject

    /**
     * Joins the release objects into a JSON array and parses it back into the list of objects that
     * selectUpdate works on.
     */
    private fun releases(vararg releases: JsonObject) = wireJson.parseToJsonElement(releases.joinToString(",", "[", "]")).jsonArray.map { it.jsonObject }

    @Test
    fun `selectUpdate takes the newest installable app release and keeps the notes from it down`() {
        // Only v1.2.0 and mac-v1.1.0 qualify: mac-v1.4.0 has only a .dmg, mac-v1.3.0's asset is
        // off the trusted host, the plugin and win-v tags aren't taken, and mac-v1.0.0 equals the
        // current version.
        val update = UpdateChecker.selectUpdate(
            releases(
                release("mac-v1.1.0", "$download/mac-v1.1.0/App.deb", "$download/mac-v1.1.0/App.deb.sig"),
                release("mac-v1.4.0", "$download/mac-v1.4.0/App.dmg"), // no installer for this platform
                release("mac-v1.3.0", "https://elsewhere.example/App.deb"), // untrusted
                release("v1.2.0", "$download/v1.2.0/App.deb"),
                release("mac-v2.0-plugin", "$download/mac-v2.0-plugin/App.deb"),
                release("win-v3.0.0", "$download/win-v3.0.0/App.deb"),
                release("mac-v1.0.0", "$download/mac-v1.0.0/App.deb"), // not newer
            ),
            currentVersion = "1.0.0",
        )!!
        // v1.2.0 is the newest remaining candidate, so a bare v tag is accepted alongside mac-v.
        assertEquals("v1.2.0", update.tagName)
        assertEquals("$download/v1.2.0/App.deb", update.downloadUrl)
        assertEquals(7L, update.assetSize)
        assertNull(update.signatureUrl) // no .sig asset
        // The notes run newest first from the chosen release down to just above the current
        // version, so mac-v1.1.0 is included while the skipped tags and mac-v1.0.0 are not.
        assertEquals(listOf(ReleaseNote("v1.2.0", "notes of v1.2.0"), ReleaseNote("mac-v1.1.0", "notes of mac-v1.1.0")), update.releaseNotes)

        val signed = UpdateChecker.selectUpdate(releases(release("mac-v1.1.0", "$download/mac-v1.1.0/App.deb", "$download/mac-v1.1.0/App.deb.sig")), "1.0.0")!!
        assertEquals("$download/mac-v1.1.0/App.deb.sig", signed.signatureUrl)
        // A release equal to the current version gives null rather than an update.
        assertNull(UpdateChecker.selectUpdate(releases(release("mac-v1.0.0", "$download/mac-v1.0.0/App.deb")), "1.0.0"))
    }

    @Test
    fun `fetchAllReleases reads full pages on, passes on only the first page's failure`() {
        // A page of exactly 100 releases counts as full and makes fetchAllReleases ask for the
        // next page.
        val full = List(100) { release("mac-v1.0.$it") }
        val asked = mutableListOf<Int>()
        // Pages 1 and 2 are full and page 3 throws, so the 200 releases already read are returned
        // and page 4 is never asked for.
        val all = UpdateChecker.fetchAllReleases { page ->
            asked += page
            when (page) {
                1, 2 -> full
                3 -> throw IOException("page 3 is down")
                else -> fail("no page after a failed one").let { emptyList() }
            }
        }
        assertEquals(listOf(1, 2, 3), asked)
        assertEquals(200, all.size)
        // A source that always returns a full page is read for ten pages, 10 × 100 = 1000
        // releases, and no more.
        assertEquals(10 * 100, UpdateChecker.fetchAllReleases { full }.size) // at most ten pages

        try {
            // When page 1 fails there is nothing to return, so its IOException reaches the caller.
            UpdateChecker.fetchAllReleases { throw IOException("down") }
            fail("the first page's failure is passed on")
        } catch (e: IOException) {
            assertEquals("down", e.message)
        }
    }

    @Test
    fun `resolveUpdate takes the mirror's offer, asks GitHub without an answer, and forgives GitHub after one`() {
        // The two offers differ only in tag and URL; the assertSame checks below need the exact
        // object back, not an equal one.
        val offer = UpdateInfo("mac-v2.0.0", "", "", "$download/x.deb", "x.deb", 1, null)
        val github = UpdateInfo("mac-v1.5.0", "", "", "$download/y.deb", "y.deb", 1, null)
        // A mirror offer is returned without calling the GitHub lambda, which would fail the test
        // if called.
        assertSame(offer, UpdateChecker.resolveUpdate(UpdateManifest.Answer(offer)) { fail().let { null } })
        // A null mirror answer defers to GitHub, and GitHub's failure propagates to the caller.
        assertSame(github, UpdateChecker.resolveUpdate(null) { github })
        try {
            UpdateChecker.resolveUpdate(null) { throw IOException("GitHub is down") }
            fail("without a mirror answer GitHub's error reaches the caller")
        } catch (e: IOException) {
        }
        // Answer(null) means the mirror answered with no offer: GitHub is still asked, but its
        // failure turns into null instead of an exception.
        assertSame(github, UpdateChecker.resolveUpdate(UpdateManifest.Answer(null)) { github })
        assertNull(UpdateChecker.resolveUpdate(UpdateManifest.Answer(null)) { throw IOException("GitHub is down") })
    }

    @Test
    fun `only https release locations of this project are trusted`() {
        // Accepted are the project's GitHub release download path, the update host with its
        // default port 443 written out, and the GitHub API asset path of the same repository.
        assertTrue(UpdateChecker.isTrustedDownloadUrl("$download/v1/App.deb"))
        assertTrue(UpdateChecker.isTrustedDownloadUrl("https://updates.example:443/download/App.deb"))
        assertTrue(UpdateChecker.isTrustedDownloadUrl("https://api.github.com/repos/example-org/releases/releases/assets/1"))
        // Rejected are plain http, any other port, user info, a .. segment, paths outside
        // /download, another GitHub owner, another host and text that isn't a URL.
        listOf(
            "http://updates.example/download/App.deb",
            "https://updates.example:8443/download/App.deb",
            "https://user@updates.example/download/App.deb",
            "https://updates.example/download/../secret",
            "https://updates.example/other/App.deb",
            "https://github.com/someone-else/releases/releases/download/v1/App.deb",
            "https://evil.example/download/App.deb",
            "not a url",
        ).forEach { assertFalse(it, UpdateChecker.isTrustedDownloadUrl(it)) }
    }

    @Test
    fun `versions order by their dotted numbers`() {
        // Missing trailing parts count as zero and parts compare as numbers, so 1.10.0 is above
        // 1.9.9.
        assertEquals(0, VersionComparator.compare("1.2", "1.2.0"))
        assertTrue(VersionComparator.compare("1.10.0", "1.9.9")!! > 0)
        assertTrue(VersionComparator.compare("1.2.0", "1.2.1")!! < 0)
        // A non-numeric part or an empty string makes the comparison null, and isNewerVersion then
        // treats the candidate as not newer.
        assertNull(VersionComparator.compare("1.2-beta", "1.2"))
        assertNull(VersionComparator.compare("1.2", ""))
        assertFalse(UpdateChecker.isNewerVersion("2.0-rc1", "1.0"))
    }

    @Test
    fun `the default checker is the shared UpdateChecker`() {
        // UpdateChecker is an object, so assertSame confirms that DefaultStateHolder hands out
        // that single instance.
        assertSame(UpdateChecker, DefaultStateHolder.INSTANCE.default)
    }
}
