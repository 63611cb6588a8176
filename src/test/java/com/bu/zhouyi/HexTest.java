/*
 * Cross-checks the bundled hexagram table against the Hex rules and pins those rules with fixed
 * cases. For every number 1 to 64, the first test rebuilds still line values from the table's yang
 * flags: 7 for yang and 8 for yin. It then requires the trigram lookups, line names and Hex.ben to
 * lead back to that same entry. Extending Screen means each test runs with MainActivity already
 * launched.
 */
package com.bu.zhouyi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The shipped guas.json as MainActivity loads it at launch, and the rules that turn six lines into a reading. */
public class HexTest extends Screen {

    @Test public void shippedFileHoldsAllSixtyFourConsistently() {
        assertEquals(64, Guas.ALL.length);
        Set<String> pairs = new HashSet<>();
        for (int n = 1; n <= 64; n++) {
            Guas.Gua g = Guas.byNum(n);
            assertNotNull("gua " + n, g);
            assertEquals(n, g.num);
            // HashSet.add returns false on a repeat, so no two numbers may share an upper and
            // lower trigram pair. With 64 entries, each of the 8 × 8 pairs must then appear
            // exactly once.
            assertTrue("pair of " + n, pairs.add(g.upper + g.lower));
            boolean[] yang = new boolean[6];
            int[] lines = new int[6];
            for (int i = 0; i < 6; i++) {
                yang[i] = g.yang[i] == 1;
                // 7 and 8 are the values that do not move, so Hex.ben must map these lines
                // straight back to n.
                lines[i] = yang[i] ? 7 : 8;
                assertEquals(Hex.yaoName(i, yang[i]), g.yn[i]);
            }
            assertEquals(g.lower, Hex.tri(yang, 0));
            assertEquals(g.upper, Hex.tri(yang, 3));
            assertEquals(n, Hex.ben(lines));
            assertFalse(g.guaci.isEmpty() || g.plain.isEmpty());
        }
        assertEquals("用九", Guas.byNum(1).yn[6]);
        assertEquals("用六", Guas.byNum(2).yn[6]);
    }

    @Test public void coinsGiveValuesAndValuesGiveLines() {
        assertArrayEquals(new int[]{6, 7, 8, 9}, new int[]{Hex.value(0), Hex.value(1), Hex.value(2), Hex.value(3)});
        assertTrue(Hex.isYang(7) && Hex.isYang(9));
        assertFalse(Hex.isYang(6) || Hex.isYang(8));
        assertTrue(Hex.isMoving(6) && Hex.isMoving(9));
        assertFalse(Hex.isMoving(7) || Hex.isMoving(8));
        assertEquals(2, Hex.movingCount(new int[]{6, 7, 8, 9, 7, 8}));
        assertEquals(0, Hex.movingCount(new int[]{7, 8, 7, 8, 7, 8}));
    }

    @Test public void trigramsWeighTheBottomLineMost() {
        String[] byBits = {"坤", "艮", "坎", "巽", "震", "离", "兑", "乾"};
        for (int b = 0; b < 8; b++) {
            // Bit 4 lands on index 3, the bottom of the upper trigram, so the bottom line weighs
            // most. b = 4 yields 震, while b = 1, with only the top line yang, yields 艮.
            boolean[] y = {false, false, false, (b & 4) != 0, (b & 2) != 0, (b & 1) != 0};
            assertEquals(byBits[b], Hex.tri(y, 3));
        }
    }

    @Test public void lineNamesPutPositionAfterNumberInTheMiddle() {
        assertEquals("初九", Hex.yaoName(0, true));
        assertEquals("六二", Hex.yaoName(1, false));
        assertEquals("九三", Hex.yaoName(2, true));
        assertEquals("六四", Hex.yaoName(3, false));
        assertEquals("九五", Hex.yaoName(4, true));
        assertEquals("上六", Hex.yaoName(5, false));
    }

    @Test public void movingLinesTurnBenIntoBian() {
        int[] lines = {7, 8, 9, 6, 7, 8};
        assertEquals("水火既济", Guas.byNum(Hex.ben(lines)).name);
        assertEquals("泽雷随", Guas.byNum(Hex.bian(lines)).name);
        // Only indexes 2 and 3 hold a 9 or a 6, so only they flip. The still pattern T,F,T,F,T,F
        // becomes T,F,F,T,T,F.
        assertArrayEquals(new boolean[]{true, false, false, true, true, false}, Hex.bianLines(lines));
        int[] still = {7, 7, 7, 8, 8, 8};
        // Without a 6 or a 9 nothing flips, so both numbers agree.
        assertEquals(Hex.ben(still), Hex.bian(still));
        assertEquals("地天泰", Guas.byNum(Hex.ben(still)).name);
    }
}
