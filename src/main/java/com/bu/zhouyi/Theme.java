/*
 * Holds global theme state in static fields: the active palette's nine colours and a font-scale
 * index. load reads the "scale" and "pal" ints from Store's preference file, resets out-of-range
 * values to the defaults, and copies the chosen palette row into the colour fields through apply.
 * Changes persist only when save is called.
 */
package com.bu.zhouyi;

import android.content.Context;
import android.content.SharedPreferences;

/** 主题=配色方案 + 字号档位。 */
public class Theme {
    // 配色（按当前方案）：背景 / 面板 / 主色 / 辅强调 / 正文 / 次文 / 线 / 标记 / 主色上文字
    public static int bg, panel, main, accent, text, sub, line, mark, onMain;
    // 字号倍率档
    public static final float[] SCALE = {0.88f, 1.0f, 1.14f, 1.30f};
    /**
     * Names match SCALE by index.
     */
    public static final String[] SCALE_NAME = {"小", "标准", "大", "特大"};

    // 调色板：{背景, 面板, 主色, 辅强调, 正文, 次文, 描边, 标记, 主色上文字}
    public static final int[][] PAL = {
      {0xFF12100E, 0xFF1C1916, 0xFFC9A227, 0xFFE8C660, 0xFFE2DCD0, 0xFF968F82, 0xFF3A332A, 0xFFC45C4A, 0xFF17130A},
      {0xFF1A0F0D, 0xFF2A1815, 0xFFD4574A, 0xFFE8A27C, 0xFFF0E2D8, 0xFFA8897C, 0xFF4A2C26, 0xFFE8C660, 0xFF180C0A},
      {0xFF0F1717, 0xFF172423, 0xFF6FB3A5, 0xFFA8D8C8, 0xFFE0EDE8, 0xFF8AA5A0, 0xFF2A3A38, 0xFFD98E6A, 0xFF0B1413},
      {0xFF0D1220, 0xFF161E30, 0xFF7BA0D8, 0xFFA8C4F0, 0xFFE2E8F4, 0xFF8894AE, 0xFF29344A, 0xFFE0895C, 0xFF0B1020},
      {0xFFF3EEE4, 0xFFFFFDF8, 0xFF8A6A2F, 0xFF6E531F, 0xFF241F19, 0xFF7A7168, 0xFFDDD3C2, 0xFFB0402E, 0xFFFFFFFF},
    };
    /**
     * Names match PAL rows by index.
     */
    public static final String[] PAL_NAME = {"墨金", "朱砂", "青瓷", "夜蓝", "素白"};

    public static int scaleIdx = 1, palIdx = 0;

    /**
     * pal must be between 0 and 4; this only updates memory, and save must be called to persist
     * the choice.
     */
    public static void apply(int pal) {
        palIdx = pal;
        int[] c = PAL[pal];
        bg=c[0]; panel=c[1]; main=c[2]; accent=c[3];
        text=c[4]; sub=c[5]; line=c[6]; mark=c[7]; onMain=c[8];
    }
    public static float scale() { return SCALE[scaleIdx]; }
    /** 当前是否浅色主题。 */
    public static boolean isLight() { return palIdx == 4; }

    public static void load(Context c) {
        SharedPreferences sp = c.getSharedPreferences(Store.PREF, Context.MODE_PRIVATE);
        scaleIdx = sp.getInt("scale", 1);
        palIdx   = sp.getInt("pal", 0);
        // Out-of-range stored values fall back to the defaults; for example, a stored scale of 7
        // becomes 1.
        if (scaleIdx < 0 || scaleIdx > 3) scaleIdx = 1;
        if (palIdx < 0 || palIdx > 4) palIdx = 0;
        apply(palIdx);
    }
    /**
     * Writes both indexes together, so a pending scale change is saved along with the palette.
     */
    public static void save(Context c) {
        c.getSharedPreferences(Store.PREF, Context.MODE_PRIVATE)
         .edit().putInt("scale", scaleIdx).putInt("pal", palIdx).apply();
    }
}
