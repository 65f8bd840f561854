/*
 * Runs the whole game inside one Activity. A single custom View draws every screen onto a Canvas
 * scaled so the logical height is always 720 units. The `screen` string chooses which screen
 * onDraw paints. Each frame clears and rebuilds the list of tappable regions and the list of drawn
 * tile boxes, and onTouchEvent resolves taps against whatever the last frame drew. Game time
 * advances inside onDraw while the game screen is active. Progress, settings and the in-progress
 * board are read from and written to the preferences returned by StarGame.prefs.
 */
package kr.evdevel.starsea;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.window.OnBackInvokedDispatcher;

import java.io.InputStream;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Holds the navigation state shared by the lifecycle callbacks, the back handler and the drawing
 * code. Screens switch by assigning `screen` and then invalidating the view.
 */
public final class MainActivity extends Activity {
    private GameView view;
    private StarSound sound;
    private StarGame game;
    /**
     * Takes keys such as "home", "journey", "daily", "free", "dex", "game", "pause", "result",
     * "timeout", "items", "settings", "help", "records", "decor", "shop" and "garden". onDraw's
     * switch and onTouchEvent both compare against these exact strings.
     */
    private String screen = "home";
    /**
     * `region` is the index of a block of ten stages; for example, stage 23 belongs to region
     * (23-1)/10 = 2. `focusedStage` is 1-based and is kept inside the current region by journey().
     */
    private int region, dexPage, focusedStage = 1;
    /**
     * `freeDifficulty` indexes Difficulty.values() for free play. `previewChart` is the
     * constellation shown on the decor screen, from 0 to 6.
     */
    private int freeDifficulty, previewChart;
    /**
     * True only between onResume and onPause. Game time, the scene sound and scheduled redraws all
     * stop while it is false.
     */
    private boolean active;
    /**
     * Uptime of the last game tick. It is reset every time play resumes, so time spent paused, in
     * menus or in the background is never added to `game.elapsed`.
     */
    private long lastTime;
    private AppUpdater updater;

    /**
     * Builds the view and the sound once, then attaches the view as the whole content.
     */
    @Override public void onCreate(Bundle b) {
        // Pointing the volume keys at the music stream lets them control the background music even
        // when nothing is playing.
        super.onCreate(b); setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Hides the status and navigation bars and lays out behind them. The sticky immersive flag
        // brings the bars back only briefly after a swipe.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        view = new GameView(); sound = new StarSound(this); setContentView(view);
        updater = new AppUpdater(this);
        // On API 33 and later, the same goBack logic is also registered with the back-invocation
        // dispatcher, alongside the onBackPressed override below.
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
    }
    /**
     * Only forces a redraw. onSizeChanged recomputes the scale factors when the size actually
     * changes.
     */
    @Override public void onConfigurationChanged(Configuration c) { super.onConfigurationChanged(c); view.invalidate(); }
    /**
     * Saves only a board that is neither won nor out of time. onDraw removes the save when time
     * runs out, and this check keeps a pause from writing that board back.
     */
    @Override public void onPause() { super.onPause(); active = false; if (game != null && !game.won && game.elapsed < game.difficulty.totalSeconds * 1000L) game.save(this); sound.stop(); if (updater != null) updater.pause(); }
    /**
     * Resetting `lastTime` here, together with the per-frame clamp in onDraw, keeps background
     * time out of the game clock. resumeInstall is then handed back to the updater.
     */
    @Override public void onResume() { super.onResume(); active = true; lastTime = SystemClock.uptimeMillis(); if (view != null) view.invalidate(); if (updater != null) updater.resumeInstall(); }
    /**
     * Releases the sound player and the updater when the Activity is destroyed.
     */
    @Override protected void onDestroy() { super.onDestroy(); sound.close(); if (updater != null) updater.close(); }
    @Override public void onBackPressed() { goBack(); }
    /**
     * Steps back one level: items returns to play, play opens pause, garden returns to the shop,
     * and every other screen except home jumps to home. The invalidate at the end runs for every
     * branch, because it sits outside the if-chain.
     */
    private void goBack() {
        // Leaving the item overlay unpauses the game. `lastTime` is reset so the time spent in the
        // overlay is not counted.
        if (screen.equals("items")) {
            game.paused = false;
            screen = "game";
            lastTime = SystemClock.uptimeMillis();
        } else if (screen.equals("game")) { game.paused = true; screen = "pause";
        } else if (screen.equals("home")) {
            // On home, back opens the exit dialog if it is closed and closes it if it is open.
            view.exitConfirm = !view.exitConfirm;
        }
        else if (screen.equals("garden")) screen = "shop";
        else screen = "home"; view.invalidate();
    }

    /**
     * Seeds: a stage uses 5000 + stage*131 (stage 3 gives 5393), which is the same formula
     * silhouette() uses for its preview. Daily uses today's epoch day times 7919. Weekly uses the
     * epoch day of this week's Monday times 104729, because ISO weekday values run from 1 for
     * Monday.
     */
    private void start(int stage, Difficulty difficulty, boolean daily, boolean weekly) {
        // Stage, daily and weekly boards use fixed seeds so the same board comes back; free play is random.
        long seed = stage > 0 ? 5000 + stage * 131L : daily ? LocalDate.now().toEpochDay() * 7919 : weekly ? LocalDate.now().minusDays(LocalDate.now().getDayOfWeek().getValue() - 1).toEpochDay() * 104729 : System.currentTimeMillis();
        // The new board is saved immediately so a "game" entry exists right away. resetBoard drops
        // the zoom, pan and match effects left over from the previous board.
        game = new StarGame(difficulty, seed, stage, daily, weekly); screen = "game"; lastTime = SystemClock.uptimeMillis(); game.save(this); view.resetBoard(); view.invalidate();
    }
    /**
     * Asks for confirmation only when a saved board exists under "game". The negative button has
     * no action, so cancelling leaves the old save in place.
     */
    private void confirmStart(int stage, Difficulty d, boolean day, boolean week) {
        if (StarGame.prefs(this).getString("game", null) == null) { start(stage, d, day, week); return; }
        new AlertDialog.Builder(this).setTitle("진행 중인 판이 있습니다").setMessage("새 판을 시작하면 진행 중인 판은 사라집니다.")
            .setPositiveButton("새로 시작", (dialog, which) -> start(stage, d, day, week))
            .setNegativeButton("취소", null).show();
    }
    /**
     * After a winning pair, complete() records the result. The result screen opens at once only
     * when reduced animation (setting_5) is on or the match flash has already ended; otherwise
     * onDraw switches to it once matchFlashUntil passes. A pair that does not win still saves the
     * board.
     */
    private void finishMatch() { if (game.won) { game.complete(this); if (StarGame.prefs(this).getBoolean("setting_5", false) || SystemClock.uptimeMillis() >= view.matchFlashUntil) screen = "result"; } else game.save(this); view.invalidate(); }

