package com.bu.zhouyi;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Test helper, no test: starts MainActivity on a phone with an accelerometer, draws the window as
 * the display does (recording the texts and pictures AppView draws) and works it with a finger.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public abstract class Screen {

    Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    ActivityController<MainActivity> ac = launch();
    StringBuilder text = new StringBuilder();
    List<Bitmap> pictures = new ArrayList<>();
    Bitmap screen;
    float ax;

    ActivityController<MainActivity> launch() {
        // Robolectric's SensorManager has no sensors; a phone has an accelerometer.
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(accel);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    AppView v() { return ac.get().view; }

    /** Draws the window once, which registers the page's hotspots and runs its animations. */
    void frame() {
        shadowOf(Looper.getMainLooper()).idle();
        if (screen == null) screen = Bitmap.createBitmap(v().getWidth(), v().getHeight(), Bitmap.Config.ARGB_8888);
        text.setLength(0);
        pictures.clear();
        ac.get().getWindow().getDecorView().draw(new Canvas(screen) {
            @Override public void drawText(String s, float x, float y, Paint p) { text.append(s).append('\n'); super.drawText(s, x, y, p); }
            @Override public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint p) { pictures.add(b); super.drawBitmap(b, src, dst, p); }
        });
    }

    boolean shown(String s) { return text.indexOf(s) >= 0; }

    /** What was drawn from the last occurrence of mark on, such as a panel below its title. */
    String since(String mark) { int i = text.lastIndexOf(mark); return i < 0 ? "" : text.substring(i); }

    boolean showsPicture(int res) {
        Bitmap want = BitmapFactory.decodeResource(ac.get().getResources(), res);
        for (Bitmap b : pictures) if (b.sameAs(want)) return true;
        return false;
    }

    boolean drawn(int id) {
        for (AppView.Hot h : v().hots) if (h.id == id) return true;
        return false;
    }

    /** Taps the centre of the frontmost hotspot drawn with this id and arg. */
    void tap(int id, int arg) {
        frame();
        AppView.Hot hit = null;
        for (AppView.Hot h : v().hots) if (h.id == id && h.arg == arg) hit = h;
        assertNotNull("no hotspot " + id + "/" + arg, hit);
        drag(hit.r.centerX(), hit.r.centerY(), hit.r.centerY(), 0);
    }

    /** A finger down at (x, y1), moved to (x, y2) in ten steps over ms milliseconds, and lifted. */
    void drag(float x, float y1, float y2, long ms) {
        long t = SystemClock.uptimeMillis();
        v().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y1, 0));
        for (int i = 1; i <= 10 && ms > 0; i++)
            v().dispatchTouchEvent(MotionEvent.obtain(t, t + ms * i / 10, MotionEvent.ACTION_MOVE, x, y1 + (y2 - y1) * i / 10, 0));
        v().dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x, y2, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        frame();
    }

    /** Passes the intro. */
    void start() { tap(AppView.ID_START, 0); }

    /** Lets the running throw and wobble end, as if their time had passed. */
    void settle() {
        v().animStart -= v().ANIM_MS;
        v().cosStart -= v().COS_MS;
        frame();
    }

    /** Enters lines by hand from home: each value is 6 + the coins left on 字. */
    void enter(int... lines) {
        tap(AppView.ID_MANUAL, 0);
        for (int val : lines) {
            for (int i = val - 6; i < 3; i++) tap(AppView.ID_MFACE, i);
            tap(AppView.ID_NEXT, 0);
        }
    }

    /** One accelerometer sample: gravity on z, plus x on x. */
    void sample(float x) {
        shadowOf((SensorManager) ac.get().getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[]{x, 0f, 9.81f}).build());
    }

    /** A shake well after the last sample and shake: x jumps by 12 m/s². */
    void shake() {
        MainActivity a = ac.get();
        if (!a.hasSample) sample(ax);
        a.lastSampleAt -= 1000;
        a.lastShakeAt -= 1000;
        ax = 12 - ax;
        sample(ax);
        frame();
    }

    void restart() {
        ac.pause().stop().destroy();
        ac = launch();
        frame();
    }
}
