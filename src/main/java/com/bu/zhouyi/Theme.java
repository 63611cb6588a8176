package com.bu.zhouyi;

import android.content.Context;
import android.content.SharedPreferences;

/** 主题=配色方案 + 字号档位。 */
public class Theme {
    // 配色（按当前方案）：背景 / 面板 / 主色 / 辅强调 / 正文 / 次文 / 线 / 标记 / 主色上文字
    public static int bg, panel, main, accent, text, sub, line, mark, onMain;
    // 字号倍率档
    public static final float[] SCALE = {0.88f, 1.0f, 1.14f, 1.30f};
    public static final String[] SCALE_NAME = {"小", "标准", "大", "特大"};

    // 调色板：{背景, 面板, 主色, 辅强调, 正文, 次文, 描边, 标记, 主色上文字}
    public static final int[][] PAL = {
      {-15593458,-14935786,-3562969,-1522080,-1909552,-6910078,-12963030,-3908534,-15265014},
      {-15069427,-14018539,-2861238,-1531268,-990504,-5731972,-11916250,-1522080,-15201270},
      {-15788265,-15260637,-9456731,-5711672,-2036248,-7690848,-14009800,-2519446,-16051181},
      {-15920608,-15327696,-8675112,-5716752,-1906444,-7826258,-14076854,-2061988,-16052192},
      {-790812,-520,-7706065,-9546977,-14409959,-8752792,-2239550,-5226450,-1},
    };
    /**
     * Names follow PAL row order, and isLight depends on 素白 staying at index 4.
     */
    public static final String[] PAL_NAME = {"墨金", "朱砂", "青瓷", "夜蓝", "素白"};

    public static int scaleIdx = 1, palIdx = 0;

    /**
     * pal must be 0..4; there is no range check here.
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
        // Stored values out of range fall back to the defaults, which keeps the indexes inside
        // SCALE and PAL.
        if (scaleIdx < 0 || scaleIdx > 3) scaleIdx = 1;
        if (palIdx < 0 || palIdx > 4) palIdx = 0;
        apply(palIdx);
    }
    /**
     * Only stores the indexes; the colors change only through apply().
     */
    public static void save(Context c) {
        c.getSharedPreferences(Store.PREF, Context.MODE_PRIVATE)
         .edit().putInt("scale", scaleIdx).putInt("pal", palIdx).apply();
    }
}
