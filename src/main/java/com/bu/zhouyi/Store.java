/*
 * Stores the intro-version flag, the shake toggle, the draft of six line values, and a history of
 * readings, all in the SharedPreferences file "bu_store", which Theme also uses. The draft is a
 * JSON array string. History is a JSON array of {t, v} objects, appended at the end, capped at 60,
 * and read back newest first. Every write uses apply(), so it is queued and does not block.
 */
package com.bu.zhouyi;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地存储：引导页版本 / 摇一摇开关 / 起卦草稿 / 卦历史，持久化到 SharedPreferences。
 * 卦历史最多 60 条。
 */
public class Store {

    private static final int MAX_HIS = 60;
    public static final String PREF = "bu_store";

    private static SharedPreferences p(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** 启动欢迎页：版本号一致则不再显示（升级后启动自动重弹） */
    private static final String INTRO_VER = "2.0.6";
    /**
     * The intro counts as seen only when the stored string equals INTRO_VER exactly, so changing
     * that constant makes the intro appear again.
     */
    public static boolean introSeen(Context c) { return INTRO_VER.equals(p(c).getString("intro_v", "")); }
    public static void setIntroSeen(Context c) { p(c).edit().putString("intro_v", INTRO_VER).apply(); }

    /** 摇一摇起卦总开关（默认开） */
    public static boolean shakeOn(Context c) { return p(c).getBoolean("shake_on", true); }
    public static void saveShake(Context c, boolean on) { p(c).edit().putBoolean("shake_on", on).apply(); }

    /* ---- 起卦草稿（6 爻值） ---- */
    /** 还原草稿到 out，返回已定的爻数（值 ≥6）。无草稿或出错时返回 0。 */
    public static int loadDraft(Context c, int[] out) {
        // out must have at least six slots; slots beyond a shorter stored array keep their old
        // contents, and the count covers all six, so [7, 8, 0, 0, 0, 0] returns 2.
        String s = p(c).getString("draft", "");
        if (s == null || s.length() == 0) return 0;
        try {
            org.json.JSONArray a = new org.json.JSONArray(s);
            for (int i = 0; i < 6 && i < a.length(); i++) out[i] = a.getInt(i);
            int filled = 0;
            for (int i = 0; i < 6; i++) if (out[i] >= 6) filled++;
            return filled;
        } catch (Exception e) { return 0; }
    }
    /**
     * Always writes exactly six values, so lines needs at least six entries.
     */
    public static void saveDraft(Context c, int[] lines) {
        org.json.JSONArray a = new org.json.JSONArray();
        for (int i = 0; i < 6; i++) a.put(lines[i]);
        p(c).edit().putString("draft", a.toString()).apply();
    }
    public static void clearDraft(Context c) { p(c).edit().remove("draft").apply(); }

    /* ---- 卦历史（每条：时间 + 6 爻值） ---- */
    public static void addHistory(Context c, int[] lines, long whenMs) {
        try {
            org.json.JSONObject o = new org.json.JSONObject();
            o.put("t", whenMs);
            org.json.JSONArray a = new org.json.JSONArray();
            for (int i = 0; i < 6; i++) a.put(lines[i]);
            o.put("v", a);
            // The whole history is reread and rewritten on each call, with the new entry appended
            // last.
            org.json.JSONArray arr = new org.json.JSONArray(p(c).getString("his", "[]"));
            arr.put(o);
            // 只保留最近 MAX_HIS 条
            org.json.JSONArray out = new org.json.JSONArray();
            // For example, 61 entries give from = 1, so the oldest entry is dropped and 60 remain.
            int from = Math.max(0, arr.length() - MAX_HIS);
            for (int i = from; i < arr.length(); i++) out.put(arr.get(i));
            p(c).edit().putString("his", out.toString()).apply();
        } catch (Exception ignore) { }
    }

    /** 返回历史（最新在前）。 */
    public static List<Rd> history(Context c) {
        List<Rd> res = new ArrayList<>();
        try {
            org.json.JSONArray arr = new org.json.JSONArray(
                    p(c).getString("his", "[]"));
            for (int i = arr.length() - 1; i >= 0; i--) {   // 最新在前
                org.json.JSONObject o = arr.getJSONObject(i);
                Rd h = new Rd();
                h.t = o.getLong("t");
                org.json.JSONArray v = o.getJSONArray("v");
                for (int j = 0; j < 6; j++) h.v[j] = v.getInt(j);
                res.add(h);
            }
        } catch (Exception ignore) { }
        // If an entry fails to parse, the newer entries read before it are still returned.
        return res;
    }

    public static void clearHistory(Context c) {
        p(c).edit().remove("his").apply();
    }

    /**
     * t is the millisecond value passed to addHistory, and v holds the six line values in
     * bottom-first order.
     */
    public static class Rd {
        public long t;
        public int[] v = new int[6];
    }
}
