/*
 * Pairs AES-GCM encryption and decryption so that the Base64 ciphertext, key and IV produced by
 * encrypt are exactly what decrypt takes back to recover the original bytes.
 */
package app.brinerix.intellij.check

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM decryption of hiddenTests.
 * All strings are Base64-encoded; GCM uses a 128-bit tag.
 */
object HiddenTestsCrypto {

    private const val TAG_BITS = 128

    /**
     * Throws if any argument is not valid Base64, if the decoded key is not a valid AES length, or
     * if the tag check fails.
     */
    fun decrypt(hiddenTests: String, key: String, iv: String): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val dec = Base64.getDecoder()
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(dec.decode(key), "AES"),
            GCMParameterSpec(TAG_BITS, dec.decode(iv)),
        )
        // doFinal checks the trailing tag over the whole ciphertext and returns no plaintext
        // unless it matches.
        return cipher.doFinal(dec.decode(hiddenTests))
    }

    /**
     * Encrypts authored tests with a fresh AES-256 key and 12-byte IV.
     * Returns base64-encoded (hiddenTests, key, iv).
     */
    fun encrypt(plain: ByteArray): Triple<String, String, String> {
        val rng = SecureRandom()
        val key = ByteArray(32).also { rng.nextBytes(it) }
        // The key and IV are both drawn fresh on every call, so no key and IV pair is ever reused.
        val iv = ByteArray(12).also { rng.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
        val enc = Base64.getEncoder()
        return Triple(
            enc.encodeToString(cipher.doFinal(plain)),
            enc.encodeToString(key),
            enc.encodeToString(iv),
        )
    }
}
