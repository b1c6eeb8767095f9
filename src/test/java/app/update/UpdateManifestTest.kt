/*
 * Tests UpdateManifest.offerFor, which checks a mirror manifest's signature against ReleaseHost's
 * key, then reads the entry for the requested platform and compares it with the current version
 * 1.0.0. The manifest builder changes one field at a time, so each rejection has a single cause,
 * and unknown fields such as extra are ignored.
 */
package app.update

import ge.devtool.app.updater.UpdateManifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import stubs.ReleaseHost

class UpdateManifestTest {
    private fun manifest(type: String = "devscenario-installers", platform: String = "mac", version: String = "1.2.0", url: String = "https://updates.example/download/App-1.2.0.dmg") = """
        {"type":"$type","schemaVersion":1,"extra":true,"platforms":{"$platform":{
          "version":"$version","tag":"mac-v$version","publishedAt":"2026-12-01","file":"App-1.2.0.dmg","size":42,
          "url":"$url","signatureUrl":"$url.sig",
          "releases":[{"version":"mac-v$version","notes":"- feat: faster"},{"version":"mac-v1.1.0","notes":"older"},{"version":"mac-v1.0.0","notes":"current"}]}}}
    """.trimIndent().toByteArray()

    /**
     * The body is signed by default, so a test passes a signature only to break it.
     */
    private fun offer(body: ByteArray, signature: String = ReleaseHost.sign(body)) = UpdateManifest.offerFor(body, signature, "mac", "1.0.0")

    @Test
    fun `a signed manifest offers its newer platform entry with the notes of the newer versions`() {
        // Only releases newer than 1.0.0 reach releaseNotes, so mac-v1.0.0 is left out, while
        // notes holds the top entry's text.
        val info = offer(manifest())!!.offer!!
        assertEquals("mac-v1.2.0", info.tagName)
        assertEquals("- feat: faster", info.notes)
        assertEquals("https://updates.example/download/App-1.2.0.dmg", info.downloadUrl)
        assertEquals("https://updates.example/download/App-1.2.0.dmg.sig", info.signatureUrl)
        assertEquals(42L, info.assetSize)
        assertEquals(listOf(ReleaseNote("mac-v1.2.0", "- feat: faster"), ReleaseNote("mac-v1.1.0", "older")), info.releaseNotes)
    }

    @Test
    fun `an untrusted, foreign or current manifest offers nothing`() {
        // A wrong signature, bad base64, another type, a missing platform, an off-host URL or
        // unparsable bytes all give null, meaning no answer.
        assertNull(offer(manifest(), signature = ReleaseHost.sign("other bytes".toByteArray())))
        assertNull(offer(manifest(), signature = "not base64!"))
        assertNull(offer(manifest(type = "someone-elses-installers")))
        assertNull(offer(manifest(platform = "windows")))
        assertNull(offer(manifest(url = "https://elsewhere.example/download/App-1.2.0.dmg")))
        assertNull(offer("not json".toByteArray()))
        // A valid manifest at the current version answers with no offer, which resolveUpdate
        // treats differently from null.
        assertEquals(UpdateManifest.Answer(null), offer(manifest(version = "1.0.0")))
    }
}
