package com.evdafen.salamander.player

import android.util.Base64

/**
 * Builds the W3C ClearKey license JSON response from `KID:KEY` pairs.
 *
 * Expected input format:
 *   comma-separated hex pairs, each "KID:KEY"
 */
internal object ClearKeyUtil {

    /**
     * Converts a comma-separated list of "KID:KEY" (Hex) into a ClearKey JWK joined
     * response formatted as JSON bytes required by [androidx.media3.exoplayer.drm.LocalMediaDrmCallback].
     */
    fun buildClearKeyResponse(rawKidKeyPairs: String): ByteArray {
        // Blank entries from stray or trailing commas are dropped, so "a:b,,c:d," yields two
        // pairs; at least one pair must remain.
        val pairs = rawKidKeyPairs.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        require(pairs.isNotEmpty()) { "No ClearKey KID:KEY pairs were provided" }

        val keysArray = pairs.joinToString(separator = ",") { pair ->
            // Convert a single "KID:KEY" entry from hex into Base64Url JWK JSON
            val parts = pair.split(":")
            // Splitting on every ':' means an entry with no colon or with extra colons fails here
            // instead of being partly used.
            require(parts.size == 2) {
                "Invalid ClearKey pair '$pair'. Expected format 'KID:KEY'"
            }
            val kidBase64 = hexToBase64Url(parts[0])
            val kBase64 = hexToBase64Url(parts[1])
            """{"kty":"oct","kid":"$kidBase64","k":"$kBase64"}"""
        }
        // Return a set of temporary JWK keys
        val responseJson = """{"keys":[$keysArray],"type":"temporary"}"""
        return responseJson.toByteArray(Charsets.UTF_8)
    }

    private fun hexToBase64Url(hexInput: String): String {
        // Clean hex string (removing surrounding whitespace, a "0x" prefix and dashes if present)
        val hex = hexInput.trim().removePrefix("0x").removePrefix("0X").replace("-", "")
        // The length is checked after the prefix and dashes are removed; "abc" is rejected rather
        // than silently losing a nibble.
        require(hex.length % 2 == 0) { "Hex string '$hexInput' has an odd length" }

        val bytes = ByteArray(hex.length / 2)
        for (i in bytes.indices) {
            val high = Character.digit(hex[2 * i], 16)
            val low = Character.digit(hex[2 * i + 1], 16)
            require(high != -1 && low != -1) { "Invalid hex character in '$hexInput'" }
            // Two hex digits make one byte: "1f" gives (1 shl 4) + 15 = 31. "ff" gives 255, stored
            // as the Byte -1 with the same bits.
            bytes[i] = ((high shl 4) + low).toByte()
        }

        // Use URL-safe Base64 without line wrapping and without '=' padding
        return Base64.encodeToString(
            bytes,
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        )
    }
}
