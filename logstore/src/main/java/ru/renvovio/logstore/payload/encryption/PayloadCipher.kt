/*
 * Named cipher contract turning payload bytes into encrypted bytes and back under a key.
 */
package ru.renvovio.logstore.payload.encryption

import javax.crypto.SecretKey

interface PayloadCipher {
    val id: String

    fun encrypt(payload: ByteArray, key: SecretKey): ByteArray

    fun decrypt(payload: ByteArray, key: SecretKey): ByteArray
}
