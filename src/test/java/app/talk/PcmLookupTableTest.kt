/*
 * Checks A-law encoding of 16-bit PCM against known G.711 codes. It also checks that
 * PcmLookupTable.table decodes every code to a sample that the encoder maps back to the same code.
 */
package app.talk

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class PcmLookupTableTest {
    private fun encode(vararg samples: Int, offset: Int = 0): ByteArray {
        // Bytes outside the written samples stay 0x7f, so reading from the wrong offset or past
        // the length would change the codes.
        val pcm = ByteArray(offset + 2 * samples.size) { 0x7f }
        samples.forEachIndexed { i, s -> pcm[offset + 2 * i] = s.toByte(); pcm[offset + 2 * i + 1] = (s shr 8).toByte() }
        return ByteArray(samples.size).also { PcmLookupTable.encode(pcm, offset, 2 * samples.size, it) }
    }

    @Test
    fun aLawMatchesG711KnownValues() {
        // G.711: silence is D5 (+) / 55 (-), full scale AA / 2A; samples are little-endian, read from the offset
        assertArrayEquals(byteArrayOf(0xD5.toByte(), 0x55, 0xFA.toByte(), 0x7A, 0xAA.toByte(), 0x2A),
            encode(0, -1, 1000, -1000, 32767, -32768, offset = 3))
        val table = PcmLookupTable.table
        assertEquals(listOf(8, -8, 1008, -1008, 32256, -32256),
            listOf(0xD5, 0x55, 0xFA, 0x7A, 0xAA, 0x2A).map { table[it].toInt() })
    }

    @Test
    fun everyCodeDecodesToAValueThatEncodesBackToIt() {
        val codes = IntArray(256) { it }
        // All 256 codes round-trip, which ties the decode table to the encoder.
        assertArrayEquals(ByteArray(256) { it.toByte() }, encode(*codes.map { PcmLookupTable.table[it].toInt() }.toIntArray()))
        // the edge of segments 2 and 3
        assertArrayEquals(byteArrayOf(0xFA.toByte(), 0xE5.toByte()), encode(1023, 1024))
    }
}
