/*
 * Tests FileVerifier against signatures made by ReleaseHost.sign, and checks that
 * openDownloadedFile refuses a download by throwing IOException with one of the texts in
 * updateFailureMessages.
 */
package app.update

import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import stubs.ReleaseHost

class UpdateVerifierTest {
    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun `only the release key's signature of the exact bytes verifies`() {
        val signature = ReleaseHost.sign("installer".toByteArray())
        // A trailing newline after the signature text is tolerated.
        assertTrue(FileVerifier.verify("installer".toByteArray(), "$signature\n"))
        assertFalse(FileVerifier.verify("installer!".toByteArray(), signature))
        // Well-formed base64 that isn't a valid signature gives false instead of throwing.
        assertFalse(FileVerifier.verify("installer".toByteArray(), "c2hvcnQ="))
    }

    @Test
    fun `a download is opened only when its signature matches`() {
        val file = temp.newFile("App.deb").apply { writeText("installer") }
        // No .sig beside the download gives the unsigned message, while a .sig over other bytes
        // gives the mismatch message.
        assertRefused(file, "This update isn't signed, so Example App won't open it. Download it from https://downloads.example/ instead.")
        File("${file.path}.sig").writeText(ReleaseHost.sign("other".toByteArray()))
        assertRefused(file, "This download doesn't match its Example App signature, so it wasn't opened. Try again or get it from https://downloads.example/.")
    }

    private fun assertRefused(file: File, message: String) {
        try {
            openDownloadedFile(file)
            fail("$file was opened")
        } catch (e: IOException) {
            assertEquals(message, e.message)
            // The message must also be one of updateFailureMessages, the known failure texts.
            assertTrue(e.message in updateFailureMessages)
        }
    }
}
