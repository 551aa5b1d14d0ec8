package app.dialog;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameCanvas;
import unnamed.ImageBank;
import unnamed.MidiPlayer;
import unnamed.Painter;
import unnamed.TextFile;
import unnamed.Trig;

// Trang thai dung chung va cac ham ve phu (chi co thanh vien tinh)
public final class DialogScreen {
    // Nguoi noi
    public static final int SPEAKER_NOBITA = 1;
    public static final int SPEAKER_DORAEMON = 2;
    public static final int SPEAKER_DORAMI = 3;
    public static final int SPEAKER_SHIZUKA = 4;
    public static final int SPEAKER_GIAN = 5;
    public static final int SPEAKER_SUNEO = 6;
    public static final int SPEAKER_TRICK_TIME = 7;
    // Nguoi noi trong man trum (BossStage): Doraemon, Dorami, ten dau xo
    public static final int heroPortrait = SPEAKER_DORAEMON;
    public static final int sisterPortrait = SPEAKER_DORAMI;
    public static final int villainPortrait = 8;
    private static final String[] SPEAKER_NAMES = {
        "", "Nobita:", "Doraemon:", "Dorami:", "Shizuka:", "Gian:", "Suneo:",
        "Tên trộm vượt thời gian:", "Tên đầu xỏ trộm cắp:"
    };

    // Kho anh
    public static ImageBank unitBank;
    public static ImageBank miscBank;
    public static ImageBank extraBank;
    public static ImageBank enemyBank;
    public static ImageBank gutBank;
    public static ImageBank dataBank;
    public static ImageBank attrBank;

    // Camera: toa do man hinh = toa do the gioi + (x, y)
    public static Rect bannerViewport = new Rect(0, 0, 128, 160);
    public static Rect fullViewport;
    // Gioi han cuon trai / phai
    public static int scrollMin;
    public static int scrollMax;
    // Do lech camera theo chieu doc
    public static int cameraShift;

    // Hop thoai
    public static String dialogText;
    public static boolean dialogClosed = true;
    public static boolean dialogDone = true;
    public static boolean scrolling;
    public static int speakerId;
    private static int textY;
    private static int scrollStart;

    // Danh sach chu cuon
    public static int listScroll;
    public static boolean listDrawn;

    // Chuyen canh va lam toi
    public static boolean fading;
    public static Image fadeImage;
    private static int fadeTick;
    private static int overlayTick = 9;

    // Tia lua va cu va cham
    private static int[] slotX = new int[8];
    private static int[] slotY = new int[8];
    private static int[] slotAge = new int[8];
    private static int nextSlot;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTicks;

    // Dong ho
    public static int elapsedSeconds;
    public static boolean timerStarted;
    private static long startTime;

    // Nhac: bai hien tai, tu dau la bai menu (ca khi chon "Khong" luc bat dau)
    private static String trackName = "1.1";
    private static MidiPlayer track;

    // Trang thai khac
    public static boolean loseShown;
    public static int moveKey;
    public static int lastIndex;
    public static boolean effectActive;
    public static boolean gadgetCardForced;
    public static boolean blocking;
    public static boolean loading;

    // Ham gia tri

    // a <= v <= b, khong ke thu tu hai bien
    public static boolean isBetween(int a, int b, int v) {
        // The order of a and b does not matter, so isBetween(5, 1, 3) is true.
        if (a <= b) {
            return a <= v && v <= b;
        }
        return b <= v && v <= a;
    }

    public static int clampValue(int min, int max, int v) {
        if (v < min) {
            return min;
        }
        if (v > max) {
            return max;
        }
        return v;
    }

    public static int clamp(int min, int max, int v) {
        return clampValue(min, max, v);
    }

    // Vuot max thi ve min, duoi min thi ve max
    public static int wrapValue(int min, int max, int v) {
        // This wraps to the opposite end, not modulo. wrapValue(0, 3, 4) gives 0 and wrapValue(0,
        // 3, -1) gives 3, but wrapStep(0, 3, 2, 5) also gives 0.
        if (v > max) {
            return min;
        }
        if (v < min) {
            return max;
        }
        return v;
    }

    public static int wrapStep(int min, int max, int v, int step) {
        return wrapValue(min, max, v + step);
    }

