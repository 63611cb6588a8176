/*
 * Draws every screen of a three-coin hexagram app onto one custom View with Canvas calls, and
 * routes taps through a list of hit rectangles that is rebuilt on every frame. onDraw clears hots
 * and paints the page chosen by page, plus an overlay when panel is non-zero. Each draw method
 * registers its tappable rectangles as it paints; onTouchEvent tests them from last to first and
 * passes the id and argument to handle, which changes state and calls invalidate. A cast keeps six
 * line values in vals, with castN as the count, saves them as a draft through Store after each
 * line, and goResult moves them into history. Animations and fades compare timestamps with the
 * clock on each frame and use postInvalidateOnAnimation to request the next one.
 */
package com.bu.zhouyi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.Window;
import android.widget.OverScroller;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * 应用全部页面与交互，纯 Canvas 手工绘制。
 */
public class AppView extends View {

    // ---- 页面 / 状态机 ----
    static final int P_HOME = 0, P_CAST = 1, P_RESULT = 2, P_HIS = 3, P_SET = 4, P_GUIDE = 5;
    // 热区编号
    static final int ID_SET = 1, ID_CAST = 2, ID_MANUAL = 3, ID_HIS = 4, ID_BACK = 5, ID_NEXT = 6, ID_MODE = 7,
            ID_RESET = 8, ID_PICK = 9, ID_AGAIN = 10, ID_ITEM = 11, ID_SIZE = 12, ID_PAL = 13, ID_GUIDE = 14,
            ID_CLEAR = 15, ID_RESUME = 16, ID_HISBACK = 17, ID_HOME = 18, ID_MFACE = 19, ID_MORE = 20,
            ID_CLOSE = 21, ID_GUA = 22, ID_START = 23, ID_WOBBLE = 24, ID_SHAKE = 25, ID_REWARD = 26;
    // 三枚铜钱排布（以中枚素材半径 176 为基准）
    static final float GRP_DX_L = -290.0F, GRP_DX_R = 295.0F, GRP_R_MID = 176.0F, GRP_R_SIDE = 157.0F;
    /**
     * Selects which draw method onDraw calls; it holds one of the P_ constants and changes only in
     * handle, back and the wobble ending in drawHome.
     */
    int page = P_HOME;
    // 热区
    static class Hot { RectF r; int id, arg; Hot(RectF r,int id,int arg){this.r=r;this.id=id;this.arg=arg;} }
    /**
     * Refilled on every frame by the draw methods. Order matters: onTouchEvent scans from the end,
     * so a rectangle added later wins over an earlier one that overlaps it.
     */
    ArrayList<Hot> hots = new ArrayList<>();
    // 起卦状态
    int[] vals = {-1,-1,-1,-1,-1,-1};   // -1=未成 / 6/7/8/9
    /**
     * Also the index of the next slot to fill, so every writer checks it against 6 before using
     * vals[castN].
     */
    int castN = 0;                      // 已成爻数
    boolean manual = false;
    /**
     * A separate copy read by the result page and the panels. goResult and ID_ITEM both clone into
     * it, so clearing or reusing vals never changes what is on screen.
     */
    int[] showVals = new int[6];        // 结果页/历史页用
    /**
     * True only when showVals came from history. It switches the top bar and bottom button to
     * ID_HISBACK and suppresses the save tip.
     */
    boolean readonly = false;
    /**
     * startCast and pickYao assign it. drawCast shows these faces once a line exists or a throw is
     * animating; otherwise it shows three fronts.
     */
    int[] faces = {0,0,0};             // 起卦后三枚字背（用于收敛动画落定）
    /**
     * The sum of the three entries plus 6 is the value ID_NEXT records. The array is reset to all
     * fronts after each line and on every mode switch.
     */
    int[] mFaces = {1,1,1};             // 手动模式：三枚记录的正反面（1=字 / 0=背）
    /**
     * Any non-zero value blocks every tap except ID_CLOSE and disables scrolling. Value 4 is drawn
     * by drawReward, and every other non-zero value by drawPanel.
     */
    int panel = 0;                      // 0无 1分维度解析 2本卦详解 3变卦详解 4打赏
    /**
     * While true, onDraw paints only the intro image and returns, so the only live hotspot is
     * ID_START.
     */
    boolean intro = false;

    /**
     * drawResult fades the tip for 2400 ms after this time. ID_AGAIN and ID_ITEM set it back to -1
     * so that leaving the page stops the tip.
     */
    long saveTipAt = -1;               // 「已自动存档」轻提示的起始时刻
    boolean shakeOn = true;            // 晃动摇卦开关
    boolean cosWobble = false;         // 首页点铜钱时的翻转摆摇动效
    boolean pendingCast = false;       // 摆摇结束后进入起卦页
    /**
     * Time of the tap that started the home wobble; drawHome turns elapsed time over COS_MS into
     * progress from 0 to 1.
     */
    long cosStart = 0;
    /**
     * Length of the home-page coin wobble in milliseconds.
     */
    final long COS_MS = 780;

    // ---- 动画（起卦时三枚铜钱的抛掷收敛：翻转速度由快到慢）----
    boolean animating = false;
    /**
     * Half-turn counts for the throw in progress, set by startCast from flipsFor; their parity
     * decides which face each coin lands on.
     */
    int[] flips = {6,6,6};
    /**
     * Set by startCast; coinP and the timeout check in onDraw both measure from it.
     */
    long animStart = 0;
    final long ANIM_MS = 1500;   // 每掷收敛时长；实际对每枚递减 90ms，最快也给 300ms
    /**
     * Value of the throw in progress; finishAnim writes it into vals[castN] when the animation
     * ends.
     */
    int pendingV = 7;

    // ---- 滚动（长内容 + fling 惯性）----
    VelocityTracker vt;
    /**
     * Created on the first ACTION_DOWN. computeScroll copies its current Y into scrollY while a
     * fling runs.
     */
    OverScroller scroller;
    /**
     * scrollY is the pixel offset of the scrollable content. Each scrollable page recomputes
     * maxScroll from contentH, which it measures while drawing, and clamps scrollY to
     * 0..maxScroll.
     */
    int scrollY = 0, contentH = 0, maxScroll = 0;
    /**
     * Each scrollable page sets these at the start of its draw; the clip, the canvas translation
     * and hotOff all use them.
     */
    float contentTopPx = 0, contentBottomPx = 0;     // 可滚动内容区域（屏幕坐标）
    /**
     * downY supplies the 8u tap slop, lastY gives the per-move drag delta, and moved stops a drag
     * from also firing a tap on release.
     */
    float downY = 0, lastY = 0; boolean moved = false;

    // ---- 度量 ----
    float W, H;
    float d;          // density
    float u;          // 统一比例单位 = d × 屏幕比例（相对 360×620dp）
    /**
     * Side margin, 22u, recomputed in onSizeChanged; most pages inset their cards by it.
     */
    float pad;
    /**
     * Both start at 0. Every page places its top bar below top and its bottom controls above H -
     * bottom.
     */
    public float top, bottom;   // 顶/底避让（可供外部写入）
    /**
     * Refreshed at the start of every onDraw, so a font-size change shows on the next frame.
     */
    float sc;         // 字号档位系数，由 Theme.scale() 取

    /**
     * One Paint shared by all drawing. The helpers set typeface, size, colour, alignment and style
     * before each use, and code that changes alpha, bitmap filtering or the shader puts it back
     * afterwards.
     */
    Paint pa = new Paint(Paint.ANTI_ALIAS_FLAG);
    Typeface serif = Typeface.create("serif", Typeface.NORMAL);
    Typeface serifB = Typeface.create("serif", Typeface.BOLD);

    Typeface sans = Typeface.create("sans-serif", Typeface.NORMAL);
    Typeface sansB = Typeface.create("sans-serif", Typeface.BOLD);
    Random rnd = new Random();

    Context ctx;
    /**
     * Null until verName() first runs; after that it holds the cached result.
     */
    String verName = null;

    public AppView(Context c) {
        super(c);
        ctx = c;
        // Colours the status and navigation bars with the current theme as soon as the view
        // exists.
        syncSystemBar();
        d = c.getResources().getDisplayMetrics().density;
        // A provisional unit until onSizeChanged computes the scaled one from the real view size.
        u = d;
        // 布局在 onSizeChanged 里量（此处 getWidth 可能还为 0）
        setFocusable(true);
        // Store.loadDraft fills vals from the saved draft and returns its count. Capping the count
        // at 6 keeps castN a valid index bound.
        castN = Math.min(Store.loadDraft(c, vals), 6);
        // The intro shows until ID_START records through Store that it has been seen.
        intro = !Store.introSeen(c);
        shakeOn = Store.shakeOn(c);
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        W = w; H = h;
        d = getResources().getDisplayMetrics().density;
        // 度量统一基于「实测 dp」（屏幕像素 ÷ density），相对 360×620dp 按比例等比换算
        float dw = W / d, dh = H / d;
        // Example: a view 300×500 dp gives min(0.833, 0.806) = 0.806, which the next line raises
        // to 0.82. A view 360×780 dp gives min(1.0, 1.258) = 1.0, so u equals the density.
        float s = Math.min(dw / 360f, dh / 620f);     // 屏小则等比缩小，限定在 0.82~1.12
        s = Math.max(0.82f, Math.min(s, 1.12f));
        u = d * s;                                     // 一切像素的最终宽高 = u × 此处写死的 dp 值（强制等比）
        pad = 22 * u;
    }

    /** 字号：dp 值 × u × 字号档位 sc */
    float fs(float region) { return region * u * sc; }

    /** 等比缩放：dp 值 × u（控件/色块/图标的宽高专用） */
    float sz(float dp) { return dp * u; }

