/*
 * Checks the rules beneath the user-facing behaviour by calling Store, Theme and AppView helpers
 * directly. It also writes raw values into the app's preferences to reach the fallback paths.
 * Shake detection is steered by moving MainActivity's lastSampleAt and lastShakeAt back instead of
 * waiting. The readings are checked over all eight doubled trigrams.
 */
package com.bu.zhouyi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** The rules, branches and error paths under what the app does: Store, Theme, shake detection and AppView. */
public class RulesTest extends Screen {

    /**
     * Superclass field initializers run first, so Screen has already launched the activity when
     * this field reads it.
     */
    Context c = ac.get();

    SharedPreferences prefs() { return c.getSharedPreferences(Store.PREF, Context.MODE_PRIVATE); }

    @Test public void draftCountsSetLinesAnywhereAndABadDraftReadsAsNone() {
        Store.saveDraft(c, new int[]{7, -1, 9, 6, -1, 8});
        int[] out = new int[6];
        // The count is of set lines wherever they sit, not a prefix length: four of six here.
        assertEquals(4, Store.loadDraft(c, out));
        assertArrayEquals(new int[]{7, -1, 9, 6, -1, 8}, out);
        // An unterminated list under the draft key reads as no draft.
        prefs().edit().putString("draft", "[7, 8").commit();
        assertEquals(0, Store.loadDraft(c, new int[6]));
        Store.clearDraft(c);
        assertEquals(0, Store.loadDraft(c, new int[6]));
    }

    @Test public void historyKeepsTheNewestSixtyNewestFirst() {
        // t % 4 + 6 cycles through 7, 8, 9, 6, so entry 61 starts with 7. Only the newest 60
        // entries stay: t = 61 first, t = 2 last, and t = 1 is dropped.
        for (int t = 1; t <= 61; t++) Store.addHistory(c, new int[]{t % 4 + 6, 7, 7, 8, 8, 8}, t);
        List<Store.Rd> his = Store.history(c);
        assertEquals(60, his.size());
        assertEquals(61, his.get(0).t);
        assertEquals(2, his.get(59).t);
        assertArrayEquals(new int[]{7, 7, 7, 8, 8, 8}, his.get(0).v);
        Store.clearHistory(c);
        assertTrue(Store.history(c).isEmpty());
    }

    @Test public void introIsSeenPerVersionAndShakeStartsOn() {
        assertFalse(Store.introSeen(c));
        assertTrue(Store.shakeOn(c));
        Store.setIntroSeen(c);
        assertTrue(Store.introSeen(c));
        // Seen is tied to the stored version string, so a different string brings the intro back.
        prefs().edit().putString("intro_v", "2.0.5").commit();
        assertFalse(Store.introSeen(c));
    }

    @Test public void themeFallsBackOutOfRangeAndAppliesEachScheme() {
        // Scale 4 with scheme -1, and below scale -1 with scheme 5, both fall back to 1 and 0.
        prefs().edit().putInt("scale", 4).putInt("pal", -1).commit();
        Theme.load(c);
        assertEquals(1, Theme.scaleIdx);
        assertEquals(0, Theme.palIdx);
        prefs().edit().putInt("scale", -1).putInt("pal", 5).commit();
        Theme.load(c);
        assertEquals(1, Theme.scaleIdx);
        assertEquals(0, Theme.palIdx);
        for (int p = 0; p < 5; p++) {
            Theme.apply(p);
            // apply copies PAL[p] into the nine colour fields in this order; only scheme 4 counts
            // as light.
            assertArrayEquals(Theme.PAL[p], new int[]{Theme.bg, Theme.panel, Theme.main, Theme.accent,
                    Theme.text, Theme.sub, Theme.line, Theme.mark, Theme.onMain});
            assertEquals(p == 4, Theme.isLight());
        }
    }

    @Test public void shakeNeedsASeedASpacedSampleAStrongChangeAndTheCooldown() {
        start();
        MainActivity a = ac.get();
        // The first sample only seeds. Neither the unspaced jump to 0 nor the spaced step of 1
        // starts a cast.
        sample(12f);
        sample(0f);
        a.lastSampleAt -= 200;
        sample(1f);
        frame();
        assertEquals(AppView.P_HOME, v().page);
        a.lastSampleAt -= 200;
        // With the samples 200 ms apart, a jump of 12 (from 1 to 13) starts a cast.
        sample(13f);
        assertTrue(v().animating);
        settle();
        a.lastSampleAt -= 200;
        // A change just as large right after a shake is ignored. Moving lastShakeAt a further 800
        // ms back lets the next change start a cast.
        sample(0f);
        assertFalse(v().animating);
        a.lastSampleAt -= 200;
        a.lastShakeAt -= 800;
        sample(12f);
        assertTrue(v().animating);
    }

