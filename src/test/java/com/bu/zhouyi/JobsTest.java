/*
 * Drives MainActivity through Screen's helpers as a user would: tapping AppView hotspots,
 * dragging, shaking, pressing back and relaunching. It then checks AppView's fields, the data
 * Store saved, and the text and pictures drawn in the last frame. restart() destroys the activity
 * while the preferences stay. Several tests therefore change in-memory state and relaunch, to
 * prove a value was really stored. Entering 7, 8, 9, 6, 7, 8 gives hexagram 63, with 17 as the
 * changed one.
 */
package com.bu.zhouyi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.List;

import org.junit.Test;

/** Each thing the app is for, worked through MainActivity and AppView as a user does it. */
public class JobsTest extends Screen {

    /**
     * Reads the saved draft into a fresh array and ignores the returned count; lines not cast yet
     * read as -1.
     */
    int[] draft() {
        int[] out = new int[6];
        Store.loadDraft(ac.get(), out);
        return out;
    }

    /**
     * The first frame is drawn before start(), so the intro and its picture are visible. After the
     * relaunch the intro and its start hotspot are gone, so the seen flag was stored.
     */
    @Test public void startShowsIntroOnFirstLaunchOnly() {
        frame();
        assertTrue(v().intro);
        assertTrue(showsPicture(R.drawable.intro_bg));
        start();
        assertFalse(v().intro);
        assertTrue(drawn(AppView.ID_CAST));
        restart();
        assertFalse(v().intro);
        assertTrue(drawn(AppView.ID_CAST));
        assertFalse(drawn(AppView.ID_START));
    }

    @Test public void autoCastThrowsSixLinesThenShowsTheResultAndKeepsIt() {
        start();
        tap(AppView.ID_CAST, 0);
        assertEquals(AppView.P_CAST, v().page);
        for (int n = 1; n <= 6; n++) {
            assertTrue(v().animating);
            settle();
            assertEquals(n, v().castN);
            int[] f = v().faces;
            // Each face counts 0 or 1, so faces 1, 0, 1 give 6 + 2 = 8. The draft must already
            // match vals before the next throw.
            assertEquals(6 + f[0] + f[1] + f[2], v().vals[n - 1]);
            assertArrayEquals(v().vals, draft());
            // NEXT starts the following throw, which is why animating is true again at the top of
            // the loop.
            tap(AppView.ID_NEXT, 0);
        }
        assertEquals(AppView.P_RESULT, v().page);
        List<Store.Rd> his = Store.history(ac.get());
        assertEquals(1, his.size());
        assertArrayEquals(v().showVals, his.get(0).v);
        // Finishing stores the reading once in history and clears the draft, so loadDraft counts 0
        // set lines.
        assertEquals(0, Store.loadDraft(ac.get(), new int[6]));
    }

    @Test public void shakeCastsOnHomeThrowsNextOnCastUntilSwitchedOff() {
        start();
        shake();
        assertEquals(AppView.P_CAST, v().page);
        assertTrue(v().animating);
        // A shake while the first throw is still running adds no throw: castN is only 1 after
        // settling.
        shake();
        settle();
        assertEquals(1, v().castN);
        shake();
        assertTrue(v().animating);
        settle();
        assertEquals(2, v().castN);
        tap(AppView.ID_MODE, 0);
        shake();
        assertFalse(v().animating);
        tap(AppView.ID_BACK, 0);
        tap(AppView.ID_SET, 0);
        // Switching shake off must outlast a relaunch; afterwards a shake leaves home as it is.
        tap(AppView.ID_SHAKE, 0);
        restart();
        shake();
        assertEquals(AppView.P_HOME, v().page);
        assertFalse(v().shakeOn);
    }

    @Test public void manualEntryRecordsTheCoinsAndSwitchesWithAuto() {
        start();
        // enter taps faces from val - 6 up to 2, so 8 taps one face and 6 taps all three. The
        // draft then holds two lines and -1 for the rest.
        enter(8, 6);
        assertEquals(AppView.P_CAST, v().page);
        assertTrue(v().manual);
        assertArrayEquals(new int[]{8, 6, -1, -1, -1, -1}, draft());
        tap(AppView.ID_MODE, 0);
        assertFalse(v().manual);
        tap(AppView.ID_NEXT, 0);
        settle();
        assertEquals(3, v().castN);
        tap(AppView.ID_MODE, 0);
        // Back in manual mode, NEXT with no face tapped records 9. The third value came from the
        // automatic throw, so it is read back rather than fixed.
        for (int i = 0; i < 3; i++) tap(AppView.ID_NEXT, 0);
        assertEquals(AppView.P_RESULT, v().page);
        assertArrayEquals(new int[]{8, 6, v().showVals[2], 9, 9, 9}, v().showVals);
    }

