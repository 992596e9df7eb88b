/*
 * Encrypts and decrypts small secrets (API keys, tokens, credentials) before they are written to
 * disk; the stores hold only the ciphertext.
 */
package com.pelberio.mika.settings

/** Turns a secret into bytes safe to store, and back. */
interface KeyCipher {
    fun encrypt(plain: ByteArray): ByteArray

    /** Throws when [data] was not produced by [encrypt] with the same key. */
    fun decrypt(data: ByteArray): ByteArray
}
