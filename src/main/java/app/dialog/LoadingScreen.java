/*
 * Draws the screens that come before play, chosen by GameScreen.currentScreen: a logo intro
 * (drawLogo), a progress-bar loading screen, a sound on/off prompt, a title drop-in animation, and
 * the pause and exit screens. The static field state is shared by all of them. drawLogo ends its
 * intro by switching to screen 5 and setting state to -1. When loading reaches 120 it switches to
 * screen 4 and sets state to -100. runLoadStep reads state to choose between loading a stage and
 * handling a dialog key. Work on the loading screen is passed through loadTarget, loadIdle and a
 * LoadTask thread, and onExit releases resources based on GameScreen.previousScreen.
 */
package app.dialog;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.Debug;
import unnamed.GameCanvas;
import unnamed.ImageBank;
import unnamed.Layout;
import unnamed.LoadTask;

// Quan ly man hinh tai
public final class LoadingScreen {
    // Tham chieu manh man hinh game chinh
    private static GameScreen gameRef;
    // Mien xu ly du lieu hinh anh tren man hinh
    private static ImageBank resourceLoader = null;

    // Anh am thanh
    private Image soundPic;
    // Bien frame
    private int frame = 0;
    // Bien trang thai
    private int phase = 0;

    // Tinh trang man hinh tai
    public static int state = 0;
    private static int pendingCount = 0;

    /**
     * Frame counter for the title animation in paintScreen's fall-through path, incremented once
     * at the end of every such paint.
     */
    protected int tick = 0;
    private static int tickCounter = 0;
    private int[] dotDelays = new int[] { 0, 1, 2, 2, 0, 1 };
    /**
     * Picks the title branch: 0 plays the drop-in animation, 1 draws the final pose and switches
     * to screen 2.
     */
    protected int subState = 0;

    // Ma tien trinh tai qui dinh
    private static int loadTarget = 0;
    /**
     * False from startLoadThread until stopLoadThread; while false, updateLoading stalls on any
     * odd loadPercent.
     */
    private static boolean loadIdle = true;
    /**
     * Replaced on each startLoadThread call and cleared by stopLoadThread.
     */
    private static LoadTask loadThread;

    /**
     * Loading progress, advanced by 5 in updateLoading; it runs past 100 up to at least 120, while
     * the bar clamps its width to 1..100.
     */
    private static int loadPercent = 0;
    /**
     * Logo images are loaded lazily by drawLogo and set to null once the intro hands over to
     * screen 5.
     */
    private static Image logoFront;
    private static Image logoBack;
    /**
     * Drawn one per row by drawExitScreen starting at y 41, 18 pixels apart; only the middle row
     * ("Quit game?") has text.
     */
    private static String[] messages = new String[] { "", "Thoát trò chơi?", "" };
    /**
     * Loaded once, on the first call to drawExitScreen.
     */
    private static Image backdrop;

    /**
     * Stores the game screen in a static field, so the static methods and every instance use the
     * most recently passed reference.
     */
    public LoadingScreen(GameScreen ref) {
        int[] shadeColors = new int[] { 5898289, 2293861, 1835040, 4259920 };
        int[] lightColors = new int[] { 5374004, 2424927, 2293796, 4259913 };
        int[] barColors = new int[] { 360449, 360451, 372755, 340019, 340023, 340031, 602367, 1048575 };
        int[] glowColors = new int[] { 3801145, 3932220, 5111869, 2752585, 2490440 };
        gameRef = ref;
    }

    /**
     * Only acts when the current screen is 5. It loads the shared "load" bank and sets phase to 1
     * and frame to 22, so paintScreen goes straight to the progress bar. loadPercent starts at -1;
     * because -1 % 2 is -1 in Java, the first progress step starts no thread and only moves it to
     * 4.
     */
    public final void startLoad() {
        switch (GameScreen.currentScreen) {
            case 5: {
                this.frame = 0;
                this.phase = 1;
                try {
                    resourceLoader = new ImageBank("load", 6, 5);
                    resourceLoader.load();
                } catch (Exception ignored) {
                }
                this.frame = 22;
                loadPercent = -1;
                return;
            }

            default: {
            }
        }
    }

