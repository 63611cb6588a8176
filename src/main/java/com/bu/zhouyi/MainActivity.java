/*
 * Hosts AppView as the whole screen and turns accelerometer readings into shake events for it.
 * Theme and hexagram data load before the view is built, and system-bar insets are passed into the
 * view's top and bottom fields. The listener is registered in onResume and removed in onPause.
 * Readings are sampled at most every 100 ms, and a shake fires when the summed per-axis change
 * since the previous sample exceeds 11 and more than 800 ms have passed since the last shake. Back
 * presses go to the view first.
 */
package com.bu.zhouyi;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;

public class MainActivity extends Activity implements SensorEventListener {

    private static final long SAMPLE_INTERVAL = 100L;  // 抽样间隔 ms
    private static final long SHAKE_COOLDOWN  = 800L;  // 两次摇一摇最小间隔 ms
    private static final float SHAKE_DELTA    = 11f;    // 三轴变化量(m/s²)阈值，灵敏度

    AppView view;
    SensorManager sm; Sensor accel;
    float lx, ly, lz;
    long lastShakeAt = 0, lastSampleAt = 0;
    boolean hasSample = false;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Theme.bg is read just below for the system bars, so the theme must load before them.
        Theme.load(this);       // 读配色与字号偏好
        Guas.load(this);        // 读 assets/guas.json

        // 配色跟随主题：状态栏/导航栏
        getWindow().setStatusBarColor(Theme.bg);
        getWindow().setNavigationBarColor(Theme.bg);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        view = new AppView(this);
        setContentView(view);

        // 沉浸式：把系统栏尺寸交给 AppView，避免顶/底内容被状态栏/手势条压住。
        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // The insets are only recorded and a redraw is requested; they are returned
                // unconsumed.
                view.top    = insets.getSystemWindowInsetTop();
                view.bottom = insets.getSystemWindowInsetBottom();
                view.invalidate();
                return insets;
            }
        });

        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        // On a device with no accelerometer, accel stays null and onResume skips registration.
        if (sm != null) accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    @Override protected void onResume() {
        super.onResume();
        hasSample = false;   // 暂停期间的读数已过时，恢复后重新取基准
        if (sm != null && accel != null)
            sm.registerListener(this, accel, SensorManager.SENSOR_DELAY_UI);
    }

    @Override protected void onPause() {
        if (sm != null) sm.unregisterListener(this);
        super.onPause();
    }

    @Override public void onSensorChanged(SensorEvent e) {
        long now = System.currentTimeMillis();
        // Throttling uses the wall clock, and lastSampleAt only advances on accepted samples.
        if (now - lastSampleAt < SAMPLE_INTERVAL) return;   // 限频
        float x = e.values[0], y = e.values[1], z = e.values[2];
        // The first reading after start or resume only seeds the baseline and never counts as a shake.
        if (!hasSample) { lx = x; ly = y; lz = z; lastSampleAt = now; hasSample = true; return; }
        // This is the sum of absolute per-axis changes; for example, going from (0, 0, 9.8) to (6,
        // 3, 4) gives 6 + 3 + 5.8 = 14.8, which counts as a shake.
        float d = Math.abs(x - lx) + Math.abs(y - ly) + Math.abs(z - lz);
        lx = x; ly = y; lz = z; lastSampleAt = now;
        // lastShakeAt starts at 0, so the first qualifying movement always passes the cooldown.
        if (d > SHAKE_DELTA && now - lastShakeAt > SHAKE_COOLDOWN) {
            lastShakeAt = now;
            if (view != null) view.onShake();
        }
    }

    @Override public void onAccuracyChanged(Sensor s, int a) { }

    @Override public void onBackPressed() {   // 返回键：view 先尝试 back()
        // If back() returns false, the default handling runs and closes the activity.
        if (!view.back()) super.onBackPressed();
    }
}