    // Hinh ke tiep trong day first..last, moi period tick
    public static int stepIndex(int first, int last, int cur, int period, int tick) {
        // A current frame outside the range restarts at first. The frame advances only on ticks
        // that are a multiple of period, so period must not be 0. With first 2, last 4, cur 4,
        // period 3 and tick 6, the result is 2.
        if (!isBetween(first, last, cur)) {
            return first;
        }
        if (tick % period == 0) {
            cur++;
        }
        return cur > last ? first : cur;
    }

    // Ngau nhien 1 trong n
    public static boolean oneIn(int n) {
        return GameCanvas.randomInt(1, n) == 1;
    }

    // O dung duoc: san (1) va san dan xuyen qua (4)
    public static boolean isFloorTile(int code) {
        return code == 1 || code == 4;
    }

    // Chu

    public static void drawOutlinedText(String text, int fill, int outline, int x, int y, int anchor) {
        Graphics g = GameCanvas.graphics;
        // The outline is drawn at the four one-pixel neighbours first, so the fill on top leaves
        // it showing only at the edges.
        g.setColor(outline);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(fill);
        g.drawString(text, x, y, anchor);
    }

    // Cat chu thanh dong cpl ky tu, moi dong 13 px, tu dong first
    public static void drawTextLines(String text, int cpl, int lines, int first, int x, int y, int color) {
        GameCanvas.graphics.setColor(color);
        // Line i covers characters i*cpl up to (i+1)*cpl. The loop stops at lines or at the end of
        // the text. With 30 characters and cpl 14, the lines hold 0-13, 14-27 and 28-29. The first
        // drawn line sits at y.
        for (int i = first; i < lines && i * cpl < text.length(); i++) {
            GameCanvas.graphics.drawString(text.substring(i * cpl, Math.min(text.length(), (i + 1) * cpl)),
                    x, y + (i - first) * 13, 20);
        }
    }

    // Chu go dan: ve ky tu start..end, dong cpl ky tu
    public static void drawWrappedText(String text, int cpl, int start, int end, int x, int y, int color) {
        GameCanvas.graphics.setColor(color);
        // end is exclusive. Each row draws at most cpl characters and moves down 13 px. With start
        // 0, end 20 and cpl 14, characters 0-13 go at y and 14-19 at y + 13.
        for (int i = start; i < end; i += cpl) {
            GameCanvas.graphics.drawString(text.substring(i, Math.min(end, i + cpl)), x, y + (i - start) / cpl * 13, 20);
        }
    }

    // Hop chu 10 dong, phim len/xuong cuon tung dong
    public static void drawList(TextFile file, int x, int y, int w, int h, int color) {
        // Each call moves the list one line, up or down.
        switch (GameCanvas.heldKey) {
            case -1:
            case 50:
                listScroll--;
                break;
            case -2:
            case 56:
                listScroll++;
                break;
            default:
                break;
        }
        // The clamp keeps the last page full of ten lines. With 25 lines listScroll stays in
        // 0..15, and with ten or fewer it stays at 0.
        listScroll = clampValue(0, Math.max(0, file.lineCount - 10), listScroll);
        Graphics g = GameCanvas.graphics;
        g.setColor(color);
        g.setClip(x, y, w, h);
        for (int i = 0; i < 10; i++) {
            g.drawString(file.getLine(listScroll + i), x, y + i * h / 10, 20);
        }
        // This restores the clip to the whole 128x160 screen.
        g.setClip(0, 0, 128, 160);
        listDrawn = true;
    }

    // Hop thoai

    // Bo qua khi con hop thoai dang mo; x, y khong dung (luon 10, 275)
    public static void openDialog(String text, int x, int y, int speaker) {
        // Non-empty text means a dialog is open. The new text is dropped, not queued. Closing sets
        // dialogText back to null.
        if (dialogText != null && dialogText.length() > 0) {
            return;
        }
        dialogText = text;
        dialogClosed = false;
        scrolling = false;
        // The text starts at the top of the 26 px box at y 125.
        textY = 125;
        speakerId = speaker;
    }

    // Nhu openDialog, BossStage cho dialogDone
    public static void showDialog(String text, int x, int y, int portrait) {
        openDialog(text, x, y, portrait);
        // This is set after openDialog, so dialogDone goes false even when the text was dropped
        // because another dialog was open.
        dialogDone = false;
    }