    @Test public void draftSurvivesRestartAndResetsOnTheCastPage() {
        start();
        tap(AppView.ID_CAST, 0);
        settle();
        tap(AppView.ID_NEXT, 0);
        settle();
        int[] lines = v().vals.clone();
        tap(AppView.ID_BACK, 0);
        assertTrue(drawn(AppView.ID_RESUME) && drawn(AppView.ID_RESET));
        restart();
        assertArrayEquals(lines, v().vals);
        assertTrue(shown("继续上次未完成的卦 · 第 三 爻"));
        tap(AppView.ID_RESUME, 0);
        assertEquals(AppView.P_CAST, v().page);
        assertEquals(2, v().castN);
        tap(AppView.ID_RESET, 0);
        assertEquals(0, v().castN);
        // Reset empties both castN and the stored draft, so home stops offering to resume.
        assertEquals(0, Store.loadDraft(ac.get(), new int[6]));
        tap(AppView.ID_BACK, 0);
        assertFalse(drawn(AppView.ID_RESUME));
    }

    @Test public void resultShowsBenBianAndEveryTextAndScrolls() {
        start();
        enter(7, 8, 9, 6, 7, 8);
        Guas.Gua ben = Guas.byNum(63), bian = Guas.byNum(17);
        assertTrue(shown("水火既济\n") && shown("第 63 卦 · " + ben.full + " · 水上火下"));
        assertTrue(shown("○") && shown("×") && shown("变卦 · 泽雷随"));
        assertTrue(shown("动 · 六四（老阴）") && shown("动 · 九三（老阳）"));
        for (String s : new String[]{ben.guaci, ben.plain, bian.guaci, bian.plain}) assertTrue(s, shown(s.substring(0, 6)));
        for (int i = 0; i < 6; i++) assertTrue(shown(ben.yn[i] + "\n" + ben.yt[i].substring(0, 4)));
        // A slow drag of 300 px upward over 3 s scrolls exactly 300, with no carry-on.
        drag(540, 1800, 1500, 3000);
        assertEquals(300, v().scrollY);
        // A 200 px flick in 20 ms would reach only 500 by distance alone. After 400 ms of
        // main-loop time the scroll is past that, so it kept moving after the finger lifted.
        drag(540, 1800, 1600, 20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        frame();
        assertTrue(v().scrollY > 500);
        tap(AppView.ID_AGAIN, 0);
        assertEquals(AppView.P_HOME, v().page);
    }

    @Test public void guaFigureOpensItsDetailPanel() {
        start();
        enter(7, 8, 9, 6, 7, 8);
        tap(AppView.ID_GUA, 0);
        assertEquals(2, v().panel);
        assertDetail(Guas.byNum(63));
        // A tap at y 30, near the top edge, closes the panel without using the close button.
        drag(540, 30, 30, 0);
        assertEquals(0, v().panel);
        tap(AppView.ID_GUA, 1);
        assertEquals(3, v().panel);
        assertDetail(Guas.byNum(17));
        tap(AppView.ID_CLOSE, 0);
        assertEquals(0, v().panel);
    }

    void assertDetail(Guas.Gua g) {
        // Taking text only from the last panel title onward keeps the result page underneath from
        // satisfying the checks.
        String p = since("卦 象 详 解");
        assertTrue(p.contains(g.name + "　" + g.full));
        assertTrue(p.contains(g.guaci.substring(0, 6)) && p.contains(g.plain.substring(0, 6)));
        for (int i = 0; i < 6; i++) assertTrue(p.contains(g.yn[i] + "　" + g.yt[i].substring(0, 3)));
    }

    @Test public void fiveReadingsFollowTheHexagram() {
        start();
        enter(7, 8, 9, 6, 7, 8);
        tap(AppView.ID_MORE, 0);
        assertEquals(1, v().panel);
        String p = since("分 维 度 解 析");
        // In 7, 8, 9, 6, 7, 8 the yang values are 7, 9 and 7, giving 3 yang and 3 yin. Of the
        // moving lines 九三 and 六四, the career text names the higher one. The upper trigram is 坎 and
        // the inner one is fire.
        assertTrue(p.contains("财 运\n阴阳各半（3 阳 3 阴）"));
        assertTrue(p.contains("姻 缘\n内卦为火"));
        assertTrue(p.contains("事 业\n动爻在六四"));
        assertTrue(p.contains("健 康\n上卦为水（坎），象在肾"));
        assertTrue(p.contains("人 际\n上卦为水（坎），主险"));
    }

    @Test public void historyListsNewestFirstOpensReadOnlyAndClears() {
        start();
        enter(7, 8, 9, 6, 7, 8);
        tap(AppView.ID_AGAIN, 0);
        enter(7, 7, 7, 8, 8, 8);
        tap(AppView.ID_AGAIN, 0);
        tap(AppView.ID_HIS, 0);
        assertEquals(AppView.P_HIS, v().page);
        // 地天泰 was cast last, and 水火既济 is drawn after it, so the newest comes first and item 1 is
        // the older reading.
        assertTrue(since("地天泰").contains("水火既济"));
        tap(AppView.ID_ITEM, 1);
        assertTrue(v().readonly);
        assertTrue(shown("历史卦象") && shown("水火既济\n"));
        tap(AppView.ID_HISBACK, 0);
        assertEquals(AppView.P_HIS, v().page);
        tap(AppView.ID_CLEAR, 0);
        assertTrue(Store.history(ac.get()).isEmpty());
        assertTrue(shown("还没有卦象记录"));
    }

    @Test public void settingsApplySizeAndSchemeAtOnceAndKeepThem() {
        start();
        tap(AppView.ID_SET, 0);
        assertTrue(shown("六爻盲盒 · 版本 2.0.6"));
        tap(AppView.ID_SIZE, 3);
        assertEquals(Theme.SCALE[3], v().sc, 0f);
        // scaleIdx is reset in memory only, so reading 3 after the relaunch proves the choice was
        // stored. Theme.apply(0) below does the same for the scheme.
        Theme.scaleIdx = 1;
        restart();
        assertEquals(3, Theme.scaleIdx);
        tap(AppView.ID_SET, 0);
        tap(AppView.ID_PAL, 4);
        assertEquals(Theme.PAL[4][0], Theme.bg);
        assertEquals(Theme.bg, ac.get().getWindow().getStatusBarColor());
        assertEquals(Theme.bg, ac.get().getWindow().getNavigationBarColor());
        Theme.apply(0);
        restart();
        assertEquals(4, Theme.palIdx);
        assertEquals(Theme.PAL[4][0], ac.get().getWindow().getStatusBarColor());
    }

    @Test public void guideShowsItsTextAndScrolls() {
        start();
        tap(AppView.ID_SET, 0);
        tap(AppView.ID_GUIDE, 0);
        assertEquals(AppView.P_GUIDE, v().page);
        assertTrue(shown("三枚硬币，摇出一卦") && shown("七、引用文献"));
        drag(540, 1800, 1200, 3000);
        assertTrue(v().scrollY > 0);
    }

    @Test public void rewardPanelShowsThePictureAndCloses() {
        start();
        tap(AppView.ID_SET, 0);
        tap(AppView.ID_REWARD, 0);
        assertEquals(4, v().panel);
        assertTrue(showsPicture(R.drawable.reward_qr));
        drag(540, 30, 30, 0);
        assertEquals(0, v().panel);
        tap(AppView.ID_REWARD, 0);
        tap(AppView.ID_CLOSE, 0);
        assertEquals(0, v().panel);
        assertFalse(showsPicture(R.drawable.reward_qr));
    }

    void pressBack() {
        // Both key down and key up are sent; frame() then redraws so that later taps see the
        // current page's hotspots.
        ac.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ac.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        frame();
    }

    @Test public void backClosesThePanelThenThePageThenTheApp() {
        start();
        enter(7, 7, 7, 8, 8, 8);
        tap(AppView.ID_MORE, 0);
        pressBack();
        assertEquals(0, v().panel);
        assertEquals(AppView.P_RESULT, v().page);
        pressBack();
        assertEquals(AppView.P_HOME, v().page);
        assertFalse(ac.get().isFinishing());
        pressBack();
        assertTrue(ac.get().isFinishing());
    }

    @Test public void tappingTheCoinsWobblesThem() {
        start();
        assertFalse(showsPicture(R.drawable.coin_back));
        tap(AppView.ID_WOBBLE, 0);
        assertTrue(v().cosWobble);
        // Moving cosStart back by half of COS_MS puts the wobble at its midpoint, when a coin's
        // back is drawn. settle() then ends the wobble.
        v().cosStart -= v().COS_MS / 2;
        frame();
        assertTrue(showsPicture(R.drawable.coin_back));
        settle();
        assertFalse(v().cosWobble);
        assertFalse(showsPicture(R.drawable.coin_back));
        assertEquals(AppView.P_HOME, v().page);
    }
}
