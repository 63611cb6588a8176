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

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;

public class Phone extends Screen {

    @Test public void play() throws Exception {
        frame();
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] a = step.trim().split("\\s+");
            switch (a[0]) {
                case "tap": drag(f(a[1]), f(a[2]), f(a[2]), 0); break;
                case "swipe": drag(f(a[1]), f(a[2]), f(a[3]), 100); break;
                case "shake": sample(0f); Thread.sleep(120); sample(12f); break;
                case "back": ac.get().onBackPressed(); break;
                case "wait": sleep(Long.parseLong(a[1])); break;
                case "restart": restart(); break;
                case "shot": shot(new File(a[1])); break;
                case "": break;
                default: throw new IllegalArgumentException("unknown step: " + step);
            }
            frame();
        }
    }

    static float f(String s) { return Float.parseFloat(s); }

    /** Waits for real, since the app times its animations by the wall clock, drawing as it goes. */
    void sleep(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(16);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            frame();
        }
    }

    void shot(File out) throws Exception {
        try (FileOutputStream os = new FileOutputStream(out)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("shot: " + out.getAbsolutePath());
    }
}