    // Ten nguoi noi, 2 dong 14 ky tu; FIRE/5 cuon mot dong hoac dong hop
    public static void drawDialog(String text, int color, int tick) {
        if (dialogClosed || text == null) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        // speakerId indexes SPEAKER_NAMES, so it must be 0..8. 0 shows an empty name.
        String name = SPEAKER_NAMES[speakerId];
        // The name tab is 15 px per character plus 10, capped at the screen width. "Gian:" gives
        // 85 px.
        drawHeaderBar(0, 101, name.length() * 15 < 128 ? name.length() * 15 + 10 : 128, 19);
        drawFooterBar();
        g.setColor(color);
        g.drawString(name, 10, 103, 20);
        // The line count rounds up, so 30 characters at 14 per line give 3 lines.
        int lines = text.length() / 14 + (text.length() % 14 == 0 ? 0 : 1);
        // Text is clipped to two 13 px rows.
        g.setClip(10, 125, 128, 26);
        drawTextLines(text, 14, lines, 0, 10, textY, color);
        switch (GameCanvas.heldKey) {
            case -5:
            case 53:
                // While text still runs below the box bottom at 151, FIRE scrolls instead of
                // closing. Three lines at textY 125 end at 164 and scroll. At textY 112 they end
                // at 151, so the next press closes.
                if (lines * 13 + textY > 125 + 26) {
                    // A press during an active scroll does not restart it.
                    if (!scrolling) {
                        scrolling = true;
                        scrollStart = textY;
                    }
                    break;
                }
                dialogClosed = true;
                dialogDone = true;
                dialogText = null;
                break;
            default:
                break;
        }
        if (scrolling) {
            // A whole line moves in one call, so the scroll ends on the frame it starts, and textY
            // drops by exactly 13 per press.
            textY -= 13;
            if (scrollStart - textY >= 13) {
                scrolling = false;
            }
        }
        g.setClip(0, 0, 128, 160);
        // Mui ten nhap nhay
        int dy = tick / 2 % 2 == 0 ? 0 : 2;
        g.setColor(color);
        g.fillTriangle(106, 140 + dy, 118, 140 + dy, 112, 146 + dy);
    }

    // The ten nguoi noi
    public static void drawHeaderBar(int x, int y, int w, int h) {
        Graphics g = GameCanvas.graphics;
        g.setColor(16769132);
        g.fillRect(x, y, w, h);
        g.setColor(16751874);
        g.drawRect(x, y, w - 1, h - 1);
    }

    // Khung chu hop thoai
    public static void drawFooterBar() {
        drawHeaderBar(0, 120, 128, 40);
    }

    // Kho anh