    @Test public void fiveReadingsFollowYangCountHighestMovingLineAndTrigrams() {
        Set<String> jian = new HashSet<>(), ren = new HashSet<>();
        String[] hun = {"主内敛沉静", "主柔而善通", "主外显而热", "性刚而直"};
        for (int b = 0; b < 8; b++) {
            int[] v = new int[6];
            // Both halves get the same trigram, with bit 2 - i going to index i. For example, b =
            // 5 gives 7, 8, 7, 7, 8, 7.
            for (int i = 0; i < 3; i++) v[i] = v[i + 3] = (b >> (2 - i) & 1) == 1 ? 7 : 8;
            Guas.Gua g = Guas.byNum(Hex.ben(v));
            String[] d = v().dimAll(g, v);
            String up = "上卦为" + g.upperX + "（" + g.upper + "）";
            assertTrue(d[3] + d[4], d[3].startsWith(up) && d[4].startsWith(up));
            jian.add(d[3]);
            ren.add(d[4]);
            // The lower trigram's index in this string, halved, picks one of four texts. 火 sits at
            // 5, which gives 2 and 主外显而热.
            assertTrue(d[1], d[1].contains(hun["山水风泽地火雷天".indexOf(g.lowerX) / 2]));
            assertTrue(d[2].startsWith("六爻皆静"));
            // Each yang bit counts in both halves. b = 5 gives 4 yang, which is at least 4, so the
            // 「动」 text is expected.
            int yang = Integer.bitCount(b) * 2;
            assertTrue(d[0], d[0].contains(yang >= 4 ? "进财在「动」" : "财在「守」"));
        }
        assertEquals(8, jian.size());
        assertEquals(8, ren.size());
        Guas.Gua g = Guas.byNum(63);
        assertTrue(v().dimAll(g, new int[]{7, 8, 7, 8, 7, 8})[0].contains("阴阳各半（3 阳 3 阴）"));
        // Index 0 moves in all three cases, yet the career text names the highest moving line.
        assertTrue(v().dimShi(g, new int[]{9, 6, 7, 8, 7, 8}).startsWith("动爻在六二，属起步之位"));
        assertTrue(v().dimShi(g, new int[]{9, 8, 9, 8, 7, 8}).startsWith("动爻在九三，正当转折"));
        assertTrue(v().dimShi(g, new int[]{9, 8, 7, 8, 7, 6}).startsWith("动爻在上六，位高近极"));
    }

    @Test public void backLeavesAReadOnlyResultForHistoryAndTheCastPageForHome() {
        Store.addHistory(c, new int[]{7, 7, 7, 8, 8, 8}, 1L);
        start();
        tap(AppView.ID_HIS, 0);
        tap(AppView.ID_ITEM, 0);
        // From an opened history item, back() returns to the list, then to home, and on home it
        // returns false.
        assertTrue(v().back());
        assertEquals(AppView.P_HIS, v().page);
        assertTrue(v().back());
        assertEquals(AppView.P_HOME, v().page);
        assertFalse(v().back());
        tap(AppView.ID_MANUAL, 0);
        assertTrue(v().back());
        assertEquals(AppView.P_HOME, v().page);
    }

    @Test public void numbersReadInChinese() {
        assertEquals("零", v().numText(0));
        assertEquals("六", v().numText(6));
        assertEquals("十", v().numText(10));
        assertEquals("十二", v().numText(12));
        assertEquals("二十", v().numText(20));
        assertEquals("三十五", v().numText(35));
    }

    @Test public void everyThrowLandsOnTheFacesThrown() {
        for (int b = 0; b < 8; b++) {
            int[] f = {b >> 2 & 1, b >> 1 & 1, b & 1};
            float[] s = new float[3];
            // At 1f, each coin's scale sign must match its face: face 1 ends at zero or above,
            // face 0 below zero.
            v().flipScales(s, 1f, v().flipsFor(f));
            for (int i = 0; i < 3; i++) assertEquals(f[i] == 1, s[i] >= 0);
        }
    }

    @Test public void homeOffersTheResultInsteadOfResetForASixLineDraft() {
        // With a full six-line draft, home offers the result instead of reset, and NEXT from the
        // cast page goes straight to it.
        Store.saveDraft(c, new int[]{7, 8, 9, 6, 7, 8});
        restart();
        start();
        assertTrue(shown("上一卦六爻已成 · 查看卦象"));
        assertFalse(drawn(AppView.ID_RESET));
        tap(AppView.ID_RESUME, 0);
        tap(AppView.ID_NEXT, 0);
        assertEquals(AppView.P_RESULT, v().page);
        assertArrayEquals(new int[]{7, 8, 9, 6, 7, 8}, v().showVals);
    }
}
