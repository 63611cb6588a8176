package com.bu.zhouyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The jobs of shared/JOBS.md, each worked through MainActivity and AppView as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class JobsTest {

    ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();

    AppView v() { return ac.get().view; }

    /** Draws one frame, which registers the page's hotspots. */
    void frame() {
        shadowOf(Looper.getMainLooper()).idle();
        v().draw(new Canvas(Bitmap.createBitmap(v().getWidth(), v().getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Taps the centre of the frontmost hotspot drawn with this id and arg. */
    void tap(int id, int arg) {
        frame();
        AppView.Hot hit = null;
        for (AppView.Hot h : v().hots) if (h.id == id && h.arg == arg) hit = h;
        assertNotNull("no hotspot " + id + "/" + arg, hit);
        long t = SystemClock.uptimeMillis();
        v().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, hit.r.centerX(), hit.r.centerY(), 0));
        v().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, hit.r.centerX(), hit.r.centerY(), 0));
        frame();
    }

    boolean drawn(int id) {
        for (AppView.Hot h : v().hots) if (h.id == id) return true;
        return false;
    }

    void restart() {
        ac.pause().stop().destroy();
        ac = Robolectric.buildActivity(MainActivity.class).setup();
        frame();
    }

    @Test public void startShowsIntroOnFirstLaunchOnly() {
        assertTrue(v().intro);
        tap(AppView.ID_START, 0);
        assertFalse(v().intro);
        assertTrue(drawn(AppView.ID_CAST));
        restart();
        assertFalse(v().intro);
        assertTrue(drawn(AppView.ID_CAST));
        assertFalse(drawn(AppView.ID_START));
    }
}
