/*
 * The stand-in phone, no test: Robolectric plays the device, starts MainActivity as the launcher
 * does and plays the steps given in -Dsteps, separated by ';':
 *   tap X Y | swipe X Y1 Y2 | shake | back | wait MS | restart | shot FILE
 * X and Y are screen pixels (1080 x 2340). After each step the screen is drawn again, so the
 * view's hotspots follow what it shows. Surefire's default includes skip this class; run it with
 *   mvn -B test -Dtest=Phone -Dsteps="shot intro.png;tap 540 1890;shot home.png"
 */
package com.bu.zhouyi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class Phone {

    ActivityController<MainActivity> ac;
    Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    @Test public void play() throws Exception {
        // Robolectric's SensorManager has no sensors; a phone has an accelerometer.
        sm().addSensor(accel);
        ac = Robolectric.buildActivity(MainActivity.class).setup();
        frame();
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] a = step.trim().split("\\s+");
            switch (a[0]) {
                case "tap": touch(f(a[1]), f(a[2]), f(a[2])); break;
                case "swipe": touch(f(a[1]), f(a[2]), f(a[3])); break;
                case "shake": sample(0f); Thread.sleep(120); sample(12f); break;
                case "back": ac.get().onBackPressed(); break;
                case "wait": sleep(Long.parseLong(a[1])); break;
                case "restart":
                    ac.pause().stop().destroy();
                    ac = Robolectric.buildActivity(MainActivity.class).setup();
                    break;
                case "shot": shot(new File(a[1])); break;
                case "": break;
                default: throw new IllegalArgumentException("unknown step: " + step);
            }
            frame();
        }
    }

    static float f(String s) { return Float.parseFloat(s); }

    ShadowSensorManager sm() {
        Context c = RuntimeEnvironment.getApplication();
        return shadowOf((SensorManager) c.getSystemService(Context.SENSOR_SERVICE));
    }

    /** One accelerometer sample: gravity on z, plus dx on x. */
    void sample(float dx) {
        sm().sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[]{dx, 0f, 9.81f}).build());
    }

    /** A finger down at (x, y1), moved in steps to (x, y2) over about 100 ms, and lifted. */
    void touch(float x, float y1, float y2) throws Exception {
        AppView v = ac.get().view;
        long t0 = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x, y1, 0));
        if (y1 != y2) {
            for (int i = 1; i <= 10; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                v.dispatchTouchEvent(MotionEvent.obtain(t0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                        x, y1 + (y2 - y1) * i / 10f, 0));
            }
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y2, 0));
    }

    /** Waits for real, since the app times its animations by the wall clock, drawing as it goes. */
    void sleep(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(16);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            frame();
        }
    }

    /** Draws the screen once, as the display would, and returns the picture. */
    Bitmap frame() {
        shadowOf(Looper.getMainLooper()).idle();
        AppView v = ac.get().view;
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    void shot(File out) throws Exception {
        try (FileOutputStream os = new FileOutputStream(out)) {
            frame().compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("shot: " + out.getAbsolutePath());
    }
}
