/*
 * Loads hexagram records once from the guas.json asset into the static array ALL and answers
 * lookups by sequence number or by upper and lower trigram names. load must run before numOf,
 * because numOf reads ALL without a null check, while byNum just returns null. Each line's yin or
 * yang value is not read from the JSON; it comes from whether the line's short title contains 九.
 * After any load failure, ALL is an empty array, so every lookup misses.
 */
package com.bu.zhouyi;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** 卦数据：从 assets/guas.json 读取。 */
public class Guas {

    /**
     * One hexagram record; yn, yt and yang all have length n, and index 0 is the bottom line.
     */
    public static class Gua {
        public int num;
        public String name;        // 如 "乾为天"
        public String full;
        public String upper;       // 上卦名
        public String lower;       // 下卦名
        public String upperX;
        public String lowerX;
        public String guaci;       // 卦辞原文
        public String plain;       // 卦辞白话
        public String[] yn;        // 各爻短标题（初九、九二…）
        public String[] yt;        // 各爻爻辞原文
        public int[] yang;         // 各爻阴阳 1=阳(九) 0=阴(六)，第1爻在下
        public int n;              // 爻数
    }

    /** 卦数组，索引 = 卦序 - 1。 */
    public static Gua[] ALL = null;

    public static void load(Context ctx) {
        // Once ALL is non-null, later calls return at once, so a failed load is never retried.
        if (ALL != null) return;
        try {
            String txt = read(ctx, "guas.json");
            JSONArray arr = new JSONArray(txt);
            // The array is sized by entry count but filled by each entry's num, so a gap or a
            // duplicate num leaves a null slot.
            ALL = new Gua[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Gua g = new Gua();
                g.num   = o.getInt("num");
                g.name  = o.getString("name");
                g.full  = o.getString("full");
                g.upper = o.getString("upper");
                g.lower = o.getString("lower");
                g.upperX= o.getString("upperX");
                g.lowerX= o.getString("lowerX");
                g.guaci = o.getString("guaci");
                g.plain = o.getString("plain");
                JSONArray yaos = o.getJSONArray("yaos");
                g.n = yaos.length();
                g.yn = new String[g.n];
                g.yt = new String[g.n];
                g.yang     = new int[g.n];
                for (int j = 0; j < g.n; j++) {
                    JSONObject y = yaos.getJSONObject(j);
                    g.yn[j] = y.getString("name");
                    g.yt[j] = y.getString("text");
                    // 短标题中含"九"则为阳
                    g.yang[j] = (g.yn[j].indexOf('九') >= 0) ? 1 : 0;
                }
                // A num outside 1..length throws here, and the catch below then replaces
                // everything with an empty array.
                ALL[g.num - 1] = g;
            }
        } catch (Exception e) {
            // A missing asset, bad JSON or a missing key all end here, so byNum then returns null
            // for every n and numOf returns 1.
            ALL = new Gua[0];
        }
    }

    public static Gua byNum(int n) {
        // If ALL has length L, only n in 1..L returns an entry; for example, 0 or L+1 gives null.
        if (ALL == null || n < 1 || n > ALL.length) return null;
        return ALL[n - 1];
    }

    /** 用上下卦名查卦序，找不到时返回 1。 */
    public static int numOf(String upper, String lower) {
        for (int i = 0; i < ALL.length; i++) {
            Gua g = ALL[i];
            if (g != null && g.upper.equals(upper) && g.lower.equals(lower)) return g.num;
        }
        // The fallback 1 looks the same to callers as a real match on the first hexagram.
        return 1;
    }

    /**
     * Collects the whole asset in 4096-byte chunks and decodes it as UTF-8 only at the end, so a
     * multibyte character split across chunks still decodes correctly.
     */
    private static String read(Context ctx, String name) throws Exception {
        InputStream is = ctx.getAssets().open(name);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = is.read(b)) > 0) bos.write(b, 0, n);
        is.close();
        return new String(bos.toByteArray(), "UTF-8");
    }
}
