/*
 * Static helpers turn six line values from 6 to 9 (index 0 is the bottom line) into trigram names
 * and hexagram numbers. ben and bian both build a yang/yin array, split it into the lower and
 * upper trigram with tri, and resolve the pair through Guas.numOf, so Guas.load must have run
 * first. Every array argument needs at least six entries.
 */
package com.bu.zhouyi;

/**
 * 卦象计算。单爻值 6..9：7 少阳、8 少阴、9 老阳、6 老阴；
 * 7、9 为阳，动爻=6或9。本卦=当前六爻直接成卦，
 * 变卦=把动爻阴阳互换后重新成卦。卦序用上下卦名查 Guas.ALL。
 */
public class Hex {

    /**
     * Only 7 and 9 are yang, so 6, 8 or any other value counts as yin.
     */
    public static boolean isYang(int n) { return n == 7 || n == 9; }
    public static boolean isMoving(int n) { return n == 6 || n == 9; }
    public static String mark(int n) {
        if (n == 9) return "○";   // 老阳
        if (n == 6) return "×";   // 老阴
        return "";
    }
    /** 四象名：7少阳 8少阴 9老阳 其余老阴。 */
    public static String name4(int n) {
        // A value outside 6..9, such as 0, also falls through to 老阴.
        switch (n) {
            case 9: return "老阳";
            case 6: return "老阴";
            case 7: return "少阳";
            case 8: return "少阴";
        }
        return "老阴";
    }

    /** 爻位命名：idx 0..5 → 下到上，初爻在最下。 */
    public static String yaoName(int idx, boolean yang) {
        String yy = yang ? "九" : "六";
        // Index 4 and any out-of-range index reach the default, so yaoName(7, true) gives 九五.
        switch (idx) {
            case 0: return "初" + yy;
            case 1: return yy + "二";
            case 2: return yy + "三";
            case 3: return yy + "四";
            case 5: return "上" + yy;
            default: return yang ? "九五" : "六五";
        }
    }

    /** 动爻个数。 */
    public static int movingCount(int[] lines) {
        int m = 0;
        // Counts only the first six entries; for example, {9,7,6,8,8,7} gives 2.
        for (int i = 0; i < 6; i++) if (isMoving(lines[i])) m++;
        return m;
    }

    /** 由六爻算本卦卦序（初爻在最下）。 */
    public static int ben(int[] lines) {
        // For example, six 7s make both trigrams 乾, so the result is numOf("乾", "乾").
        boolean[] yangs = new boolean[6];
        for (int i = 0; i < 6; i++) yangs[i] = isYang(lines[i]);
        String lower = tri(yangs, 0);
        String upper = tri(yangs, 3);
        return Guas.numOf(upper, lower);
    }

    /** 变卦卦序：把动爻阴阳互换后重算。 */
    public static int bian(int[] lines) {
        boolean[] yangs = new boolean[6];
        for (int i = 0; i < 6; i++) {
            int n = lines[i];
            // Moving lines flip: 9 becomes yin and 6 becomes yang, while 7 and 8 keep their own
            // polarity.
            if (n == 9) yangs[i] = false;        // 老阳变阴
            else if (n == 6) yangs[i] = true;    // 老阴变阳
            else yangs[i] = isYang(n);
        }
        String lower = tri(yangs, 0);
        String upper = tri(yangs, 3);
        return Guas.numOf(upper, lower);
    }

    /** 变卦后的六爻阴阳（给卦象图显示用）。 */
    public static boolean[] bianLines(int[] lines) {
        // Uses the same flip rule as bian, so the drawn lines always match the number bian returns
        // for the same input.
        boolean[] yangs = new boolean[6];
        for (int i = 0; i < 6; i++) {
            int n = lines[i];
            if (n == 9) yangs[i] = false;
            else if (n == 6) yangs[i] = true;
            else yangs[i] = isYang(n);
        }
        return yangs;
    }

    /** 取三爻的八卦名：idx=0下卦(初二三爻)，idx=3上卦(四五上)。 */
    public static String tri(boolean[] yangs, int idx) {
        // The trigram's lowest line carries weight 4; for example, yang, yin, yin gives 4 (震), and
        // yin, yin, yang gives 1 (艮).
        int b0 = yangs[idx]   ? 4 : 0;
        int b1 = yangs[idx+1] ? 2 : 0;
        int b2 = yangs[idx+2] ? 1 : 0;
        switch (b0 + b1 + b2) {
            case 7: return "乾";
            case 6: return "兑";
            case 5: return "离";
            case 4: return "震";
            case 3: return "巽";
            case 2: return "坎";
            case 1: return "艮";
            case 0: return "坤";
        }
        // The sum is always between 0 and 7, so this line only satisfies the compiler.
        return "坤";
    }

    /** 三枚铜钱中 k 枚计 3、其余计 2，总和即单爻值（k=0..3 → 6..9）。 */
    public static int value(int k) {
        // This equals 6 + k: k=1 gives 3+2+2=7 and k=3 gives 9, while k outside 0..3 gives a value
        // outside 6..9.
        return k * 3 + (3 - k) * 2;
    }
}
