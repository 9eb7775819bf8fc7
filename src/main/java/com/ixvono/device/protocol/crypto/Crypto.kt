/*
 * Decrypts AES-256-GCM data from raw or Base64 key and IV, generates random 32-byte keys as
 * Base64, and computes CRC32 as a number or as fixed-width hex.
 */
package com.ixvono.device.protocol.crypto

import android.util.Base64
import java.security.SecureRandom
import java.util.zip.CRC32
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM 解密、随机 key 与 CRC32 工具。
 */
object Crypto {
    /** GCM 解密。body 含密文 + 16 字节 tag。 */
    fun decryptAesGcm(body: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
        // The size checks fail fast with IllegalArgumentException before any cipher work.
        require(key.size == 32) { "AES-256 key 必须 32 字节，实际 ${key.size}" }
        require(iv.size == 12) { "GCM iv 必须 12 字节，实际 ${iv.size}" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, iv),
        )
        // doFinal verifies the 128-bit tag at the end of body and throws AEADBadTagException if it
        // does not match, so no partial plaintext is returned.
        return cipher.doFinal(body)
    }

    /** key/iv 用 Base64 字符串输入的包装。 */
    fun decryptAesGcmB64(body: ByteArray, keyB64: String, ivB64: String): ByteArray {
        // Invalid Base64 throws IllegalArgumentException here, before the size checks.
        val key = Base64.decode(keyB64, Base64.DEFAULT)
        val iv = Base64.decode(ivB64, Base64.DEFAULT)
        return decryptAesGcm(body, key, iv)
    }

    /** 随机生成 32 字节 key + Base64 返回。 */
    fun randomKeyB64(): String {
        val key = ByteArray(32)
        SecureRandom().nextBytes(key)
        // NO_WRAP keeps the result on one line; 32 bytes encode to 44 characters.
        return Base64.encodeToString(key, Base64.NO_WRAP)
    }

    /** CRC32 校验。 */
    fun crc32(data: ByteArray): Long {
        val crc = CRC32()
        crc.update(data)
        // The value is the unsigned 32-bit checksum held in a Long, from 0 to 0xFFFFFFFF.
        return crc.value
    }

    /** 标准 16 进制 CRC32，8 字符大写 */
    fun crc32Hex(data: ByteArray): String = "%08X".format(crc32(data))
}
