/*
 * Checks that bytes were signed by the release key. The public key is decoded once from a base64
 * X.509 resource that ships beside this class. verifyFile pairs a file with its .sig neighbour and
 * hands both to verify, which answers false for malformed signatures instead of throwing.
 */
package app.update

import java.io.File
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/** Checks Ed25519 signatures (base64 text) made with the release key, whose public half ships as release-key.pub. */
object FileVerifier {
    private val releaseKey: PublicKey by lazy {
        // getResource resolves relative to this class's package. An absent resource throws
        // NullPointerException on the first use of the key, and verify does not catch it.
        val encoded = FileVerifier::class.java.getResource("release-key.pub")!!.readText().trim()
        KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(encoded)))
    }

    /** True when [signature] is the release key's signature of exactly [bytes]. */
    fun verify(bytes: ByteArray, signature: String): Boolean = try {
        Signature.getInstance("Ed25519").run {
            initVerify(releaseKey)
            update(bytes)
            verify(Base64.getDecoder().decode(signature.trim()))
        }
    } catch (e: IllegalArgumentException) {
        false
    } catch (e: SignatureException) {
        false
    }

    /** True when [file] matches the signature beside it, in `file.path + ".sig"`. */
    fun verifyFile(file: File): Boolean {
        val signature = File(file.path + ".sig")
        // For app.msi the signature is read from app.msi.sig. Both must be regular files, and the
        // installer's bytes are read only when they are.
        return file.isFile && signature.isFile && verify(file.readBytes(), signature.readText())
    }
}