    // ============ 排版小工具 ============
    void tx(Canvas c, String s, float x, float y, float fsize, int color, Typeface f, Paint.Align al) {
        // y is the text baseline. Every call resets typeface, size, colour and alignment because
        // pa is shared.
        pa.setTypeface(f); pa.setTextSize(fsize); pa.setColor(color); pa.setTextAlign(al);
        c.drawText(s, x, y, pa);
    }
    void txc(Canvas c, String s, float cx, float cy, float fsize, int color, Typeface f) {
        pa.setTypeface(f); pa.setTextSize(fsize); pa.setColor(color); pa.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so this offset centres the glyph box on cy. Example: ascent -30 and
        // descent 8 give off = 11, which places the box from cy-19 to cy+19.
        float off = -(pa.descent() + pa.ascent()) / 2f;
        c.drawText(s, cx, cy + off, pa);
    }
    /** 简易自动换行（按字符逐行量测），返回若干行 */
    String[] wrap(String s, float fsize, float maxW, Typeface f) {
        pa.setTypeface(f); pa.setTextSize(fsize);
        ArrayList<String> lines = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        float w = 0;
        // Measures one character at a time, so a line can break after any character. That suits
        // unspaced Chinese text, though pairs of characters are not kerned together.
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // An explicit newline ends the line and is not drawn, so "\n\n" produces an empty
            // line.
            if (ch == '\n') { lines.add(cur.toString()); cur = new StringBuilder(); w = 0; continue; }
            float cw = pa.measureText(String.valueOf(ch));
            // A break happens only when the line already holds something. A single character wider
            // than maxW therefore still takes a line of its own instead of looping.
            if (w + cw > maxW && cur.length() > 0) { lines.add(cur.toString()); cur = new StringBuilder(); w = 0; }
            cur.append(ch); w += cw;
        }
        // The last line is always added, so an empty string yields one empty line.
        lines.add(cur.toString());
        return lines.toArray(new String[0]);
    }
    /**
     * y advances by lh before each line, so it is a baseline. The return value is the last
     * baseline, ready for the next block.
     */
    float para(Canvas c, String s, float x, float y, float fsize, float maxW, int color, Typeface f, float lh) {
        String[] lines = wrap(s, fsize, maxW, f);
        for (String ln : lines) { y += lh; tx(c, ln, x, y, fsize, color, f, Paint.Align.LEFT); }
        return y;
    }
    /** 画圆角矩形（填充 + 可选描边） */
    void rrect(Canvas c, float l, float t, float r, float b, float rad, int fill, int stroke, float sw) {
        // A fill or stroke colour of 0 means skip that pass, so fully transparent black cannot be
        // drawn through this helper.
        pa.setStyle(Paint.Style.FILL);
        if (fill != 0) { pa.setColor(fill); c.drawRoundRect(new RectF(l, t, r, b), rad, rad, pa); }
        if (stroke != 0) { pa.setStyle(Paint.Style.STROKE); pa.setStrokeWidth(sw); pa.setColor(stroke);
            // The style goes back to FILL after the outline so later fills are not drawn as
            // strokes.
            c.drawRoundRect(new RectF(l, t, r, b), rad, rad, pa); pa.setStyle(Paint.Style.FILL); }
    }
    /**
     * The rectangle is copied, so a caller may change or reuse its RectF after registering it.
     */
    void hot(RectF r, int id, int arg) { hots.add(new Hot(new RectF(r), id, arg)); }
    /** 可滚动区内容的热区：坐标注册时换算到屏幕（减 scrollY），并裁剪到可滚动区可见部分 */
    void hotOff(RectF r, int id, int arg) {
        // Applies the same shift as the canvas translation used while drawing, turning content
        // coordinates into screen coordinates.
        RectF s = new RectF(r); s.offset(0, contentTopPx - scrollY);
        // Drops rectangles lying wholly outside the visible strip, with a 12u allowance, so taps
        // on hidden content miss. Example: with contentTopPx 150 and scrollY 400, a box at content
        // y 300..346 lands at -100..-54 on screen and is dropped.
        if (s.bottom > contentTopPx - 12 * u && s.top < contentBottomPx + 12 * u) hot(s, id, arg);
    }

    /** 胶囊按钮 */
    void button(Canvas c, RectF r, String label, int bg, int fg, float fsize, int hotId, int hotArg, int ring) {
        // A corner radius of half the height makes the ends fully round; a ring of 0 skips the
        // outline.
        rrect(c, r.left, r.top, r.right, r.bottom, r.height() / 2, bg, ring, u * 1.2f);
        txc(c, label, r.centerX(), r.centerY(), fsize, fg, sansB);
        hot(r, hotId, hotArg);
    }

    // ============ 铜钱图像（bitmap 缓存 + 镜像缩放模拟翻转） ============
    Bitmap bC1, bC2, bC3, bCoinB;
    void loadCoins() {
        // bC1 alone guards the decode, so all four bitmaps load together on the first call and
        // never again.
        if (bC1 != null) return;
        bC1 = BitmapFactory.decodeResource(getResources(), R.drawable.coin_1);
        bC2 = BitmapFactory.decodeResource(getResources(), R.drawable.coin_2);
        bC3 = BitmapFactory.decodeResource(getResources(), R.drawable.coin_3);
        bCoinB = BitmapFactory.decodeResource(getResources(), R.drawable.coin_back);
    }
    /** 画一枚铜钱于 (cx,cy)；size=半径 px；sx 为水平缩放（翻转用）；face=0 画背面 */
    void coinOne(Canvas c, Bitmap src, float cx, float cy, float size, int face, float sx) {
        // Face 0 uses the back image when it decoded; otherwise the front bitmap is drawn for both
        // faces.
        Bitmap b = (face == 0 && bCoinB != null) ? bCoinB : src;
        if (b == null) return;
        // Pushes a near-zero scale out to ±0.02 with its sign kept, so the edge-on coin stays a
        // thin visible sliver. An exact 0 becomes +0.02.
        if (sx > -0.02f && sx < 0.02f) sx = (sx < 0 ? -0.02f : 0.02f);
        // Scaling after the translate flips the coin about its own centre; a negative sx mirrors
        // it.
        c.save(); c.translate(cx, cy); c.scale(sx, 1f);
        // Reuses the shared dstR; the square is centred on the translated origin.
        dstR.set((int) -size, (int) -size, (int) size, (int) size);
        pa.setFilterBitmap(true);                     // 仅此图缩放开滤波
        pa.setStyle(Paint.Style.FILL);
        c.drawBitmap(b, null, dstR, pa);
        pa.setFilterBitmap(false);
        c.restore();
    }

    /** 绘制三枚铜钱「左 / 中 / 右」：cy 为中枚中心，size=中枚半径；左右两枚略小、略下沉。
     * scalePal=各枚水平缩放；facePal=各枚正反(1字0背)。 */
    void coinGroup(Canvas c, float cx, float cy, float size, float[] scalePal, int[] facePal) {
        loadCoins();
        // Example: size 58u gives br = 58u/176, side radius about 51.7u, left centre -95.6u and
        // right centre +97.2u from cx.
        float br = size / GRP_R_MID;             // 按素材半径 176 换算比例
        float sz1 = GRP_R_SIDE * br;             // 左右两枚半径
        coinOne(c, bC1, cx + GRP_DX_L * br, cy + 1 * br, sz1, facePal[0], scalePal[0]);   // 左枚
        coinOne(c, bC3, cx + br * GRP_DX_R, cy + 1 * br, sz1, facePal[2], scalePal[2]);   // 右枚
        // The middle coin is drawn last so it overlaps the two side coins.
        coinOne(c, bC2, cx, cy, size, facePal[1], scalePal[1]);                           // 中枚
    }
    /**
     * Reused by coinOne, drawIntro and drawReward, which saves allocating a Rect for each bitmap
     * draw.
     */
    Rect dstR = new Rect();

    /** 按进度 p∈[0,1] 计算各枚水平缩放：翻转角三次缓出，取余弦 */
    void flipScales(float[] outScales, float p, int[] targetFaces) {
        for (int i = 0; i < 3; i++) {
            float q = 1f - p;
            // The angle is n·π·(1-(1-p)³), fast at first and then slow. At p=1 the cosine is +1
            // for even n and -1 for odd n. Example: n=5 at p=0.5 gives 4.375π and cos ≈ 0.38.
            outScales[i] = (float) Math.cos(targetFaces[i] * 3.1415927f * (1f - q * q * q));
        }
    }
    /** 随机掷三枚，每枚 1=字 / 0=背 */
    int[] rollThree() {
        int[] f = new int[3];
        // Each coin is drawn independently with even odds.
        for (int i = 0; i < 3; i++) f[i] = (rnd.nextBoolean() ? 1 : 0);
        return f;
    }

    /** 由三枚正反定翻转半圈数：字面取偶数（落定正面），背面取奇数；
     * 基准 5/6/7 使三枚翻转圈数各不相同。 */
    int[] flipsFor(int[] f) {
        int[] r = new int[3];
        int[] base = {5, 6, 7};
        // Raises a count by one when its parity does not match the face: fronts need an even
        // count, backs an odd one, so the cosine ends positive for a front. Example: faces {1,0,1}
        // give {6,7,8}.
        for (int i = 0; i < 3; i++) { int n = base[i]; if (f[i] == 1 && n % 2 == 1) n++; if (f[i] == 0 && n % 2 == 0) n++; r[i] = n; }
        return r;
    }

    /** 错峰落定：第 i 枚提前 i*90ms 收敛（最快保底 300ms） */
    float coinP(int i) {
        // Elapsed time since startCast; a negative value from a clock change is clamped in the
        // last step.
        long dt = System.currentTimeMillis() - animStart;
        // Each coin settles 90 ms before the previous one: 1500, 1410 and 1320 ms for coins 0, 1
        // and 2. The 300 ms floor only applies from i = 14, so it never binds for three coins.
        // Coin 0 takes the whole ANIM_MS, so all three have landed when onDraw ends the animation.
        long dur = Math.max(300, ANIM_MS - 90 * i);
        float p = (float) dt / dur;
        // Progress is clamped to 0..1, so a coin stays settled after its own duration ends.
        if (p < 0) p = 0; return p > 1 ? 1 : p;
    }

    // ============ 一根爻线 ============
    void yao(Canvas c, float x, float y, float w, boolean yang, int color, float h) {
        pa.setStyle(Paint.Style.FILL);
        pa.setColor(color);
        // The radius is half the thickness, so each segment has fully rounded ends.
        float rr = h / 2;
        if (yang) {
            c.drawRoundRect(new RectF(x, y, x + w, y + h), rr, rr, pa);
        } else {
            // Example: with w = 100, each half is 39 wide, leaving a 22-wide gap from x+39 to
            // x+61.
            float seg = (w - w * 0.22f) / 2f;          // 阴爻：中间留 22% 空隙
            c.drawRoundRect(new RectF(x, y, x + seg, y + h), rr, rr, pa);
            c.drawRoundRect(new RectF(x + w - seg, y, x + w, y + h), rr, rr, pa);
        }
    }

    /** 画一个六爻卦象。lines[0]=初爻在底。marks[i]=0无/1阳动○/2阴动×。 */
    void hex(Canvas c, float x, float y, float totalW, boolean[] lines, float lineH, float gap, int color, int[] marks) {
        for (int i = 0; i < 6; i++) {
            // Index 0, the bottom line, sits lowest at y + 5·(lineH+gap); index 5 sits at y.
            float ly = y + (5 - i) * (lineH + gap);
            yao(c, x, ly, totalW, lines[i], color, lineH);
            if (marks != null && marks[i] != 0) {
                String m = marks[i] == 1 ? "○" : "×";
                // The ring or cross sits 11u to the right of the line and is centred on its
                // thickness.
                txc(c, m, x + totalW + 11 * u, ly + lineH / 2, 12 * u * sc, Theme.mark, sans);
            }
        }
    }

    /**
     * Turns values 6..9 into yang or yin flags through Hex.isYang, one per line from the bottom.
     */
    boolean[] linesOf(int[] vals) {
        boolean[] a = new boolean[6];
        for (int i = 0; i < 6; i++) a[i] = Hex.isYang(vals[i]);
        return a;
    }
    /**
     * 9 maps to 1 (○), 6 maps to 2 (×), and any other value maps to 0, which hex draws without a
     * mark.
     */
    int[] marksOf(int[] vals) {
        int[] m = new int[6];
        for (int i = 0; i < 6; i++) m[i] = vals[i] == 9 ? 1 : (vals[i] == 6 ? 2 : 0);
        return m;
    }

    /** 数字转中文数字（0~99） */
    String numText(int n) {
        String[] z = {"零","一","二","三","四","五","六","七","八","九"};
        // Valid only for 0..99: a negative n throws, and tens above 9 would index past z.
        // Examples: 12 gives 十二, 20 gives 二十, 35 gives 三十五.
        if (n < 10) return z[n];
        int tens = n / 10, ones = n % 10;
        String s = (tens == 1 ? "十" : z[tens] + "十");
        if (ones != 0) s += z[ones];
        return s;
    }

    // ============ onDraw 总调度 ============
    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        // The font scale is read once per frame, so all text in the frame uses the same step.
        sc = Theme.scale();   // 字号档位（本帧）
        // Clearing first means only rectangles registered during this frame can receive taps.
        hots.clear();
        c.drawColor(Theme.bg);
        // The intro returns before the animation step, so a throw cannot finish behind the intro
        // image.
        if (intro) { drawIntro(c); return; }
        // Once ANIM_MS has passed, finishAnim commits the line before the page draws, so this
        // frame already shows it; otherwise another frame is requested.
        if (animating) { if (System.currentTimeMillis() - animStart >= ANIM_MS) finishAnim(); else postInvalidateOnAnimation(); }
        switch (page) {
            case P_HOME: drawHome(c); break;
            case P_CAST: drawCast(c); break;
            case P_RESULT: drawResult(c); break;
            case P_HIS: drawHis(c); break;
            case P_SET: drawSet(c); break;
            case P_GUIDE: drawGuide(c); break;
        }
        if (animating) postInvalidateOnAnimation();
        // Overlays draw last, so their hotspots sit at the end of hots and win over the page
        // below.
        if (panel == 4) drawReward(c); else if (panel != 0) drawPanel(c);
    }

    /** 顶栏：居中标题 + 左侧「‹ 返回」 */
    void topBar(Canvas c, String title, int backId) {
        // The title grows with the font scale only up to 1.2, so long titles keep fitting.
        txc(c, title, W / 2f, top + 26 * u, 16 * u * Math.min(sc, 1.2f), Theme.text, sansB);
        tx(c, "‹ 返回", pad, top + 32 * u, 13 * u * sc, Theme.sub, sans, Paint.Align.LEFT);
        // The tap area is wider and taller than the back label so it is easier to hit.
        hot(new RectF(pad - 8 * u, top + 4 * u, pad + 74 * u, top + 42 * u), backId, 0);
    }

    // ============ 全屏插画（引导页）============
    Bitmap bIntro;
    /** 引导页：整图 center-crop 铺满全屏，点「继续」进首页 */
    void drawIntro(Canvas c) {
        // Decoded on first use and kept; if decoding fails, nothing is drawn and there is no
        // hotspot.
        if (bIntro == null) bIntro = BitmapFactory.decodeResource(getResources(), R.drawable.intro_bg);
        if (bIntro == null) return;
        int iw = bIntro.getWidth(), ih = bIntro.getHeight();
        // Centre-crop: the larger ratio covers the whole view and centres the overflow. Example: a
        // 1000×2000 image in a 1080×2000 view scales by 1.08, so 80 px are cut from the top and
        // from the bottom.
        float s = Math.max(W / iw, H / ih);                     // 等比铺满
        float dw = iw * s, dh = ih * s;
        float dx = (W - dw) / 2, dy = (H - dh) / 2;
        dstR.set((int) dx, (int) dy, (int) (dx + dw), (int) (dy + dh));
        pa.setStyle(Paint.Style.FILL); pa.setShader(null); pa.setColor(0xFFFFFFFF);
        pa.setFilterBitmap(true);
        c.drawBitmap(bIntro, null, dstR, pa);
        pa.setFilterBitmap(false);
        // The fractions are relative to the drawn image rectangle, so the hotspot follows the
        // button painted in the picture whatever the crop.
        RectF img = new RectF(dx + 0.2917f * dw, dy + 0.7456f * dh, dx + 0.7076f * dw, dy + 0.8072f * dh);   // 原图「继续」区域（加宽+加高，利于点按）
        // A negative inset enlarges the rectangle by 6u on each side and 8u on top and bottom.
        img.inset(-6 * u, -8 * u);
        hot(img, ID_START, 0);                                         // 点「继续」→首页
    }

    // ============ 页：首页 ============
    void drawHome(Canvas c) {
        // Redraws each frame until COS_MS has elapsed, then clears cosWobble. If a cast is pending
        // at that point, it switches to the cast page in automatic mode.
        if (cosWobble) { if (System.currentTimeMillis() - cosStart < COS_MS) postInvalidateOnAnimation(); else { cosWobble = false; if (pendingCast) { pendingCast = false; // 摆摇结束，进入起卦页
                page = P_CAST; scrollY = 0; manual = false; }
        } }      // 摆摇动效逐帧刷
        // 顶栏 + 设置
        float yH = top + 30 * u;
        // Brand label at the top left, aligned with the settings link drawn at the top right.
        tx(c, "周 易 · 六 爻", pad, yH + 10 * u, 12 * u * sc, Theme.sub, sans, Paint.Align.LEFT);
        tx(c, "设置", W - pad, yH + 10 * u, 12 * u * sc, Theme.sub, sans, Paint.Align.RIGHT);
        // The settings tap area extends past the label on all sides.
        hot(new RectF(W - pad - 60 * u, yH - 12 * u, W - pad + 10 * u, yH + 26 * u), ID_SET, 0);

        // 主标题
        float ty = top + 92 * u;
        txc(c, "六爻盲盒", W / 2, ty, 33 * u * sc, Theme.main, serifB);
        txc(c, "三枚铜钱 · 六十四卦", W / 2, ty + 28 * u, 11.5f * u * sc, Theme.sub, sans);

        // 「起卦前，先静心」标题 + 正文卡片
        float py = ty + 78 * u;
        txc(c, "起卦前，先静心", W / 2, py, 26 * u * Math.min(sc, 1.15f), Theme.accent, serifB);
        String body = "摇币之前，先静心片刻，将所问之事在心里默念一遍。一事一卦，问得越具体，卦象越能与你相应。";
        float textX = pad + 13 * u;
        float bodyF = 11.2f * u * sc;
        // Wraps to the card width minus 13u of inner padding on each side.
        String[] bodyLines = wrap(body, bodyF, W - pad * 2 - 26 * u, sans);
        float bodyLH = bodyF * 1.62f;
        float cardTop = py + 28 * u;
        // Card height is 22u above the text, one line height per line, and 8u below. Example:
        // three lines at sc 1 have a line height of 18.1u, giving about 84.4u.
        float blockBottom = cardTop + (22 * u + bodyLines.length * bodyLH + 8 * u);
        rrect(c, pad, cardTop, W - pad, blockBottom, 12 * u, Theme.panel, Theme.line, 1 * u);
        float ly = cardTop + 26 * u;
        for (String ln : bodyLines) { tx(c, ln, textX, ly, bodyF, Theme.sub, sans, Paint.Align.LEFT); ly += bodyLH; }

        // 未完成的爻提示
        if (castN > 0) {
            // The resume banner sits 10u below the card and is 36u tall; blockBottom moves down to
            // make room for it.
            RectF r = new RectF(pad, blockBottom + 10 * u, W - pad, blockBottom + 46 * u);
            rrect(c, r.left, r.top, r.right, r.bottom, 10 * u, 0, Theme.accent, 1 * u);
            // Six saved lines mean the draft is complete, so the banner offers to show the result
            // instead of the next line.
            boolean done6 = castN >= 6;
            String s = done6 ? "上一卦六爻已成 · 查看卦象"
                             : "继续上次未完成的卦 · 第 " + numText(castN + 1) + " 爻";
            if (done6) {
                txc(c, s, r.centerX(), r.centerY(), 11.5f * u * sc, Theme.accent, sansB);
                hot(r, ID_RESUME, 0);
            } else {
                // 双区：左「继续」，右「重置」
                RectF reset = new RectF(r.right - 70 * u, r.top + 9 * u, r.right - 14 * u, r.bottom - 9 * u);
                // The label is shifted 18u left to clear the reset box on the right.
                txc(c, s, r.centerX() - 18 * u, r.centerY(), 11.5f * u * sc, Theme.accent, sansB);
                rrect(c, reset.left, reset.top, reset.right, reset.bottom, 8 * u, 0, Theme.accent, 1 * u);
                txc(c, "重 置", reset.centerX(), reset.centerY(), 11 * u * sc, Theme.accent, sansB);
                // The resume area stops 8u before the reset box, so the two hotspots never
                // overlap.
                hot(new RectF(r.left, r.top, reset.left - 8 * u, r.bottom), ID_RESUME, 0);
                hot(reset, ID_RESET, 0);
            }
            // Moves the start of the coin area below the banner.
            blockBottom += 56 * u;
        }

        // 按钮区自安全区底边向上排：摇卦 / 手动录入 / 历史记录
        float bottomReserve = H - bottom;
        // The buttons are anchored from the bottom inset upward, and the coin area takes whatever
        // height is left above them.
        float castBtnY = bottomReserve - 177 * u;     // 摇卦按钮中心
        float manualBtnY = castBtnY + 70 * u;         // 手动录入按钮中心
        float hisY = manualBtnY + 61 * u;             // 历史记录
        // 铜钱区：正文下沿到摇卦按钮之间
        float areaTop = blockBottom + 14 * u;
        // At least 80u, so the coins still get room on short screens where the body text runs
        // long.
        float areaH = Math.max(80 * u, castBtnY - 40 * u - areaTop);
        // Example: a width of 360u with pad 22u gives 306u / 2 / 2.568 ≈ 59.6u, so radiusW is
        // capped at 58u.
        float fitR = (W - pad * 2 - 10 * u) / 2 / 2.5681818f;     // 三枚总宽 = 中枚直径 × 2.568
        float radiusW = Math.min(58 * u, fitR);
        // The middle radius is the smaller of the width fit and half of the height left after the
        // 48u caption allowance, with that height taken as at least 60u. Example: areaH 200u gives
        // 76u, so midR is 58u.
        float midR = Math.min(radiusW, Math.max(60 * u, areaH - 48 * u) / 2);   // 中枚半径
        float dia = midR * 2;
        // Centres the coins plus their 22u caption vertically in the area, never placing them
        // above its top.
        float gY = areaTop + Math.max(0, (areaH - (22 * u + dia)) / 2);          // 铜钱+提示在区域内垂直居中
        float coinCY = gY + midR;
        float coinCX = W / 2f;
        float groupW = dia * 2.5681818f;

        // 金光（绕铜钱）
        float glowR = 0.55f * groupW;
        // A radial glow that fades from its centre colour to transparent at glowR. The shader is
        // cleared right after so later fills are plain.
        pa.setShader(new RadialGradient(coinCX, coinCY, glowR, 0x2AE8C660, 0x00E8C660, Shader.TileMode.CLAMP));
        pa.setStyle(Paint.Style.FILL);
        c.drawCircle(coinCX, coinCY, glowR, pa);
        pa.setShader(null);

        // 摆摇动效：三枚按不同圈数翻转
        float[] scales = {1,1,1}; int[] fcs = {1,1,1};
        // Only during a wobble; otherwise all three coins stay flat and show their fronts.
        if (cosWobble) {
            float p = (System.currentTimeMillis() - cosStart) / (float) COS_MS;
            if (p < 0) p = 0; if (p > 1) p = 1;
            // Even half-turn counts, so every coin ends on its front after the wobble.
            int[] wf = {4, 6, 8};
            flipScales(scales, p, wf);
            // A negative cosine means the coin has turned past edge-on, so the back is drawn.
            for (int i = 0; i < 3; i++) fcs[i] = scales[i] >= 0 ? 1 : 0;
        }
        coinGroup(c, coinCX, coinCY, midR, scales, fcs);
        // The hotspot spans the whole group width but only the middle coin's height.
        hot(new RectF(W / 2 - groupW / 2, coinCY - midR, W / 2 + groupW / 2, coinCY + midR), ID_WOBBLE, 0);   // 点铜钱=摆摇

        txc(c, "轻触「摇卦」或晃动手机，三枚通宝同时掷出", W / 2, gY + dia + 22 * u, 12 * u * sc, Theme.text, sans);

        // 摇卦按钮
        float bw2 = W / 2 - (pad + 30 * u);
        // bw2 is the half-width, leaving pad plus 30u clear on each side.
        button(c, new RectF(W / 2 - bw2, castBtnY - 27 * u, W / 2 + bw2, castBtnY + 27 * u),
               "摇    卦", Theme.main, Theme.onMain, 19 * u * Math.min(sc, 1.2f), ID_CAST, 0, 0);
        // 手动录入 / 历史（同级次要）
        RectF rm = new RectF(W / 2 - bw2, manualBtnY - 27 * u, W / 2 + bw2, manualBtnY + 27 * u);
        rrect(c, rm.left, rm.top, rm.right, rm.bottom, 27 * u, 0, Theme.line, 1 * u);
        txc(c, "手动录入（实体铜钱摇出的结果）", rm.centerX(), rm.centerY(), 12 * u * sc, Theme.accent, sansB);
        hot(rm, ID_MANUAL, 0);
        txc(c, "历史记录", W / 2, hisY, 12 * u * sc, Theme.sub, sans);
        hot(new RectF(W / 2 - 70 * u, hisY - 18 * u, W / 2 + 70 * u, hisY + 18 * u), ID_HIS, 0);
        // 底部徽记
        txc(c, "仅供传统文化研习与娱乐参考", W / 2, bottomReserve - 14 * u, 9.5f * u * sc, Theme.sub, sans);
    }



    // ============ 页：起卦 ============
    void drawCast(Canvas c) {
        // 进度条
        topBar(c, "第 " + numText(Math.min(castN + 1, 6)) + " 爻  /  共 六 爻", ID_BACK);
        // A 4u progress track under the top bar.
        float by = top + 58 * u;
        rrect(c, pad, by, W - pad, by + 4 * u, 2 * u, Theme.line, 0, 0);
        // The fill is proportional to the lines done. Example: castN 3 fills half the track.
        float fillW = (W - pad * 2) * (castN / 6f);
        if (fillW > 0) rrect(c, pad, by, pad + fillW, by + 4 * u, 2 * u, Theme.main, 0, 0);

        // 铜钱（居中略偏上）
        float midR = Math.min(sz(56) * Math.min(sc, 1.1f), (W - pad * 2 - sz(10)) / 5.08f);   // 中枚半径，按屏宽限幅
        // Places the coins 24.5% of the way down the area below the top inset.
        float coinCY = top + (H - top) * 0.245f;
        float coinCX = W / 2f;
        // The same ratio as br in coinGroup, reused to place the manual-mode labels and hotspots
        // beside the side coins.
        float unit = midR / GRP_R_MID;
        float sideR = unit * GRP_R_SIDE;                  // 左右两枚半径
        float leftX = W / 2f + GRP_DX_L * unit, rightX = W / 2f + unit * GRP_DX_R;

        // 三枚铜钱：手动模式=三币各自实时阴/阳；自动模式=成爻后停在所掷正反
        float[] scales = {1, 1, 1}; int[] fcs = new int[3];
        // In manual mode the coins show whatever the user has toggled.
        if (manual) { fcs[0] = mFaces[0]; fcs[1] = mFaces[1]; fcs[2] = mFaces[2]; }
        else if (castN > 0 || animating) { fcs[0] = faces[0]; fcs[1] = faces[1]; fcs[2] = faces[2]; }
        else { fcs[0] = 1; fcs[1] = 1; fcs[2] = 1; }   // 起始=三币字面
        // Each coin uses its own staggered progress from coinP with the same cubic curve as
        // flipScales. The sign of the cosine overrides the face while the coins spin.
        if (animating) { for (int i = 0; i < 3; i++) { float q = 1f - coinP(i); scales[i] = (float) Math.cos(flips[i] * 3.1415927f * (1f - q * q * q)); fcs[i] = scales[i] >= 0 ? 1 : 0; } }

        // 金光（聚焦于铜钱上）
        float glowR2 = 1.9f * midR;
        // A tighter, fainter glow than the one on the home page, centred on the middle coin.
        pa.setShader(new RadialGradient(coinCX, coinCY, glowR2, 0x22E8C660, 0x00E8C660, Shader.TileMode.CLAMP));
        pa.setStyle(Paint.Style.FILL);
        c.drawCircle(W / 2f, coinCY, glowR2, pa);
        pa.setShader(null);

        coinGroup(c, W / 2f, coinCY, midR, scales, fcs);
        if (manual) {
            // 手动：逐枚标「字·阳3 / 背·阴2」
            float sideBottom = coinCY + sideR;
            String s0 = (mFaces[0] == 1 ? "字 · 阳 3" : "背 · 阴 2");
            txc(c, s0, leftX, sideBottom + 20 * u, 9.5f * u * sc, mFaces[0] == 1 ? Theme.accent : Theme.sub, sans);
            String s1 = (mFaces[1] == 1 ? "字 · 阳 3" : "背 · 阴 2");
            txc(c, s1, W / 2f, coinCY + midR + 20 * u, 9.5f * u * sc, mFaces[1] == 1 ? Theme.accent : Theme.sub, sans);
            String s2 = (mFaces[2] == 1 ? "字 · 阳 3" : "背 · 阴 2");
            txc(c, s2, rightX, sideBottom + 20 * u, 9.5f * u * sc, mFaces[2] == 1 ? Theme.accent : Theme.sub, sans);
            // 点铜钱切换正/反
            hot(new RectF(leftX - sideR, coinCY - sideR, leftX + sideR, sideBottom), ID_MFACE, 0);
            hot(new RectF(W / 2f - midR, coinCY - midR, W / 2f + midR, coinCY + midR), ID_MFACE, 1);
            hot(new RectF(rightX - sideR, coinCY - sideR, rightX + sideR, sideBottom), ID_MFACE, 2);
        }

        // 面板区：提示 / 本爻结果
        float pTop = top + (H - top) * 0.40f;

        // 面板内容
        if (manual) {
            // 按三枚当前正反动态显示本爻
            int s = mFaces[0] + mFaces[1] + mFaces[2];
            // Two fronts give 8, three give 9 and none give 6, matching the counting rule in
            // GUIDE.
            int v = s + 6;
            String sym = s == 3 ? "字 · 字 · 字" : s == 2 ? "字 · 字 · 背" : s == 1 ? "字 · 背 · 背" : "背 · 背 · 背";
            float ph = 92 * u;
            rrect(c, pad, pTop, W - pad, pTop + ph, 12 * u, Theme.panel, Theme.line, 1 * u);
            txc(c, "逐枚点选上方铜钱的正反面，对照你的实摇结果", W / 2, pTop + 22 * u, 10.5f * u * sc, Theme.sub, sans);
            txc(c, sym + "   →   " + Hex.name4(v) + "（" + v + "）", W / 2, pTop + 50 * u, 14 * u * sc, Theme.text, sansB);
            // Math.min keeps the line index at most 5 even if castN has reached 6.
            String yt = (Hex.isYang(v) ? "阳爻" : "阴爻") + " · 第 " + numText(Math.min(castN + 1, 6)) + " 爻 · 记作「" + Hex.yaoName(Math.min(castN, 5), Hex.isYang(v)) + "」";
            txc(c, yt, W / 2, pTop + 76 * u, 11 * u * sc, Theme.sub, sans);
        } else {
            // The automatic panel is shorter than the manual one because it shows at most two text
            // rows.
            float ph = 76 * u;
            rrect(c, pad, pTop, W - pad, pTop + ph, 12 * u, Theme.panel, Theme.line, 1 * u);
            // Shows the most recent committed line, and only while no throw is in flight.
            if (castN > 0 && !animating) {
                int v = vals[castN - 1];
                boolean yang = Hex.isYang(v);
                // Example: v = 7 means one front, shown as 正 · 反 · 反.
                int k2 = v - 6;   // 显示用：正面个数
                String sym2 = k2 == 3 ? "正 · 正 · 正" : k2 == 2 ? "正 · 正 · 反" : k2 == 1 ? "正 · 反 · 反" : "反 · 反 · 反";
                txc(c, sym2 + "   →   " + Hex.name4(v) + "（" + v + "）", W / 2, pTop + 28 * u, 14 * u * sc, Theme.text, sansB);
                txc(c, (yang ? "阳爻" : "阴爻") + " · 第 " + numText(castN) + " 爻 · 记作「" + Hex.yaoName(castN - 1, yang) + "」", W / 2, pTop + 55 * u, 11 * u * sc, Theme.sub, sans);
            } else if (animating) {
                txc(c, "铜钱翻转中 …", W / 2, pTop + ph / 2, 13 * u * sc, Theme.sub, sans);
            } else {
                txc(c, "摇动手机，掷出三枚铜钱", W / 2, pTop + ph / 2 - 8 * u, 13 * u * sc, Theme.text, sans);
                txc(c, "自下而上，先初爻，后上爻", W / 2, pTop + ph / 2 + 16 * u, 10.5f * u * sc, Theme.sub, sans);
            }
        }

        // 已成诸爻（自下而上）
        float gH = Math.min(sz(178) * Math.min(sc, 1.15f), W * 0.52f);
        // The bottom line sits 126u above the bottom inset, and each higher line is 27u above the
        // previous one.
        float gBottom = H - bottom - 126 * u;   // 初爻所在行
        float gStep = 27 * u;
        float gx = W / 2 - gH / 2 + 12 * u;       // 右移 12u，给左侧爻名留位
        for (int i = 0; i < 6; i++) {
            float ly = gBottom - i * gStep;
            boolean filled = i < castN;
            if (filled) {
                int v = vals[i];
                // The newest line uses the accent colour; older lines use the main colour.
                int gc = i == castN - 1 ? Theme.accent : Theme.main;
                yao(c, gx, ly, gH, Hex.isYang(v), gc, 8 * u);
                // 爻名在左侧
                String nm = Hex.yaoName(i, Hex.isYang(v));
                tx(c, nm, gx - 10 * u, ly + 8 * u, 10 * u * sc, Theme.sub, sans, Paint.Align.RIGHT);
                // Only values 6 and 9 get the moving mark beside the line.
                if (Hex.isMoving(v)) txc(c, Hex.mark(v), gx + gH + 11 * u, ly + 4 * u, 11 * u * sc, Theme.mark, sans);
            } else {
                // Unfilled slots are outlines at the same size, so the stack keeps its shape as it
                // fills.
                rrect(c, gx, ly, gx + gH, ly + 8 * u, 4 * u, 0, Theme.line, 1 * u);
            }
        }

        // 操作按钮区
        float ax = H - bottom - 76 * u;
        // The label depends on state: … while spinning, view result at six lines, confirm in
        // manual mode, cast for the first throw, next line otherwise.
        String abtn = animating ? "…" : (castN >= 6 ? "查 看 卦 象" : (manual ? "确认本爻" : (castN == 0 ? "摇    卦" : "下一爻")));
        // The button still registers ID_NEXT while animating; handle ignores it until the throw
        // finishes.
        button(c, new RectF(W / 2 - 100 * u, ax - 26 * u, W / 2 + 100 * u, ax + 26 * u),
               abtn, animating ? Theme.line : Theme.main, animating ? Theme.sub : Theme.onMain, 18 * u * Math.min(sc, 1.2f), ID_NEXT, 0, 0);

        // 切换输入方式
        float sy = ax + 42 * u;
        // Toggles between manual and automatic entry; handle resets mFaces on each toggle.
        txc(c, manual ? "切换为自动摇卦" : "切换为手动录入", W / 2, sy, 11 * u * sc, Theme.accent, sans);
        hot(new RectF(W / 2 - 90 * u, sy - 16 * u, W / 2 + 90 * u, sy + 16 * u), ID_MODE, 0);
        // 重新开始
        txc(c, "重置本卦", pad + 40 * u, sy, 10.5f * u * sc, Theme.sub, sans);
        // Clears the draft and the saved draft immediately, with no confirmation.
        hot(new RectF(pad, sy - 18 * u, pad + 90 * u, sy + 18 * u), ID_RESET, 0);
        // 暂存提示
        txc(c, "已自动保存至本地", W - pad - 30 * u, sy, 9.5f * u * sc, Theme.sub, sans);
    }

    // ============ 页：结果 ============
    void drawResult(Canvas c) {
        // The scrollable strip lies between the top bar and the bottom button.
        contentTopPx = top + 52 * u; contentBottomPx = H - bottom - 70 * u;
        topBar(c, readonly ? "历史卦象" : "卦象", readonly ? ID_HISBACK : ID_HOME);
        // Reads showVals, never vals, so the result stays fixed while a new draft starts.
        int[] v = showVals;
        Guas.Gua ben = Guas.byNum(Hex.ben(v));
        Guas.Gua bian = Guas.byNum(Hex.bian(v));
        // Zero moving lines hides the changed hexagram, its arrow, its card and its hotspot.
        int mc = Hex.movingCount(v);

        // Until restore, drawing is clipped to the strip and uses content coordinates that start
        // at 0 and scroll with scrollY.
        c.save();
        c.clipRect(0, contentTopPx, W, contentBottomPx);
        c.translate(0, contentTopPx - scrollY);

        // y tracks the content height as blocks are drawn; its final value becomes contentH.
        float y = 0;
        float w = W - pad * 2;
        // 大卦名
        y += 36 * u;
        txc(c, ben.name, W / 2, y, 34 * u * sc, Theme.main, serifB);
        y += 34 * u;
        txc(c, "第 " + ben.num + " 卦 · " + ben.full + " · " + ben.upperX + "上" + ben.lowerX + "下", W / 2, y, 11 * u * sc, Theme.sub, sans);
        y += 32 * u;

        // 卦象：左=本卦（带动爻○×），有动爻时右=变卦，中间「→」
        float lh = 9 * u, gap = 15 * u, totalW = Math.min(112 * u, W * 0.30f);
        // The hexagram block is 6·(9u+15u) = 144u tall, starting 4u below the labels.
        float yc = y + 4 * u;
        float bx = W * 0.30f;
        txc(c, "本卦", bx, y - 6 * u, 10.5f * u * sc, Theme.sub, sans);
        if (mc > 0) {
            float bx2 = W * 0.735f;
            txc(c, "变卦", bx2, y - 6 * u, 10.5f * u * sc, Theme.sub, sans);
        }
        // The figure is shifted 8u left to leave room for the ○ and × marks on its right.
        hex(c, bx - totalW / 2 - 8 * u, yc, totalW, linesOf(v), lh, gap, Theme.main, marksOf(v));
        if (mc > 0) {
            float bx2 = W * 0.735f;
            hex(c, bx2 - totalW / 2 - 8 * u, yc, totalW, Hex.bianLines(v), lh, gap, Theme.sub, null);
            // The arrow sits at the vertical middle of the figures, three line steps down.
            txc(c, "→", W / 2 + 8 * u, yc + 3 * (lh + gap), 18 * u * sc, Theme.accent, sans);
            txc(c, bian.name, bx2, yc + 6 * (lh + gap) + 14 * u, 10.5f * u * sc, Theme.sub, sans);
        }
        // Bottom of both figures; captions, hotspots and the hint are placed from it.
        float hexBottom = yc + 6 * (lh + gap);
        // 卦名：卦象下方
        txc(c, ben.name, bx, hexBottom + 14 * u, 10.5f * u * sc, Theme.sub, sans);

        // 卦象点击热区（本卦 / 变卦）→ 卦象详解面板
        hotOff(new RectF(bx - totalW / 2 - 14 * u, yc - 6 * u, bx + totalW / 2 + 14 * u, hexBottom + 22 * u), ID_GUA, 0);
        // The argument 1 opens the changed hexagram; 0 opens the primary one.
        if (mc > 0) {
            float x2 = W * 0.735f;
            hotOff(new RectF(x2 - totalW / 2 - 14 * u, yc - 6 * u, x2 + totalW / 2 + 14 * u, hexBottom + 22 * u), ID_GUA, 1);
        }
        txc(c, "点击卦象可查看详解", W / 2, hexBottom + 30 * u, 9.5f * u * sc, Theme.sub, sans);
        // The next block starts 46u below the figures, below the hint text.
        y = hexBottom + 46 * u;

        // 卦辞 + 白话卡片 — 高度按内容量算
        float textW = w - 24 * u;
        // These sizes are in dp and go through fs, so they follow both u and the font scale.
        float guaciF = 14, plainF = 11.2f;
        String[] guaci = wrap(ben.guaci, fs(guaciF), textW, serif);
        String[] plain = wrap(ben.plain, fs(plainF), textW, sans);
        float guaciLH = fs(guaciF) * 1.55f, plainLH = fs(plainF) * 1.6f;
        // Box height is 28u of header, the judgement lines, 26u between sections, the plain-text
        // lines and an 18u bottom margin.
        float boxH = 28 * u + guaci.length * guaciLH + 26 * u + plain.length * plainLH + 18 * u;
        rrect(c, pad, y, W - pad, y + boxH, 12 * u, Theme.panel, Theme.line, 1 * u);
        float boxY = y;
        tx(c, "卦 辞", pad + 12 * u, boxY + 26 * u, 11.5f * u * sc, Theme.accent, sansB, Paint.Align.LEFT);
        float by0 = boxY + 26 * u + 6 * u;
        for (String ln : guaci) { by0 += guaciLH; tx(c, ln, pad + 12 * u, by0, fs(guaciF), Theme.text, serif, Paint.Align.LEFT); }
        by0 += 26 * u;
        tx(c, "白话", pad + 12 * u, by0, 10.5f * u * sc, Theme.accent, sansB, Paint.Align.LEFT);
        by0 += 4 * u;
        for (String ln : plain) { by0 += plainLH; tx(c, ln, pad + 12 * u, by0, fs(plainF), Theme.sub, sans, Paint.Align.LEFT); }
        // The next block starts 12u below this box.
        y = boxY + boxH + 12 * u;

        // 「查看分维度解析」大按钮
        RectF dr = new RectF(pad, y, W - pad, y + 46 * u);
        rrect(c, dr.left, dr.top, dr.right, dr.bottom, 12 * u, 0, Theme.accent, 1.2f * u);
        txc(c, "查 看 分 维 度 解 析　财 · 缘 · 事 · 身 · 人  ›", dr.centerX(), dr.centerY(), 11.5f * u * sc, Theme.accent, sansB);
        // Registered through hotOff because the button scrolls with the content.
        hotOff(dr, ID_MORE, 0);
        y += 46 * u + 14 * u;

        // 动爻详解（自上爻往下）
        if (mc > 0) {
            // Runs from the top line down, so cards appear in reading order from the top of the
            // figure.
            for (int i = 5; i >= 0; i--) {
                int m = v[i];
                // Only lines valued 6 or 9 get a card.
                if (m != 6 && m != 9) continue;
                String st = Hex.yaoName(i, Hex.isYang(v[i]));
                // Wraps to the card's inner width, which leaves an extra 8u of margin.
                String[] yaoL = wrap(yaoText(ben, st), fs(11.2f), w - 12 * u * 2 - 8 * u, sans);
                // Card height is 24u of header, the wrapped lines at 1.55× the size, and 8u at the
                // bottom.
                float ybH = 24 * u + yaoL.length * fs(11.2f) * 1.55f + 8 * u;
                rrect(c, pad, y, W - pad, y + ybH, 10 * u, 0, Theme.mark, 1 * u);
                tx(c, "动 · " + st + (v[i] == 9 ? "（老阳）" : "（老阴）"), pad + 12 * u, y + 18 * u, 10.5f * u * sc, Theme.mark, sansB, Paint.Align.LEFT);
                float ty = y + 18 * u;
                for (String ln : yaoL) { ty += fs(11.2f) * 1.55f; tx(c, ln, pad + 12 * u, ty, fs(11.2f), Theme.text, sans, Paint.Align.LEFT); }
                y += ybH + 8 * u;
            }
            y += 6 * u;
        }

        // 变卦卦辞（有动爻时）
        if (mc > 0) {
            // Font sizes in dp for the changed hexagram's card.
            float bianF = 11, bianGF = 12;   // 变卦卡字号（白话 11 / 卦辞 12）
            float bianLH = fs(bianF) * 1.55f, bianLH2 = fs(bianGF) * 1.6f;
            String[] b1 = wrap(bian.plain, fs(bianF), textW, sans);
            String[] b2 = wrap(bian.guaci, fs(bianGF), textW, serif);
            // The height adds both wrapped blocks to 24u of header and 34u of padding.
            float bH = 24 * u + b1.length * bianLH + b2.length * bianLH2 + 34 * u;
            rrect(c, pad, y, W - pad, y + bH, 12 * u, Theme.panel, Theme.line, 1 * u);
            tx(c, "变卦 · " + bian.name + "（" + bian.full + "）", pad + 12 * u, y + 20 * u, 11 * u * sc, Theme.accent, sansB, Paint.Align.LEFT);
            float ty = y + 20 * u;
            // The judgement is drawn before the plain text, although b1, the plain text, is
            // wrapped first.
            for (String ln : b2) { ty += fs(bianGF) * 1.6f; tx(c, ln, pad + 12 * u, ty, fs(bianGF), Theme.text, serif, Paint.Align.LEFT); }
            for (String ln : b1) { ty += fs(bianF) * 1.55f; tx(c, ln, pad + 12 * u, ty, fs(bianF), Theme.sub, sans, Paint.Align.LEFT); }
            y += bH + 14 * u;
        }

        // 六爻爻辞列表（全卦，动爻标红）
        y += 6 * u; tx(c, "六 爻 爻 辞", pad + 4 * u, y + 14 * u, 11.5f * u * sc, Theme.accent, sansB, Paint.Align.LEFT);
        // The list starts 32u below the section heading.
        y += 32 * u;
        int[] mv = marksOf(v);
        for (int i = 5; i >= 0; i--) {
            String yn = Hex.yaoName(i, Hex.isYang(v[i]));
            // The wrap width leaves a 46u column on the left for the line name.
            String[] yt = wrap(yaoText(ben, yn), fs(11), w - 12 * u * 2 - 46 * u, sans);
            float yh = yt.length * fs(11) * 1.55f + 8 * u;
            // Moving lines get the mark colour on their outline and name; the rest get the plain
            // line colour.
            rrect(c, pad, y, W - pad, y + yh, 8 * u, 0, mv[i] != 0 ? Theme.mark : Theme.line, 0.8f * u);
            tx(c, yn, pad + 12 * u, y + fs(11) * 1.2f + 4 * u, 11 * u * sc, mv[i] != 0 ? Theme.mark : Theme.sub, sansB, Paint.Align.LEFT);
            float tyy = y + 4 * u;
            for (String ln : yt) { tyy += fs(11) * 1.55f; tx(c, ln, pad + 46 * u, tyy, fs(11), Theme.text, sans, Paint.Align.LEFT); }
            y += yh + 6 * u;
        }

        // Measured while drawing, so this frame's height sets the scroll range that touch handling
        // uses next.
        contentH = (int) (y + 20 * u);
        c.restore();

        // 滚动范围 + 上下渐隐遮罩
        int maxS = (int) Math.max(0, contentH - (contentBottomPx - contentTopPx));
        // Example: content 1400 px tall in a 900 px strip allows scrollY from 0 to 500.
        maxScroll = maxS;
        if (scrollY > maxS) scrollY = maxS;
        if (scrollY < 0) scrollY = 0;
        // A short, mostly opaque strip that softens content sliding under the top bar.
        pa.setColor(Theme.bg); pa.setAlpha(230);
        c.drawRect(0, contentTopPx, W, contentTopPx + 8 * u, pa);
        pa.setAlpha(255);
        // The fade runs from transparent background to opaque background, hiding text as it
        // reaches the bottom button.
        pa.setShader(new LinearGradient(0, contentBottomPx - 30 * u, 0, contentBottomPx,
                (Theme.bg & 0x00FFFFFF), (Theme.bg | 0xFF000000), Shader.TileMode.CLAMP));
        c.drawRect(0, contentBottomPx - 30 * u, W, contentBottomPx, pa);
        pa.setShader(null);
        // 底部按钮（只读时=「返回历史」）
        float by2 = H - bottom - 36 * u;
        // A single button whose label and action both depend on readonly.
        button(c, new RectF(W / 2 - 90 * u, by2 - 24 * u, W / 2 + 90 * u, by2 + 24 * u),
               readonly ? "返 回 历 史" : "再 摇 一 卦", Theme.main, Theme.onMain, 16 * u * Math.min(sc, 1.15f), readonly ? ID_HISBACK : ID_AGAIN, 0, 0);

        // 「已自动存档」轻提示（仅新成卦后淡入上浮）
        long et = System.currentTimeMillis() - saveTipAt;
        // Shown only for a freshly cast result and only within 2400 ms of goResult.
        if (!readonly && saveTipAt > 0 && et < 2400) {
            float p = et / 2400f, a;
            // Fades in over the first 12%, holds, then fades out over the last 28%. Example: et
            // 2040 ms gives p = 0.85 and alpha (0.15/0.28) ≈ 0.54.
            if (p < 0.12f) a = p / 0.12f; else if (p > 0.72f) a = Math.max(0, (1 - p) / 0.28f); else a = 1f;
            int al = (int) (a * 255);
            // The tip rises 10u over its life while it fades.
            float ty = H - bottom - 92 * u - p * 10 * u;
            pa.setStyle(Paint.Style.FILL);
            pa.setColor(Theme.accent); pa.setAlpha(al);
            c.drawCircle(W / 2 - 44 * u, ty - 4 * u, 3.2f * u, pa);
            pa.setTextSize(10.5f * u * sc); pa.setTypeface(sans); pa.setTextAlign(Paint.Align.CENTER);
            c.drawText("已自动存档", W / 2 + 8 * u, ty, pa);
            // Restores alpha and alignment, which the shared paint would otherwise pass on to
            // later draws.
            pa.setAlpha(255); pa.setTextAlign(Paint.Align.LEFT);
            // Keeps frames coming until the tip has fully faded.
            postInvalidateOnAnimation();
        }
    }

    String yaoText(Guas.Gua g, String yn) {
        // A linear search by line name; with no match it returns "", and the card is drawn with no
        // text.
        for (int i = 0; i < g.yn.length; i++) if (g.yn[i].equals(yn)) return g.yt[i];
        return "";
    }

    // ============ 页：历史 ============
    void drawHis(Canvas c) {
        // The list strip runs almost to the bottom inset because this page has no bottom button.
        contentTopPx = top + 52 * u; contentBottomPx = H - bottom - 16 * u;
        topBar(c, "历史记录", ID_BACK);
        // 右上角「清空」按钮（一键清空全部记录）
        tx(c, "清空", W - pad, top + 32 * u, 11 * u * sc, Theme.sub, sans, Paint.Align.RIGHT);
        // Clears all records at once, with no confirmation.
        hot(new RectF(W - pad - 60 * u, top + 4 * u, W - pad + 8 * u, top + 42 * u), ID_CLEAR, 0);
        // Read again on every frame; ID_ITEM reads the list again too, and its argument is a row
        // index into it.
        List<Store.Rd> his = Store.history(ctx);
        c.save();
        c.clipRect(0, contentTopPx, W, contentBottomPx);
        c.translate(0, contentTopPx - scrollY);
        if (his.isEmpty()) {
            txc(c, "还没有卦象记录", W / 2, 120 * u, 13 * u * sc, Theme.sub, sans);
            txc(c, "每次成卦都会自动存档在这里", W / 2, 148 * u, 10.5f * u * sc, Theme.sub, sans);
            // The empty state gets a fixed content height, so the clamp below sets the scroll
            // range to 0 on a tall view.
            contentH = (int) (220 * u);
        } else {
            float hy = 6 * u;
            for (int idx = 0; idx < his.size(); idx++) {
                Store.Rd rec = his.get(idx);
                Guas.Gua g = Guas.byNum(Hex.ben(rec.v));
                int mc = Hex.movingCount(rec.v);
                // Every row has a fixed height of 64u, so the list height grows linearly with the
                // record count.
                float rh = 64 * u;
                RectF r = new RectF(pad, hy, W - pad, hy + rh);
                rrect(c, r.left, r.top, r.right, r.bottom, 12 * u, Theme.panel, Theme.line, 1 * u);
                // 小卦象
                float hxw = 22 * u, lh3 = 3 * u, gap3 = 4 * u;
                boolean[] lns = linesOf(rec.v);
                for (int i = 0; i < 6; i++) {
                    // A 22u-wide miniature figure; moving lines use the mark colour.
                    yao(c, pad + 14 * u, hy + 14 * u + (5 - i) * (lh3 + gap3), hxw, lns[i],
                        Hex.isMoving(rec.v[i]) ? Theme.mark : Theme.main, lh3);
                }
                txc(c, g.name, pad + 66 * u, hy + 26 * u, 17 * u * sc, Theme.text, serifB);
                tx(c, "第 " + g.num + " 卦 · " + g.full, pad + 100 * u, hy + 30 * u, 10.5f * u * sc, Theme.sub, sans, Paint.Align.LEFT);
                // A new formatter per row and frame, showing month-day hour:minute in the device's
                // default time zone.
                String ts = new SimpleDateFormat("MM-dd HH:mm").format(new Date(rec.t));
                tx(c, ts, pad + 66 * u, hy + 48 * u, 9.5f * u * sc, Theme.sub, sans, Paint.Align.LEFT);
                if (mc > 0) txc(c, mc + " 动爻", W - pad - 20 * u, hy + 32 * u, 10 * u * sc, Theme.mark, sans);
                // Offsets the row by hand like hotOff does, but with no margin, so only visible
                // rows can be tapped.
                RectF rC = new RectF(r);
                rC.offset(0, contentTopPx - scrollY);
                if (rC.bottom > contentTopPx && rC.top < contentBottomPx) hot(rC, ID_ITEM, idx);   // idx=行号
                hy += rh + 8 * u;
            }
            // The content height ends 10u below the last row.
            contentH = (int) (hy + 10 * u);
        }
        c.restore();
        int maxS = (int) Math.max(0, contentH - (contentBottomPx - contentTopPx));
        maxScroll = maxS;
        if (scrollY > maxS) scrollY = maxS;
        if (scrollY < 0) scrollY = 0;
    }

    // ============ 页：设置 ============
    void drawSet(Canvas c) {
        // The same strip layout as the history page.
        contentTopPx = top + 52 * u; contentBottomPx = H - bottom - 16 * u;
        topBar(c, "设置", ID_BACK);
        c.save();
        c.clipRect(0, contentTopPx, W, contentBottomPx);
        c.translate(0, contentTopPx - scrollY);
        float y = 4 * u;
        // ---- 字号大小（4 档，对应 Theme.scaleIdx）----
        tx(c, "字号大小", pad, y + 15 * u, 11.5f * u * sc, Theme.accent, sansB, Paint.Align.LEFT);
        y += 34 * u;
        // Four equal buttons with three 8u gaps across the content width.
        float sfW = (W - pad * 2 - 8 * u * 3) / 4;
        for (int i = 0; i < 4; i++) {
            RectF sr = new RectF(pad + i * (sfW + 8 * u), y, pad + i * (sfW + 8 * u) + sfW, y + 38 * u);
            boolean sel = (Theme.scaleIdx == i);
            rrect(c, sr.left, sr.top, sr.right, sr.bottom, 10 * u, sel ? Theme.main : Theme.panel, sel ? 0 : Theme.line, 1 * u);
            txc(c, Theme.SCALE_NAME[i], sr.centerX(), sr.centerY(), 12 * u * Math.min(sc, 1.15f), sel ? Theme.onMain : Theme.text, sansB);
            // The argument is the scale step, 0..3, which handle writes into Theme.scaleIdx.
            hotOff(sr, ID_SIZE, i);
        }
        y += 38 * u + 22 * u;

        // ---- 配色主题 ----
        tx(c, "配色主题", pad, y + 15 * u, 11.5f * u * sc, Theme.accent, sansB, Paint.Align.LEFT);
        y += 32 * u;
        // Five swatches with four 8u gaps.
        float swW = (W - pad * 2 - 8 * u * 4) / 5;
        for (int i = 0; i < 5; i++) {
            RectF sw = new RectF(pad + i * (swW + 8 * u), y, pad + i * (swW + 8 * u) + swW, y + 52 * u);
            boolean sel = (Theme.palIdx == i);
            // Each swatch takes its fill from PAL[i][1] and, when selected, a 2u ring in
            // PAL[i][2].
            rrect(c, sw.left, sw.top, sw.right, sw.bottom, 10 * u, Theme.PAL[i][1], sel ? Theme.PAL[i][2] : Theme.line, sel ? 2 * u : 1 * u);
            pa.setStyle(Paint.Style.FILL); pa.setColor(Theme.PAL[i][2]);
            c.drawCircle(sw.centerX(), sw.top + 18 * u, 6 * u, pa);
            txc(c, Theme.PAL_NAME[i], sw.centerX(), sw.bottom - 12 * u, 10 * u * Math.min(sc, 1.1f), Theme.PAL[i][4], sansB);
            hotOff(sw, ID_PAL, i);
        }
        // The swatches are 52u tall; the extra 18u is spacing before the next card.
        y += 70 * u;

        // 占卜说明入口
        RectF explain = new RectF(pad, y, W - pad, y + 62 * u);
        rrect(c, explain.left, explain.top, explain.right, explain.bottom, 12 * u, Theme.panel, Theme.line, 1 * u);
        tx(c, "占卜说明", explain.left + 14 * u, explain.top + 26 * u, 13 * u * sc, Theme.text, sansB, Paint.Align.LEFT);
        tx(c, "三枚硬币如何起卦 · 文献出处", explain.left + 14 * u, explain.top + 46 * u, 10.5f * u * sc, Theme.sub, sans, Paint.Align.LEFT);
        tx(c, "›", explain.right - 18 * u, explain.centerY(), 18 * u * sc, Theme.accent, sans, Paint.Align.RIGHT);
        // Opens the guide page.
        hotOff(explain, ID_GUIDE, 0);
        y += 62 * u + 12 * u;

        // 自动存档（常开，仅展示）
        RectF auto = new RectF(pad, y, W - pad, y + 54 * u);
        // A display-only card with no hotspot.
        rrect(c, auto.left, auto.top, auto.right, auto.bottom, 12 * u, Theme.panel, Theme.line, 1 * u);
        tx(c, "自动存档", auto.left + 14 * u, auto.top + 24 * u, 12.5f * u * sc, Theme.text, sansB, Paint.Align.LEFT);
        tx(c, "每摇一爻即时写入，成卦自动入历史", auto.left + 14 * u, auto.top + 43 * u, 10 * u * sc, Theme.sub, sans, Paint.Align.LEFT);
        txc(c, "已开启", auto.right - 22 * u, auto.centerY(), 10.5f * u * sc, Theme.accent, sans);
        y += 54 * u + 12 * u;

        // 晃动摇卦开关
        RectF shk = new RectF(pad, y, W - pad, y + 54 * u);
        rrect(c, shk.left, shk.top, shk.right, shk.bottom, 12 * u, Theme.panel, Theme.line, 1 * u);
        tx(c, "晃动摇卦", shk.left + 14 * u, shk.top + 24 * u, 12.5f * u * sc, Theme.text, sansB, Paint.Align.LEFT);
        tx(c, "摇动手机即掷出三枚铜钱（部分手机无传感器时不生效）", shk.left + 14 * u, shk.top + 43 * u, 9.6f * u * sc, Theme.sub, sans, Paint.Align.LEFT);
        float swR = shk.right - 16 * u, knobW = 46 * u, swH = 26 * u;
        RectF sw = new RectF(swR - knobW, shk.centerY() - swH / 2, swR, shk.centerY() + swH / 2);
        rrect(c, sw.left, sw.top, sw.right, sw.bottom, swH / 2, shakeOn ? Theme.main : 0x00000000, shakeOn ? 0 : Theme.line, 1 * u);
        // The knob sits at the right end when shaking is on and at the left end when it is off;
        // its radius is 3u less than half the track height.
        float ck = swH / 2 - 3 * u, kx = shakeOn ? swR - swH / 2 : sw.left + swH / 2;
        pa.setStyle(Paint.Style.FILL); pa.setColor(shakeOn ? Theme.onMain : Theme.sub);
        c.drawCircle(kx, shk.centerY(), ck, pa);
        // The whole row is the toggle, not just the switch.
        hotOff(shk, ID_SHAKE, 0);
        y += 54 * u + 14 * u;

        // 关于（居中块）
        String ver = "六爻盲盒 · 版本 " + verName();
        // Falls back to an empty version string when the package lookup fails.
        txc(c, ver, W / 2, y + 18 * u, 11.5f * u * sc, Theme.text, sans);
        txc(c, "作者：山中人", W / 2, y + 38 * u, 10.5f * u * sc, Theme.accent, sans);
        // 打赏作者（打开赞赏码面板）
        RectF rwd = new RectF(W / 2 - 62 * u, y + 52 * u, W / 2 + 62 * u, y + 52 * u + 34 * u);
        rrect(c, rwd.left, rwd.top, rwd.right, rwd.bottom, 17 * u, 0, Theme.accent, 1 * u);
        txc(c, "打 赏 作 者", rwd.centerX(), rwd.centerY(), 11.5f * u * sc, Theme.accent, sansB);
        // Opens panel 4 through handle.
        hotOff(rwd, ID_REWARD, 0);
        txc(c, "离线运行 · 不联网 · 不收集任何数据", W / 2, y + 52 * u + 54 * u, 9.8f * u * sc, Theme.sub, sans);
        txc(c, "六十四卦经文据《周易》通行本", W / 2, y + 52 * u + 72 * u, 9.8f * u * sc, Theme.sub, sans);

        // The content height ends below the last caption.
        contentH = (int) (y + 52 * u + 92 * u);

        c.restore();
        int maxS = (int) Math.max(0, contentH - (contentBottomPx - contentTopPx));
        maxScroll = maxS;
        if (scrollY > maxS) scrollY = maxS;
        if (scrollY < 0) scrollY = 0;
    }

    // ============ 占卜说明页（源流 / 器具 / 步骤 / 成爻 / 叠爻 / 爻名）============
    void drawGuide(Canvas c) {
        // The strip runs to 12u above the bottom inset.
        contentTopPx = top + 52 * u; contentBottomPx = H - bottom - 12 * u;
        topBar(c, "占卜说明", ID_BACK);
        c.save();
        c.clipRect(0, contentTopPx, W, contentBottomPx);
        c.translate(0, contentTopPx - scrollY);
        // The card spans the content width; the text is inset 17u on each side.
        float px = pad, pw = W - pad * 2;
        float x = px + 17 * u, tw = pw - 34 * u, y = 9 * u;
        // 每段一张卡片：小标题（serif 加粗，main）+ 正文（sans）。# 开头=小标题
        for (int i = 0; i < GUIDE.length;) {
            // GUIDE is read as runs: a heading starting with # followed by its paragraphs.
            String s = GUIDE[i];
            // Any text before the first heading is skipped.
            if (!s.startsWith("#")) { i++; continue; }
            String head = s.substring(1); i++;
            ArrayList<String[]> paras = new ArrayList<>();
            int total = 0; int gaps = 0;
            // Collects paragraphs until the next heading or the end of the array.
            while (i < GUIDE.length && !GUIDE[i].startsWith("#")) {
                String[] ln = wrap(GUIDE[i], fs(11.4f), tw, sans);
                paras.add(ln); total += ln.length; gaps++; i++;
            }
            // Card height is 38u of header, one line height per wrapped line, a 9u gap per
            // paragraph and 8u at the bottom. Example: paragraphs of 3 and 2 lines at sc 1 give
            // about 165.5u.
            float lh = fs(11.4f) * 1.78f, gap = 9 * u, ph = 38 * u + total * lh + gaps * 9 * u + 8 * u;
            rrect(c, px, y, px + pw, y + ph, 13 * u, Theme.panel, Theme.line, 1 * u);
            // A thin bar in the main colour down the card's left edge.
            rrect(c, px + 1 * u, y + 15 * u, px + 3.4f * u, y + ph - 15 * u, 1.2f * u, Theme.main, 0, 0);
            tx(c, head, x, y + 25 * u, 13.2f * u * Math.min(sc, 1.15f), Theme.main, serifB, Paint.Align.LEFT);
            float yy = y + 36 * u;
            for (int p = 0; p < paras.size(); p++) {
                for (String ln : paras.get(p)) { yy += lh; tx(c, ln, x, yy, fs(11.4f), Theme.text, sans, Paint.Align.LEFT); }
                yy += gap;
            }
            y += ph + 12 * u;
        }
        contentH = (int) (y + 24 * u);
        c.restore();
        int maxS = (int) Math.max(0, contentH - (contentBottomPx - contentTopPx));
        maxScroll = maxS;
        if (scrollY > maxS) scrollY = maxS;
        if (scrollY < 0) scrollY = 0;
        // Only content taller than the strip gets the bottom fade.
        if (maxS > 0) {   // 可滚动时底部渐隐条
            int bg0 = (Theme.bg & 0x00FFFFFF);
            pa.setShader(new LinearGradient(0, contentBottomPx - 26 * u, 0, contentBottomPx, bg0, Theme.bg | 0xFF000000, Shader.TileMode.CLAMP));
            c.drawRect(0, contentBottomPx - 26 * u, W, contentBottomPx, pa); pa.setShader(null);
        }
    }

    // ============ 占卜说明原文（# 开头为段标题）============
    static final String[] GUIDE = {
        "#三枚硬币，摇出一卦",
        "本应用不用随机数冒充占卜：每一次摇卦，都由你在真实世界里掷出的三枚硬币决定。下面说清它的来历与做法，也把依据一并注明。",
        "#一、源流",
        "今本《周易》由六十四卦卦辞与三百八十六条爻辞构成，乾坤两卦另附「用九」「用六」。先秦筮法以蓍草起卦，《易传·系辞上》记其法：「大衍之数五十，其用四十有九。分而为二以象两，挂一以象三，揲之以四以象四时。」（《周易·系辞上传》）",
        "汉魏以后，术家以钱代蓍。相传此法与汉代京房的纳甲之说相关；唐宋间《火珠林》行世，三枚铜钱起卦渐成定式；明清《卜筮正宗》《增删卜易》诸书又加整理，世称「金钱课」。本应用所循，即此一脉。",
        "（按：以钱代蓍的缘起，学界与术家说法不一，此处从旧题，故曰「相传」。）",
        "#二、器具与约定",
        "取三枚同版硬币，古用铜钱，今用一元硬币亦可。约定一面为「字」（有字之面），一面为「背」。",
        "本应用取字面为阳、记三，背面为阴、记二。古法流派有别，亦有以背为阳者；要紧的是起卦之前先定好一种约定，前后一致，不可中途更改。",
        "#三、起卦的七个步骤",
        "一、静心：把所问之事在心里默念清楚。一事一卦，问得越具体越好。",
        "二、掷币：三枚合于掌中，摇动后同时掷出，记下三枚是字是背。",
        "三、计值：三字为九，两字一背为八，一字两背为七，三背为六。",
        "四、成爻：九、七为阳爻（一整条），八、六为阴爻（中断的两段）；九与六为动爻。",
        "五、叠爻：自下而上重复六次。第一掷为初爻，第六掷为上爻。",
        "六、定卦：六爻阴阳既定，成「本卦」；动爻依「老变少不变」——九变阴、六变阳——所得为「变卦」。",
        "七、参断：读本卦卦辞与动爻爻辞，兼看变卦；若无动爻，则只观本卦。",
        "#四、为什么是六次",
        "《易传·系辞上》曰：「易有太极，是生两仪，两仪生四象，四象生八卦。」（《周易·系辞上传》）三爻成八卦，八卦相重而为六十四卦，故一卦以六爻尽之。",
        "#五、两条古训",
        "「初筮告，再三渎，渎则不告。」（《周易·蒙卦》卦辞）——同一件事不宜反复占问，问得多了，心先乱。",
        "「君子居则观其象而玩其辞，动则观其变而玩其占。」（《周易·系辞上传》）——平日读象玩辞，临事才看变化，这才是学《易》的正路。",
        "#六、爻名怎么读",
        "阳爻称「九」，阴爻称「六」；位次自下而上为初、二、三、四、五、上。初爻与上爻位次在前，如「初九」「上六」；中间四爻位次在后，如「九二」「六三」「九五」。",
        "#七、引用文献",
        "[1]《周易》本经：六十四卦卦辞、三百八十六条爻辞（乾坤「用九」「用六」另计），据通行本。",
        "[2]《周易·系辞上传》。",
        "[3]《火珠林》，旧题唐·麻衣道者撰。",
        "[4]清·王洪绪《卜筮正宗》。",
        "[5]清·野鹤老人《增删卜易》。",
        "说明：以上引文之标点为今人所加，文字从通行本；古籍作者与成书年代有异说，此处从旧题。",
        "#八、免责",
        "本应用仅供传统文化研习与娱乐，不构成医疗、投资、婚恋、诉讼等任何现实决策的依据。",
    };

    // ============ 分维度解析文案 ============

    /** 财：依阳爻多寡——多者动求财，少者守财 */
    String dimCai(int yangCount) {
        // Branches on the yang count: 4 or more, 2 or fewer, and otherwise exactly 3, with the yin
        // count written as 6 minus it.
        if (yangCount >= 4) return "阳爻 " + yangCount + " 个，气象外张，进财在「动」：可谋新路、拓新客。但阳多亦主耗，忌一次押满，见好即收才算真得。";
        else if (yangCount <= 2) return "阳爻仅 " + yangCount + " 个，气收而不张，财在「守」：宜清账、收尾、守住现有的盘子，不宜此时另开新局。";
        else return "阴阳各半（" + yangCount + " 阳 " + (6 - yangCount) + " 阴），财来有路而不厚。谈定再动，勿听浮言，稳中取进为佳。";
    }
    /** 缘：依内卦取象 */
    String dimHun(String in) {
        // Any trigram name not matched by the first three tests gets the last text.
        if (in.equals("泽") || in.equals("风")) return "内卦为" + in + "，主柔而善通。缘在「说」与「应」：有话直说，别让对方去猜；主动一分，回应便近一分。";
        else if (in.equals("天") || in.equals("雷")) return "内卦为" + in + "，性刚而直。缘在刚，碍也在刚：宜收敛锋芒，多给对方留台阶，硬碰硬则两伤。";
        else if (in.equals("水") || in.equals("山")) return "内卦为" + in + "，主内敛沉静。易把心意藏着不说：宜把话挑明，久藏生疑，反伤本来可成的缘。";
        else return "内卦为" + in + "，主外显而热。缘来快，去亦快：宜慢一些，把一时热度换成长久相处。";
    }
    /** 事：依最上一个动爻的位次；无动爻则主守成 */
    String dimShi(Guas.Gua ben, int[] v) {
        // The loop overwrites mov, so it ends as the highest moving line.
        int mov = -1;
        for (int i = 0; i < 6; i++) if (v[i] == 6 || v[i] == 9) { mov = i; }
        if (mov < 0) return "六爻皆静，局面未变。此时最宜守成：把手上的事做扎实，不必另起炉灶；动在他人，不动在我。";
        String yn = Hex.yaoName(mov, Hex.isYang(v[mov]));
        // Positions 4 and 5 are the top two lines, 2 and 3 the middle, and 0 and 1 the bottom.
        if (mov >= 4) return "动爻在" + yn + "，位高近极。事已到收口处：宜定局、交棒、留退路，忌再起大念。";
        else if (mov >= 2) return "动爻在" + yn + "，正当转折。事在中途：宜调整方向、补人补力，不宜硬顶，也不必回头。";
        else return "动爻在" + yn + "，属起步之位。事在开端：宜先立规矩、试小样，忌一上来就压重注。";
    }
    /** 健：依上卦取身象 */
    String dimJian(String up) {
        // Any name matching none of the seven tests gets the earth text.
        if (up.equals("水")) return "上卦为水（坎），象在肾与眠：宜早睡少熬，留意情绪低落与腰膝之疲。";
        if (up.equals("火")) return "上卦为火（离），象在心与目：留意心火、血压与用眼过度，宜静养、少急怒。";
        if (up.equals("雷")) return "上卦为雷（震），象在肝胆与动：宜舒筋活络、少熬夜，出行防磕碰。";
        if (up.equals("山")) return "上卦为山（艮），象在脾胃与久坐：留意颈肩腰背，饭后缓行，忌久坐不动。";
        if (up.equals("风")) return "上卦为风（巽），象在呼吸与气：留意过敏、鼻咽与受风着凉。";
        if (up.equals("天")) return "上卦为天（乾），象在头面与气：留意头痛、血压与过劳，宜减负。";
        if (up.equals("泽")) return "上卦为泽（兑），象在口舌肺气：留意咽喉、口腔与干燥，多饮温水。";
        return "上卦为地（坤），象在脾胃与湿：留意饮食消化、湿重乏力，宜清淡温食。";
    }
    /** 人：依上卦取处世之象 */
    String dimRen(String up) {
        // The same fall-through rule as dimJian: anything not matched gets the earth text.
        if (up.equals("天")) return "上卦为天（乾），主尊而刚。宜以德服人，忌以势压人；对上位者守礼，对平辈留余地。";
        if (up.equals("泽")) return "上卦为泽（兑），主悦而言。宜多沟通、善倾听；忌口舌轻诺，诺而不践反失人心。";
        if (up.equals("火")) return "上卦为火（离），主明而显。宜坦荡示人，忌锋芒太露；热闹处易生是非，宜留三分。";
        if (up.equals("雷")) return "上卦为雷（震），主动而急。宜先把话说到，忌一时冲动；话到口边留半句。";
        if (up.equals("风")) return "上卦为风（巽），主顺而入。宜以柔化刚、缓进；忌摇摆不定，久拖则失信。";
        if (up.equals("水")) return "上卦为水（坎），主险而智。宜多察少言，忌交浅言深；择人而信。";
        if (up.equals("山")) return "上卦为山（艮），主止而稳。宜守住边界，忌滥应人情；该拒则拒，反得敬重。";
        return "上卦为地（坤），主厚而容。宜多容人、少争锋；忌一味退让，无原则则失位。";
    }
    String[] dimAll(Guas.Gua ben, int[] v) {
        // Counts yang lines through Hex.isYang, so 7 and 9 both count.
        int yang = 0; for (int i = 0; i < 6; i++) if (Hex.isYang(v[i])) yang++;
        // The order must match the labels in drawPanel: wealth, marriage, career, health,
        // relationships.
        return new String[]{ dimCai(yang), dimHun(ben.lowerX), dimShi(ben, v), dimJian(ben.upperX), dimRen(ben.upperX) };
    }

    void drawPanel(Canvas c) {
        // Dims the whole view, then restores full alpha for the card.
        pa.setStyle(Paint.Style.FILL); pa.setColor(0xFF000000); pa.setAlpha(168);   // 背景压暗
        c.drawRect(0, 0, W, H, pa); pa.setAlpha(255);
        float pw = W - pad * 2, px = pad;
        // The card is 74% of the view height tall, trimmed so it stays 20u above the bottom inset.
        float pt = top + 44 * u, pb = pt + (H * 0.74f);
        if (pb > H - bottom - 20 * u) pb = H - bottom - 20 * u;
        rrect(c, px, pt, px + pw, pb, 16 * u, Theme.panel, Theme.line, 1.2f * u);
        String title = (panel == 1) ? "分 维 度 解 析" : "卦 象 详 解";
        txc(c, title, W / 2, pt + 30 * u, 15 * u * Math.min(sc, 1.15f), Theme.main, serifB);
        // Centre of the × drawn at the card's top right; its hotspot is registered last.
        float cx2 = px + pw - 24 * u, cy2 = pt + 26 * u;
        pa.setStyle(Paint.Style.STROKE); pa.setStrokeWidth(1.8f * u); pa.setColor(Theme.sub);
        c.drawLine(cx2 - 7 * u, cy2 - 7 * u, cx2 + 7 * u, cy2 + 7 * u, pa);
        c.drawLine(cx2 + 7 * u, cy2 - 7 * u, cx2 - 7 * u, cy2 + 7 * u, pa);
        pa.setStyle(Paint.Style.FILL);
        // Clips the body below the title so long text cannot spill over the card edges.
        c.save(); c.clipRect(px + 2 * u, pt + 44 * u, px + pw - 2 * u, pb - 8 * u);

        if (panel == 1) {
            Guas.Gua ben = Guas.byNum(Hex.ben(showVals));
            txc(c, "依「" + ben.name + "」卦象推演　仅供参考", W / 2, pt + 50 * u, 10 * u * sc, Theme.sub, sans);
            String[] ds = dimAll(ben, showVals);
            String[] dims = {"财 运", "姻 缘", "事 业", "健 康", "人 际"};
            // Five equal rows share the height between the subtitle and the close hint.
            float dy = pt + 64 * u, dh = (pb - pt - 94 * u) / 5;
            for (int i = 0; i < 5; i++) {   // 五个维度均分面板高度
                float ty = dy + i * dh;
                rrect(c, px + 12 * u, ty, px + pw - 12 * u, ty + dh - 7 * u, 10 * u, 0, Theme.line, 0.8f * u);
                tx(c, dims[i], px + 24 * u, ty + 17 * u, 11 * u * sc, Theme.accent, sansB, Paint.Align.LEFT);
                // Each row wraps to the card width less 60u.
                String[] lines = wrap(ds[i], fs(10.6f), pw - 60 * u, sans);
                float tyy = ty + 17 * u;
                for (String ln : lines) { tyy += fs(10.6f) * 1.5f; tx(c, ln, px + 24 * u, tyy, fs(10.6f), Theme.text, sans, Paint.Align.LEFT); }
            }
        } else {
            // 卦象详解：卦辞、白话、六爻爻辞（panel 3=变卦，否则本卦）
            Guas.Gua g = Guas.byNum(panel == 3 ? Hex.bian(showVals) : Hex.ben(showVals));
            // Panel 3 shows the changed hexagram and panel 2 the primary one.
            String kind = (panel == 3) ? "变卦 · " : "本卦 · ";
            txc(c, kind + g.name + "　" + g.full, W / 2, pt + 50 * u, 12 * u * sc, Theme.accent, sansB);
            float ty = pt + 74 * u;
            tx(c, "卦 辞", px + 18 * u, ty, 10.5f * u * sc, Theme.accent, sansB, Paint.Align.LEFT);
            for (String ln : wrap(g.guaci, fs(12.5f), pw - 18 * u * 2, serif)) { ty += fs(12.5f) * 1.62f; tx(c, ln, px + 18 * u, ty, fs(12.5f), Theme.text, serif, Paint.Align.LEFT); }
            ty += 22 * u;
            tx(c, "白 话", px + 18 * u, ty, 10.5f * u * sc, Theme.accent, sansB, Paint.Align.LEFT);
            for (String ln : wrap(g.plain, fs(11f), pw - 18 * u * 2, sans)) { ty += fs(11f) * 1.56f; tx(c, ln, px + 18 * u, ty, fs(11f), Theme.sub, sans, Paint.Align.LEFT); }
            float lot = ty + 24 * u;
            tx(c, "六 爻 爻 辞", px + 18 * u, lot, 10.5f * u * sc, Theme.accent, sansB, Paint.Align.LEFT);
            lot += 6 * u;
            // Runs from the last entry down, so the top line comes first.
            for (int i = g.yn.length - 1; i >= 0; i--) {
                for (String ln : wrap(g.yn[i] + "　" + g.yt[i], fs(10.8f), pw - 18 * u * 2, sans)) {
                    lot += fs(10.8f) * 1.55f; tx(c, ln, px + 18 * u, lot, fs(10.8f), Theme.text, sans, Paint.Align.LEFT);
                }
                lot += 5 * u;
            }
        }
        // Ends the clip before the close hint, which sits below the clipped area.
        c.restore();
        txc(c, "点击空白处关闭", W / 2, pb - 11 * u, 9.5f * u * sc, Theme.sub, sans);
        // The four rectangles cover everything outside the card; a tap on any of them closes it.
        hot(new RectF(0, 0, W, pt), ID_CLOSE, 0);
        hot(new RectF(0, pb, W, H), ID_CLOSE, 0);
        hot(new RectF(0, pt, px, pb), ID_CLOSE, 0);
        hot(new RectF(px + pw, pt, W, pb), ID_CLOSE, 0);
        // Registered after the page, so reverse hit-testing reaches this box before any page hotspot
        // lying under the panel. handle() ignores id 0 while a panel is open, so a tap on the panel
        // body does nothing; only the × registered after it closes the panel.
        hot(new RectF(px, pt, px + pw, pb), 0, 0);
        // Registered last so the × wins over the catch-all rectangle beneath it.
        hot(new RectF(px + pw - 46 * u, pt + 6 * u, px + pw - 4 * u, pt + 48 * u), ID_CLOSE, 0);
    }


    // ============ 打赏面板（赞赏码）============
    Bitmap bQr;
    void drawReward(Canvas c) {
        // 压暗背景（与详解同层）
        pa.setStyle(Paint.Style.FILL); pa.setColor(0xFF000000); pa.setAlpha(168);
        c.drawRect(0, 0, W, H, pa); pa.setAlpha(255);
        // The card is at most 340u wide and is centred.
        float pw = Math.min(W - pad * 2, 340 * u), px = (W - pw) / 2;
        // The code image is square and leaves 32u of margin on each side.
        float qrSize = pw - 64 * u;   // 赞赏码边长
        // Card height is 40u of header, the image, and 96u for the caption and message.
        float bh = 40 * u + qrSize + 96 * u;
        // Centred vertically, but never closer than 30u below the top inset.
        float pt = Math.max(top + 30 * u, (H - bh) / 2), pb = pt + bh;
        rrect(c, px, pt, px + pw, pb, 16 * u, Theme.panel, Theme.line, 1.2f * u);
        txc(c, "打 赏 作 者", W / 2, pt + 28 * u, 15 * u * Math.min(sc, 1.15f), Theme.main, serifB);
        // 关闭 ×
        float cx2 = px + pw - 24 * u, cy2 = pt + 24 * u;
        pa.setStyle(Paint.Style.STROKE); pa.setStrokeWidth(1.8f * u); pa.setColor(Theme.sub);
        c.drawLine(cx2 - 7 * u, cy2 - 7 * u, cx2 + 7 * u, cy2 + 7 * u, pa);
        c.drawLine(cx2 + 7 * u, cy2 - 7 * u, cx2 - 7 * u, cy2 + 7 * u, pa);
        pa.setStyle(Paint.Style.FILL);
        // 赞赏码
        if (bQr == null) bQr = BitmapFactory.decodeResource(getResources(), R.drawable.reward_qr);
        float qx = W / 2 - qrSize / 2, qy = pt + 40 * u;
        if (bQr != null) {
            rrect(c, qx - 6 * u, qy - 6 * u, qx + qrSize + 6 * u, qy + qrSize + 6 * u, 10 * u, 0, Theme.line, 1 * u);
            dstR.set((int) qx, (int) qy, (int) (qx + qrSize), (int) (qy + qrSize));
            pa.setStyle(Paint.Style.FILL); pa.setShader(null);
            pa.setFilterBitmap(true);
            c.drawBitmap(bQr, null, dstR, pa);
            pa.setFilterBitmap(false);
        }
        // 文案
        float ty = qy + qrSize + 26 * u;
        txc(c, "微信 / 支付宝 扫码，随缘打赏", W / 2, ty, 11.5f * u * sc, Theme.text, sansB);
        float y2 = ty + 10 * u;
        String msg = "打赏全凭随意，一分也是心意。不打赏也一样可以安心使用——卦象从不因贫富而改。愿这点心意，护你行路有光。";
        // The message lines are centred and spaced 1.6× their size apart.
        for (String ln : wrap(msg, fs(10.6f), pw - 56 * u, sans)) { y2 += fs(10.6f) * 1.6f; txc(c, ln, W / 2, y2, fs(10.6f), Theme.sub, sans); }
        txc(c, "点击空白处关闭", W / 2, pb - 12 * u, 9.5f * u * sc, Theme.sub, sans);
        // 热区（与详解同）
        hot(new RectF(0, 0, W, pt), ID_CLOSE, 0);
        hot(new RectF(0, pb, W, H), ID_CLOSE, 0);
        hot(new RectF(0, pt, px, pb), ID_CLOSE, 0);
        hot(new RectF(px + pw, pt, W, pb), ID_CLOSE, 0);
        // This is the same catch-all as in drawPanel: taps inside the reward card stop
        // here and never reach the page below.
        hot(new RectF(px, pt, px + pw, pb), 0, 0);
        // Registered last so the × wins over the catch-all rectangle.
        hot(new RectF(px + pw - 46 * u, pt + 4 * u, px + pw - 4 * u, pt + 46 * u), ID_CLOSE, 0);
    }

    // ============ 滚动：fling 惯性 ============
    @Override public void computeScroll() {
        // The framework calls this during drawing; invalidate keeps frames coming until the fling
        // ends, within the 0..maxScroll bounds passed to fling.
        if (scroller != null && scroller.computeScrollOffset()) {
            scrollY = scroller.getCurrY();
            invalidate();
        }
    }

    // ============ 晃动摇卦（由外部传感器回调触发）============
    /** 需开关开启、无引导页、无面板：首页即摇卦，起卦页（自动模式、非动画中）即下一爻。 */
    public void onShake() {
        // The settings toggle turns shake input off entirely.
        if (!shakeOn) return;
        if (intro || panel != 0) return;
        // On the home page a shake behaves like the cast button.
        if (page == P_HOME) { handle(ID_CAST, 0); return; }            // 首页=摇卦
        // On the cast page a shake counts only in automatic mode with no throw in flight, so
        // manual entry is never overridden.
        if (page == P_CAST) { if (!manual && !animating) handle(ID_NEXT, 0); return; }   // 起卦页沿用「下一爻」
    }

    // ============ 起卦动画驱动 ============
    void startCast() {
        // A second tap or shake during a throw is ignored.
        if (animating) return;
        // A full draft is cleared first, so casting after six lines starts a new hexagram.
        if (castN >= 6) resetCast();
        int[] f = rollThree();
        // The faces, the line value and the flip counts come from one roll, so the coins land on
        // the same faces the line records.
        faces = f; pendingV = Hex.value(f[0] + f[1] + f[2]); flips = flipsFor(f);
        // onDraw compares the clock with animStart and calls finishAnim after ANIM_MS.
        animating = true; animStart = System.currentTimeMillis();
        invalidate();
    }
    void finishAnim() {
        animating = false;
        // The line is committed and saved only while a slot is free.
        if (castN < 6) {
            vals[castN] = pendingV; castN++;
            Store.saveDraft(ctx, vals);
        }
        if (castN >= 6) {
            Store.saveDraft(ctx, vals);
        }
        // Redraws so the committed line and the new button label appear.
        invalidate();
    }

    /** 直接录入一爻：v=爻值(6..9)，三枚正反按 v-6 个字面显示 */
    void pickYao(int v) {
        // Ignored once all six lines exist.
        if (castN >= 6) return;
        vals[castN] = v;
        pendingV = v;
        int n = v - 6;
        int[] f = {0, 0, 0};
        // The first n coins show fronts. Example: v = 8 gives {1,1,0}.
        for (int i = 0; i < n; i++) f[i] = 1;
        faces = f;
        castN++;
        // Saves the draft after every line, so a restart resumes at castN.
        Store.saveDraft(ctx, vals);
        invalidate();
    }

    void goResult() {
        // Does nothing until six lines exist.
        if (castN < 6) return;
        // A clone, so resetting vals below leaves the shown result intact.
        showVals = vals.clone();
        readonly = false;
        // Adds the finished hexagram to history with the current time before the draft is cleared.
        Store.addHistory(ctx, showVals, System.currentTimeMillis());
        Store.clearDraft(ctx);
        // Resets the draft in memory after clearing the saved one.
        vals = new int[]{-1,-1,-1,-1,-1,-1}; castN = 0; faces = new int[]{0,0,0};
        page = P_RESULT; scrollY = 0; panel = 0;
        // 自动存档：短暂浮点提示卦象已入历史
        saveTipAt = System.currentTimeMillis();
        invalidate();
    }
    void resetCast() {
        // Clears the lines, the count and the faces, and removes the saved draft.
        vals = new int[]{-1,-1,-1,-1,-1,-1}; castN = 0; faces = new int[]{0,0,0};
        Store.clearDraft(ctx);
        invalidate();
    }


    // ============ 返回 ============
    public boolean back() {
        // An open panel is closed first and consumes the back press.
        if (panel != 0) { panel = 0; invalidate(); return true; }
        switch (page) {
            // Returning false on the home page lets the caller handle back itself.
            case P_HOME: return false;
            case P_CAST: page = P_HOME; scrollY = 0; invalidate(); return true;
            // A history record goes back to the history list; a fresh result goes home.
            case P_RESULT: page = readonly ? P_HIS : P_HOME; scrollY = 0; invalidate(); return true;
            case P_HIS: case P_SET: case P_GUIDE: page = P_HOME; scrollY = 0; invalidate(); return true;
        }
        // Fallback for any other page value: go home and consume the press.
        page = P_HOME; scrollY = 0; invalidate(); return true;
    }

    // ============ 点击路由 ============
    void handle(int id, int arg) {
        // Marks the intro as seen through Store, so it stays hidden on later launches.
        if (id == ID_START) { intro = false; Store.setIntroSeen(ctx); invalidate(); return; }  // 引导页点「继续」→首页
        // While any panel is open, only ID_CLOSE is acted on. ID_START is handled above this
        // check, so the intro's continue is never blocked.
        if (panel != 0 && id != ID_CLOSE) return;
        switch (id) {
            case ID_SET: page = P_SET; scrollY = 0; invalidate(); break;        // 首页→设置
            // Cancels any running wobble, switches to automatic mode and starts the first throw at
            // once.
            case ID_CAST: cosWobble = false; pendingCast = false; page = P_CAST; scrollY = 0; manual = false; startCast(); invalidate(); break;  // 首页摇卦：自动模式起卦
            // Opens the cast page in manual mode with all three coins on their fronts.
            case ID_MANUAL: page = P_CAST; scrollY = 0; manual = true; mFaces = new int[]{1,1,1}; invalidate(); break;          // 首页→手动录入（三枚重置为字面）
            case ID_HIS: page = P_HIS; scrollY = 0; invalidate(); break;        // 首页→历史
            case ID_BACK: page = P_HOME; scrollY = 0; invalidate(); break;       // 返回首页
            case ID_NEXT:                                          // 下一爻 / 摇第一爻（自动或手动）
                // Ignored while coins are spinning, so a line cannot be added mid-throw.
                if (animating) return;
                // At six lines the button shows the result.
                if (castN >= 6) { goResult(); break; }
                if (manual) {                               // 手动模式：用三枚当前正反直接成爻
                    // The sum of the fronts plus 6 is the line value. Example: {1,0,1} gives 8.
                    int s = mFaces[0] + mFaces[1] + mFaces[2];   // 0..3
                    vals[castN] = 6 + s;
                    castN++;
                    mFaces = new int[]{1,1,1};              // 每爻开始重置为字面
                    Store.saveDraft(ctx, vals);
                    // The sixth manual line goes straight to the result; earlier lines only
                    // redraw.
                    if (castN >= 6) goResult(); else invalidate();
                    break;
                }
                // Automatic mode starts a throw; finishAnim commits it later.
                startCast();
                break;
            case ID_MODE:                                          // 切换手动录入/自动
                // Each switch resets the manual faces to fronts.
                manual = !manual; mFaces = new int[]{1,1,1}; invalidate(); break;
            case ID_RESET:                                          // 重置本卦
                resetCast(); break;
            case ID_PICK:                                          // 直接录入一爻：arg=爻值
                pickYao(arg);
                break;
            // Goes home and stops the save tip.
            case ID_AGAIN: page = P_HOME; scrollY = 0; panel = 0; saveTipAt = -1; invalidate(); break;
            case ID_ITEM: {                                       // 历史→查看（arg=行号）
                List<Store.Rd> his = Store.history(ctx);
                // Checks the row index against the list just read, since the list is read again
                // here.
                if (arg >= 0 && arg < his.size()) {
                    // Clones the record's values so the page cannot change them.
                    showVals = his.get(arg).v.clone();
                    readonly = true;
                    page = P_RESULT; scrollY = 0; panel = 0; saveTipAt = -1; invalidate();
                }
                break;
            }
            case ID_SIZE: Theme.scaleIdx = arg; Theme.save(ctx); Theme.apply(Theme.palIdx); invalidate(); break;  // 字号档位 0~3 + 持久
            // Applies and saves the palette, then recolours the system bars to match.
            case ID_PAL: Theme.apply(arg); Theme.save(ctx); syncSystemBar(); invalidate(); break;  // 切配色(arg=配色号 0~4) + 持久化 + 状态栏同色
            case ID_GUIDE: page = P_GUIDE; scrollY = 0; invalidate(); break;          // 设置→占卜说明
            // Also resets scrollY, since the list becomes empty.
            case ID_CLEAR: Store.clearHistory(ctx); scrollY = 0; invalidate(); break; // 历史页「清空」一键清空（不弹对话框）
            case ID_RESUME: page = P_CAST; scrollY = 0; invalidate(); break;           // 首页→继续未完成爻
            case ID_HISBACK: page = P_HIS; scrollY = 0; invalidate(); break;               // 历史卦象（只读）返回历史
            case ID_HOME: page = P_HOME; scrollY = 0; invalidate(); break;           // 卦象页返回首页
            // The argument is 0, 1 or 2; 1 - x toggles between front and back.
            case ID_MFACE: { mFaces[arg] = 1 - mFaces[arg]; invalidate(); break; }     // 手动录入：点三枚切换正反（arg=0左/1中/2右）
            case ID_MORE: panel = 1; invalidate(); break;                    // 「查看分维度解析」→五维面板
            case ID_CLOSE: panel = 0; invalidate(); break;                                    // 关闭面板
            case ID_GUA: panel = (arg == 1) ? 3 : 2; invalidate(); break;                         // 点卦象→详解面板（arg=0本卦/1变卦）
            // A tap during a wobble does not restart it.
            case ID_WOBBLE: if (!cosWobble) { cosWobble = true; cosStart = System.currentTimeMillis(); } invalidate(); break;  // 首页点铜钱=摆摇动效
            // Saves the new shake setting through Store so it survives restarts.
            case ID_SHAKE: { shakeOn = !shakeOn; Store.saveShake(ctx, shakeOn); invalidate(); break; }   // 设置页：晃动摇卦开关
            case ID_REWARD: panel = 4; invalidate(); break;                    // 「打赏作者」→赞赏码面板
        }
    }

    void syncSystemBar() {
        // Only an Activity owns a window whose bar colours can be set.
        if (!(getContext() instanceof Activity)) return;
        Window w = ((Activity) getContext()).getWindow();
        w.setStatusBarColor(Theme.bg);
        w.setNavigationBarColor(Theme.bg);
        // The light-icon flags need API 23 for the status bar and API 26 for the navigation bar.
        if (Build.VERSION.SDK_INT >= 23) {
            int flags = w.getDecorView().getSystemUiVisibility();
            // Light themes get dark status-bar icons (API 23) and navigation-bar icons (API 26).
            if (Theme.isLight()) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= 26) { if (Theme.isLight()) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR; else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR; }
            // Content is laid out under the status bar; top and bottom keep the pages clear of the
            // bars.
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;   // 布局稳定 + 内容延伸到状态栏下
            w.getDecorView().setSystemUiVisibility(flags);
        }
    }

    /** 当前页是否可滚动（面板打开时不） */
    boolean canScroll() {
        // No page scrolls while a panel is open; only the result, history, settings and guide
        // pages scroll.
        if (panel != 0) return false;
        switch (page) { case P_RESULT: case P_HIS: case P_SET: case P_GUIDE: return true; default: return false; }
    }

    // ============ 触摸 ============
    @Override public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts as a tap until the finger moves more than 8u.
                downY = y; lastY = y; moved = false;
                if (scroller == null) scroller = new OverScroller(getContext());
                // Touching stops a running fling at its current position.
                scroller.forceFinished(true);
                if (vt == null) vt = VelocityTracker.obtain();
                vt.addMovement(e);
                return true;
            case MotionEvent.ACTION_MOVE: {
                // Once moved is set it stays set for the rest of the gesture, so the release will
                // not count as a tap.
                if (Math.abs(y - downY) > 8 * u) moved = true;
                if (vt != null) vt.addMovement(e);
                if (moved && panel == 0 && canScroll()) {
                    // Moving the finger up gives a positive delta, which raises scrollY and shows
                    // content further down.
                    int dy = (int) (lastY - y);
                    scrollY += dy;
                    // Clamped to the range the current page computed on its last draw.
                    if (scrollY < 0) scrollY = 0; if (scrollY > maxScroll) scrollY = maxScroll;
                    invalidate();
                }
                lastY = y; return true;
            }
            case MotionEvent.ACTION_UP: {
                // fling 惯性
                if (moved && panel == 0 && vt != null && canScroll()) {
                    // Velocity in pixels per second.
                    vt.computeCurrentVelocity(1000);
                    float vy = vt.getYVelocity();
                    // Slow releases below 260 px/s stop where they are, with no fling.
                    if (Math.abs(vy) > 260) {
                        // Velocity is negated because moving the finger up means scrolling down;
                        // fling is bounded to 0..maxScroll.
                        scroller.fling(0, scrollY, 0, (int) -vy, 0, 0, 0, maxScroll);
                        invalidate();
                    }
                }
                // The tracker is recycled after every gesture, and a new one is obtained on the
                // next ACTION_DOWN.
                if (vt != null) { vt.recycle(); vt = null; }
                if (!moved) {
                    // Scans from last to first, so overlays and later hotspots win, and only the
                    // first match is handled.
                    for (int i = hots.size() - 1; i >= 0; i--) {
                        Hot h = hots.get(i);
                        if (h.r.contains(x, y)) { handle(h.id, h.arg); return true; }
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture releases the tracker and fires no tap.
                if (vt != null) { vt.recycle(); vt = null; }
                return true;
        }
        return super.onTouchEvent(e);
    }

    // ============ 版本 ============
    String verName() {
        // Looked up once through the package manager and cached; any failure leaves an empty
        // string.
        if (verName == null) {
            try { verName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName; }
            catch (Exception e) { verName = ""; }
        }
        return verName;
    }
}