    // Tao cac kho dung chung con thieu
    public static void loadImages() {
        try {
            // Only null banks are created. An IOException in a constructor leaves that bank and
            // all later ones null.
            if (miscBank == null) {
                (miscBank = new ImageBank("misc", 52, 0)).load();
            }
            if (gutBank == null) {
                (gutBank = new ImageBank("gut", 1, 0)).load();
            }
            if (dataBank == null) {
                (dataBank = new ImageBank("data", 48, 0)).load();
            }
            if (attrBank == null) {
                (attrBank = new ImageBank("attr", 13, 0)).load();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Roi man choi: bo anh cua cac kho man choi
    public static void releaseAll() {
        if (extraBank != null) {
            extraBank.release();
        }
        if (enemyBank != null) {
            enemyBank.release();
        }
        // These two are released without a null check, so loadImages must have created them first.
        dataBank.release();
        attrBank.release();
    }

    // Camera va hieu ung

    public static void setScroll(int min, int max) {
        scrollMin = min;
        scrollMax = max;
    }

    // Cu va cham tai diem (toa do the gioi)
    public static void setShake(boolean on, int worldX, int worldY) {
        shakeX = worldX;
        shakeY = worldY;
        // The spark shows for 4 ticks and shrinks from radius 8 to 2.
        shakeTicks = on ? 4 : 0;
    }

    public static void updateShake() {
        if (shakeTicks > 0) {
            // World to screen: add the camera offset, then subtract the vertical shift.
            drawSpark(shakeX + bannerViewport.x, shakeY + bannerViewport.y - cameraShift, shakeTicks * 2);
            shakeTicks--;
        }
    }

    // Tia lua ngan tai (x, y) tren man hinh
    public static void addSlot(int x, int y) {
        // This is a ring of 8, so a ninth spark overwrites the oldest.
        slotX[nextSlot] = x;
        slotY[nextSlot] = y;
        slotAge[nextSlot] = 4;
        nextSlot = (nextSlot + 1) % slotAge.length;
    }

    public static void drawEffects() {
        for (int i = 0; i < slotAge.length; i++) {
            if (slotAge[i] > 0) {
                drawSpark(slotX[i], slotY[i], slotAge[i] * 2);
            }
        }
    }

    // Ve roi giam tuoi tia lua
    public static void ageSlots() {
        // Sparks are drawn before ageing, so a new one is seen at radius 8, 6, 4 and 2 over four
        // calls.
        drawEffects();
        for (int i = 0; i < slotAge.length; i++) {
            if (slotAge[i] > 0) {
                slotAge[i]--;
            }
        }
    }

    private static void drawSpark(int x, int y, int r) {
        Graphics g = GameCanvas.graphics;
        g.setColor(16771849);
        g.drawLine(x - r, y, x + r, y);
        g.drawLine(x, y - r, x, y + r);
        g.drawLine(x - r / 2, y - r / 2, x + r / 2, y + r / 2);
        g.drawLine(x - r / 2, y + r / 2, x + r / 2, y - r / 2);
    }

    // Chuyen canh

    // Bat dau man mo (9 khung hinh)
    public static void clearOverlay() {
        overlayTick = 0;
    }

    // Ve man mo: hai dai den thu dan ve tren/duoi
    public static void drawOverlay() {
        if (overlayTick < 9) {
            // Each bar shrinks from 80 px, which covers the screen together with the other, to 8
            // px at tick 8, then drawing stops. Tick 4 gives h = 44.
            int h = (9 - overlayTick) * 80 / 9;
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, 128, h);
            GameCanvas.graphics.fillRect(0, 160 - h, 128, h);
            overlayTick++;
        }
    }

    // Lop den trong suot; fading giu true den khi doi man
    public static void createFadeImage() {
        if (fadeImage == null) {
            // One 128x16 strip of half-alpha black is drawn ten times to cover the 160 px height.
            int[] argb = new int[128 * 16];
            for (int i = 0; i < argb.length; i++) {
                argb[i] = 0x80000000;
            }
            fadeImage = Image.createRGBImage(argb, 128, 16, true);
        }
        fading = true;
        fadeTick = 0;
    }

    public static void updateFade() {
        // This stops drawing after 9 calls even though fading stays true.
        if (fading && fadeImage != null && fadeTick < 9) {
            for (int y = 0; y < 160; y += 16) {
                GameCanvas.graphics.drawImage(fadeImage, 0, y, 20);
            }
            fadeTick++;
        }
    }

    // Dong ho va bo dem

    // So giay tu luc bat dau dem
    public static void updateElapsed() {
        long now = System.currentTimeMillis();
        // The first call starts the clock. elapsedSeconds counts from that call until timerStarted
        // is cleared.
        if (!timerStarted) {
            timerStarted = true;
            startTime = now;
        }
        elapsedSeconds = (int) ((now - startTime) / 1000);
    }

    public static void resetTimers() {
        // The count is zeroed only while the clock is stopped. A running clock is left alone.
        if (!timerStarted) {
            elapsedSeconds = 0;
        }
    }

    // Dem mot lan bat/ha dich
    public static void tick() {
        GameCanvas.tickCount++;
    }

    // Doi man: xoa bo dem va hieu ung
    public static void clearCounters() {
        GameCanvas.tickCount = 0;
        for (int i = 0; i < slotAge.length; i++) {
            slotAge[i] = 0;
        }
        shakeTicks = 0;
    }

    // Dau gotoScreen: bo trang thai rieng cua man cu (ca hop thoai dang mo)
    public static void resetScreenState() {
        dialogText = null;
        dialogClosed = true;
        dialogDone = true;
        fading = false;
        loading = false;
    }

    // HUD va ket thuc man

    // Mang va mau (10)
    public static void drawLifeBar(int lives, int hp) {
        Graphics g = GameCanvas.graphics;
        g.setColor(0);
        g.fillRect(0, 0, 60, 12);
        g.setColor(16711680);
        // hp is clamped to 0..10 at 4 px per point, so a full bar is 40 px. Lives show as one
        // digit capped at 9.
        g.fillRect(2, 3, clampValue(0, 10, hp) * 4, 5);
        g.setColor(16777215);
        g.drawString("x" + clampValue(0, 9, lives), 46, 0, 20);
    }

    // Man mat mang (tick 0..34)
    public static void drawLifeHud(int lives, int tick, int x, int y) {
        GameCanvas.fillScreen(0);
        drawOutlinedText("Mạng x" + lives, 16776010, 11419930, x, y, 20);
    }

    // Qua man: bang thang roi sang man ke tiep (22 -> 23, man trum)
    public static void showWin(int tick) {
        drawOutlinedText("Qua cửa!", 16776010, 11419930, 64, 80, 33);
        // The screen switches only after tick 30.
        if (tick > 30) {
            GameScreen.gotoScreen(GameScreen.currentScreen + 1);
        }
    }

    // Thua: 5/FIRE choi lai man nay, phim phai ve menu chinh
    public static void showLose(int tick) {
        drawOutlinedText("Thất bại!", 16776010, 11419930, 64, 70, 33);
        if (tick <= 20) {
            return;
        }
        drawOutlinedText("Ấn phím 5 để chơi lại", 16776010, 11419930, 64, 95, 33);
        drawOutlinedText("Trở về", 12182521, 24238, 123, 155, 40);
        // Keys are read only from the second call after tick 20. The first such call just sets
        // loseShown.
        if (loseShown) {
            switch (GameCanvas.heldKey) {
                case -5:
                case 53:
                    // Restarting clears the dialog and loading state, raises event 11, then resets
                    // the load flags and camera shift so the stage loads again.
                    resetScreenState();
                    GameScreen.handleEvent(11);
                    GameScreen.stageLoaded = false;
                    GameScreen.loadProgressTarget = 0;
                    GameScreen.loadProgress = 0;
                    cameraShift = 0;
                    loseShown = false;
                    return;
                case -7:
                    GameScreen.gotoScreen(2);
                    return;
                default:
                    break;
            }
        }
        loseShown = true;
    }

    // The bao boi, hien khi dang dung bao boi
    public static void drawGadgetCard(int gadget, int y) {
        if (!effectActive && !gadgetCardForced) {
            return;
        }
        drawHeaderBar(24, y, 80, 20);
        GameCanvas.graphics.setColor(1670146);
        GameCanvas.graphics.drawString("Bảo bối " + gadget, 64, y + 4, 17);
    }

    // Dau tam dung (phim trai)
    public static void drawPauseIcon() {
        Graphics g = GameCanvas.graphics;
        g.setColor(0);
        g.fillRect(3, 147, 9, 11);
        g.setColor(16777215);
        g.fillRect(5, 149, 2, 7);
        g.fillRect(8, 149, 2, 7);
    }

    // Man 21 khong co thanh trang thai rieng
    public static void drawStatusBar() {
    }

    // Mot khung fw x fh cua dai anh ngang
    public static void drawFrame(Image image, int x, int y, int fw, int fh, int frame, int anchor) {
        // Frames lie side by side, so frame 3 of 16 px frames starts at x 48.
        Painter.drawRegion(image, x, y, frame * fw, 0, fw, fh, anchor);
    }

    // Hinh quat tam (x, y)
    public static void fillArc(Graphics g, int x, int y, int w, int h, int start, int arc, int color) {
        g.setColor(color);
        // The arc's bounding box is centred on (x, y).
        g.fillArc(x - w / 2, y - h / 2, w, h, start, arc);
    }

    // Duong ngam theo goc (do, nguoc chieu kim dong ho)
    public static void drawAimLine(int x, int y, int angle, int len, int color) {
        GameCanvas.graphics.setColor(color);
        // Screen y grows downwards, so the sine term is subtracted.
        GameCanvas.graphics.drawLine(x, y, x + Trig.cos(angle, len), y - Trig.sin(angle, len));
    }

    // Nhac

    // Phat bai name lap lai
    public static void playTrack(String name) {
        trackName = name;
        // Dropping the player forces a new one for the new name.
        track = null;
        replayTrack();
    }

    // Phat lai bai hien tai (chi tao khi co am luong)
    public static void replayTrack() {
        // With volume 0 only the name is kept. A later call builds the player once volume is above
        // 0.
        if (GameCanvas.volume > 0 && trackName != null) {
            if (track == null) {
                track = new MidiPlayer(trackName);
            }
            GameCanvas.playLooped(track);
        }
    }
}
