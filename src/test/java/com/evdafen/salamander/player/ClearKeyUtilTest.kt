/*
 * Checks buildClearKeyResponse on comma-separated kid:key hex pairs: spaces, a 0x prefix and
 * dashes are allowed, and blank entries are skipped. No entries, a missing colon, an odd digit
 * count or a non-hex digit throws IllegalArgumentException.
 */
package com.evdafen.salamander.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClearKeyUtilTest {
    @Test fun buildsBase64UrlKeysWithoutPaddingAndDropsBlankEntries() {
        val json = String(ClearKeyUtil.buildClearKeyResponse(" 0x00ff:fbff, ,0102-03:ffffff,"))
        assertEquals(
            """{"keys":[{"kty":"oct","kid":"AP8","k":"-_8"},{"kty":"oct","kid":"AQID","k":"____"}],"type":"temporary"}""",
            json,
        )
    }

    @Test fun rejectsMalformedInput() {
        for (bad in listOf(" , ", "00ff", "0ff:00", "00fg:00")) {
            // bad is passed as the message, so a failure names the input.
            assertThrows(bad, IllegalArgumentException::class.java) { ClearKeyUtil.buildClearKeyResponse(bad) }
        }
    }
}