    /**
     * Draws every screen in logical coordinates and turns touches into actions through the hit
     * regions collected while drawing. A region added later lies on top and wins when regions
     * overlap.
     */
    final class GameView extends View {
        /**
         * One Paint is shared by all helpers. Each helper sets the colour, alpha, style, shader
         * and text settings it needs, because the previous helper's settings are still on the
         * Paint.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final int cream = 0xffeff5fa, muted = 0xff94a9c1, ink = 0xff081729, accent = 0xfff1cd91, ice = 0xff84dcd8;
        /**
         * These bitmaps load while the view is being constructed. loadBitmap turns any asset
         * failure into an IllegalStateException, so a missing file stops view creation.
         */
        private final Bitmap homeWide = loadBitmap("home/visual-wide.png"), homeCompact = loadBitmap("home/visual-compact.png"), tileBody = makeTileBody();
        /**
         * `faces` covers indices 0 to 41: three suits of nine tiles, then the fifteen honour,
         * flower and season faces named by faceName. The garden images are loaded lazily by
         * garden().
         */
        private final Bitmap[] faces = new Bitmap[42], gardenItems = new Bitmap[3];
        /**
         * While set, home() clears the home screen's hit regions so only the exit dialog's two
         * buttons respond.
         */
        private boolean exitConfirm;
        /**
         * -2 means no garden item is chosen and the place buttons are disabled. -1 means clear
         * mode. Values 0 to 2 are the chosen item's index.
         */
        private int gardenSelection = -2;
        /**
         * sx and sy convert pixels to logical units, and menuInset centres the 1280-wide menu
         * layouts. zoom, panX and panY shape the board. The down and drag fields track one
         * gesture. matchFlashUntil is the uptime until which the last match animation runs, and
         * homeGame caches the board parsed from the save string held in homeSave.
         */
        private final RectF r = new RectF(), boardRect = new RectF(); private final List<Hot> hot = new ArrayList<>(); private final List<TileBox> tileBoxes = new ArrayList<>(); private float sx=1, sy=1, logicalWidth=1280, menuInset, zoom=1, panX, panY, downX, downY, dragX, dragY; private int downPointer; private boolean multiTouch, dragging; private long lastSavedAt, matchFlashUntil; private final List<Burst> bursts = new ArrayList<>(); private Shader skyGlow; private Bitmap gardenBackground; private StarGame homeGame; private String homeSave;
        /**
         * All 42 faces are decoded and recoloured up front, so drawTile never decodes during a
         * frame.
         */
        GameView() { super(MainActivity.this); for (int i = 0; i < faces.length; i++) faces[i] = loadFace(i); }
        /**
         * try-with-resources closes the asset stream even when decoding throws.
         */
        private Bitmap loadBitmap(String name) { try (InputStream input = getAssets().open(name)) { return BitmapFactory.decodeStream(input); } catch (Exception e) { throw new IllegalStateException(e); } }
        /**
         * Loads a face asset and returns a recoloured mutable copy. For example, index 7 reads
         * "tiles/face_07.png", because Locale.US keeps the digits ASCII.
         */
        private Bitmap loadFace(int index) {
            Bitmap bitmap = loadBitmap(String.format(Locale.US, "tiles/face_%02d.png", index));
            // The decoded bitmap may be immutable, so a mutable ARGB_8888 copy is made before its
            // pixels are rewritten.
            Bitmap face = bitmap.copy(Bitmap.Config.ARGB_8888, true); int[] pixels = new int[face.getWidth() * face.getHeight()];
            face.getPixels(pixels, 0, face.getWidth(), 0, 0, face.getWidth(), face.getHeight());
            // Recolor every visible pixel to blue, red or dark ink by its dominant channel, keeping its alpha.
            for (int i = 0; i < pixels.length; i++) {
                // Fully transparent pixels are skipped, so the face keeps its outline.
                int p = pixels[i], alpha = Color.alpha(p); if (alpha == 0) continue;
                int red = Color.red(p), green = Color.green(p), blue = Color.blue(p);
                // Blue must strictly beat both red and green to get the blue ink. Among the rest,
                // red must strictly beat green to get the red ink, and everything else, including
                // pure grey where all three are equal, gets the third colour.
                int color = blue > red && blue > green ? 0xff173d6b : red > green ? 0xffab303e : 0xff176657;
                // The mask drops the palette colour's own alpha, so each pixel keeps its original
                // transparency and its antialiased edges.
                pixels[i] = alpha << 24 | (color & 0xffffff);
            }
            // Only the copy is kept, so the decoded original is recycled right away.
            face.setPixels(pixels, 0, face.getWidth(), 0, 0, face.getWidth(), face.getHeight()); bitmap.recycle(); return face;
        }
        /**
         * Paints the tile body once into a 288x380 bitmap: a soft shadow, two gradient layers that
         * form the thick side, then a 240x316 face from (16,16) to (256,332) with two inner
         * outlines. drawTile stretches this bitmap so the face rectangle lands exactly on the
         * tile's rectangle.
         */
        private Bitmap makeTileBody() {
            Bitmap b = Bitmap.createBitmap(288, 380, Bitmap.Config.ARGB_8888); Canvas c = new Canvas(b); Paint q = new Paint(Paint.ANTI_ALIAS_FLAG);
            q.setColor(0x700c0704); q.setShadowLayer(10, 3, 7, 0x900c0704); c.drawRoundRect(18, 24, 272, 361, 22, 22, q);
            q.clearShadowLayer(); q.setAlpha(255); q.setShader(new LinearGradient(0, 16, 288, 365, 0xff43769b, 0xff142c4c, Shader.TileMode.CLAMP));
            c.drawRoundRect(19, 23, 270, 356, 20, 20, q); q.setAlpha(255); q.setShader(new LinearGradient(0, 20, 0, 345, 0xffd9e4f0, 0xff7790ad, Shader.TileMode.CLAMP));
            c.drawRoundRect(16, 19, 262, 345, 18, 18, q); q.setAlpha(255); q.setShader(new LinearGradient(16, 16, 252, 332, new int[]{0xffffffff,0xfff2f7fd,0xffd8e4f1}, null, Shader.TileMode.CLAMP)); c.drawRoundRect(16, 16, 256, 332, 17, 17, q);
            q.setShader(null); q.setStyle(Paint.Style.STROKE); q.setStrokeWidth(2); q.setColor(0xdeffffff); c.drawRoundRect(19, 19, 253, 329, 15, 15, q);
            q.setColor(0x40738aaa); q.setStrokeWidth(1); c.drawRoundRect(24, 24, 248, 324, 12, 12, q); return b;
        }
        /**
         * Called whenever a different or restarted board is shown, so zoom, pan and leftover match
         * effects do not carry over.
         */
        void resetBoard() { zoom = 1; panX = panY = 0; bursts.clear(); matchFlashUntil = 0; }
        /**
         * Scale comes from the height alone, so the logical height is always 720 and the logical
         * width varies. For a 2400x1080 view, sx = 1.5, logicalWidth = 1600 and menuInset = 160.
         * Any view narrower than 1280 logical units gives a negative inset. The sky gradient is
         * rebuilt because it is centred on the width.
         */
        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) { sx = sy = h / 720f; logicalWidth = w / sx; menuInset = (logicalWidth - 1280) / 2; skyGlow = new RadialGradient(logicalWidth * .52f, 330, logicalWidth * .60f, new int[]{0xff183956, 0xff0d2139, 0xff080f21}, null, Shader.TileMode.CLAMP); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Opens the result screen only after the winning pair's 480 ms flash has played out.
            if (screen.equals("game") && game != null && game.won && SystemClock.uptimeMillis() >= matchFlashUntil) screen = "result";
            // Hit regions and tile boxes are rebuilt from scratch on every frame, so touches
            // always test exactly what was last drawn.
            canvas.save(); canvas.scale(sx, sy); hot.clear(); tileBoxes.clear(); p.setColor(0xffffffff); p.setAlpha(255);
            // Background music follows setting_7, which defaults to on. The call is skipped while
            // the Activity is not in the foreground.
            if (active) sound.scene(StarGame.prefs(MainActivity.this).getBoolean("setting_7", true));
            // These screens draw over the game board; every other screen is a menu.
            boolean gameScene = screen.equals("game") || screen.equals("pause") || screen.equals("result") || screen.equals("timeout") || screen.equals("items");
            boolean reducedAtmosphere = StarGame.prefs(MainActivity.this).getBoolean("setting_5", false);
            // Menus other than home are shifted right by menuInset. onTouchEvent subtracts the
            // same inset, so touch coordinates match what was drawn.
            sky(canvas, gameScene); if (!gameScene) { if (!reducedAtmosphere) atmosphere(canvas); if (!screen.equals("home")) canvas.translate(menuInset, 0); }
            switch (screen) {
                case "journey": journey(canvas); break; case "daily": daily(canvas); break; case "free": free(canvas); break; case "dex": dex(canvas); break;
                case "game": case "pause": case "result": case "timeout": case "items": play(canvas); break; case "settings": settings(canvas); break; case "help": help(canvas); break; case "records": records(canvas); break; case "decor": decor(canvas); break; case "shop": shop(canvas, false); break; case "garden": garden(canvas); break; case "home": home(canvas); break;
            }
            canvas.restore();
            // The game clock advances only on the live game screen, in the foreground, while the
            // game is neither paused nor won.
            if (active && screen.equals("game") && game != null && !game.paused && !game.won) {
                // Each frame adds at most one second, so a stalled or delayed frame cannot eat a
                // large chunk of the time limit.
                long now = SystemClock.uptimeMillis(); game.elapsed += Math.max(0, Math.min(1000, now - lastTime));
                lastTime = now;
                // Time is up: the save is deleted so the expired board cannot be resumed. The
                // method returns before any delayed redraw is scheduled, because invalidate has
                // already queued one.
                if (game.elapsed >= game.difficulty.totalSeconds * 1000L) {
                    game.paused = true; screen = "timeout";
                    StarGame.prefs(MainActivity.this).edit().remove("game").apply();
                    invalidate(); return;
                }
                // Saves at most about once per second while play continues. Taps also save through
                // finishMatch.
                if (now - lastSavedAt >= 1000) { game.save(MainActivity.this); lastSavedAt = now; }
                // Redraws every 16 ms while a match flash is running; otherwise every 100 ms is
                // enough to keep the clock and combo bar moving.
                postInvalidateDelayed(now < matchFlashUntil ? 16 : 100);
            }
            else if (active && screen.equals("game") && game != null && game.won) postInvalidateDelayed(16);
            else if (active && !reducedAtmosphere && !screen.equals("pause") && !screen.equals("result")) postInvalidateDelayed(50);
        }
        /**
         * Board scenes get a dark veil and five widening ellipses. Menu scenes get five rings and
         * 72 dots whose positions come from fixed modular arithmetic, so they never move between
         * frames; every fifth dot is larger and brighter. For example, dot 5 sits at x =
         * (5*197+73) % width.
         */
        private void sky(Canvas c, boolean board) { p.setShader(skyGlow); c.drawRect(0, 0, logicalWidth, 720, p); p.setShader(null); if (board) { fill(c, 0, 0, logicalWidth, 720, 0x66070c19); p.setColor(0x0b8abdd4); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1); for (int i = 0; i < 5; i++) c.drawOval(logicalWidth * .5f - 260 - i * 94, 118 - i * 74, logicalWidth * .5f + 260 + i * 94, 602 + i * 74, p); p.setStyle(Paint.Style.FILL); return; } p.setColor(0x1288b8d6); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1); for (int i = 0; i < 5; i++) c.drawCircle(logicalWidth * .52f, 371, 156 + i * 96, p); p.setStyle(Paint.Style.FILL); for (int i = 0; i < 72; i++) { p.setColor(i % 5 == 0 ? 0x6699c9e7 : 0x287ba1c0); c.drawCircle((i * 197 + 73) % (int) logicalWidth, (i * 131 + 49) % 720, i % 5 == 0 ? 1.6f : .8f, p); } }
        /**
         * Twelve fixed points pulse with alpha 20 + 25*(sin(0.5t + i) + 1), which ranges from 20
         * to 70. Each point's phase is offset by its index.
         */
        private void atmosphere(Canvas c){ float t=SystemClock.uptimeMillis()/1000f; for(int i=0;i<12;i++){ p.setColor(0xffaed6ea); p.setAlpha((int)(20+25*(Math.sin(t*.5+i)+1))); c.drawCircle((i*179+313)%logicalWidth,(i*97+113)%720,2.2f,p); } p.setAlpha(255); }
        private void line(Canvas c,float x1,float y1,float x2,float y2,int color,float w){p.setColor(color);p.setStrokeWidth(w);c.drawLine(x1,y1,x2,y2,p);}
        private void ring(Canvas c,float x,float y,float radius,int color,float width){p.setColor(color);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(width);c.drawCircle(x,y,radius,p);p.setStyle(Paint.Style.FILL);}
        /**
         * Builds a star from eight vertices spaced π/4 apart, starting straight up. Even vertices
         * use radius s and odd vertices use 0.27s, giving a four-pointed star.
         */
        private void star(Canvas c,float x,float y,float s,int color){int n=8;Path path=new Path();for(int i=0;i<n;i++){double angle=-Math.PI/2+Math.PI*i/(n/2.0);float r=i % 2==0?s:s*.27f;float px=x+(float)Math.cos(angle)*r,py=y+(float)Math.sin(angle)*r;if(i==0)path.moveTo(px,py);else path.lineTo(px,py);}path.close();p.setColor(color);c.drawPath(path,p);}
        /**
         * A static rules page drawn from two tile images and four numbered text blocks. Only the
         * header's back button is tappable.
         */
        private void help(Canvas c){header(c,"별을 잇는 법");ring(c,270,374,158,0x306a8fa9,1);drawTile(c,147,296,103,136,18,false,true,false,false);drawTile(c,290,296,103,136,18,false,true,false,false);star(c,275,490,19,accent);centerText(c,"같은 패, 두 손끝",270,583,29,cream,true);centerText(c,"연출 중에도 다음 쌍을 맞추세요",270,623,19,muted,false,440);String[] titles={"열린 패를 찾으세요","흐름을 타면 두 배","다른 종류를 이어 별자리 완성","목표는 보이게, 도움은 가까이"};String[][] desc={{"위가 덮이지 않고 좌우 한쪽이 열린 두 패.","꽃·계절은 각각 같은 그룹이면 서로 짝입니다."},{"8초 안에 이어 맞추면 콤보. 5콤보마다 유성 흐름!","이후 8초 동안 매칭 점수 두 배. 입력은 계속됩니다."},{"한 쌍에 별빛 1칸, 만·통·삭·자패를 바꾸면 2칸.","8칸마다 별자리 +300점. 시간 도전에서는 힌트 +1."},{"완주·무힌트·목표 시간의 세 별을 모아보세요.","막히면 자동 재배치. 확대·힌트·이어하기를 지원합니다."}};for(int i=0;i<4;i++){float y=180+i*129;text(c,"0"+(i+1),529,y+21,17,ice,false);text(c,titles[i],574,y+22,26,cream,true);text(c,desc[i][0],574,y+59,20,muted,false);text(c,desc[i][1],574,y+88,20,muted,false);if(i<3)line(c,574,y+111,1211,y+111,0x304c7293,1);}}

        /**
         * Draws the home art and then the text in design units under a stretch scale. It then
         * registers hit regions that homeHot converts back into logical units.
         */
        private void home(Canvas c) {
            SharedPreferences pr = StarGame.prefs(MainActivity.this);
            String saved = pr.getString("game", null);
            // The saved board is re-parsed only when the stored string changes. Objects.equals
            // handles the case where no save exists.
            if (!Objects.equals(saved, homeSave)) { homeSave = saved; homeGame = StarGame.load(MainActivity.this); }
            // A saved board that has no tiles left counts as no journey in progress.
            boolean resume = homeGame != null && homeGame.board.remaining() > 0;
            int stage = resume ? homeGame.stage : pr.getInt("unlocked", 1);
            // A resumed stage-0 board is named after its mode. Otherwise stage names cycle through
            // StageLayout.NAMES by (stage-1) modulo its length.
            String title = resume && stage == 0 ? (homeGame.daily ? "오늘의 도전" : homeGame.weekly ? "주간 도전" : "자유 대국") : StageLayout.NAMES[(stage - 1) % StageLayout.NAMES.length];
            // Below 1400 logical units the 1280x720 art is used; otherwise the 1920x910 art. For
            // logicalWidth 1600, displayX = 1600/1920 ≈ 0.83 and displayY = 720/910 ≈ 0.79.
            boolean compact = logicalWidth < 1400;
            float designWidth = compact ? 1280 : 1920, designHeight = compact ? 720 : 910;
            float displayX = logicalWidth / designWidth, displayY = 720f / designHeight;
            // The art is stretched over the whole logical area, so it follows the same non-uniform
            // scale as the text drawn over it.
            p.setColor(-1); p.setAlpha(255); c.drawBitmap(compact ? homeCompact : homeWide, null, new RectF(0, 0, logicalWidth, 720), p);
            // From here until restore, coordinates are in the art's design units.
            c.save(); c.scale(displayX, displayY);

            homeText(c, "성해마작", compact ? 90 : 133, compact ? 51 : 76, homeSize(compact ? 30 : 44, 19, displayX), cream, true, compact ? 300 : 510);
            homeText(c, "STARSEA MAHJONG", compact ? 90 : 133, compact ? 74 : 108, homeSize(compact ? 14 : 21, 10, displayX), 0xffa9bfce, false, compact ? 310 : 460);
            homeText(c, pr.getInt("points", 0) + " P", compact ? 859 : 1305, compact ? 60 : 87, homeSize(compact ? 19 : 28, 13, displayX), accent, true, compact ? 76 : 120);
            String[] menu = {"도움말", "설정", "끝내기"}; float[] menuX = compact ? new float[]{981,1087,1186} : new float[]{1488,1647,1788}, menuWidth = compact ? new float[]{63,53,65} : new float[]{88,69,88};
            for (int i = 0; i < menu.length; i++) homeText(c, menu[i], menuX[i], compact ? 58 : 85, homeSize(compact ? 18 : 26, 12, displayX), i == 2 ? 0xffffe2ad : cream, true, menuWidth[i]);

            homeText(c, resume ? "진행 중인 항해 · 자동 저장" : "새로운 항해", compact ? 54 : 81, compact ? 146 : 199, homeSize(compact ? 18 : 23, 12, displayX), 0xffb8e6e0, true, compact ? 440 : 650);
            homeText(c, title, compact ? 54 : 81, compact ? 205 : 271, homeSize(compact ? 35 : 52, 22, displayX), cream, true, compact ? 390 : 600);
            homeText(c, resume ? "다시 항해" : "새 항해", compact ? 54 : 81, compact ? 242 : 329, homeSize(compact ? 35 : 52, 22, displayX), accent, true, compact ? 390 : 600);
            // Shows the two-digit stage number, or falls back to the saved game's difficulty name
            // when stage is 0.
            homeText(c, (stage > 0 ? "항로 " + String.format(Locale.ROOT, "%02d", stage) : homeGame.difficultyName()) + " · 시간 도전", compact ? 54 : 81, compact ? 297 : 383, homeSize(compact ? 18 : 25, 12, displayX), 0xffcbdee7, false, compact ? 255 : 370);
            homeText(c, resume ? "남은 패 " + homeGame.board.remaining() + "장" : "항로 " + stage + " / 60", compact ? 54 : 81, compact ? 535 : 661, homeSize(compact ? 22 : 32, 15, displayX), cream, true, compact ? 220 : 350);
            homeText(c, resume ? "멈췄던 자리에서 계속" : "첫 항로를 시작하세요", compact ? 54 : 81, compact ? 561 : 701, homeSize(compact ? 17 : 23, 11, displayX), 0xffc0d5e0, false, compact ? 220 : 350);
            homeText(c, resume ? "이어하기" : "항로 시작", compact ? 369 : 558, compact ? 548 : 684, homeSize(compact ? 25 : 35, 17, displayX), ink, true, compact ? 140 : 170);

            homeText(c, "60개의 별빛 항로", compact ? 673 : 1002, compact ? 158 : 210, homeSize(compact ? 17 : 21, 12, displayX), 0xff9bded8, true, compact ? 270 : 400);
            homeText(c, "항해 지도", compact ? 623 : 935, compact ? 200 : 270, homeSize(compact ? 35 : 50, 20, displayX), cream, true, compact ? 300 : 450);
            homeText(c, "별 하나씩, 나만의 길을 열어요", compact ? 623 : 935, compact ? 232 : 315, homeSize(compact ? 18 : 25, 12, displayX), 0xffc2d8e5, false, compact ? 380 : 540);
            homeText(c, "지도 펼치기  ↗", compact ? 637 : 957, compact ? 335 : 420, homeSize(compact ? 17 : 22, 12, displayX), 0xffe8faf0, true, compact ? 140 : 175);

            // Daily and weekly completion flags are keyed by "day_" plus the ISO date and "week_"
            // plus StarGame.weekKey.
            String[] modes = {"자유 대국", "오늘의 도전", "주간 도전"}; String[] modeInfo = {"내 속도에 맞춰", pr.getBoolean("day_" + LocalDate.now(), false) ? "✓ 오늘 완료" : "하루 한 판", pr.getBoolean("week_" + StarGame.weekKey(LocalDate.now()), false) ? "✓ 이번 주 완료" : "한 주의 목표"};
            for (int i = 0; i < 3; i++) { float x = compact ? 612 + i * 224 : 917 + i * 336; boolean done = (i == 1 && pr.getBoolean("day_" + LocalDate.now(), false)) || (i == 2 && pr.getBoolean("week_" + StarGame.weekKey(LocalDate.now()), false)); homeText(c, modes[i], x, compact ? 575 : 705, homeSize(compact ? 23 : 32, 16, displayX), cream, true, compact ? 160 : 250); homeText(c, modeInfo[i], x, compact ? 599 : 739, homeSize(compact ? 18 : 25, 12, displayX), done ? accent : 0xffc9d9e5, done, compact ? 160 : 250); homeCentered(c, done ? "✓" : "›", compact ? 780 + i * 224 : 1171 + i * 336, compact ? 594 : 738, homeSize(compact ? 25 : 33, 17, displayX), done ? accent : 0xffc9d9e5, 35); }
            homeCentered(c, String.valueOf(LocalDate.now().getDayOfMonth()), compact ? 925 : 1388, compact ? 480 : 603, homeSize(compact ? 52 : 75, 28, displayX), 0xff216264, 110);

            String[] tabs = {"나의 별자리", "패 도감", "플레이 기록", "포인트 상점"}; float[] tabsX = compact ? new float[]{151,473,765,1071} : new float[]{227,713,1147,1607};
            for (int i = 0; i < 4; i++) homeText(c, tabs[i], tabsX[i], compact ? 679 : 850, homeSize(compact ? 19 : 28, 14, displayX), cream, true, compact ? 160 : 290);

            // Restores before the hit regions are added, because hit regions are stored in
            // unscaled logical units and homeHot applies the display scale itself.
            c.restore();
            float[][] nav = compact ? new float[][]{{943,27,105,48},{1054,27,89,48},{1150,27,105,48}} : new float[][]{{1430,42,151,65},{1591,42,129,65},{1730,42,151,65}};
            homeHot(nav[0], displayX, displayY, () -> screen="help");
            homeHot(nav[1], displayX, displayY, () -> screen="settings");
            homeHot(nav[2], displayX, displayY, () -> exitConfirm=true);

            // Reloads the save at tap time. If it still has tiles, play resumes with a fresh clock
            // base; otherwise the highest unlocked stage starts directly, without the confirmation
            // dialog.
            homeHot(compact ? new float[]{314,497,240,77} : new float[]{472,619,361,91}, displayX, displayY, () -> { StarGame g=StarGame.load(MainActivity.this); if(g!=null && g.board.remaining()>0){game=g;screen="game";game.paused=false;lastTime=SystemClock.uptimeMillis();resetBoard();} else start(stage,journeyDifficulty(stage),false,false); });
            // Opens the map on the highest unlocked stage and its region; for example, unlocked 23
            // gives region 2.
            homeHot(compact ? new float[]{596,98,658,277} : new float[]{894,143,987,328}, displayX, displayY, () -> { focusedStage=pr.getInt("unlocked",1); region=(focusedStage-1)/10; screen="journey"; });
            // The free and daily cards open their setup screens. The weekly card asks to start a
            // weekly board at ADVANCED with no separate setup screen.
            for(int i=0;i<3;i++){ float[] box=compact?new float[]{596+i*224,388,211,232}:new float[]{894+i*336,491,316,274}; int index=i; homeHot(box,displayX,displayY,()->{if(index==0)screen="free"; else if(index==1)screen="daily"; else confirmStart(0,Difficulty.ADVANCED,false,true);}); }
            // Before the decor screen opens, its preview is set to the currently equipped
            // constellation.
            String[] areas={"decor","dex","records","shop"}; for(int i=0;i<4;i++){float[] box=compact?new float[]{32+i*306,640,298,58}:new float[]{47+i*460,795,447,82}; int index=i; homeHot(box,displayX,displayY,()->{if(index==0)previewChart=pr.getInt("chart",0);screen=areas[index];});}
            if(exitConfirm) {
                // Clears every home region so only the dialog's two buttons, which homeExit adds,
                // can respond.
                hot.clear();
                c.save();
                c.scale(displayX, displayY);
                homeExit(c, designWidth, designHeight, displayX, displayY);
                c.restore();
            }
        }

        /**
         * `scale` converts a size in scaled-density units into design units by undoing both sx and
         * the display stretch. For example, with scaledDensity 3, sx 1.5 and displayX 1, scale is
         * 2, so a minimum of 19 becomes 38 design units. Large text (setting_0) adds two more
         * units' worth.
         */
        private float homeSize(float size, float minimum, float displayScale) {
            float scale = getResources().getDisplayMetrics().scaledDensity / sx / displayScale;
            return Math.max(size, minimum * scale) + (StarGame.prefs(MainActivity.this).getBoolean("setting_0", false) ? scale * 2 : 0);
        }

        /**
         * Text wider than `width` is shrunk in proportion, so it never runs past its box.
         */
        private void homeText(Canvas c, String text, float x, float y, float size, int color, boolean bold, float width) {
            p.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL)); p.setTextSize(size); float measured = p.measureText(text);
            if (measured > width) p.setTextSize(size * width / measured); p.setTextAlign(Paint.Align.LEFT); p.setColor(color); c.drawText(text, x, y, p);
        }

        /**
         * Centred serif bold text that is shrunk to fit `width`. Alignment is reset to LEFT
         * afterwards because the Paint is shared.
         */
        private void homeCentered(Canvas c, String text, float x, float y, float size, int color, float width) {
            p.setTypeface(Typeface.create("serif", Typeface.BOLD)); p.setTextSize(size);
            if (p.measureText(text) > width) p.setTextSize(size * width / p.measureText(text));
            p.setTextAlign(Paint.Align.CENTER); p.setColor(color); c.drawText(text, x, y, p); p.setTextAlign(Paint.Align.LEFT);
        }

        /**
         * Turns a design-unit box into a logical-unit hit region at least 60 units tall, growing
         * it equally above and below. A box 48 units tall becomes 60 units tall with its top moved
         * up by 6. The width is only scaled, never enlarged.
         */
        private void homeHot(float[] box, float displayX, float displayY, Runnable action) {
            float height = box[3] * displayY; hot.add(new Hot(box[0] * displayX, box[1] * displayY - Math.max(0, 60 - height) / 2, box[2] * displayX, Math.max(60, height), action));
        }

        /**
         * Boxes are given in design units and converted by homeHot with the home display scales.
         */
        private void homeExit(Canvas c, float w, float h, float displayX, float displayY) {
            // Dims the whole design area behind the dialog.
            fill(c, 0, 0, w, h, 0xbf020b16);
            // The panel takes 64% of the width and 62% of the height, centred.
            float width = w * .64f, height = h * .62f, left = (w - width) / 2, top = (h - height) / 2;
            p.setColor(-1); p.setShader(new LinearGradient(left, top, left, top + height, 0xff1d4058, 0xff10283d, Shader.TileMode.CLAMP));
            c.drawRoundRect(left, top, left + width, top + height, 24, 24, p); p.setShader(null);
            p.setStyle(Paint.Style.STROKE); p.setColor(0x85d2d7bb); p.setStrokeWidth(1);
            c.drawRoundRect(left, top, left + width, top + height, 24, 24, p);
            p.setColor(accent); p.setStrokeWidth(4);
            // A 300° arc starting at -60° leaves a gap centred at the top. The vertical line drawn
            // next passes through that gap to form a power icon.
            c.drawArc(w / 2 - .07f * height, top + .10f * height, w / 2 + .07f * height, top + .24f * height, -60, 300, false, p);
            c.drawLine(w / 2, top + .08f * height, w / 2, top + .16f * height, p); p.setStyle(Paint.Style.FILL);
            // Text sizes follow the panel height, but homeSize keeps them at or above a readable
            // minimum.
            float titleSize = homeSize(.095f * height, 26, displayX);
            homeCentered(c, "게임을 종료할까요?", w / 2, top + .41f * height, titleSize, cream, width * .88f);
            homeCentered(c, "진행 중인 대국은 자동 저장됩니다.", w / 2, top + .53f * height, homeSize(.065f * height, 19, displayX), 0xffc6d7df, width * .88f);
            p.setColor(0xff26465a); c.drawRoundRect(left + .06f * width, top + .67f * height, left + .48f * width, top + .89f * height, 14, 14, p);
            p.setColor(0xfff4d18f); c.drawRoundRect(left + .52f * width, top + .67f * height, left + .94f * width, top + .89f * height, 14, 14, p);
            homeCentered(c, "계속하기", left + .27f * width, top + .81f * height, homeSize(.075f * height, 23, displayX), cream, width * .36f);
            homeCentered(c, "끝내기", left + .73f * width, top + .81f * height, homeSize(.075f * height, 23, displayX), ink, width * .36f);
            // The left button only closes the dialog. The right one closes it and then finishes
            // the task, removing it from recents.
            homeHot(new float[]{left + .06f * width, top + .67f * height, width * .42f, height * .22f}, displayX, displayY, () -> exitConfirm=false);
            homeHot(new float[]{left + .52f * width, top + .67f * height, width * .42f, height * .22f}, displayX, displayY, () -> { exitConfirm=false; finishAndRemoveTask(); });
        }

        /**
         * Keeps focusedStage inside the current region's ten stages, then lists the six regions.
         * Tapping a region focuses its highest unlocked stage, clamped to the region: with
         * unlocked 17, region 2 focuses 21; with unlocked 25, it focuses 25.
         */
        private void journey(Canvas c){header(c,"항해 지도");SharedPreferences pr=StarGame.prefs(MainActivity.this);int unlocked=pr.getInt("unlocked",1);if(focusedStage<region*10+1||focusedStage>region*10+10)focusedStage=region*10+1;text(c,"SIX SEAS",39,181,12,ice,false);for(int i=0;i<6;i++){float y=210+i*69;if(i==region){p.setColor(0x243fa6b4);c.drawRoundRect(26,y-8,219,y+45,8,8,p);}text(c,"0"+(i+1),39,y+25,14,i==region?ice:muted,false);text(c,StarGame.REGIONS[i],74,y+25,19,i==region?cream:muted,i==region,139);final int r=i;hot.add(new Hot(27,y-8,192,56,()->{region=r;focusedStage=Math.min(region*10+10,Math.max(region*10+1,unlocked));}));}line(c,242,169,242,663,0x304c7293,1);text(c,StarGame.REGIONS[region],282,196,27,cream,true);text(c,"별을 선택해 항로를 살펴보세요",282,229,17,muted,false);
            // Ten fixed node positions are shared by every region. The segment into node i turns
            // gold once the stage at node i-1, which is region*10+i, is below the unlocked stage.
            float[]x={295,403,519,637,767,844,731,603,475,350},y={406,325,367,300,335,453,534,486,564,527};for(int i=1;i<10;i++)line(c,x[i-1],y[i-1],x[i],y[i],((region*10+i)<unlocked)?0xa6f1cd91:0x405e809f,1.5f);
            // Each node shows up to three stars read from "stars_" plus its stage number. Every
            // node, locked or not, can be focused.
            for(int i=0;i<10;i++){int st=region*10+i+1;boolean passed=st<=unlocked,sel=st==focusedStage;p.setColor(sel?0xff213d54:0xff0f2136);c.drawCircle(x[i],y[i],sel?28:22,p);ring(c,x[i],y[i],sel?33:22,sel?accent:(passed?ice:0xff46657f),1.4f);centerText(c,String.valueOf(st),x[i],y[i]+7,20,passed?cream:muted,sel);int star=pr.getInt("stars_"+st,0);for(int k=0;k<3;k++)star(c,x[i]-12+k*12,y[i]+44,4,k<star?accent:0xff35516e);hot.add(new Hot(x[i]-38,y[i]-36,76,81,()->focusedStage=st));}
            // The third goal is 75% of the time limit, which is totalSeconds*750 ms. The start
            // button is drawn in the plain style and its hit region is removed when the focused
            // stage is still locked.
            text(c,"완주하면 다음 별이 열립니다",282,664,17,muted,false);line(c,922,171,922,668,0x304c7293,1);text(c,"ROUTE "+String.format(Locale.ROOT,"%02d",focusedStage),962,203,13,ice,false);text(c,StageLayout.NAMES[(focusedStage-1)%StageLayout.NAMES.length],960,251,36,cream,true);silhouette(c,1009,289,focusedStage);String[] dn={"쉬움","보통","어려움","매우 어려움"};Difficulty d=journeyDifficulty(focusedStage);text(c,dn[d.ordinal()],962,398,20,muted,false);text(c,"★  항로 완주",962,444,18,cream,false);text(c,"★  힌트 없이",962,477,18,cream,false);text(c,"★  "+time(d.totalSeconds*750L)+" 이내",962,510,18,cream,false);text(c,"제한 시간  "+time(d.totalSeconds*1000L),962,575,20,ice,true);control(c,focusedStage<=unlocked?"이 항로 출발  →":"앞 항로부터 완주하세요",958,609,281,66,focusedStage<=unlocked,()->confirmStart(focusedStage,journeyDifficulty(focusedStage),false,false));if(focusedStage>unlocked)hot.remove(hot.size()-1);}
        /**
         * Two regions share each difficulty step, capped at index 3. Stages 1–10 use index 0,
         * 11–30 use 1, 31–50 use 2 and 51–60 use 3.
         */
        private Difficulty journeyDifficulty(int stage){int r=(stage-1)/10;return Difficulty.values()[Math.min(3,(r+1)/2)];}
        /**
         * Generates the stage's layout from the same seed that start() uses and plots only its
         * bottom layer, scaled into an 87x48 box. mx and my start at 1 so the division is never by
         * zero.
         */
        private void silhouette(Canvas c,float x,float y,int stage){p.setColor(cream);p.setAlpha(210);LayoutGenerator.Layout layout=StageLayout.generate(journeyDifficulty(stage),stage,5000+stage*131L);int mx=1,my=1;for(int i=0;i<layout.xs.length;i++){mx=Math.max(mx,layout.xs[i]);my=Math.max(my,layout.ys[i]);}for(int i=0;i<layout.xs.length;i++)if(layout.zs[i]==0)c.drawRoundRect(x+layout.xs[i]*87f/mx,y+layout.ys[i]*48f/my,x+layout.xs[i]*87f/mx+8,y+layout.ys[i]*48f/my+8,2,2,p);p.setAlpha(255);}
        /**
         * Lays out the calendar Monday-first: `first` is the weekday offset of the 1st, from 0 to
         * 6, and day d sits in cell first+d-1 at column cell%7, row cell/7. If the 1st is a
         * Wednesday, first = 2 and the 6th lands in row 1, column 0.
         */
        private void daily(Canvas c){header(c,"오늘의 별");SharedPreferences pr=StarGame.prefs(MainActivity.this);LocalDate today=LocalDate.now();text(c,"DAILY VOYAGE",66,207,14,ice,false);text(c,String.format(Locale.ROOT,"%02d",today.getDayOfMonth()),54,368,154,cream,false);text(c,today.getMonthValue()+"월의 항해",256,344,32,cream,true);boolean done=pr.getBoolean("day_"+today,false);text(c,done?"✓ 오늘의 도전 완료":"모두에게 같은 판, 나만의 기록",66,419,done?29:23,done?accent:muted,done);text(c,"연속 완료 "+StarGame.streak(MainActivity.this)+"일",66,468,24,accent,true);primaryButton(c,done?"오늘의 판 다시 하기  →":"오늘의 판 시작  →",66,542,441,77,()->confirmStart(0,Difficulty.INTERMEDIATE,true,false));line(c,556,190,556,666,0x304c7293,1);YearMonth ym=YearMonth.now();text(c,ym.getYear()+" / "+ym.getMonthValue()+"   항해 기록",626,221,28,cream,true);String[] dow={"월","화","수","목","금","토","일"};for(int i=0;i<7;i++)centerText(c,dow[i],650+i*85,285,17,muted,false);int dim=ym.lengthOfMonth(),first=ym.atDay(1).getDayOfWeek().getValue()-1;for(int day=1;day<=dim;day++){int cell=first+day-1;float cx=650+(cell%7)*85,cy=334+(cell/7)*58;boolean reward=pr.getBoolean("day_"+ym.atDay(day),false);if(day==today.getDayOfMonth())ring(c,cx,cy-6,24,ice,1);if(reward)star(c,cx,cy-6,23,0x507dcaad);centerText(c,String.valueOf(day),cx,cy,22,reward?accent:cream,reward);}}
        /**
         * The tile counts, layer count and time limit all come from the selected Difficulty. The
         * start button uses the difficulty selected when it is tapped.
         */
        private void free(Canvas c){header(c,"자유 대국");ring(c,313,373,179,0x50719bb5,1);ring(c,313,373,199,0x20698aa6,1);c.save();c.rotate(-17,254,385);drawTile(c,181,289,111,147,18,false,false,false,false);c.restore();c.save();c.rotate(15,390,371);drawTile(c,346,288,111,147,9,false,false,false,false);c.restore();drawTile(c,266,345,111,147,4,false,false,false,false);centerText(c,"제한 시간에 도전",313,627,32,cream,true);text(c,"01  난이도",592,201,18,ice,true);String[] n={"쉬움","보통","어려움","매우 어려움"};for(int i=0;i<4;i++){float x=591+i*155;final int index=i;control(c,n[i],x,229,143,78,i==freeDifficulty,()->freeDifficulty=index);}Difficulty d=Difficulty.values()[freeDifficulty];text(c,d.minTiles+"—"+d.maxTiles+"장  ·  최대 "+d.maxLayers+"층",592,350,21,cream,false);text(c,"02  제한 시간",592,412,18,ice,true);text(c,time(d.totalSeconds*1000L),592,492,39,cream,true);text(c,"시간 안에 모든 패를 맞춰보세요.",592,552,20,muted,false);primaryButton(c,"새로운 판 펼치기  →",591,604,606,72,()->confirmStart(0,Difficulty.values()[freeDifficulty],false,false));}

        /**
         * option[] maps each display label to its setting key; for example, "애니메이션 줄이기" writes
         * setting_5. The sound toggles use keys 7 and 8.
         */
        private void settings(Canvas c) { header(c, "취향에 맞게"); text(c, "DISPLAY", 65, 178, 13, ice, false); String[] labels = {"큰 글씨", "높은 대비", "패 문양 확대", "배경 어둡게", "애니메이션 줄이기", "큰 패 모드"}; int[] option = {0, 1, 3, 4, 5, 6};
        for (int i = 0; i < labels.length; i++) toggle(c, labels[i], option[i], 64, 199 + i * 77, 585);
        line(c, 704, 175, 704, 668, 0x40587794, 1); text(c, "SOUND", 752, 178, 13, ice, false); toggle(c, "배경 음악", 7, 750, 198, 461); toggle(c, "패·버튼 효과음", 8, 750, 275, 461); text(c, "Forget Me Not", 753, 397, 27, cream, true); text(c, "Piano by Aren Sole · CC0", 753, 430, 18, muted, false); text(c, "고요한 피아노, 끊김 없이 이어지는 한 곡", 753, 465, 19, muted, false); text(c, "성해마작  2.4.4", 753, 552, 22, cream, true); button(c, "업데이트 확인  ↓", 750, 580, 461, 66, () -> updater.check()); text(c, "앱에서 바로 다운로드하고 설치합니다", 753, 678, 17, muted, false); }

        /**
         * Display options default to off and sound options (7 and above) default to on. The tap
         * action reads the current value with the same default, so the first tap always inverts
         * what is shown.
         */
        private void toggle(Canvas canvas, String label, int option, float x, float y, float width) {
            SharedPreferences pr = StarGame.prefs(MainActivity.this);
            boolean on = pr.getBoolean("setting_" + option, option >= 7);
            text(canvas, label, x, y + 33, 23, cream, false); line(canvas, x, y + 62, x + width, y + 62, 0x30496682, 1);
            float switchX = x + width - 77; p.setColor(on ? ice : 0xff334b65); canvas.drawRoundRect(switchX, y + 7, switchX + 77, y + 43, 18, 18, p);
            p.setColor(on ? ink : muted); canvas.drawCircle(switchX + (on ? 59 : 18), y + 25, 13, p);
            hot.add(new Hot(x, y, width, 63, () -> pr.edit().putBoolean("setting_" + option, !pr.getBoolean("setting_" + option, option >= 7)).apply()));
        }

        /**
         * start[] and count[] slice the 42 faces into seven tabs: 0–8, 9–17, 18–26, then winds
         * 27–30, dragons 31–33, flowers 34–37 and seasons 38–41. Each tab's faces are laid out
         * three per row.
         */
        private void dex(Canvas c){header(c,"패 도감");String[] tabs={"만수","통수","삭수","바람","삼원","꽃","계절"};int[]start={0,9,18,27,31,34,38},count={9,9,9,4,3,4,4};for(int i=0;i<7;i++){float y=168+i*73;final int index=i;control(c,tabs[i],38,y,152,57,dexPage==i,()->dexPage=index);}for(int i=0;i<count[dexPage];i++){int face=start[dexPage]+i;float x=286+(i%3)*175,y=168+(i/3)*173;drawTile(c,x,y,78,103,face,false,false,false,false);centerText(c,faceName(face),x+39,y+139,19,cream,true);}line(c,846,170,846,672,0x304c7293,1);text(c,count[dexPage]+"개의 문양",902,233,34,cream,true);text(c,tabs[dexPage],902,284,27,ice,true);text(c,dexPage>=5?"같은 그룹이면 짝이 됩니다":"같은 문양 두 장을 맞춥니다",902,362,21,cream,false);text(c,dexPage==5?"매화·난초·국화·대나무":dexPage==6?"봄·여름·가을·겨울":"위가 열리고 좌우 한쪽이 열린 패",902,399,18,muted,false);text(c,"만·통·삭·자패 종류를 바꾸어",902,507,20,muted,false);text(c,"맞추면 별빛이 두 칸 차오릅니다",902,543,20,muted,false);star(c,1035,619,21,accent);}

        /**
         * A stage counts as discovered when it has at least one star; all 60 are checked.
         */
        private void records(Canvas c){header(c,"항해 기록");SharedPreferences pr=StarGame.prefs(MainActivity.this);int[]values={pr.getInt("wins",0),pr.getInt("bestCombo",0),pr.getInt("constellations",0)};String[]labels={"완주한 판","최고 연속 매칭","완성한 별자리"};for(int i=0;i<3;i++){float x=68+i*400;text(c,"0"+(i+1),x,211,14,ice,false);text(c,String.valueOf(values[i]),x-5,363,115,cream,false);text(c,labels[i],x,408,25,muted,false);line(c,x,447,x+332,447,0x6066829f,1);}text(c,"항해 진행",69,526,20,muted,false);int discovered=0;for(int i=1;i<=60;i++)if(pr.getInt("stars_"+i,0)>0)discovered++;text(c,discovered+" / 60",69,587,40,cream,true);text(c,"일일 연속 완료",469,526,20,muted,false);text(c,StarGame.streak(MainActivity.this)+"일",469,587,40,cream,true);text(c,"모은 포인트",869,526,20,muted,false);text(c,pr.getInt("points",0)+" P",869,587,40,accent,true);button(c,"항해 지도 펼치기  →",66,632,350,54,()->{focusedStage=pr.getInt("unlocked",1);region=(focusedStage-1)/10;screen="journey";});}
        /**
         * Seven shapes of eight normalised points each. Heights are squeezed to 64% of the size,
         * and `kind` wraps modulo 7. The first `lit` points and the segments ending at them turn
         * gold; lit = 3 lights points 0–2 and the two segments joining them.
         */
        private void constellation(Canvas c,float x,float y,float size,int kind,int lit){float[][]shape={{.050f,.420f,.250f,.320f,.400f,.530f,.550f,.350f,.730f,.250f,.930f,.440f,.800f,.750f,.560f,.730f},{.140f,.830f,.440f,.170f,.440f,.760f,.810f,.760f,.640f,.410f,.480f,.130f,.860f,.860f,.270f,.890f},{.060f,.520f,.280f,.240f,.620f,.190f,.900f,.390f,.750f,.710f,.440f,.790f,.250f,.620f,.080f,.800f},{.050f,.250f,.270f,.360f,.480f,.620f,.680f,.360f,.940f,.200f,.710f,.660f,.480f,.860f,.240f,.650f},{.500f,.070f,.690f,.380f,.940f,.500f,.680f,.620f,.500f,.930f,.310f,.640f,.060f,.500f,.330f,.350f},{.060f,.770f,.190f,.470f,.340f,.240f,.510f,.430f,.660f,.180f,.830f,.450f,.950f,.740f,.500f,.830f},{.090f,.300f,.240f,.800f,.430f,.800f,.610f,.800f,.810f,.800f,.940f,.300f,.680f,.520f,.500f,.110f}};float[]points=shape[kind%shape.length];for(int i=0;i<8;i++){float px=x+points[i*2]*size,py=y+points[i*2+1]*size*.64f;if(i>0){float px2=x+points[(i-1)*2]*size,py2=y+points[(i-1)*2+1]*size*.64f;line(c,px2,py2,px,py,i<lit?0xbdf1cd91:0x60587595,Math.max(1,size/200));}float n=Math.max(3,(i<lit?.025f:.011f)*size);if(i<lit){p.setColor(0x20f1cd91);c.drawCircle(px,py,size*.035f,p);}star(c,px,py,n,i<lit?accent:0xff587595);}}
        /**
         * Constellation i needs i*5 completed constellations, so the seventh needs 30. A locked
         * preview is drawn unlit, and its equip button loses its hit region.
         */
        private void decor(Canvas c){header(c,"나의 별자리");SharedPreferences pr=StarGame.prefs(MainActivity.this);int found=pr.getInt("constellations",0),placed=pr.getInt("chart",0),preview=previewChart;String[] names={"길잡이별","달의 돛","은빛 고래","유성의 날개","별의 나침반","오로라","성해의 왕관"};ring(c,358,348,171,0x406684a0,1);ring(c,358,348,192,0x206684a0,1);constellation(c,178,225,361,preview,found>=preview*5?8:0);centerText(c,names[preview],358,599,34,cream,true);centerText(c,"완성한 별자리  "+found,358,637,19,muted,false);text(c,"COLLECTION  /  07",690,175,13,ice,false);for(int i=0;i<7;i++){float y=194+i*57;if(i==preview){p.setColor(0x503b607b);c.drawRoundRect(679,y,1220,y+49,6,6,p);}int need=i*5;star(c,710,y+25,8,found>=need?accent:muted);text(c,names[i],738,y+32,22,cream,i==preview);text(c,placed==i?"장착 중":(found>=need?"수집 완료":need+"개에 열림"),1064,y+31,17,muted,false);final int index=i;hot.add(new Hot(681,y,536,50,()->previewChart=index));}control(c,found>=preview*5?(placed==preview?"이 별자리와 항해 중":"이 별자리 장착"):"아직 발견하지 못한 별자리",680,616,537,62,found>=preview*5,()->pr.edit().putInt("chart",preview).apply());if(found<preview*5)hot.remove(hot.size()-1);button(c,"42종 패 도감",760,40,213,54,()->screen="dex");button(c,"포인트 상점",990,40,228,54,()->screen="shop");}

        /**
         * Serves both the menu shop and, with modal true, the in-game item overlay. In the overlay
         * the canvas has already been shifted by menuInset, so the veil starts at -menuInset. The
         * buy button stays active only while points reach GUIDE_PRICE. Using a pass is offered
         * only in the overlay, and only when one is owned and none is already active.
         */
        private void shop(Canvas c,boolean modal){SharedPreferences pr=StarGame.prefs(MainActivity.this);int points=pr.getInt("points",0),guides=pr.getInt("guides",0);boolean active=modal&&game.guideActive;if(modal)fill(c,-menuInset,0,menuInset+1280,720,0xf0081426);text(c,"NAVIGATOR'S KIT",64,67,13,ice,false);text(c,modal?"항해를 돕는 작은 도구":"포인트 상점",62,118,35,cream,true);if(!modal)button(c,"별빛 정원 꾸미기",720,50,298,62,()->screen="garden");button(c,"돌아가기",1046,50,167,56,()->{if(modal){game.paused=false;screen="game";lastTime=SystemClock.uptimeMillis();}else screen="home";});line(c,64,149,1215,149,0x405d7c97,1);ring(c,296,358,146,0x405f839f,1);drawTile(c,184,288,94,124,0,false,false,false,true);drawTile(c,315,288,94,124,4,true,false,false,false);centerText(c,"열린 패가 한눈에",296,577,29,cream,true);centerText(c,"이번 판에만 적용 · 이어하기에도 유지",296,622,19,muted,false,500);text(c,"패 구분 · 1회권",606,241,37,cream,true);text(c,"보유 "+guides+"개"+(active?"  /  이번 판 적용 중":""),609,288,22,ice,true);text(c,"선택 가능한 패는 빛나고, 막힌 패는 차분하게.",609,351,22,muted,false);text(c,"한 판 완료 +100 P  ·  다섯 판마다 한 번의 도움",609,392,21,muted,false);text(c,points+" P",609,466,43,accent,true);control(c,points>=500?"500 P · 구매":"구매에 500 P 필요",606,504,285,70,points>=StarGame.GUIDE_PRICE,()->StarGame.buyGuide(MainActivity.this));if(points<StarGame.GUIDE_PRICE)hot.remove(hot.size()-1);if(modal){control(c,active?"적용 중":(guides>0?"이번 판에 사용":"보유한 1회권 없음"),913,504,303,70,guides>0&&!active,()->{if(game.useGuide(MainActivity.this)){game.paused=false;screen="game";lastTime=SystemClock.uptimeMillis();}});if(guides==0||active)hot.remove(hot.size()-1);}text(c,"대국 오른쪽의 ‘패 구분’에서 사용할 수 있어요",609,641,20,muted,false);}
        private void garden(Canvas c) {
            // The terrace and item images are loaded the first time the garden is shown and are
            // then kept.
            if (gardenBackground == null) { gardenBackground = loadBitmap("garden/terrace.png"); for (int i = 0; i < 3; i++) gardenItems[i] = loadBitmap("garden/item-" + i + ".png"); }
            SharedPreferences preferences = StarGame.prefs(MainActivity.this);
            text(c, "나만의 별빛 정원", 42, 74, 36, cream, true); text(c, "한 번 사면 내 소품 · 배치는 언제든 자유롭게", 44, 116, 21, muted, false);
            text(c, preferences.getInt("points", 0) + " P", 823, 77, 29, accent, true); button(c, "상점으로", 1050, 37, 190, 64, () -> screen = "shop");
            p.setColor(-1); c.drawBitmap(gardenBackground, null, new RectF(40, 145, 780, 598), p);
            // Each slot stores an item index under "garden_slot_N", and -1 means the slot is
            // empty.
            for (int slot = 0; slot < 3; slot++) { int item = preferences.getInt("garden_slot_" + slot, -1); if (item >= 0) gardenImage(c, gardenItems[item], 83 + slot * 224, 357, 206, 216); }
            String[] placeLabels = {"왼쪽에 놓기", "가운데 놓기", "오른쪽에 놓기"};
            // Place buttons exist only while something is chosen. In clear mode (-1) they are
            // relabelled, and the same Garden.place call receives -1.
            for (int slot = 0; slot < 3; slot++) { String label = gardenSelection == -1 ? new String[]{"왼쪽 비우기", "가운데 비우기", "오른쪽 비우기"}[slot] : placeLabels[slot]; final int position = slot; control(c, label, 40 + slot * 250, 612, 240, 66, gardenSelection != -2, () -> Garden.place(MainActivity.this, gardenSelection, position)); if (gardenSelection == -2) hot.remove(hot.size() - 1); }
            for (int item = 0; item < 3; item++) {
                float y = 145 + item * 143; boolean owned = Garden.owned(preferences, item); fill(c, 803, y, 1240, y + 132, gardenSelection == item ? 0xff29465b : 0xff132b3c);
                gardenImage(c, gardenItems[item], 811, y + 8, 116, 116); text(c, Garden.NAMES[item], 940, y + 36, 25, cream, true);
                // An item's button is active if the item is owned or can be afforded. Tapping
                // selects it, buying it first when it is not yet owned.
                boolean enabled = owned || preferences.getInt("points", 0) >= Garden.PRICES[item];
                String label = owned ? (gardenSelection == item ? "선택됨 · 자리 누르기" : "내 소품 · 선택") : Garden.PRICES[item] + " P · 구매";
                final int choice = item;
                control(c, label, 936, y + 53, 291, 65, enabled, () -> { if (Garden.owned(preferences, choice) || Garden.buy(MainActivity.this, choice)) gardenSelection = choice; });
                if (!enabled) hot.remove(hot.size() - 1);
            }
            button(c, "자리 비우기", 805, 589, 435, 62, () -> gardenSelection = -1);
            text(c, gardenSelection == -2 ? "오른쪽에서 마음에 드는 소품을 골라보세요" : gardenSelection == -1 ? "비울 자리의 버튼을 누르세요" : "‘" + Garden.NAMES[gardenSelection] + "’ 놓을 자리를 누르세요", 44, 707, 20, ice, false);
            text(c, "한 판 완료 +100 P · 자동 저장", 807, 696, 20, muted, false);
        }

        /**
         * Fits the bitmap inside the box without distorting it, centred horizontally and resting
         * on the bottom edge. A 200x100 image in a 206x216 box gets scale min(1.03, 2.16) = 1.03.
         */
        private void gardenImage(Canvas c, Bitmap b, float x, float y, float width, float height) { float scale = Math.min(width / b.getWidth(), height / b.getHeight()); float w = b.getWidth() * scale, h = b.getHeight() * scale; p.setColor(-1); c.drawBitmap(b, null, new RectF(x + (width - w) / 2, y + height - h, x + (width + w) / 2, y + height), p); }

        /**
         * The board takes the band between the 175-unit left panel and the 167-unit right rail.
         * The panels are painted after the board, so zoomed or panned tiles slide under them.
         * Lines at the top and bottom mark an active fever.
         */
        private void play(Canvas c){if(game==null){screen="home";return;}SharedPreferences pr=StarGame.prefs(MainActivity.this);if(pr.getBoolean("setting_4",false))fill(c,0,0,logicalWidth,720,0x66030510);boardRect.set(190,16,logicalWidth-181,704);if(game.feverLeft()>0){line(c,boardRect.left+14,10,boardRect.right-14,10,0xb184dcd8,2);line(c,boardRect.left+14,710,boardRect.right-14,710,0xb184dcd8,2);}board(c);fill(c,0,0,175,720,0xc2091528);fill(c,logicalWidth-167,0,logicalWidth,720,0xc2091528);line(c,175,27,175,693,0x354f7999,1);line(c,logicalWidth-167,27,logicalWidth-167,693,0x354f7999,1);
            // The ring's sweep is the share of tiles still on the board: 36 of 144 remaining draws
            // 90°.
            centerText(c,game.daily?"오늘의 별":(game.weekly?"주간 항해":(game.stage>0?"항로 "+String.format(Locale.ROOT,"%02d",game.stage):"자유 항해")),86,45,23,cream,true,151);centerText(c,game.difficultyName(),86,73,16,muted,false,151);ring(c,86,145,49,0xff273f59,3);p.setColor(ice);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(3);c.drawArc(37,96,135,194,-90,360f*game.board.remaining()/game.board.tiles.size(),false,p);p.setStyle(Paint.Style.FILL);centerText(c,String.valueOf(game.board.remaining()),86,154,37,cream,true,94);centerText(c,"남은 패",86,178,13,muted,false,94);centerText(c,"SCORE",86,231,12,muted,false,151);centerText(c,String.valueOf(game.score),86,268,30,cream,true,151);
            line(c,28,290,145,290,0x40536d89,1);constellation(c,25,310,123,pr.getInt("chart",0),game.starCharge);centerText(c,"별빛  "+game.starCharge+" / 8",86,420,18,accent,true,151);centerText(c,"별자리 "+game.constellations+"개",86,449,16,muted,false,151);
            // The three goal stars light for a win, no hints used, and elapsed time within
            // targetMs(). A timed message replaces the default tip until messageUntil.
            centerText(c,"남은 시간",86,490,15,muted,false,151);centerText(c,time(Math.max(0,game.difficulty.totalSeconds*1000L-game.elapsed)),86,528,28,cream,true,151);goal(c,"완주",game.won,29,574);goal(c,"무힌트",game.hintsUsed==0,29,608);goal(c,time(game.targetMs())+" 이내",game.elapsed<=game.targetMs(),29,642);centerText(c,SystemClock.uptimeMillis()<game.messageUntil?game.message:"종류를 바꾸면 +2",86,694,14,ice,false,151);
            // During a fever the bar shows feverLeft out of 8 s. Otherwise it drains over the 8 s
            // after the last match: 2 s after a match it reads 0.75, which is 79.5 of its 106
            // units.
            centerText(c,game.feverLeft()>0?"유성 흐름 ×2":"연속 맞춤",logicalWidth-84,49,18,game.feverLeft()>0?ice:muted,true,151);centerText(c,String.format(Locale.ROOT,"%02d",game.liveCombo()),logicalWidth-84,111,52,game.feverLeft()>0?ice:cream,false,151);float fever=game.feverLeft()>0?(float)game.feverLeft()/8000:Math.max(0,1-(game.elapsed-game.lastMatchAt)/8000f);line(c,logicalWidth-137,136,logicalWidth-31,136,0xff2e465f,3);line(c,logicalWidth-137,136,logicalWidth-137+fever*106,136,game.feverLeft()>0?ice:accent,3);
            // Hint and shuffle save right after they change the board. Zoom toggles between 1 and
            // 1.45 and recentres the pan.
            rail(c,0,"힌트 "+game.hintsLeft,182,()->{game.hint();game.save(MainActivity.this);});rail(c,1,"섞기 "+game.shufflesLeft,262,()->{game.shuffle();game.save(MainActivity.this);});rail(c,5,game.guideActive?"구분 적용":"패 구분",342,()->{game.paused=true;screen="items";game.save(MainActivity.this);});rail(c,3,zoom>1?"축소":"확대",422,()->{zoom=zoom>1?1f:1.45f;panX=0;panY=0;});rail(c,2,"잠시 쉬기",522,()->{game.paused=true;screen="pause";game.save(MainActivity.this);});rail(c,4,"홈으로",612,()->{game.save(MainActivity.this);screen="home";});
            // On any overlay screen the board and rail regions are cleared, so only the overlay's
            // own buttons respond. Overlays are shifted by menuInset like the menus, matching the
            // inset onTouchEvent subtracts for these screens.
            if(!screen.equals("game"))hot.clear();c.save();c.translate(menuInset,0);if(screen.equals("pause")){fill(c,-menuInset,0,menuInset+1280,720,0xef091426);constellation(c,96,215,371,pr.getInt("chart",0),8);text(c,"잠깐, 숨을 고르는 시간",594,263,37,cream,true);text(c,game.name(),597,312,23,muted,false);text(c,"지금의 판과 기록은 그대로 남아 있어요",597,353,21,muted,false);primaryButton(c,"이어서 항해  →",594,413,534,76,()->{game.paused=false;screen="game";lastTime=SystemClock.uptimeMillis();});button(c,"저장하고 홈으로",594,510,534,64,()->{game.save(MainActivity.this);screen="home";});}if(screen.equals("result"))result(c);if(screen.equals("timeout")){fill(c,-menuInset,0,menuInset+1280,720,0xf2091426);ring(c,294,334,132,0x405d849c,1);star(c,294,334,53,muted);text(c,"시간이 다 되었어요",562,252,39,cream,true);text(c,"같은 판에 다시 도전하거나",565,313,23,muted,false);text(c,"같은 판에 다시 도전해 보세요",565,353,23,muted,false);primaryButton(c,"같은 판 재도전",562,411,589,72,()->replay());button(c,"홈으로",562,506,589,68,()->screen="home");}if(screen.equals("items"))shop(c,true);c.restore();}
        /**
         * One goal row: a star that turns gold when `done` is true, followed by its label.
         */
        private void goal(Canvas c,String label,boolean done,float x,float y){star(c,x+5,y-5,6,done?accent:0xff42607e);text(c,label,x+21,y,16,done?cream:muted,false);}
        /**
         * Reusing the seed, mode and day rebuilds the same board from the start.
         */
        private void replay(){String day=game.dailyKey;game=new StarGame(game.difficulty,game.seed,game.stage,game.daily,game.weekly);game.dailyKey=day;game.save(MainActivity.this);screen="game";lastTime=SystemClock.uptimeMillis();resetBoard();}
        /**
         * Daily, weekly and stage-60 results end the run and only offer home. Otherwise the
         * primary button starts the next stage at its own difficulty, or a new free board at the
         * same difficulty.
         */
        private void result(Canvas c){boolean end=game.daily||game.weekly||game.stage>=60;fill(c,-menuInset,0,menuInset+1280,720,0xfa081427);text(c,"VOYAGE COMPLETE",65,78,14,ice,false);text(c,game.daily?"오늘의 별을 밝혔어요":(game.weekly?"이번 주 항해 완료":(game.stage>=60?"모든 성해를 건넜어요":"한 걸음 더, 별에 가까이")),62,139,42,cream,true);text(c,game.name(),65,184,23,muted,false);ring(c,285,385,135,0x405d849c,1);ring(c,285,385,155,0x205d849c,1);constellation(c,156,304,258,StarGame.prefs(MainActivity.this).getInt("chart",0),8);for(int i=0;i<3;i++)star(c,225+i*61,571,19,i<game.stars()?accent:0xff35516e);centerText(c,"별자리 "+game.constellations+"개를 남겼습니다",285,627,22,cream,true);text(c,String.valueOf(game.score),551,302,65,cream,false);text(c,"SCORE",555,334,14,muted,false);text(c,time(game.elapsed),972,298,43,cream,false);text(c,"완료 시간",974,334,17,muted,false);line(c,551,366,1206,366,0x5067829a,1);goal(c,"항로 완주",true,557,410);goal(c,"힌트 없이",game.hintsUsed==0,758,410);goal(c,time(game.targetMs())+" 이내",game.elapsed<=game.targetMs(),979,410);text(c,"최고 "+game.bestCombo+"콤보  ·  유성 흐름 "+game.feverCount+"회",555,463,22,ice,true);text(c,"완료 보상 +100 P",555,507,24,accent,true);String label=end?"완료 · 홈으로":(game.stage>0?"다음 항로  →":"새 자유 대국  →");primaryButton(c,label,551,552,317,72,()->{if(end)screen="home";else if(game.stage>0)start(game.stage+1,journeyDifficulty(game.stage+1),false,false);else start(0,game.difficulty,false,false);});button(c,"같은 판 다시 하기",889,552,317,72,()->replay());if(!end){button(c,"홈으로",1007,647,199,46,()->screen="home");}else text(c,game.daily?"내일 새로운 별이 열립니다":(game.weekly?"다음 월요일 새로운 항해가 열립니다":"60개 항로 완주"),555,677,19,muted,false);}

        /**
         * Draws one rail button with an icon chosen by `type` and its label. The zoom icon gains a
         * plus bar only at zoom 1. The label is centred vertically using ascent and descent, and
         * the whole 137x66 box is one hit region.
         */
        private void rail(Canvas c,int type,String label,float y,Runnable action){float x=logicalWidth-153;p.setColor(0xcc142a43);c.drawRoundRect(x,y,x+137,y+66,7,7,p);float ix=x+26,iy=y+33;p.setColor(ice);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(1.8f);if(type==0){c.drawCircle(ix,iy-3,9,p);c.drawLine(ix-5,iy+11,ix+5,iy+11,p);}else if(type==1){c.drawLine(ix-10,iy-8,ix+10,iy+8,p);c.drawLine(ix-10,iy+8,ix+10,iy-8,p);c.drawLine(ix+5,iy-8,ix+10,iy-8,p);c.drawLine(ix+10,iy-8,ix+10,iy-3,p);}else if(type==2){c.drawLine(ix-5,iy-10,ix-5,iy+10,p);c.drawLine(ix+5,iy-10,ix+5,iy+10,p);}else if(type==3){c.drawCircle(ix-2,iy-2,9,p);c.drawLine(ix+5,iy+5,ix+12,iy+12,p);c.drawLine(ix-6,iy-2,ix+2,iy-2,p);if(zoom==1)c.drawLine(ix-2,iy-6,ix-2,iy+2,p);}else if(type==5){c.drawOval(ix-12,iy-7,ix+12,iy+7,p);c.drawCircle(ix,iy,3,p);}else{c.drawLine(ix+10,iy,ix-10,iy,p);c.drawLine(ix-10,iy,ix-3,iy-7,p);c.drawLine(ix-10,iy,ix-3,iy+7,p);}p.setStyle(Paint.Style.FILL);p.setColor(cream);p.setTextAlign(Paint.Align.LEFT);p.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));textSize(label,18,85);c.drawText(label,x+49,iy-(p.ascent()+p.descent())/2,p);hot.add(new Hot(x,y,137,66,action));}
        /**
         * Sorts by layer, then by x+y, then by x, so higher and lower-right tiles paint later and
         * cover the ones behind. Positions are in tile-width units (x*0.5 - z*0.12, y*0.66 -
         * z*0.16). After a relocation, removed tiles leave the bounds so the remaining board
         * refits; otherwise they stay in, keeping the board still as tiles clear. The fitted scale
         * is capped at 112, then large-tile mode multiplies it by 1.35 and zoom applies. Pan is
         * clamped to half the overflow plus a 30-unit margin. Boxes are added in paint order so
         * tileAt can scan backwards for the topmost tile.
         */
        private void board(Canvas c){List<Tile>list=new ArrayList<>(game.board.tiles);list.sort(Comparator.comparingInt((Tile t)->t.z).thenComparingInt(t->t.x+t.y).thenComparingInt(t->t.x));float minx=Float.MAX_VALUE,maxx=-Float.MAX_VALUE,miny=Float.MAX_VALUE,maxy=-Float.MAX_VALUE;for(Tile t:list){if(game.relocated&&t.removed&&!game.won)continue;float x=t.x*.5f-t.z*.12f,y=t.y*.66f-t.z*.16f;minx=Math.min(minx,x);maxx=Math.max(maxx,x+1.07f);miny=Math.min(miny,y);maxy=Math.max(maxy,y+1.43f);}if(minx==Float.MAX_VALUE)return;float scale=Math.min(112,Math.min((boardRect.width()-40)/(maxx-minx),(boardRect.height()-50)/(maxy-miny)));if(StarGame.prefs(MainActivity.this).getBoolean("setting_6",false))scale*=1.35f;scale*=zoom;float tw=scale,th=tw*1.32f;float maxPanX=Math.max(0,((maxx-minx)*tw-boardRect.width())/2+30),maxPanY=Math.max(0,((maxy-miny)*tw-boardRect.height())/2+30);panX=Math.max(-maxPanX,Math.min(maxPanX,panX));panY=Math.max(-maxPanY,Math.min(maxPanY,panY));float ox=boardRect.centerX()-(minx+maxx)*tw/2+panX,oy=boardRect.centerY()-(miny+maxy)*tw/2+panY;c.save();c.clipRect(boardRect);long now=SystemClock.uptimeMillis();for(Tile t:list){if(t.removed)continue;float x=ox+(t.x*.5f-t.z*.12f)*tw,y=oy+(t.y*.66f-t.z*.16f)*tw;boolean free=game.board.isFree(t),selected=game.selected==t.id||game.selectedSecond==t.id,hint=now<game.hintUntil&&(t.id==game.hintA||t.id==game.hintB);if(selected)y-=th*.065f;drawTile(c,x,y,tw,th,t.face,game.guideActive&&!free,selected,hint,game.guideActive&&free);tileBoxes.add(new TileBox(t,x,y,tw,th));}
            // Bursts expire after 480 ms even when reduced animation skips drawing them. Each
            // burst links the two tile centres and flings the pair in opposite directions.
            bursts.removeIf(b->now-b.started>=480);if(screen.equals("game")&&!StarGame.prefs(MainActivity.this).getBoolean("setting_5",false)) for(Burst b:bursts){float u=Math.min(1,(now-b.started)/480f);p.setColor(accent);p.setAlpha((int)(210*(1-u)));p.setStrokeWidth(2.5f);c.drawLine(b.a.x+b.a.w/2,b.a.y+b.a.h/2,b.b.x+b.b.w/2,b.b.y+b.b.h/2,p);p.setAlpha(255);drawMatchedTile(c,b.a.x,b.a.y,b.a.w,b.a.h,b.a.face,-1,u);drawMatchedTile(c,b.b.x,b.b.y,b.b.w,b.b.h,b.b.face,1,u);}c.restore();}
        /**
         * `u` runs from 0 to 1 over the burst. The tile pops up to 14% larger in the first 35%,
         * then shrinks and fades once `u` passes 0.22. At u = 0.61, settle is 0.5, so scale = 1 -
         * 0.8*0.25 = 0.8 and alpha is about 127. A ring and eight sparkles expand and fade after u
         * = 0.12.
         */
        private void drawMatchedTile(Canvas c,float x,float y,float w,float h,int face,int direction,float u){float settle=Math.max(0,(u-.22f)/.78f),scale=1+(float)Math.sin(Math.min(1,u/.35f)*Math.PI)*.14f-settle*.80f*settle,cx=x+w/2,cy=y+h/2;c.saveLayerAlpha(boardRect.left,boardRect.top,boardRect.right,boardRect.bottom,(int)((1-settle)*255));c.translate(direction*w*.12f*u,-h*.28f*u);c.rotate(12*direction*u,cx,cy);c.scale(scale,scale,cx,cy);drawTile(c,x,y,w,h,face,false,false,false,false);p.setColor(0xffffedbd);p.setAlpha((int)(100*Math.sin(u*Math.PI)));c.drawRoundRect(x,y,x+w,y+h,w*.065f,w*.065f,p);c.restore();float ring=Math.max(0,(u-.12f)/.88f);p.setColor(0xffffe6a6);p.setAlpha((int)(220*(1-ring)));p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(2*(1-ring));c.drawCircle(cx,cy,w*(.35f+.55f*ring),p);p.setStyle(Paint.Style.FILL);for(int i=0;i<8;i++){double a=Math.PI*i/4+direction*.18;float d=w*(.30f+.80f*ring),px=cx+(float)Math.cos(a)*d,py=cy+(float)Math.sin(a)*d-h*.12f*ring,size=w*.065f*(1-ring);p.setColor(i%2==0?0xffffc766:0xfff9fff0);p.setAlpha((int)(255*(1-ring)));c.drawOval(px-size*.4f,py-size*1.6f,px+size*.4f,py+size*1.6f,p);c.drawOval(px-size*1.6f,py-size*.4f,px+size*1.6f,py+size*.4f,p);}p.setAlpha(255);}
        /**
         * The body bitmap is stretched so its 240x316 face area lands exactly on x..x+w, y..y+h.
         * That means it spans 288/240 of the width and 380/316 of the height, starting 16 units up
         * and to the left. Large faces (setting_3) shrink the inset from 3.5% to 1.2%.
         */
        private void drawTile(Canvas c,float x,float y,float w,float h,int face,boolean blocked,boolean selected,boolean hint,boolean free){p.setColor(-1);p.setAlpha(255);r.set(x-w*16f/240,y-16f*h/316f,x+w*272f/240,y+364f*h/316f);c.drawBitmap(tileBody,null,r,p);boolean highContrast=StarGame.prefs(MainActivity.this).getBoolean("setting_1",false);if(highContrast){p.setColor(0xffffffff);c.drawRoundRect(x+2,y+2,x+w-2,y+h-2,w*.065f,w*.065f,p);}float inset=StarGame.prefs(MainActivity.this).getBoolean("setting_3",false)?.012f:.035f;r.set(x+w*inset,y+h*inset,x+w*(1-inset),y+h*(1-inset));p.setColor(-1);c.drawBitmap(faces[face],null,r,p);
            // Blocked tiles are darkened, more strongly in high contrast. A selected or hinted
            // tile gets a 3-unit outline, and a free tile under the guide gets a thinner green
            // one.
            if(blocked){p.setColor(highContrast?0x750d1515:0x351e211e);c.drawRoundRect(x,y,x+w,y+h,w*.065f,w*.065f,p);}if(selected||hint||free){p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(selected||hint?3:1.8f);p.setColor(selected?0xffe3bd70:(hint?0xff71dce2:0xff80a893));c.drawRoundRect(x-1,y-1,x+w+1,y+h+1,w*.065f,w*.065f,p);p.setStyle(Paint.Style.FILL);}}
        /**
         * Indices 0–26 are the three numbered suits, each from 1 to 9; for example, face 12 is
         * "4통". Indices 27–41 read from `last`.
         */
        private String faceName(int face){if(face<9)return(face+1)+"만";if(face<18)return(face-8)+"통";if(face<27)return(face-17)+"삭";String[]last={"동풍","남풍","서풍","북풍","홍중","녹발","백판","매화","난초","국화","대나무","봄","여름","가을","겨울"};return last[face-27];}
        /**
         * Shared menu header: a back-to-home button, the title and a divider.
         */
        private void header(Canvas c,String t){button(c,"←",32,31,62,62,()->screen="home");text(c,"성해마작 / STARSEA",117,47,12,ice,false);text(c,t,114,91,32,cream,true);line(c,34,124,1245,124,0x404c7293,1);}
        private void button(Canvas c,String t,float x,float y,float w,float h,Runnable a){control(c,t,x,y,w,h,false,a);}private void primaryButton(Canvas c,String t,float x,float y,float w,float h,Runnable a){control(c,t,x,y,w,h,true,a);}
        /**
         * The `primary` flag doubles as the enabled look. Callers that disable a control remove
         * the hit region it just added. The label is shrunk to fit w-26.
         */
        private void control(Canvas c,String t,float x,float y,float w,float h,boolean primary,Runnable a){p.setColor(primary?accent:0xad122b44);c.drawRoundRect(x,y,x+w,y+h,8,8,p);p.setColor(primary?0xfffce5bd:0x706c93ad);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(1);c.drawRoundRect(x+.5f,y+.5f,x+w-.5f,y+h-.5f,8,8,p);p.setStyle(Paint.Style.FILL);p.setColor(primary?ink:cream);p.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));textSize(t,22,w-26);p.setTextAlign(Paint.Align.CENTER);c.drawText(t,x+w/2,y+h/2-(p.ascent()+p.descent())/2,p);hot.add(new Hot(x,y,w,h,a));}
        private void fill(Canvas c,float l,float t,float r2,float b,int color){p.setColor(color);c.drawRect(l,t,r2,b,p);}
        /**
         * The default width runs to 28 units short of the 1280-wide layout's right edge.
         */
        private void text(Canvas c,String s,float x,float y,float size,int color,boolean bold){text(c,s,x,y,size,color,bold,1280-x-28);}
        private void text(Canvas c,String s,float x,float y,float size,int color,boolean bold,float right){p.setColor(color);p.setTypeface(Typeface.create(bold?"sans-serif-medium":"sans-serif",Typeface.NORMAL));textSize(s,size,right);p.setTextAlign(Paint.Align.LEFT);c.drawText(s,x,y,p);}
        private void centerText(Canvas c,String s,float x,float y,float size,int color,boolean bold){centerText(c,s,x,y,size,color,bold,logicalWidth);}
        private void centerText(Canvas c,String s,float x,float y,float size,int color,boolean bold,float maxWidth){p.setColor(color);p.setTypeface(Typeface.create(bold?"sans-serif-medium":"sans-serif",Typeface.NORMAL));textSize(s,size,maxWidth);p.setTextAlign(Paint.Align.CENTER);c.drawText(s,x,y,p);}
        /**
         * Labels under 25 units grow by 4, and nothing goes below 18. Large text adds 3 more.
         * Sizes 14, 22 and 32 become 18, 26 and 32, and the result is then shrunk to fit maxWidth.
         */
        private void textSize(String text,float size,float maxWidth){
            p.setTextSize(Math.max(18,size<25?size+4:size)+(StarGame.prefs(MainActivity.this).getBoolean("setting_0",false)?3:0));
            float measured=p.measureText(text);if(measured>maxWidth)p.setTextSize(p.getTextSize()*maxWidth/measured);
        }
        /**
         * Minutes are not wrapped into hours: 754000 ms formats as "12:34".
         */
        private String time(long ms){return String.format(Locale.KOREA,"%02d:%02d",ms/60000,ms/1000%60);}
        /**
         * Only touches inside the board rectangle count, and boxes are scanned from the last
         * painted, so the tile on top wins.
         */
        private Tile tileAt(float x,float y){if(!boardRect.contains(x,y))return null;for(int i=tileBoxes.size()-1;i>=0;i--){TileBox b=tileBoxes.get(i);if(!b.tile.removed&&b.hit(x,y))return b.tile;}return null;}
        /**
         * Match sounds: COMPLETE on the winning pair, MATCH on other pairs. The 480 ms flash
         * matches the burst lifetime in board(). A tap that matches nothing plays SELECT or
         * INVALID, depending on the selection state.
         */
        private void afterTouch(int beforeRemaining,int firstId,int secondId){if(game.board.remaining()<beforeRemaining){sound.play(game.won?StarSound.COMPLETE:StarSound.MATCH);TileBox a=null,b=null;for(TileBox box:tileBoxes){if(box.tile.id==firstId)a=box;if(box.tile.id==secondId)b=box;}if(a!=null&&b!=null)bursts.add(new Burst(a,b));matchFlashUntil=SystemClock.uptimeMillis()+480;}else sound.play(game.selectedSecond<0&&(firstId<0||firstId==secondId||game.selected!=secondId)?StarSound.SELECT:StarSound.INVALID);finishMatch();}
        /**
         * All input is ignored during the winning flash. Menu screens subtract menuInset to match
         * onDraw's shift; the game and home screens are not shifted. A second finger landing
         * during play tries to match the two touched tiles as a pair.
         */
        @Override public boolean onTouchEvent(MotionEvent e){if(screen.equals("game")&&game!=null&&game.won)return true;float content=screen.equals("game")||screen.equals("home")?0:menuInset,x=e.getX()/sx-content,y=e.getY()/sy;int action=e.getActionMasked();if(action==MotionEvent.ACTION_DOWN){downPointer=e.getPointerId(0);dragX=downX=x;dragY=downY=y;multiTouch=false;dragging=false;return true;}if(action==MotionEvent.ACTION_POINTER_DOWN){
                // The first finger's tile is found from its own pointer index. A failed pair plays
                // INVALID and still goes through finishMatch.
                if(!multiTouch&&e.getPointerCount()==2&&screen.equals("game")){multiTouch=true;int first=e.findPointerIndex(downPointer),second=e.getActionIndex();Tile a=first<0?null:tileAt(e.getX(first)/sx,e.getY(first)/sy),b=tileAt(e.getX(second)/sx,e.getY(second)/sy);int before=game.board.remaining();boolean matched=game.tapPair(a,b);if(matched)afterTouch(before,a.id,b.id);else{sound.play(StarSound.INVALID);finishMatch();}
                }else multiTouch=true;return true;}if(action==MotionEvent.ACTION_CANCEL){multiTouch=false;dragging=false;return true;}if(action==MotionEvent.ACTION_MOVE){if(multiTouch)return true;if(Math.hypot(x-downX,y-downY)>9)dragging=true;if(dragging&&screen.equals("game")&&boardRect.contains(downX,downY)&&(zoom>1||StarGame.prefs(MainActivity.this).getBoolean("setting_6",false))){panX+=x-dragX;panY+=y-dragY;invalidate();}dragX=x;dragY=y;return true;}if(action==MotionEvent.ACTION_UP){performClick();if(!dragging&&!multiTouch){for(int i=hot.size()-1;i>=0;i--){Hot h=hot.get(i);if(h.hit(downX,downY)&&h.hit(x,y)){sound.play(StarSound.CLICK);h.action.run();invalidate();return true;}}if(screen.equals("game")){Tile t=tileAt(x,y);int remaining=game.board.remaining(),first=game.selected;boolean matched=game.tap(t);
                    // A matched tap goes through afterTouch. A tap on a tile that did not match
                    // plays INVALID, and a tap on empty board plays nothing.
                    if(matched)afterTouch(remaining,first,t.id);else if(t!=null)sound.play(StarSound.INVALID);
                }}multiTouch=false;dragging=false;invalidate();}return true;}
        /**
         * TileBox copies a tile's drawn rectangle and face, so a burst can still animate the tile
         * after it is removed. Burst stamps its start time when it is created. Hot pairs a
         * rectangle with an action. Both hit tests include the edges.
         */
        @Override public boolean performClick(){super.performClick();return true;}final class TileBox{final Tile tile;final int face;final float x,y,w,h;TileBox(Tile t,float x,float y,float w,float h){tile=t;face=t.face;this.x=x;this.y=y;this.w=w;this.h=h;}boolean hit(float px,float py){return px>=x&&px<=x+w&&py>=y&&py<=y+h;}}final class Burst{final long started=SystemClock.uptimeMillis();final TileBox a,b;Burst(TileBox a,TileBox b){this.a=a;this.b=b;}}final class Hot{final float x,y,w,h;final Runnable action;Hot(float x,float y,float w,float h,Runnable a){this.x=x;this.y=y;this.w=w;this.h=h;action=a;}boolean hit(float px,float py){return px>=x&&px<=x+w&&py>=y&&py<=y+h;}}}
}
