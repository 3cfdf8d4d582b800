/*
 * Encrypts a payload with AES-GCM under a fresh random IV and frames the result with a fixed magic
 * prefix, a version byte and the IV length. Decrypt checks that header, recovers the IV and lets
 * GCM verify the tag before any plaintext is returned.
 */
package ru.renvovio.logstore.payload.encryption

import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object AesGcmPayloadCipher : PayloadCipher {
    override val id: String = "aes-gcm"

    private val magic = byteArrayOf('A'.code.toByte(), 'G'.code.toByte(), 'C'.code.toByte(), '1'.code.toByte())
    private const val version: Byte = 1
    private const val ivSize = 12
    private const val tagBits = 128
    private val secureRandom = SecureRandom()

    override fun encrypt(payload: ByteArray, key: SecretKey): ByteArray {
        val iv = ByteArray(ivSize)
        // Each call draws a new IV, so encrypting the same payload twice gives different bytes.
        secureRandom.nextBytes(iv)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(tagBits, iv))
        // doFinal appends the 128-bit tag, so a 100-byte payload gives 116 bytes here and a
        // 134-byte result after the 18-byte header.
        val ciphertext = cipher.doFinal(payload)

        // Layout: magic, version, IV length, IV, ciphertext with tag.
        val output = ByteBuffer.allocate(magic.size + 1 + 1 + iv.size + ciphertext.size)
        output.put(magic)
        output.put(version)
        output.put(iv.size.toByte())
        output.put(iv)
        output.put(ciphertext)
        return output.array()
    }

    override fun decrypt(payload: ByteArray, key: SecretKey): ByteArray {
        require(payload.size >= magic.size + 1 + 1) { "Encrypted payload is truncated." }
        require(magic.indices.all { payload[it] == magic[it] }) { "Encrypted payload magic is invalid." }

        val input = ByteBuffer.wrap(payload)
        input.position(magic.size)
        val payloadVersion = input.get()
        require(payloadVersion == version) { "Unsupported encrypted payload version: $payloadVersion." }

        // Masking reads the length byte as unsigned, so 0xC8 gives 200 rather than -56.
        val ivLength = input.get().toInt() and 0xff
        // Strictly greater ensures at least one byte of ciphertext and tag follows the IV.
        require(ivLength > 0 && input.remaining() > ivLength) { "Encrypted payload IV or ciphertext is missing." }
        val iv = ByteArray(ivLength)
        input.get(iv)
        val ciphertext = ByteArray(input.remaining())
        input.get(ciphertext)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(tagBits, iv))
        // doFinal checks the tag and throws if the key, IV or bytes do not match.
        return cipher.doFinal(ciphertext)
    }
}