    /**
     * Dispatches on the current screen. Screen 4 is the sound prompt, 5 the loader and 5000 the
     * level select. Screen 0 draws the start hint and, like screen 1, breaks out to the shared
     * title animation below. The default label sits among the cases but still matches only
     * unlisted screens, which draw nothing.
     */
    public final void paintScreen() {
        switch (GameScreen.currentScreen) {
            case 0: {
                gameRef.drawStartHint();
                break;
            }

            case 1: {
                break;
            }

            default: {
                return;
            }

            case 4: {
                Graphics g = GameCanvas.graphics;
                LoadingScreen screen = this;
                GameCanvas.fillScreen(0);
                // Key -7 turns sound off (volume 0). Keys -6, -5 and 53 (Canvas.KEY_NUM5) set
                // volume to 100 and start track "1.1". Both go to screen 1, but the prompt is
                // still drawn for the rest of this frame.
                switch (GameCanvas.heldKey) {
                    case -7: {
                        GameCanvas.volume = 0;
                        GameScreen.gotoScreen(1);
                        DialogScreen.clearOverlay();
                        break;
                    }

                    case -6:
                    case -5:
                    case 53: {
                        GameCanvas.volume = 100;
                        GameScreen.gotoScreen(1);
                        DialogScreen.clearOverlay();
                        DialogScreen.playTrack("1.1");
                    }
                }

                // Loads only image 7 from an 8-image bank and releases the bank right away; onExit
                // from screen 4 drops the image, so it is reloaded on each visit.
                if (screen.soundPic == null) {
                    try {
                        ImageBank bank = new ImageBank("load", 8, 0);
                        bank.load();
                        screen.soundPic = bank.getImage(7);
                        bank.release();
                        System.gc();
                    } catch (Exception e) {
                        System.out.println("err @ create sound pic : " + e.getMessage());
                    }
                }

                // Anchor 3 is HCENTER|VCENTER, and 17 below is HCENTER|TOP, so everything is
                // centred on x 64 of the 128-wide screen.
                g.drawImage(screen.soundPic, 64, 74, 3);
                g.setColor(16777215);
                g.drawString("Âm thanh?", 64, 85, 17);
                GameScreen.drawTopText("Có", 16777215);
                GameScreen.drawBottomText("Không", 16777215);
                return;
            }

            case 5: {
                Graphics g = GameCanvas.graphics;
                LoadingScreen screen = this;
                GameCanvas.fillScreen(0);
                // A negative frame gives blank frames, counting up to zero before anything is
                // drawn.
                if (screen.frame < 0) {
                    ++screen.frame;
                    return;
                }

                // Phase 0 shows images 3 and 4 of the load bank; frame counts from 0, so after 37
                // paints it passes 36 and the screen switches to the progress bar.
                if (screen.phase == 0) {
                    GameCanvas.fillScreen(0);
                    resourceLoader.select(3, (byte) -1);
                    g.drawImage(resourceLoader.image, 64, 70, 3);
                    g.drawImage(resourceLoader.getImage(4), 64, 85, 3);
                    ++screen.frame;
                    if (screen.frame > 36) {
                        screen.frame = 0;
                        screen.phase = 1;
                    }
                } else {
                    // Ve thanh tien trinh
                    GameCanvas.graphics.setColor(598825);
                    // The track is 100 pixels wide starting at x 14, so loadPercent maps
                    // one-to-one to pixels inside the 102-wide border at x 13.
                    GameCanvas.graphics.fillRect(14, 120, 100, 4);

                    GameCanvas.graphics.setColor(281460);
                    GameCanvas.graphics.drawRect(13, 119, 102, 6);

                    GameCanvas.graphics.setColor(3066306);
                    // Clamps the fill width to the 1..100 range. For example, loadPercent -1 or 0
                    // draws 1 pixel, 57 draws 57, and 124 draws the full 100.
                    int percent = loadPercent <= 0 ? 1 : loadPercent;
                    percent = percent > 100 ? 100 : percent;
                    GameCanvas.graphics.fillRect(14, 120, percent, 5);

                    GameCanvas.graphics.setColor(1278093);
                    GameCanvas.graphics.fillRect(14, 123, percent, 2);

                    updateLoading();
                }

                return;
            }

            case 5000: {
                gameRef.drawLevelSelect();
                return;
            }
        }

        // Shared title path for screens 0 and 1: green background, then the animation picked by
        // subState.
        LoadingScreen screen = this;
        GameCanvas.fillScreen(1239842);
        GameCanvas.graphics.setColor(0);

        // On even ticks each dotDelays value steps once through DialogScreen.wrapStep(0, 2, value,
        // 1). On odd ticks the loop breaks on its first pass, so no value changes.
        for (int i = 0; i < screen.dotDelays.length; ++i) {
            if (screen.tick % 2 == 1) {
                break;
            }

            screen.dotDelays[i] = DialogScreen.wrapStep(0, 2, screen.dotDelays[i], 1);
        }

        switch (screen.subState) {
            case 0: {
                if (screen.tick == 12) {
                    DialogScreen.fadeImage = null;
                }

                // The first drop stage moves 14 pixels per tick: tick 13 gives y = -45 + 14 - 10 =
                // -41, and tick 16 gives 1.
                if (DialogScreen.isBetween(13, 16, screen.tick)) {
                    GameCanvas.drawImageTransformed(DialogScreen.unitBank.getImage(2), 64,
                            -45 + (screen.tick - 12) * 14 - 15 + 5, 17, 0);
                }

                // A small settle of 3 pixels per tick: tick 17 gives y -7, and tick 20 gives 2.
                if (DialogScreen.isBetween(17, 20, screen.tick)) {
                    GameCanvas.drawImageTransformed(DialogScreen.unitBank.getImage(2), 64,
                            (screen.tick - 16) * 3 - 15 + 5, 17, 0);
                }

                // Because shift binds looser than subtraction, this is (tick - 20) * 4. Tick 21
                // gives y 6 and tick 24 gives -6, so the image rises back toward its rest position
                // of 0.
                if (DialogScreen.isBetween(21, 24, screen.tick)) {
                    GameCanvas.drawImageTransformed(DialogScreen.unitBank.getImage(2), 64,
                            20 - (screen.tick - 20 << 2) - 15 + 5, 17, 0);
                }

                // From tick 25 on, the image stays fixed at y 0.
                if (screen.tick > 24) {
                    GameCanvas.drawImageTransformed(DialogScreen.unitBank.getImage(2), 64, 0, 17, 0);
                }

                // Image 4 first appears at y 44, then in the next block at y 37. It is hidden in
                // any tick that neither block covers, which gives a short pop before it settles.
                if (DialogScreen.isBetween(24, 25, screen.tick)) {
                    GameCanvas.drawImageTransformed(DialogScreen.unitBank.getImage(4), 64, 44, 17, 0);
                }

                if (screen.tick > 29 || DialogScreen.isBetween(26, 27, screen.tick)) {
                    GameCanvas.drawImageTransformed(DialogScreen.unitBank.getImage(4), 64, 37, 17, 0);
                    GameCanvas.graphics.drawImage(DialogScreen.miscBank.getImage(51), 104, 52, 17);
                }

                GameCanvas.graphics.drawImage(DialogScreen.miscBank.getImage(47), 64, 150, 3);
                // While tick is in the range isBetween(0, 11, ...) accepts, it is snapped to 12;
                // the increment at the end then makes the next paint start the drop at 13.
                if (DialogScreen.isBetween(0, 11, screen.tick)) {
                    screen.tick = 12;
                }

                // The start hint is drawn only once the animation has settled.
                if (screen.tick > 29) {
                    gameRef.drawStartHint();
                }
                break;
            }

            case 1: {
                GameCanvas.drawImageTransformed(DialogScreen.unitBank.getImage(2), 64, 0, 17, 0);
                GameCanvas.drawImageTransformed(DialogScreen.unitBank.getImage(4), 64, 37, 17, 0);
                GameCanvas.graphics.drawImage(DialogScreen.miscBank.getImage(51), 104, 52, 17);
                GameScreen.gotoScreen(2);
            }
        }

        // This increment also runs on the paint that snapped tick to 12, and after subState 1 has
        // requested screen 2.
        ++screen.tick;
        DialogScreen.drawOverlay();
    }

