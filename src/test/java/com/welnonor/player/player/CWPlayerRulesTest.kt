/*
 * Checks the player's parsing and timing rules on a CWPlayer that has only a listener, with no
 * server or window.
 */
package com.welnonor.player.player

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CWPlayerRulesTest {
    private val events = Events()
    private val player = CWPlayer().apply { setOnPlayListener(events) }

    @Test
    fun indexPartGivesOneEntryPerLine() {
        player.parseIndex("--XHFs29zHSUTjXw\r\nt:0\r\nf:index\r\n\r\ni:40,100,5\r\ni:360,900\r\ntag:9,1000,2000,k,l,m,d\r\ntag:1,2\r\n\r\n\u0000\u0000")
        assertEquals(listOf("40 100", "null null", "1000 2000", "null null"), player.indexList.map { "${it.key} ${it.value}" })
        assertEquals(listOf("index"), events.log)
        player.parseIndex("no index part")
        assertEquals(4, player.indexList.size)
    }

    @Test
    fun seekTakesTheNearestIndexEntryWithinTwoSeconds() {
        // Entries holding x or y are skipped when seeking.
        player.parseIndex("h\r\n\r\ni:x,1,1\r\ni:40,10,1\r\ni:360,20,1\r\ni:680,y,1\r\ni:1000,40,1\r\ni:1320,50,1\r\n")
        player.startTime = 40
        player.position = 1 // 1040 ms: 1000 is nearest
        // The nearest key is 1000, so findSeekTime returns its value 40 and sets timeStamp to
        // 1000.
        assertEquals(40L to 1000L, player.findSeekTime() to player.timeStamp)
        player.position = 0 // 40 ms, from the first good entry
        // Key 40 matches exactly, so its value 10 is returned.
        assertEquals(10L to 40L, player.findSeekTime() to player.timeStamp)
        player.startTime = 5000 // all entries more than 2 s away: offset 0, clock unchanged
        assertEquals(0L to 40L, player.findSeekTime() to player.timeStamp)
    }

    @Test
    fun recordHeaderNumbersHaveAFixedWidth() {
        // Numbers are zero-padded to 20 digits, and -5 comes out the same as 5.
        assertEquals(listOf("00000000000000000005", "00000000000000000005", "01700000000000000000"),
            listOf(5L, -5L, 1700000000000000000L).map { player.padTimestamp(it) })
    }
}