    /**
     * Frees what the screen being left allocated. Leaving 4 drops soundPic. Leaving 5 releases the
     * load bank that startLoad created and calls System.gc().
     */
    public final void onExit() {
        switch (GameScreen.previousScreen) {
            case 4: {
                soundPic = null;
                return;
            }

            case 5: {
                resourceLoader.release();
                resourceLoader = null;
                System.gc();
            }

            default: {

            }
        }
    }

    // Man hinh tam dung
    public static void drawPaused() {
        // Fills the whole 128x160 screen, then centres the pause text on x 64.
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 128, 160);
        GameCanvas.graphics.setColor(16777215);
        GameCanvas.graphics.drawString("Đang tạm dừng trò chơi ...", 64, 74, 17);
        GameScreen.drawTopText("Tiếp tục ", 1048575);
    }

    /**
     * Synchronized on the class together with stopLoadThread and runLoadStep, so the target and
     * idle flag are not changed while a step is reading loadTarget. Each call starts a new thread
     * and overwrites the previous loadThread reference.
     */
    private static synchronized void startLoadThread(int target) {
        loadTarget = target;
        loadIdle = false;
        loadThread = new LoadTask();
        new Thread(loadThread).start();
    }

    // Dung tai tien trinh tai
    public static synchronized void stopLoadThread() {
        // Setting loadIdle back to true is what lets updateLoading move past an odd loadPercent.
        loadIdle = true;
        loadTarget = -1;
        loadThread = null;
    }

    public static boolean isLoadIdle() {
        return loadIdle;
    }

    /**
     * While state is -1 or higher (the intro leaves -1), it runs gameRef.loadStage with the stored
     * target and only logs any exception. Once loading has finished and set state to -100, the
     * same target goes to GameScreen.handleDialogKey, whose exceptions are not caught here.
     */
    public static final synchronized void runLoadStep() {
        if (state >= -1) {
            try {
                gameRef.loadStage(loadTarget);
            } catch (Exception e) {
                System.out.println("loading err in loadByThread!!!" + e.getMessage());
            }
        } else {
            GameScreen.handleDialogKey(loadTarget);
        }

    }

    /**
     * Progress moves only on even blinkFrame values. An even loadPercent starts a load thread for
     * that value, and an odd one waits until loadIdle is true. Starting from -1, the values run 4,
     * 9, 14 and so on; threads start for 4, 14, ..., 124. At 124 the check sends the game to
     * screen 4 with state -100, and loadPercent still rises to 129.
     */
    private static void updateLoading() {
        if (GameScreen.blinkFrame % 2 == 0) {
            try {
                if (loadPercent % 2 == 0)
                    startLoadThread(loadPercent);
                else if (!loadIdle) {
                    return;
                }
            } catch (Exception e) {
                Debug.log("loading err:", e.getMessage());
            }
        }

        if (loadPercent >= 120) {
            GameScreen.gotoScreen(4);
            state = -100;
        }

        if (GameScreen.blinkFrame % 2 == 0) {
            loadPercent += 5;
        }
    }

    /**
     * Flags.mode picks the intro style. Modes 1, 2 and 5 step through state 0, then 10 (blinkFrame
     * set to Layout.rowHeight), then 1 (count blinkFrame down below zero), then 20 (one static
     * frame), then 2 (hold). Every finished mode nulls the logos, goes to screen 5 and sets state
     * to -1.
     */
    public static void drawLogo() {
        try {
            switch (Flags.mode) {
                case 1: {
                    if (logoFront == null) {
                        ImageBank bank = new ImageBank("logo", 0, 0);
                        logoFront = bank.getImage();
                        logoBack = bank.getImage();
                        bank.load();
                    }

                    GameCanvas.fillScreen(16777215);
                    GameCanvas.drawClippedImage(logoFront, 24, 19, 0, 0, 79, 52);
                    GameCanvas.drawClippedImage(logoFront, 6, 90, 79, 0, 47, 52);
                    switch (state) {
                        case 0: {
                            state = 10;
                            break;
                        }

                        case 1: {
                            // The logo slides in by 14 pixels per step; for example, blinkFrame 3,
                            // 2, 1, 0 gives x 102, 88, 74, 60.
                            GameCanvas.graphics.drawImage(logoBack, 60 + GameScreen.blinkFrame * 14, Layout.baseY, 20);
                            --GameScreen.blinkFrame;
                            if (GameScreen.blinkFrame < 0) {
                                state = 20;
                            }
                            break;
                        }

                        case 2: {
                            GameCanvas.graphics.drawImage(logoBack, 60, Layout.baseY, 20);
                            ++GameScreen.blinkTimer;
                            if (GameScreen.blinkTimer == 10) {
                                logoFront = null;
                                logoBack = null;
                                System.gc();
                                GameScreen.gotoScreen(5);
                                state = -1;
                            }
                            break;
                        }

                        case 10: {
                            GameScreen.blinkFrame = Layout.rowHeight;
                            state = 1;
                            break;
                        }

                        case 20: {
                            GameCanvas.graphics.drawImage(logoBack, 60, Layout.baseY, 20);
                            state = 2;
                        }
                    }
                    break;
                }

                case 2: {
                    if (logoFront == null) {
                        ImageBank bank = new ImageBank("logo", 0, 0);
                        logoFront = bank.getImage();
                        logoBack = bank.getImage();
                        bank.load();
                    }

                    GameCanvas.fillScreen(16777215);
                    GameCanvas.drawClippedImage(logoFront, 24, 19, 0, 0, 79, 52);
                    GameCanvas.drawClippedImage(logoFront, 6, 90, 79, 0, 47, 52);
                    switch (state) {
                        case 0: {
                            state = 10;
                            break;
                        }

                        case 1: {
                            // Drawing only on even blinkFrame makes the logo blink instead of
                            // slide.
                            if ((GameScreen.blinkFrame & 1) == 0) {
                                GameCanvas.graphics.drawImage(logoBack, 60, Layout.baseY, 20);
                            }

                            --GameScreen.blinkFrame;
                            if (GameScreen.blinkFrame < 0) {
                                state = 20;
                            }
                            break;
                        }

                        case 2: {
                            GameCanvas.graphics.drawImage(logoBack, 60, Layout.baseY, 20);
                            ++GameScreen.blinkTimer;
                            if (GameScreen.blinkTimer == 10) {
                                logoFront = null;
                                logoBack = null;
                                System.gc();
                                GameScreen.gotoScreen(5);
                                state = -1;
                            }
                            break;
                        }

                        case 10: {
                            GameScreen.blinkFrame = Layout.rowHeight;
                            state = 1;
                            break;
                        }

                        case 20: {
                            GameCanvas.graphics.drawImage(logoBack, 60, Layout.baseY, 20);
                            state = 2;
                        }
                    }
                    break;
                }

                // In this mode state is itself a frame counter. Below 10 the front logo shows, and
                // blinkFrame is reset when state reaches 4. The next rowHeight frames slide the
                // logo, then 5 hold frames follow. After that, blinkTimer, which this method only
                // increments, must reach 10. The trailing ++state turns the -1 set on hand-over
                // into 0.
                case 3: {
                    if (logoFront == null) {
                        ImageBank bank = new ImageBank("logo", 0, 0);
                        logoFront = bank.getImage();
                        logoBack = bank.getImage();
                        bank.load();
                    }

                    GameCanvas.fillScreen(16777215);
                    if (state < 10) {
                        GameCanvas.graphics.drawImage(logoFront, 64, 80, 3);
                    } else if (state < 10 + Layout.rowHeight) {
                        // At state 10, blinkFrame equals rowHeight, so x starts at 64 + 64 = 128
                        // and shrinks toward 64. For example, with rowHeight 8 and blinkFrame 4, x
                        // is 96.
                        GameCanvas.graphics.drawImage(logoBack,
                                64 + (GameScreen.blinkFrame << 6) / Layout.rowHeight, 80, 3);
                        --GameScreen.blinkFrame;
                    } else if (state < 10 + Layout.rowHeight + 5) {
                        GameCanvas.graphics.drawImage(logoBack, 64, 80, 3);
                    } else {
                        GameCanvas.graphics.drawImage(logoBack, 64, 80, 3);
                        ++GameScreen.blinkTimer;
                        if (GameScreen.blinkTimer == 10) {
                            logoFront = null;
                            logoBack = null;
                            System.gc();
                            GameScreen.gotoScreen(5);
                            state = -1;
                        }
                    }

                    ++state;
                    if (state == 4) {
                        GameScreen.blinkFrame = Layout.rowHeight;
                    }
                    break;
                }

                case 4: {
                    if (logoFront == null) {
                        ImageBank bank = new ImageBank("logo", 0, 0);
                        logoFront = bank.getImage();
                        logoBack = bank.getImage();
                        bank.load();
                    }

                    GameCanvas.fillScreen(16777215);
                    if (state < 10) {
                        GameCanvas.graphics.drawImage(logoFront, 64, 80, 3);
                    } else if (state < 10 + Layout.rowHeight) {
                        if (GameScreen.blinkFrame % 2 == 0) {
                            GameCanvas.graphics.drawImage(logoBack, 64, 80, 3);
                        }

                        --GameScreen.blinkFrame;
                    } else if (state < 10 + Layout.rowHeight + 5) {
                        GameCanvas.graphics.drawImage(logoBack, 64, 80, 3);
                    } else {
                        GameCanvas.graphics.drawImage(logoBack, 64, 80, 3);
                        ++GameScreen.blinkTimer;
                        if (GameScreen.blinkTimer == 10) {
                            logoFront = null;
                            logoBack = null;
                            System.gc();
                            GameScreen.gotoScreen(5);
                            state = -1;
                        }
                    }

                    ++state;
                    if (state == 4) {
                        GameScreen.blinkFrame = Layout.rowHeight;
                    }
                    break;
                }

                case 5: {
                    // This mode keeps only logoBack, so the load is guarded on logoBack instead of
                    // logoFront.
                    if (logoBack == null) {
                        ImageBank bank = new ImageBank("logo", 0, 0);
                        logoFront = bank.getImage();
                        logoBack = bank.getImage();
                        logoFront = null;
                        bank.load();
                    }

                    GameCanvas.fillScreen(16777215);
                    switch (state) {
                        case 0: {
                            state = 10;
                            break;
                        }

                        case 1: {
                            GameCanvas.graphics.drawImage(logoBack,
                                    64 + (GameScreen.blinkFrame << 6) / Layout.rowHeight, 80, 3);
                            --GameScreen.blinkFrame;
                            if (GameScreen.blinkFrame < 0) {
                                state = 20;
                            }
                            break;
                        }

                        case 2: {
                            GameCanvas.graphics.drawImage(logoBack, 64, 80, 3);
                            ++GameScreen.blinkTimer;
                            if (GameScreen.blinkTimer == 10) {
                                logoFront = null;
                                logoBack = null;
                                System.gc();
                                GameScreen.gotoScreen(5);
                                state = -1;
                            }
                            break;
                        }

                        case 10: {
                            GameScreen.blinkFrame = Layout.rowHeight;
                            state = 1;
                            break;
                        }

                        case 20: {
                            GameCanvas.graphics.drawImage(logoBack, 64, 80, 3);
                            state = 2;
                        }
                    }
                }
            }

            // Mode 0 skips the intro entirely. A mode outside 0 to 5 draws nothing and never
            // advances.
            if (Flags.mode == 0) {
                GameScreen.gotoScreen(5);
                state = -1;
            }

            return;
        } catch (Exception e) {
            System.out.println("Loading Err @ " + state);
            e.printStackTrace();
        }
    }

    /**
     * Draws the backdrop and message rows. Key -7 calls GameCanvas.requestExit, and key -6 calls
     * gameRef.logInfo with an empty string.
     */
    public static void drawExitScreen() {
        if (backdrop == null) {
            try {
                ImageBank bank = new ImageBank("g", 15, 0);
                bank.load();
                backdrop = bank.getImage(3);
            } catch (Exception ignored) {
            }
        }

        GameCanvas.graphics.drawImage(backdrop, 64, 80, 3);
        int y = 41;
        GameCanvas.graphics.setColor(16777215);
        for (int i = 0; i < messages.length; ++i) {
            GameCanvas.graphics.drawString(messages[i], 64, y, 17);
            y += 18;
        }

        switch (GameCanvas.heldKey) {
            case -7: {
                GameCanvas.requestExit();
                break;
            }

            case -6: {
                gameRef.logInfo("");
            }
        }

        GameScreen.drawTopText("", 16777215);
        GameScreen.drawBottomText("Thoát", 16777215);
    }
}
