/*
 * Runs the game's screen state machine. gotoScreen queues a screen id in nextScreen.
 * processTransition applies it: it tears down resources tied to the old screen, builds the new one
 * (stage scenes for 20-23 and the 220-2600 family) and starts the screen manager's load. paint,
 * called each frame, draws and reads keys for whichever id is in currentScreen. Much of the state
 * is static and shared, above all stateTick, a per-screen frame counter that menus also use to
 * ignore keys on entry and to delay actions. Stages needing activation are checked and recorded
 * through RMS record stores indexed by buildLevelData, and screen 5000 queues an ActivationTask.
 */
package app.dialog;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import unnamed.ColorSet;
import unnamed.GameCanvas;
import unnamed.ImageBank;
import unnamed.MidiPlayer;
import unnamed.TextFile;
import unnamed.Trig;

public final class GameScreen {
    /**
     * Created last in the constructor with a reference to this. processTransition calls its onExit
     * before and startLoad after each full screen change, and paint calls paintScreen near the end
     * of every frame.
     */
    private LoadingScreen screenManager;
    public static int currentScreen;
    /**
     * Screen id waiting to be applied; -1 means none. gotoScreen writes it, and processTransition
     * consumes it and sets it back to -1 before doing any work.
     */
    public static int nextScreen = -1;
    /**
     * Id of the screen the last transition left. It decides whether the memory-test blocks are
     * dropped (leaving 10) and whether all stage images are released (leaving an id in the 20-29
     * range).
     */
    static int previousScreen = -1;
    /**
     * Cycles 0 to 7 in drawStartHint; the start hint is drawn only for values 0 to 3, giving four
     * frames on and four off.
     */
    public static int blinkFrame;
    public static int blinkTimer;
    /**
     * Locked stage id, recorded by processTransition before it diverts to the activation screen
     * 5000.
     */
    static int pendingScreen = -1;
    private Hud hud;
    private ImageBank resourceStore;
    /**
     * Highest level-list row the player may enter: rows at or below it start their stage, others
     * show the not-started notice. Read from and written to bit slot 114, index 0, of the canvas
     * record.
     */
    public static int savedLevel;
    /**
     * Nine per-stage values loaded from bit slot 146, one index per entry; confirming a new game
     * zeroes and writes back all of them.
     */
    public static int[] levelUnlocks = new int[9];
    /**
     * When false, key -6 no longer opens the pause menu and the pause icon is hidden.
     */
    public static boolean pauseAllowed = true;
    /**
     * When false, processTransition only swaps the ids and re-arms this flag, skipping onExit,
     * resource release, scene setup and startLoad. gotoScreen always sets it true.
     */
    private static boolean transitionPending = true;
    private int helpSelection = 0;
    private int soundVolume;
    private boolean confirmActive;
    /**
     * Parallel per-star arrays for screen 35 and the end of the intro, allocated at 30 entries by
     * initStars. starAngle starts as a one-element array, so initStars tests starX to decide
     * whether to allocate.
     */
    private int[] starX;
    private int[] starY;
    private int[] starLength;
    private int[] starSize;
    private int[] starColor;
    private int[] starAngle;
    /**
     * Index of the next intro dialog line. Each openDialog call in paint advances it by one, and
     * step 24 switches to the typed intro text.
     */
    private int dialogStep;
    /**
     * Set when the intro dialog and typing finish or are skipped; the next frame of screen 31 then
     * moves to the level list.
     */
    private boolean introDone;
    /**
     * While true, screen 31 types out introText instead of showing dialog boxes.
     */
    private boolean introTyping;
    private String introText;
    private boolean exitAnimDone;
    /**
     * Only the array's length, 6, is read: it bounds levelCursor when the level list opens from
     * saved progress.
     */
    private int[] levelSlots;
    /**
     * Zero-based row on the level list. Entering stage 20 plus this value is allowed only when it
     * does not exceed savedLevel.
     */
    private int levelCursor;
    private static boolean continuePrompt = false;
    private static boolean newGamePrompt = false;
    /**
     * Frames the main-menu warning banner has been shown; the banner closes once this passes 20.
     */
    private int warnTicks;
    private boolean warnOpen;
    /**
     * Set when a locked row is chosen on the level list; the notice stays up until key 53 or -5.
     */
    private boolean notStarted;
    private String[] subMenuItems;
    /**
     * 0 until the first frame with the pause menu open has drawn the stage under it, then 1. While
     * it is 1 and the menu stays open, paint skips the per-screen drawing and only the pause layer
     * is drawn.
     */
    public static int pauseDrawn = 0;
    /**
     * Scene objects for the current stage, replaced by processTransition on entry and by
     * handleEvent on event 11; which one is used depends on the stage id.
     */
    private static StageScene stageScreen;
    private static TrainScene trainScreen;
    private static BossStage bossScreen;
    private boolean stageMusicStarted;
    /**
     * MIDP fonts with system face and plain style in small (8), medium (0) and large (16) sizes.
     * paint resets the canvas font to the small one at the start of every frame.
     */
    private static Font fontSmall = Font.getFont(0, 0, 8);
    private static Font fontMedium = Font.getFont(0, 0, 0);
    private static Font fontLarge = Font.getFont(0, 0, 16);
    /**
     * Height in pixels of the white bar on the font test screen 9; its keys never take it below 0.
     */
    private int heightTestValue;
    /**
     * 0 to 2, choosing the small, medium or large font in applyFont.
     */
    private int fontSizeIndex;
    private int countdownTicks;
    /**
     * Filled in loadStage from entries 2, 0, 1, 3 and 4 of the raw bank, in field order. Help page
     * 0 shows the action text, page 1 the help text and page 2 the more text.
     */
    private TextFile  helpTextStrings;
    private TextFile  infoTextStrings;
    private TextFile  actionTextStrings;
    private TextFile  moreTextStrings;
    private TextFile  gadgetTextStrings;
    /**
     * Pages of ten lines needed for the help text, rounded up in loadStage.
     */
    private int helpPageCount;
    private int helpLineCount;
    /**
     * One-based index of the highlighted main menu item, 1 to 6; row i is highlighted when i
     * equals this value minus 1.
     */
    private int mainMenuIndex;
    public static boolean stageLoaded = false;
    /**
     * Target in tens for loadProgress: drawLoadingBar advances loadProgress while loadProgress /
     * 10 is below it. gotoScreen resets both to 0.
     */
    public static int loadProgressTarget = 0;
    /**
     * Fill of the loading bar, 0 to 60. Stage screens start drawing their scene, restart music,
     * show the pause icon and accept the pause key only at 60.
     */
    public static int loadProgress = 0;
    /**
     * exitDialogOpen shows the quit confirmation on the main menu and in the pause layer.
     * exitConfirmed latches after key -7, so the exit screen is drawn on every later call.
     */
    private static boolean exitDialogOpen = false;
    private static boolean exitConfirmed = false;
    private String[] mainMenuItems;
    private String[] mainMenuItemsAll;
    public static boolean menuBlocked;
    /**
     * Shared frame counter for whichever screen is active. Menus treat low values as a short input
     * lockout and count it up to delay actions; the intro uses it for typing and blinking, and
     * drawLoadingBar uses it for the dots.
     */
    private static int stateTick = 0;
    /**
     * Set once a main menu choice is accepted; the action itself runs a few frames later, when
     * stateTick passes 11.
     */
    private boolean mainMenuAction;
    /**
     * Release requests honoured at the end of paint, after the screen manager has drawn.
     * unitBankDirty frees the unit bank; resourcesDirty frees the misc, gut and unit banks.
     */
    public static boolean resourcesDirty = false;
    public static boolean unitBankDirty = false;
    private String[] pauseMenuItems;
    /**
     * One-based highlighted pause item, kept in 1 to 5 after each key.
     */
    private int pauseMenuIndex;
    public static boolean pauseMenuOpen = false;
    /**
     * Panels opened from the pause menu. While either is set, the stage shows that panel instead
     * of the pause list, and the pause key is ignored.
     */
    private static boolean settingsOpen = false;
    private static boolean soundMenuOpen;
    /**
     * Holds the 10240-byte blocks allocated on entering memory test screen 10, so they stay
     * reachable until that screen is left.
     */
    private Vector memoryBlocks;
    /**
     * Eleven music slots; only slot 1 is played in this class, looped on entering the level list
     * 32.
     */
    private static MidiPlayer[] musicTracks = new MidiPlayer[11];
    /**
     * Seven colour sets: the first four are built from two pairs of values, the last three from a
     * single value.
     */
    public static ColorSet[] dialogTable = {
        new ColorSet(new int[]{10812, 4892}, new int[]{4194424, 1900854}),
        new ColorSet(new int[]{10812, 4892}, new int[]{7209472, 2098176}),
        new ColorSet(new int[]{10812, 4892}, new int[]{5719296, 2233344}),
        new ColorSet(new int[]{10812, 4892}, new int[]{10812, 4892}),
        new ColorSet(16777215),
        new ColorSet(16436746),
        new ColorSet(16771849)
    };
    /**
     * True while an activation task queued from screen 5000 is outstanding. It blocks queuing
     * another and is cleared when the player backs out with key -7.
     */
    protected boolean netBusy;
    /**
     * Message drawn under the header on screen 5000 when not null, placed below the header's
     * estimated height.
     */
    protected String statusText;
    protected int statusTimer;
    /**
     * Stage number for the activation screen. processTransition sets it to the requested stage id
     * minus 20 before any diversion to 5000, so screen 5000 shows and activates that stage.
     */
    private int levelIndex;

    /**
     * Sets the initial menu, intro and level-list state and creates the screen manager last, with
     * a reference to this. No resources are loaded here; loadStage does that.
     */
    public GameScreen(GameCanvas canvas) {
        String[] introLines = {
            "",
            "Doraemon và các bạn cùng đi tìm túi thần kì đã bị mất. "
            + "Trở lại thời kỳ Babylon cổ xưa, gặp những người bí mật đã từng dùng túi thần kì này. "
            + "Là ai đã sử dụng túi thần kì đó? Và chùng nhằm thực hiện âm mưu gì?",
            ""
        };
        this.soundVolume = 1;
        this.confirmActive = false;
        // A one-element placeholder; initStars replaces it with a 30-element array when it
        // allocates the star arrays.
        this.starAngle = new int[1];
        int[] widths = {4, 4, 3, 2, 5, 5, 5, 3, 4, 5, 4, 5, 3};
        String[] tipLines = {
            "Chỉ cần mặc chiếc áo choàng này vào thì sẽ trở nên trong suốt.",
            "Chỉ cần hạ một mệnh lệnh cho Sợi dây có phép này thì nó có thể buộc lại bất kì thứ gì ở bất cứ nơi nào.",
            "Đây là loại vũ khí dùng khí nén, có thể đeo lên tay để sử dụng.",
            "Đây là loài sinh vật xuất hiện mới nhất vào thế kỉ 21, tốc độ chạy cực kì nhanh.",
            "Đây là một loại súng chỉ trong nháy mắt cũng có thể dính chặt kẻ địch lại.",
            "Chỉ cần uống thứ thuốc này vào, hét một tiếng lớn, giọng nói sẽ bị cứng lại, và qua luyện tập có thể kiểm soát một cách tự do trong khi bay trên không.",
            "Đây là mồi nhử mà \"Cân đẩu vân\" rất thích, sử dụng nó để dụ và bắt được \"Cân đẩu vân\".",
            "Dùng kiếm này có thể cắt được đồ vật nhưng chỉ cần dùng keo dán thì có thế nối lại được.",
            "Chỉ cần bị ánh sáng của chiếc đèn pin thu nhỏ chiếu vào thì bất kì một vật gì cũng đều bị thu nhỏ.",
            "Dùng Kính lúp phóng to có thể phóng to được vật ta nhìn thấy.",
            "Đây là loại súng sau khi nhắm trúng mục tiêu có thể bắn bách phát bách trúng.",
            "Loại ánh sáng phát ra từ máy thu nhỏ tế bào chỉ cần chiếu vào động vật hay thực vật thì những động thực vật đó sẽ dần dần bị thu nhỏ.",
            "Chỉ cần đeo chiếc ống này vào, thì bất kì ai cũng đầy sinh lực như đầu máy xe lửa."
        };
        this.dialogStep = 0;
        int[] coords = {67, 95, 67, 83, 67, 95, 67, 95, 78, 67, 78, 64, 78, 64, 95, 95, 95, 169, 95, 189, 79, 72, 169, 72};
        this.introDone = false;
        this.introTyping = false;
        this.introText = "Doraemon và các bạn bắt đầu cuộc phiêu lưu đến Babylon cổ xưa...";
        this.exitAnimDone = false;
        this.levelSlots = new int[]{31, 11, 38, 57, 107, 166};
        int[] offsets = {253, 200, 199, 151, 91, 291};
        this.levelCursor = 0;
        this.warnTicks = 0;
        this.warnOpen = false;
        this.notStarted = false;
        String[] levelNames = {"Cửa hướng dẫn", "Tìm và đột kích", "Đi vào hướng gió", "Vào sào huyệt"};
        this.subMenuItems = new String[]{"Cửa hướng dẫn", "Tìm và đột kích", "Đi vào hướng gió"};
        this.stageMusicStarted = false;
        this.heightTestValue = 0;
        this.fontSizeIndex = 0;
        this.countdownTicks = 0;
        // Menu indices are one-based, so 1 highlights the first item.
        this.mainMenuIndex = 1;
        this.mainMenuItems = new String[]{"Câu chuyện", "Bảo bối", "Cài đặt", "Trợ giúp", "Thông tin", "Thoát"};
        this.mainMenuItemsAll = new String[]{"Câu chuyện", "Bảo bối", "Cài đặt", "Trò chơi khác", "Trợ giúp", "Thông tin"};
        this.mainMenuAction = false;
        this.pauseMenuItems = new String[]{"Tiếp tục ", "Về menu chính", "Cài đặt", "Trợ giúp", "Thoát"};
        this.pauseMenuIndex = 1;
        String[] debugNames = {"Kiểm tra thể chữ", "Kiểm tra bộ nhớ", "Thử nghiệm quan trọng", "Thử nghiệm bị gián đoạn", "Thử tin nhắn", "Kiểm tra âm thanh"};
        this.memoryBlocks = new Vector();
        this.netBusy = false;
        this.statusText = null;
        this.statusTimer = 0;
        this.levelIndex = 0;
        // -1 matches no case in paint's screen switch. Until the first transition, a frame only
        // runs the shared tail: list-scroll reset, release flags and the screen manager's paint.
        currentScreen = -1;
        this.screenManager = new LoadingScreen(this);
    }

    /**
     * Loads resources for a band of stage numbers chosen by stage / 10. Band 0-9 reads the saved
     * record and all text resources, band 10-19 does nothing, and band 20-29 loads the main-menu
     * image bank when absent and reads saved progress; loadStage(25), for example, runs the 20-29
     * branch. I/O errors from the resource banks propagate to the caller.
     */
    public final void loadStage(int stage) throws IOException {
        switch (stage / 10) {
            case 0:
                // The saved record is loaded only in this band; the 20-29 band reads progress bits
                // from it without loading it again.
                GameCanvas.loadRecord();
                this.hud = new Hud(this);
                this.resourceStore = new ImageBank("raw", 5, 0);
                this.helpTextStrings = new TextFile(this.resourceStore.readEntry(2));
                this.infoTextStrings = new TextFile(this.resourceStore.readEntry(0));
                this.actionTextStrings = new TextFile(this.resourceStore.readEntry(1));
                this.moreTextStrings = new TextFile(this.resourceStore.readEntry(3));
                this.gadgetTextStrings = new TextFile(this.resourceStore.readEntry(4));
                helpLineCount = this.helpTextStrings.lineCount;
                // Rounds up: 23 lines give 2 whole pages, and the remainder of 3 adds a third.
                this.helpPageCount = this.helpTextStrings.lineCount / 10;
                if (helpLineCount % 10 != 0) {
                    this.helpPageCount++;
                }

                this.resourceStore.load();
                return;
            case 1:
                return;
            case 2:
                // The shared unit bank is created, loaded and given its images only while it is
                // null, so repeated calls in this band reuse it.
                if (DialogScreen.unitBank == null) {
                    (DialogScreen.unitBank = new ImageBank("mainmenu", 50, 100)).load();
                    DialogScreen.loadImages();
                }

                // Same bit location saveGame writes, so saved progress round-trips through the
                // record.
                savedLevel = GameCanvas.readBits(114, 0);

                // Reads one value per stage from slot 146; the array length fixes the count at
                // nine.
                for (int i = 0; i < levelUnlocks.length; i++) {
                    levelUnlocks[i] = GameCanvas.readBits(146, i);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes savedLevel back to slot 114, index 0, and persists the record. The per-stage values
     * in levelUnlocks are written by the new-game prompt, not here.
     */
    public static void saveGame() {
        GameCanvas.writeBits(savedLevel, 114, 0);
        GameCanvas.saveRecord();
    }

    public static void resumeMusic() {
        DialogScreen.replayTrack();
    }

    /**
     * Stops music and clears the pressed-key mask read by isKeyPressed, along with the canvas tick
     * counter.
     */
    public static void resetTimers() {
        GameCanvas.stopMusic();
        GameCanvas.pressedMask = 0;
        GameCanvas.tickCount = 0;
    }

    /**
     * Opens the pause menu on key -6. This happens only on stages 20-23, only when no pause, help
     * or sound panel is shown, only after loading reached 60 and only while pauseAllowed is set;
     * other keys are ignored.
     */
    public static void handlePauseKey(int key) {
        if (DialogScreen.isBetween(20, 23, currentScreen)) {
            if (!settingsOpen && !soundMenuOpen && !pauseMenuOpen && loadProgress >= 60) {
                switch (key) {
                    case -6:
                        if (pauseAllowed) {
                            pauseMenuOpen = true;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public static void reserved() {
    }

    // Buoc tai den sau khi da tai xong: khong con gi de tai
    public static void handleDialogKey(int step) {
    }

    /**
     * Applies the screen queued by gotoScreen. With transitionPending set, it calls onExit, frees
     * memory or images tied to the screen being left, clears DialogScreen counters, sets up the
     * new screen and finally calls startLoad. A locked stage re-queues 5000 and calls this method
     * again to apply it at once.
     */
    public final void processTransition() {
        if (nextScreen < 0) {
            return;
        }
        // previousScreen must be captured before currentScreen is overwritten. nextScreen is
        // cleared first so the recursive call below and later calls see no stale request.
        previousScreen = currentScreen;
        currentScreen = nextScreen;
        nextScreen = -1;
        // Without the flag only the ids change; the flag is re-armed so the next transition runs
        // the full sequence again.
        if (!transitionPending) {
            transitionPending = true;
        } else {
            // Restarts the start-hint blink for the new screen.
            blinkFrame = 0;
            blinkTimer = 0;
            GameScreen screen = this;

            screen.screenManager.onExit();
            switch (previousScreen) {
                case 10:
                    // Makes the blocks allocated on entering the memory test unreachable before
                    // asking for a collection.
                    screen.memoryBlocks.removeAllElements();
                    System.gc();
                    break;
                default:
                    break;
            }

            // Entering a stage releases the unit bank's images.
            if (DialogScreen.isBetween(20, 29, currentScreen) && DialogScreen.unitBank != null) {
                DialogScreen.unitBank.release();
            }

            // Leaving any 20-29 stage frees all stage images through DialogScreen.
            if (DialogScreen.isBetween(20, 29, previousScreen)) {
                DialogScreen.releaseAll();
            }

            DialogScreen.clearCounters();
            switch (currentScreen) {
                case 3:
                    stateTick = 0;
                    break;
                case 10: {
                    GameScreen other = screen;

                    // Allocate 10 KB blocks until the heap has grown to the test size
                    for (long totalMemory = Runtime.getRuntime().totalMemory(); totalMemory < 1843200L; totalMemory = Runtime.getRuntime().totalMemory()) {
                        // 1843200 bytes is 1800 × 1024, so blocks are added until the reported
                        // heap total reaches 1800 KB. Keeping each block in memoryBlocks stops it
                        // being collected while the screen is shown.
                        other.memoryBlocks.addElement(new byte[10240]);
                    }
                    break;
                }
                case 20:
                case 21:
                case 22:
                case 23:
                case 220:
                case 240:
                case 250:
                case 260:
                case 280:
                case 2600:
                    // Example: entering 240 gives levelIndex 220, and entering 22 gives 2.
                    // drawLevelSelect and the activation request use this number.
                    screen.levelIndex = currentScreen - 20;
                    // Stage 20 never needs activation; any other stage id builds its scene only if
                    // hasSave finds it playable.
                    if (currentScreen == 20 || hasSave(currentScreen)) {
                        // Music is stopped and stageMusicStarted cleared, so paint restarts the
                        // track once, on the first frame loading reaches 60.
                        GameCanvas.stopMusic();
                        screen.stageMusicStarted = false;
                        // Each stage id builds its scene with a fixed argument. handleEvent's
                        // event 11 repeats this same table, so a change here must be mirrored
                        // there.
                        switch (currentScreen) {
                            case 20:
                                DialogScreen.clearOverlay();
                                stageScreen = new StageScene(1);
                                break;
                            case 21:
                                stageScreen = new StageScene(1);
                                break;
                            case 22:
                                trainScreen = new TrainScene(3);
                                break;
                            case 23:
                            case 250:
                                DialogScreen.clearOverlay();
                                bossScreen = new BossStage(1);
                                break;
                            case 220:
                                DialogScreen.clearOverlay();
                                trainScreen = new TrainScene(5);
                                break;
                            case 240:
                                DialogScreen.clearOverlay();
                                stageScreen = new StageScene(2);
                                break;
                            case 260:
                                trainScreen = new TrainScene(2);
                                break;
                            case 280:
                                stageScreen = new StageScene(4);
                                break;
                            case 2600:
                                DialogScreen.clearOverlay();
                                stageScreen = new StageScene(1);
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Locked stage: remember it and show the activation screen instead
                        pendingScreen = currentScreen;
                        // Example: requesting 22 without its activation store sets pendingScreen
                        // to 22, and levelIndex stays 2. The recursive call makes 5000 current
                        // with 22 as previousScreen and runs onExit and startLoad for it; this
                        // call then resumes and calls startLoad once more.
                        nextScreen = 5000;
                        screen.processTransition();
                    }
                    break;
                case 30:
                    stateTick = 0;
                    break;
                case 32:
                    GameCanvas.playLooped(musicTracks[1]);
                    break;
                case 34:
                    stateTick = 0;
                    break;
                case 35:
                    // Re-randomises the star field and zeroes stateTick, which screen 35 counts to
                    // 30 and then 8 more before leaving.
                    screen.initStars();
                    stateTick = 0;
                    break;
                case 5000:
                    previousScreen = currentScreen;
                    // The activation screen is drawn, and its keys read, once during the
                    // transition itself, before the next frame.
                    screen.drawLevelSelect();
                    break;
                default:
                    break;
            }

            // Runs for every full transition after the new screen's setup, including the diverted
            // one.
            screen.screenManager.startLoad();
        }
    }

    /**
     * Draws the three-page help panel, used as screen 3 from the main menu and as the help panel
     * of the pause menu. Left and right keys change the page. Key -7 starts a short countdown in
     * stateTick, after which the panel either closes back to the stage or returns to the main
     * menu.
     */
    private void drawHelpMenu() {
        // On stages the panel draws only while settingsOpen is set by the pause menu.
        if (DialogScreen.isBetween(20, 23, currentScreen) && !settingsOpen) {
            return;
        }
        // The border rectangle spans x 10 to 118 and y 36 to 135, framing the area drawList fills.
        GameCanvas.fillScreen(16769132);
        GameCanvas.graphics.setColor(16751874);
        GameCanvas.graphics.drawLine(10, 36, 118, 36);
        GameCanvas.graphics.drawLine(10, 36, 10, 135);
        GameCanvas.graphics.drawLine(10, 135, 118, 135);
        GameCanvas.graphics.drawLine(118, 36, 118, 135);
        GameCanvas.drawImage(DialogScreen.unitBank.getImage(38), 17, 9, 7);
        GameCanvas.drawImage(DialogScreen.unitBank.getImage(38), 98, 9, 4);
        // Keys -4 and 54 (KEY_NUM6) go to the next page, and -3 and 52 (KEY_NUM4) to the previous
        // one. Each change resets the list scroll so a new page starts at its top.
        switch (GameCanvas.heldKey) {
            case -7:
                this.confirmActive = true;
                stateTick = 10;
                DialogScreen.listScroll = 0;
                break;
            case -4:
            case 54:
                this.helpSelection++;
                DialogScreen.listScroll = 0;
                break;
            case -3:
            case 52:
                this.helpSelection--;
                DialogScreen.listScroll = 0;
                break;
            default:
                break;
        }

        // The manual wrap keeps helpSelection in 0 to 2: stepping back from 0 gives 2, and forward
        // from 2 gives 0.
        if (this.helpSelection < 0) {
            this.helpSelection = 2;
        }

        if (this.helpSelection > 2) {
            this.helpSelection = 0;
        }

        // Page 0 pairs its title with actionTextStrings, page 1 with helpTextStrings and page 2
        // with moreTextStrings.
        String title = this.helpSelection == 0 ? "Thao tác" : (this.helpSelection == 1 ? "Giới thiệu" : "Thông tin");
        DialogScreen.drawOutlinedText(title, 16776010, 11419930, 64, 24, 33);
        DialogScreen.drawOutlinedText("Trở về", 12182521, 24238, 123, 155, 40);
        if (this.helpSelection == 2) {
            DialogScreen.drawList(this.moreTextStrings, Dimensions.textX, Dimensions.textY, 100, 99, 14517255);
        }

        if (this.helpSelection == 1) {
            DialogScreen.drawList(this.helpTextStrings, Dimensions.textX, Dimensions.textY, 100, 99, 14517255);
        }

        if (this.helpSelection == 0) {
            DialogScreen.drawList(this.actionTextStrings, Dimensions.textX, Dimensions.textY, 100, 99, 14517255);
        }

        // With no exit pending, a stateTick of 0 to 11 is pushed to 12, clearing any low value
        // left from the screen before.
        if (DialogScreen.isBetween(0, 11, stateTick) && !this.confirmActive) {
            stateTick = 12;
        }

        // After key -7, stateTick starts at 10 and is pushed to 22 once it is in the 11-22 range;
        // the panel leaves on the frame it passes 22.
        if (this.confirmActive) {
            if (DialogScreen.isBetween(11, 22, stateTick)) {
                stateTick = 22;
            }

            if (stateTick > 22) {
                // From the pause menu the panel just closes; otherwise it queues the main menu.
                if (DialogScreen.isBetween(20, 23, currentScreen)) {
                    settingsOpen = false;
                } else {
                    gotoScreen(2);
                }

                this.confirmActive = false;
                stateTick = 0;
            } else {
                stateTick++;
            }
        } else {
            stateTick++;
        }
    }

    /**
     * Draws the sound panel, used as screen 30 and from the pause menu. soundVolume is derived
     * again every frame as volume * 3 / 100: volume 100 gives 3, 67 gives 2, 34 gives 1 and 0
     * gives 0. The keys write volume back from it.
     */
    private void drawSoundMenu() {
        this.soundVolume = GameCanvas.volume * 3 / 100;
        // On stages the panel draws only while soundMenuOpen is set by the pause menu.
        if (DialogScreen.isBetween(20, 23, currentScreen) && !soundMenuOpen) {
            return;
        }
        GameCanvas.fillScreen(16769132);
        GameCanvas.graphics.setColor(16751874);
        GameCanvas.graphics.drawLine(10, 36, 118, 36);
        GameCanvas.graphics.drawLine(10, 36, 10, 135);
        GameCanvas.graphics.drawLine(10, 135, 118, 135);
        GameCanvas.graphics.drawLine(118, 36, 118, 135);
        DialogScreen.drawOutlinedText("Âm thanh:", 3859439, 15316062, 64, 57, 17);
        GameCanvas.drawImage(DialogScreen.unitBank.getImage(38), 34, 80, 7);
        GameCanvas.drawImage(DialogScreen.unitBank.getImage(38), 86, 80, 4);
        // One label shows for any soundVolume above 0 and the other for 0.
        DialogScreen.drawOutlinedText(this.soundVolume > 0 ? "Mở" : "Đóng", 3859439, 15316062, 64, 80, 17);
        DialogScreen.drawOutlinedText("Trở về", 12182521, 24238, 123, 155, 40);
        // The exit countdown works as in drawHelpMenu; on leaving, stateTick is set to 0 and then
        // raised to 1 by the increment below.
        if (this.confirmActive) {
            if (DialogScreen.isBetween(11, 22, stateTick)) {
                stateTick = 22;
            }

            if (stateTick > 22) {
                if (DialogScreen.isBetween(20, 23, currentScreen)) {
                    soundMenuOpen = false;
                } else {
                    gotoScreen(2);
                }

                this.confirmActive = false;
                stateTick = 0;
            }

            stateTick++;
        } else {
            // While stateTick is 0 to 11 it is only pushed to 12, so the key that opened the panel
            // is not taken as a change.
            if (DialogScreen.isBetween(0, 11, stateTick)) {
                stateTick = 12;
            } else {
                switch (GameCanvas.heldKey) {
                    case -7:
                        this.confirmActive = true;
                        stateTick = 10;
                        break;
                    case -4:
                    case 54:
                        // Right raises the level and maps it with 100 - 100 * (3 - level) / 3:
                        // level 1 gives 100 - 66 = 34, level 2 gives 100 - 33 = 67 and level 3
                        // gives 100. Integer division makes these round-trip through the volume *
                        // 3 / 100 reading above.
                        this.soundVolume++;
                        this.soundVolume = DialogScreen.wrapValue(0, 3, this.soundVolume);
                        GameCanvas.volume = 100 - 100 * (3 - this.soundVolume) / 3;
                        // Volume 0 stops the music; replayTrack is still called after either
                        // change.
                        if (GameCanvas.volume == 0) {
                            GameCanvas.stopMusic();
                        }

                        DialogScreen.replayTrack();
                        // Setting 11 before the increment leaves 12, above the lockout range, so
                        // keys are read again on the next frame.
                        stateTick = 11;
                        break;
                    case -3:
                    case 52:
                        // Left maps the level into 0 to 1 and sets volume to 100 times it, so this
                        // key only ever yields volume 0 or 100.
                        this.soundVolume--;
                        this.soundVolume = DialogScreen.wrapValue(0, 1, this.soundVolume);
                        GameCanvas.volume = 100 * this.soundVolume;
                        if (GameCanvas.volume == 0) {
                            GameCanvas.stopMusic();
                        }

                        DialogScreen.replayTrack();
                        stateTick = 11;
                        break;
                    default:
                        break;
                }
            }

            stateTick++;
        }
    }

    /**
     * Gives star index a random angle of 0 to 359 and places it at Trig.cos and Trig.sin of that
     * angle at 53, added to (64, 80). It also picks a random length of 20 to 120 and a size of 1
     * to 2, and takes the first of two colours when a random 1-10 value is below 6.
     */
    private void randomizeStar(int index) {
        this.starAngle[index] = GameCanvas.randomInt(0, 359);
        this.starX[index] = Trig.cos(this.starAngle[index], 53) + 64;
        this.starY[index] = Trig.sin(this.starAngle[index], 53) + 80;
        this.starLength[index] = GameCanvas.randomInt(20, 120);
        this.starSize[index] = GameCanvas.randomInt(1, 2);
        this.starColor[index] = GameCanvas.randomInt(1, 10) < 6 ? 16248382 : 16777215;
    }

    /**
     * Allocates the 30-entry star arrays on first use, then re-randomises every star, so each
     * entry to screen 35 or the end of the intro starts a fresh field.
     */
    private void initStars() {
        if (this.starX == null) {
            this.starAngle = new int[30];
            this.starX = new int[30];
            this.starY = new int[30];
            this.starLength = new int[30];
            this.starSize = new int[30];
            this.starColor = new int[30];
        }

        for (int i = 0; i < 30; i++) {
            this.randomizeStar(i);
        }

    }

    /**
     * Queues a screen change rather than performing it. Shared DialogScreen state and the load
     * counters are reset now, and processTransition applies nextScreen later with the full
     * sequence. Calling this twice before a transition keeps only the last target.
     */
    public static void gotoScreen(int target) {
        DialogScreen.resetScreenState();
        DialogScreen.timerStarted = false;
        DialogScreen.elapsedSeconds = 0;
        DialogScreen.gadgetCardForced = false;
        stageLoaded = false;
        DialogScreen.cameraShift = 0;
        switch (target) {
            case 2:
                // Menu music restarts only when returning to the main menu from stages 20-23, the
                // star screen 35 or the level list 32; coming back from other screens leaves the
                // current track alone.
                if (!DialogScreen.isBetween(20, 23, currentScreen) && currentScreen != 35 && currentScreen != 32) {
                    break;
                }
                DialogScreen.playTrack("1.1");
                break;
            default:
                break;
        }

        // Leaving the main menu zeroes stateTick, so the next screen starts inside its input
        // lockout.
        if (currentScreen == 2) {
            stateTick = 0;
        }

        // Zeroing both makes the next stage start from an empty loading bar.
        loadProgressTarget = 0;
        loadProgress = 0;
        DialogScreen.loseShown = false;

        transitionPending = true;
        nextScreen = target;
    }

    /**
     * Anchor 20 is Graphics.LEFT plus TOP, so the label starts at x 6 near the bottom left of the
     * 128-pixel-wide screen.
     */
    public static void drawTopText(String text, int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(text, 6, 146, 20);
    }

    /**
     * Anchor 24 is Graphics.RIGHT plus TOP, so the label ends at x 122, mirroring drawTopText.
     */
    public static void drawBottomText(String text, int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(text, 122, 146, 24);
    }

    /**
     * Draws one frame and handles that frame's input for currentScreen. Each screen's case reads
     * GameCanvas.heldKey itself, so drawing and key handling happen together. Stage ids then add
     * the pause icon and pause layer, and every frame ends with the shared release flags and the
     * screen manager's own paint.
     */
    public final void paint(Graphics graphics) {
        GameCanvas.graphics.setFont(fontSmall);
        // Restarts stage music exactly once per stage entry. processTransition clears
        // stageMusicStarted, and this sets it on the first frame that loading is idle with
        // progress at 60.
        if (DialogScreen.isBetween(20, 29, currentScreen) && !this.stageMusicStarted && LoadingScreen.isLoadIdle() && loadProgress >= 60) {
            DialogScreen.replayTrack();
            this.stageMusicStarted = true;
        }

        // Cleared every frame; if nothing sets it again before the tail of paint, listScroll is
        // reset, so a list keeps its scroll only while it is drawn each frame.
        DialogScreen.listDrawn = false;

        // The per-screen part is skipped only when the pause menu is open and has already been
        // drawn over one frame of the stage.
        if (!pauseMenuOpen || pauseDrawn != 1) {
            screenSwitch:
            switch (currentScreen) {
                case 2: {
                    GameScreen screen = this;
                    if (exitDialogOpen) {
                        drawExitConfirm();
                        break;
                    }

                    GameCanvas.fillScreen(1239842);

                    // Rows are 13 pixels apart from y 33, so the six items reach y 98; the
                    // highlighted row uses a different colour pair.
                    for (int i = 0; i < screen.mainMenuItems.length; i++) {
                        if (i == screen.mainMenuIndex - 1) {
                            DialogScreen.drawOutlinedText(screen.mainMenuItems[i], 16776010, 11419930, 64, 20 + (i + 1) * 13, 17);
                        } else {
                            DialogScreen.drawOutlinedText(screen.mainMenuItems[i], 9067551, 15316062, 64, 20 + (i + 1) * 13, 17);
                        }
                    }

                    // A chosen item runs after a short delay. Selection sets stateTick to 0, it
                    // counts up to 4, is pushed to 12, and the action runs; choosing item 3, for
                    // example, queues screen 30 on the fourth frame after the press.
                    if (screen.mainMenuAction) {
                        if (DialogScreen.isBetween(4, 11, stateTick)) {
                            stateTick = 12;
                        }

                        if (stateTick > 11) {
                            switch (screen.mainMenuIndex) {
                                // Item 1 continues at the level list when progress exists, with
                                // the cursor at savedLevel clamped into the six-slot range.
                                // Otherwise it starts the intro with its dialog state reset.
                                case 1:
                                    menuBlocked = false;
                                    stateTick = 0;
                                    if (savedLevel > 0) {
                                        gotoScreen(32);
                                        screen.levelCursor = savedLevel;
                                        screen.levelCursor = DialogScreen.clampValue(0, screen.levelSlots.length - 1, screen.levelCursor);
                                    } else {
                                        gotoScreen(31);
                                        screen.introDone = false;
                                        screen.introTyping = false;
                                        DialogScreen.dialogClosed = true;
                                        DialogScreen.scrolling = false;
                                        screen.dialogStep = 0;
                                        DialogScreen.dialogText = null;
                                    }
                                    break;
                                // Items 2 to 5 queue the gadget list 33, the sound panel 30, help
                                // 3 and info 34; item 6 asks the canvas to exit.
                                case 2:
                                    System.out.println("setmode");
                                    gotoScreen(33);
                                    break;
                                case 3:
                                    gotoScreen(30);
                                    break;
                                case 4:
                                    gotoScreen(3);
                                    break;
                                case 5:
                                    gotoScreen(34);
                                    break;
                                case 6:
                                    GameCanvas.requestExit();
                                    break;
                                default:
                                    break;
                            }

                            screen.mainMenuAction = false;
                        }

                        ++stateTick;
                        break;
                    } else if (stateTick > 0) {
                        if (screen.warnOpen || continuePrompt || newGamePrompt) {
                            GameScreen alias1 = screen;
                            // Confirming a new game with -7 zeroes savedLevel and all nine stage
                            // values, writes each to the record and saves. It then triggers item
                            // 1's action, which takes the intro path because savedLevel is now 0.
                            if (newGamePrompt) {
                                GameCanvas.fillScreen(0);
                                DialogScreen.drawOutlinedText("Bắt đầu chơi mới?", 16776010, 11419930, 64, 80, 33);
                                DialogScreen.drawOutlinedText("Kỉ lục cũ sẽ bị xóa!", 16776010, 11419930, 59, 93, 33);
                                DialogScreen.drawOutlinedText("Không", 16776010, 11419930, 5, 155, 36);
                                DialogScreen.drawOutlinedText("Có", 16776010, 11419930, 123, 155, 40);
                                switch (GameCanvas.heldKey) {
                                    case -7:
                                        savedLevel = 0;

                                        for (int i = 0; i < levelUnlocks.length; i++) {
                                            levelUnlocks[i] = 0;
                                            GameCanvas.writeBits(levelUnlocks[i], 146, i);
                                        }

                                        saveGame();
                                        if (DialogScreen.isBetween(21, 23, currentScreen)) {
                                            GameCanvas.writeBits(levelUnlocks[currentScreen - 20 - 1], 146, currentScreen - 20 - 1);
                                            GameCanvas.saveRecord();
                                        }

                                        alias1.mainMenuAction = true;
                                        stateTick = 0;
                                        newGamePrompt = false;
                                        break;
                                    case -6:
                                        newGamePrompt = false;
                                        break;
                                    default:
                                        break;
                                }
                            }

                            GameScreen alias2 = screen;
                            // This prompt is checked after the new-game prompt, so answering it
                            // with -6 shows the new-game prompt from the next frame on. Answering
                            // -7 keeps the saved progress and continues to the level list.
                            if (continuePrompt) {
                                GameCanvas.fillScreen(0);
                                DialogScreen.drawOutlinedText("Tiếp tục trò chơi?", 16776010, 11419930, 64, 80, 33);
                                DialogScreen.drawOutlinedText("Không", 16776010, 11419930, 5, 155, 36);
                                DialogScreen.drawOutlinedText("Có", 16776010, 11419930, 123, 155, 40);
                                switch (GameCanvas.heldKey) {
                                    case -7:
                                        alias2.mainMenuAction = true;
                                        stateTick = 0;
                                        continuePrompt = false;
                                        break;
                                    case -6:
                                        newGamePrompt = true;
                                        continuePrompt = false;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else {
                            // Keys -6, -5 and 53 (KEY_NUM5) select. 56 (KEY_NUM8) and 50
                            // (KEY_NUM2) pair with -2 and -1 to move down and up.
                            switch (GameCanvas.heldKey) {
                                case -6:
                                case -5:
                                case 53:
                                    switch (screen.mainMenuIndex) {
                                        case 1:
                                            if (savedLevel > 0) {
                                                continuePrompt = true;
                                                // heldKey is overwritten with a value no key case
                                                // here matches, so later reads of heldKey do not see
                                                // this press again.
                                                GameCanvas.heldKey = 268435455;
                                            } else {
                                                screen.mainMenuAction = true;
                                                stateTick = 0;
                                            }
                                            break;
                                        case 2:
                                            // Item 2 is blocked with the warning banner while
                                            // savedLevel is below Flags.level - 20 + 1; otherwise
                                            // it runs like the other items.
                                            if (savedLevel < Flags.level - 20 + 1) {
                                                screen.warnOpen = true;
                                            } else {
                                                screen.mainMenuAction = true;
                                                stateTick = 0;
                                                screen.warnOpen = false;
                                            }
                                            break;
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 6:
                                            screen.mainMenuAction = true;
                                            stateTick = 0;
                                            break;
                                        case 7:
                                            screen.mainMenuAction = true;
                                            stateTick = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case -2:
                                case 56:
                                    screen.mainMenuIndex++;
                                    break;
                                case -1:
                                case 50:
                                    screen.mainMenuIndex--;
                                    break;
                                default:
                                    break;
                            }
                        }

                        // After every key the index is brought back into 1 to 6 by
                        // DialogScreen.wrapValue.
                        screen.mainMenuIndex = DialogScreen.wrapValue(1, 6, screen.mainMenuIndex);
                    }

                    GameScreen alias3 = screen;
                    // The banner is a black strip 40 pixels tall from y 50, drawn over the menu
                    // for 21 frames before it closes itself.
                    if (screen.warnOpen) {
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.fillRect(0, 50, 128, 40);
                        DialogScreen.drawOutlinedText("Qua cửa sẽ khởi động", 16776010, 15316062, 64, 80, 33);
                        alias3.warnTicks++;
                        if (alias3.warnTicks > 20) {
                            alias3.warnOpen = false;
                            alias3.warnTicks = 0;
                        }
                    }

                    ++stateTick;
                    break;
                }
                case 3:
                    this.drawHelpMenu();
                    break;
                // HUD tuning screen. Keys 49 to 51 (KEY_NUM1 to KEY_NUM3) cycle the HUD's offsetY
                // through 0-5, offsetZ through 0-1 and layerIndex through 0-7. Every HUD element
                // is then hidden and painted again.
                case 6: {

                    switch (GameCanvas.heldKey) {
                        case 49:
                            this.hud.offsetY++;
                            if (this.hud.offsetY > 5) {
                                this.hud.offsetY = 0;
                            }
                            break;
                        case 50:
                            this.hud.offsetZ++;
                            if (this.hud.offsetZ > 1) {
                                this.hud.offsetZ = 0;
                            }
                            break;
                        case 51: {
                            this.hud.layerIndex++;
                            if (this.hud.layerIndex > 7) {
                                this.hud.layerIndex = 0;
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    Hud.hideAll();
                    Hud.paintAll(graphics);
                    break;
                }
                // Font test: shows the three font heights and a white bar heightTestValue pixels
                // tall. Key 48 (KEY_NUM0) returns to the main menu, 50 and 56 shrink and grow the
                // bar, and 52 and 54 step the font index within 0 to 2 and apply it.
                case 9: {
                    Graphics gfx = graphics;
                    GameScreen screen = this;
                    GameCanvas.fillScreen(0);
                    gfx.fillRect(0, 0, 128, 160);
                    gfx.setColor(16777215);
                    gfx.setColor(16777215);
                    gfx.fillRect(0, 0, 128, screen.heightTestValue);
                    gfx.setColor(16711680);
                    gfx.drawString("Độ cao của chữ:" + fontSmall.getHeight() + "|" + fontMedium.getHeight() + "|" + fontLarge.getHeight(), 64, 0, 17);
                    gfx.setColor(16777215);
                    gfx.drawString("Độ cao trước:" + screen.heightTestValue, 64, 30, 17);
                    switch (GameCanvas.heldKey) {
                        case 48:
                            gotoScreen(2);
                            break;
                        case 50:
                            if (screen.heightTestValue > 0) {
                                --screen.heightTestValue;
                            }
                            break;
                        case 52:
                            if (screen.fontSizeIndex > 0) {
                                --screen.fontSizeIndex;
                                screen.applyFont();
                            }
                            break;
                        case 54:
                            if (screen.fontSizeIndex < 2) {
                                ++screen.fontSizeIndex;
                                screen.applyFont();
                            }
                            break;
                        case 56:
                            ++screen.heightTestValue;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Memory test: shows the heap total and the used bytes (total minus free), which
                // include the blocks allocated on entry; key 48 returns.
                case 10: {
                    Graphics gfx = graphics;
                    GameScreen screen = this;
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 128, 60);
                    gfx.setColor(16777215);
                    gfx.drawString("Tổng bộ nhớ:" + Runtime.getRuntime().totalMemory(), 64, 0, 17);
                    gfx.drawString("Đã sử dụng:" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()), 64, 30, 17);
                    switch (GameCanvas.heldKey) {
                        case 48:
                            gotoScreen(2);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Key test: shows GameCanvas.keyDown and heldKey as they are this frame.
                case 11: {
                    Graphics gfx = graphics;
                    graphics.setColor(16777215);
                    gfx.drawString("Ấn xuống:" + GameCanvas.keyDown, 64, 20, 20);
                    gfx.drawString("Phím bấm:" + GameCanvas.heldKey, 64, 33, 20);
                    break;
                }
                // Counter screen: countdownTicks is only zeroed in the constructor, so the count
                // carries over between visits; key 48 returns.
                case 12: {
                    Graphics gfx = graphics;
                    GameScreen screen = this;
                    GameCanvas.fillScreen(0);
                    gfx.setColor(16777215);
                    gfx.drawString("Hãy gọi điện thoại hoặc gửi tin nhắn!", 64, 0, 17);
                    gfx.drawString("Bộ đếm:" + screen.countdownTicks, 64, 30, 17);
                    ++screen.countdownTicks;
                    switch (GameCanvas.heldKey) {
                        case 48:
                            gotoScreen(2);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Stage cases update their scene every frame, even while loading, but draw it only
                // once the screen manager reports idle and the bar has reached 60; until then the
                // loading bar is drawn and advanced.
                case 20:
                    stageScreen.update();
                    if (LoadingScreen.isLoadIdle() && loadProgress >= 60) {
                        GameCanvas.fillScreen(12057075);
                        stageScreen.render();
                    } else {
                        drawLoadingBar();
                    }
                    break;
                case 21: {
                    stageScreen.updateChase();
                    if (LoadingScreen.isLoadIdle() && loadProgress >= 60) {
                        GameCanvas.fillScreen(12057075);
                        graphics.setColor(12057075);
                        stageScreen.renderChase(graphics);
                    } else {
                        drawLoadingBar();
                    }
                    break;
                }
                case 22: {
                    trainScreen.update();
                    if (LoadingScreen.isLoadIdle() && loadProgress >= 60) {
                        GameCanvas.fillScreen(12057075);
                        trainScreen.paint(graphics);
                    } else {
                        drawLoadingBar();
                    }
                    break;
                }
                case 23: {
                    bossScreen.update();
                    if (LoadingScreen.isLoadIdle() && loadProgress >= 60) {
                        GameCanvas.fillScreen(12057075);
                        bossScreen.render();
                    } else {
                        drawLoadingBar();
                    }
                    break;
                }
                case 30:
                    drawSoundMenu();
                    break;
                // Intro screen in three phases: dialog lines up to step 24, then typed text, then
                // the level list once introDone is set. Key -7 after tick 11 skips straight to the
                // end.
                case 31: {
                    GameCanvas.fillScreen(0);
                    GameScreen screen = this;
                    GameCanvas.fillScreen(0);
                    // Once the intro is over, the level list opens with the cursor at savedLevel,
                    // clamped first to 0..savedLevel and then into the six-slot range.
                    if (screen.introDone) {
                        gotoScreen(32);
                        screen.levelCursor = savedLevel;
                        screen.levelCursor = DialogScreen.clampValue(0, savedLevel, screen.levelCursor);
                        screen.levelCursor = DialogScreen.clampValue(0, screen.levelSlots.length - 1, screen.levelCursor);
                        stateTick = 0;
                        break;
                    }

                    if (screen.introTyping) {
                        // Type the intro text out one character per tick
                        if (stateTick <= screen.introText.length()) {
                            // Past the last character the full text stays drawn.
                            DialogScreen.drawWrappedText(screen.introText, 14, 0, stateTick, 10, 10, 16777215);
                        } else {
                            DialogScreen.drawWrappedText(screen.introText, 14, 0, screen.introText.length(), 10, 10, 16777215);
                        }

                        // For a 60-character text, the overlay is cleared at tick 61, and the
                        // intro ends at tick 70 with a fresh star field.
                        if (stateTick == screen.introText.length() + 1) {
                            DialogScreen.clearOverlay();
                        }

                        if (stateTick == screen.introText.length() + 1 + 9) {
                            screen.initStars();
                            stateTick = 0;
                            screen.introDone = true;
                            DialogScreen.clearOverlay();
                        }

                        DialogScreen.drawOverlay();
                        stateTick++;
                        break;
                    }

                    // A new line opens only after the previous dialog has closed. Each case opens
                    // one line and advances dialogStep, so lines play in order, and step 24 clears
                    // the overlay and starts the typed text from stateTick 0.
                    if (DialogScreen.dialogClosed) {
                        switch (screen.dialogStep) {
                            case 1:
                                DialogScreen.openDialog("Doraemon, chuyện gì xảy ra thế?", 10, 275, DialogScreen.SPEAKER_NOBITA);
                                ++screen.dialogStep;
                                break;
                            case 2:
                                DialogScreen.openDialog("Hừm, tớ đến thế giới tương lai tiến hành kiểm tra \"túi thần kì\", lúc quay về chuẩn bị đeo túi thần kì vào thì đột nhiên có một con chuột chui ra từ cỗ máy thời gian!", 10, 275, DialogScreen.SPEAKER_DORAEMON);
                                ++screen.dialogStep;
                                break;
                            case 3:
                                DialogScreen.openDialog("Ha ha, cậu sợ chuột nhất rồi, thế sau đó thì sao?", 10, 275, DialogScreen.SPEAKER_NOBITA);
                                ++screen.dialogStep;
                                break;
                            case 4:
                                DialogScreen.openDialog("\"Túi thần kì\" dự phòng mình lỡ tay làm rơi trong không gian rồi...", 10, 275, DialogScreen.SPEAKER_DORAEMON);
                                ++screen.dialogStep;
                                break;
                            case 5:
                                DialogScreen.openDialog("Không sao, những đồ đã mất chỉ là những đồ để dự phòng thôi mà.", 10, 275, DialogScreen.SPEAKER_NOBITA);
                                ++screen.dialogStep;
                                break;
                            case 6:
                                DialogScreen.openDialog("Không phải như thế, nếu như để rơi vào tay kẻ xấu và để chúng sử dụng thì sẽ làm thay đổi lịch sử và tương lai, gây ra tai họa cho không gian! Dorami đã giúp mình nghe ngóng nơi bảo bối bị mất ở thế giới tương lai rồi.", 10, 275, DialogScreen.SPEAKER_DORAEMON);
                                ++screen.dialogStep;
                                break;
                            case 7:
                                DialogScreen.openDialog("Thì ra là như thế.", 10, 275, DialogScreen.SPEAKER_NOBITA);
                                ++screen.dialogStep;
                                break;
                            case 8:
                                DialogScreen.openDialog("Anh, việc anh giao em đã điều tra rõ ràng rồi.", 10, 275, DialogScreen.SPEAKER_DORAMI);
                                ++screen.dialogStep;
                                break;
                            case 9:
                                DialogScreen.openDialog("Thế nào?", 10, 275, DialogScreen.SPEAKER_DORAEMON);
                                ++screen.dialogStep;
                                break;
                            case 10:
                                DialogScreen.openDialog("Có người đã nhặt được những đồ bị mất trong túi thần kì ở Babylon cổ 3500 năm trước công nguyên nên \"túi thần kì\" có lẽ là bị rơi ở Babylon cổ rồi.", 10, 275, DialogScreen.SPEAKER_DORAMI);
                                ++screen.dialogStep;
                                break;
                            case 11:
                                DialogScreen.openDialog("Hay quá.", 10, 275, DialogScreen.SPEAKER_DORAEMON);
                                ++screen.dialogStep;
                                break;
                            case 12:
                                DialogScreen.openDialog("Em đã mang \"túi thần kì\" của anh về đây, đã kiểm tra xong, mau đeo vào đi. À, em còn phải quay về báo cáo nữa, em đi trước nhé...", 10, 275, DialogScreen.SPEAKER_DORAMI);
                                ++screen.dialogStep;
                                break;
                            case 13:
                                DialogScreen.openDialog("Cảm ơn em, Dorami.", 10, 275, DialogScreen.SPEAKER_DORAEMON);
                                ++screen.dialogStep;
                                break;
                            case 14:
                                DialogScreen.openDialog("Trong sách có nói, Babylon cổ là một trong bốn nước cổ có nền văn minh lớn, người ta đã xây dựng một vườn hoa trên không rất nổi tiếng, chắc là thần kì lắm. Chúng mình mau đi tìm thôi.", 10, 275, DialogScreen.SPEAKER_NOBITA);
                                ++screen.dialogStep;
                                break;
                            case 15:
                                DialogScreen.openDialog("Đợi một chút, mình ra mở cửa.", 10, 275, DialogScreen.SPEAKER_NOBITA);
                                ++screen.dialogStep;
                                break;
                            case 16:
                                DialogScreen.openDialog("Là các cậu à.", 10, 275, DialogScreen.SPEAKER_NOBITA);
                                ++screen.dialogStep;
                                break;
                            case 17:
                                DialogScreen.openDialog("Nobita, ra ngoài chơi đi.", 10, 275, DialogScreen.SPEAKER_SHIZUKA);
                                ++screen.dialogStep;
                                break;
                            case 18:
                                DialogScreen.openDialog("Không được, túi thần kì của Doraemon không cẩn thận đã bị rơi vào trong không gian rồi, chúng mình đang chuẩn bị đi tìm.", 10, 275, DialogScreen.SPEAKER_NOBITA);
                                ++screen.dialogStep;
                                break;
                            case 19:
                                DialogScreen.openDialog("Có thể đến nơi khác chơi? Định không rủ tớ đi à?", 10, 275, DialogScreen.SPEAKER_GIAN);
                                ++screen.dialogStep;
                                break;
                            case 20:
                                DialogScreen.openDialog("Ah, thế...thì mọi người cùng đi vậy...", 10, 275, DialogScreen.SPEAKER_NOBITA);
                                ++screen.dialogStep;
                                break;
                            case 21:
                                DialogScreen.openDialog("...", 10, 275, DialogScreen.SPEAKER_DORAEMON);
                                ++screen.dialogStep;
                                break;
                            case 22:
                                DialogScreen.openDialog("Doraemon, bọn tớ sẽ đi tìm túi thần kì với cậu.", 10, 275, DialogScreen.SPEAKER_SHIZUKA);
                                ++screen.dialogStep;
                                break;
                            case 23:
                                DialogScreen.openDialog("Được rồi, chúng ta xuất phát thôi.", 10, 275, DialogScreen.SPEAKER_DORAEMON);
                                ++screen.dialogStep;
                                break;
                            case 24:
                                DialogScreen.clearOverlay();
                                screen.introTyping = true;
                                stateTick = 0;
                                ++screen.dialogStep;
                                break;
                            default:
                                break;
                        }
                    }

                    DialogScreen.drawDialog(DialogScreen.dialogText, 638235, stateTick);
                    // On entry stateTick is 0 and typing is off, so the first line opens here and
                    // dialogStep moves from 0 to 1. Setting stateTick to 11, plus the increment
                    // below, stops this from firing again.
                    if (DialogScreen.isBetween(0, 11, stateTick) && !screen.introTyping) {
                        stateTick = 11;
                        DialogScreen.openDialog("Á, chết rồi, chết rồi!", 10, 275, DialogScreen.SPEAKER_DORAEMON);
                        ++screen.dialogStep;
                    }

                    // Skipping marks the intro done and closes the dialog, so the next frame jumps
                    // to the level list without the typed text.
                    if (stateTick > 11 && GameCanvas.heldKey == -7) {
                        screen.initStars();
                        stateTick = 0;
                        screen.introDone = true;
                        DialogScreen.clearOverlay();
                        DialogScreen.dialogClosed = true;
                        DialogScreen.dialogText = null;
                    }

                    // The skip hint blinks in four-tick steps: it shows for ticks 4-7, 12-15 and
                    // so on.
                    if (stateTick / 4 % 2 == 1) {
                        DialogScreen.drawOutlinedText("Phím phải để bỏ qua", 12182521, 24238, 64, 80, 33);
                    }

                    DialogScreen.drawOverlay();
                    ++stateTick;
                    break;
                }
                // Level list of three rows. The black bar sits behind row levelCursor at y 33 + 13
                // * levelCursor, matching the row text positions.
                case 32: {
                    GameScreen screen = this;
                    GameCanvas.fillScreen(1239842);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 20 + screen.levelCursor * 13 + 13, 128, 13);

                    for (int j = 0; j < screen.subMenuItems.length; j++) {
                        DialogScreen.drawOutlinedText(screen.subMenuItems[j], 16776010, 11419930, 64, 20 + (j + 1) * 13, 17);
                    }

                    // The not-started notice covers the list and takes no other input until 53 or
                    // -5 closes it.
                    if (screen.notStarted) {
                        GameCanvas.fillScreen(0);
                        DialogScreen.drawOutlinedText("Chưa khởi động", 16776010, 15316062, 64, 80, 33);
                        if (GameCanvas.heldKey != 53 && GameCanvas.heldKey != -5) {
                            break;
                        }

                        screen.notStarted = false;
                        break;
                    }

                    switch (GameCanvas.heldKey) {
                        case -5:
                        case 53:
                            // Row 0 enters stage 20, row 1 stage 21 and row 2 stage 22, but only
                            // up to savedLevel; with savedLevel 1, row 2 shows the notice instead.
                            // The labelled break leaves the screen switch, so no further keys are
                            // handled this frame.
                            if (screen.levelCursor <= savedLevel) {
                                gotoScreen(20 + screen.levelCursor);
                                break screenSwitch;
                            }

                            screen.notStarted = true;
                            break;
                        case -2:
                        case 56:
                            ++screen.levelCursor;
                            break;
                        case -1:
                        case 50:
                            --screen.levelCursor;
                            break;
                        default:
                            break;
                    }

                    if (GameCanvas.heldKey == -7) {
                        gotoScreen(2);
                    }

                    // Keeps the cursor within the three rows, which also corrects a start value of
                    // up to 5 taken from savedLevel.
                    screen.levelCursor = DialogScreen.wrapValue(0, screen.subMenuItems.length - 1, screen.levelCursor);
                    DialogScreen.drawOutlinedText("Trở về", 12182521, 24238, 123, 155, 40);
                    break;
                }
                // Gadget list: its frame starts at y 30, higher than the other panels, and the
                // list is drawn from y 30.
                case 33: {
                    GameScreen screen = this;
                    GameCanvas.fillScreen(16769132);
                    GameCanvas.graphics.setColor(16751874);
                    GameCanvas.graphics.drawLine(10, 30, 118, 30);
                    GameCanvas.graphics.drawLine(10, 30, 10, 133);
                    GameCanvas.graphics.drawLine(10, 133, 118, 133);
                    GameCanvas.graphics.drawLine(118, 30, 118, 133);
                    DialogScreen.drawList(screen.gadgetTextStrings, Dimensions.textX, 30, 100, 99, 14517255);
                    switch (GameCanvas.heldKey) {
                        case -7:
                            gotoScreen(2);
                            break;
                        default:
                            break;
                    }

                    DialogScreen.drawOutlinedText("Trở về", 12182521, 24238, 123, 155, 40);
                    break;
                }
                case 34: {
                    GameScreen screen = this;
                    GameCanvas.fillScreen(16769132);
                    GameCanvas.graphics.setColor(16751874);
                    GameCanvas.graphics.drawLine(10, 36, 118, 36);
                    GameCanvas.graphics.drawLine(10, 36, 10, 135);
                    GameCanvas.graphics.drawLine(10, 135, 118, 135);
                    GameCanvas.graphics.drawLine(118, 36, 118, 135);
                    DialogScreen.drawOutlinedText("Thông tin", 16776010, 11419930, 64, 28, 33);
                    DialogScreen.drawList(screen.infoTextStrings, Dimensions.textX, Dimensions.textY, 100, 99, 14517255);
                    // After key -7, stateTick is 10 and becomes 11 at the end of that frame. The
                    // 11-22 check then moves it to 23, past the >22 test, and the screen returns
                    // to the main menu with the list scroll reset.
                    if (screen.confirmActive) {
                        if (DialogScreen.isBetween(11, 22, stateTick)) {
                            stateTick = 23;
                        }

                        if (stateTick > 22) {
                            gotoScreen(2);
                            screen.confirmActive = false;
                            DialogScreen.listScroll = 0;
                            stateTick = 0;
                            break;
                        }

                        stateTick++;
                    } else {
                        // Keys are read only after stateTick passes 11; on entry it is pushed from
                        // the 0-11 range to 12, so the press that opened the screen does not also
                        // close it.
                        if (stateTick > 11) {
                            switch (GameCanvas.heldKey) {
                                case -7:
                                    screen.confirmActive = true;
                                    stateTick = 10;
                                    break;
                                default:
                                    break;
                            }
                        }

                        DialogScreen.drawOutlinedText("Trở về", 12182521, 24238, 123, 155, 40);
                        if (DialogScreen.isBetween(0, 11, stateTick) && !screen.confirmActive) {
                            stateTick = 12;
                        }

                        stateTick++;
                    }
                    break;
                }
                // Star screen: draws each star as two lines one pixel apart, moves it and shows an
                // image in the centre. The overlay clears after 30 ticks, and the main menu
                // follows 8 ticks later.
                case 35: {
                    GameScreen screen = this;
                    GameCanvas.fillScreen(0);
                    Graphics canvasGraphics = GameCanvas.graphics;
                    GameScreen alias = screen;

                    // Star streaks fly outward from the centre and respawn once they pass it
                    for (int index = 0; index < alias.starX.length; ++index) {
                        canvasGraphics.setColor(alias.starColor[index]);
                        int startX = alias.starX[index];
                        int startY = alias.starY[index];
                        int len = alias.starLength[index];
                        int angle = alias.starAngle[index];
                        GameCanvas.graphics.drawLine(startX, startY, Trig.cos(angle, len) + startX, Trig.sin(angle, len) + startY);
                        GameCanvas.graphics.drawLine(startX, startY - 1, Trig.cos(angle, len) + startX, Trig.sin(angle, len) + startY - 1);
                        // Subtracts the angle's Trig terms at 50 each frame, opposite in sign to
                        // the terms at 53 that randomizeStar added to (64, 80).
                        alias.starX[index] -= Trig.cos(alias.starAngle[index], 50);
                        alias.starY[index] -= Trig.sin(alias.starAngle[index], 50);
                        // angle / 90 picks a quadrant from 0 to 3, since angles are 0-359. A star
                        // is kept while it stays on its quadrant's side of (64, 80): below-right
                        // for 0, below-left for 1, above-left for 2, above-right for 3. It is
                        // respawned as soon as it crosses either centre line.
                        switch (alias.starAngle[index] / 90) {
                            case 0:
                                if (alias.starY[index] > 80 && alias.starX[index] > 64) {
                                    break;
                                }

                                alias.randomizeStar(index);
                                break;
                            case 1:
                                if (alias.starY[index] > 80 && alias.starX[index] < 64) {
                                    break;
                                }

                                alias.randomizeStar(index);
                                break;
                            case 2:
                                if (alias.starY[index] < 80 && alias.starX[index] < 64) {
                                    break;
                                }

                                alias.randomizeStar(index);
                                break;
                            case 3:
                                if (alias.starY[index] >= 80 || alias.starX[index] <= 64) {
                                    alias.randomizeStar(index);
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // Anchor 3 is Graphics.HCENTER plus VCENTER, so the image is centred on (64,
                    // 80).
                    GameCanvas.graphics.drawImage(DialogScreen.miscBank.getImage(32), 64, 80, 3);
                    // After more than 30 ticks the overlay clears and stateTick restarts; more
                    // than 8 further ticks then queue the main menu, so the screen lasts about 40
                    // frames.
                    if (stateTick > 30 && !screen.exitAnimDone) {
                        screen.exitAnimDone = true;
                        DialogScreen.clearOverlay();
                        stateTick = 0;
                    }

                    if (screen.exitAnimDone && stateTick > 8) {
                        gotoScreen(2);
                        stateTick = 0;
                        screen.exitAnimDone = false;
                    }

                    DialogScreen.drawOverlay();
                    ++stateTick;
                    break;
                }
                case 220: {
                    trainScreen.updateScene();
                    if (LoadingScreen.isLoadIdle() && loadProgress >= 60) {
                        // This stage clears to black before the train scene paints, where the
                        // others use a coloured fill.
                        GameCanvas.fillScreen(0);
                        trainScreen.paint(graphics);
                    } else {
                        drawLoadingBar();
                    }
                    break;
                }
                case 250: {
                    bossScreen.advance();
                    if (LoadingScreen.isLoadIdle() && loadProgress >= 60) {
                        GameCanvas.fillScreen(12057075);
                    } else {
                        drawLoadingBar();
                    }
                    break;
                }
                case 260: {
                    if (LoadingScreen.isLoadIdle() && loadProgress >= 60) {
                        GameCanvas.fillScreen(12057075);
                        trainScreen.paint(graphics);
                    } else {
                        drawLoadingBar();
                    }
                    break;
                }
                case 5000:
                    this.drawLevelSelect();
                    break;
                default:
                    break;
            }
        }

        // The first frame with the pause menu open still drew the stage; from the next frame on
        // only the pause layer is drawn.
        if (pauseMenuOpen && pauseDrawn == 0) {
            pauseDrawn = 1;
        }

        // Shared tail. Stage ids add the pause icon and the pause layer, then fall through into
        // the default steps that every screen runs.
        switch (currentScreen) {
            case 20:
            case 21:
            case 22:
            case 23:
            case 220:
            case 240:
            case 250:
            case 260:
            case 280:
            case 2600:
                // The icon shows only while no panel is open, loading has finished and pausing is
                // allowed.
                if (!settingsOpen && !soundMenuOpen && !pauseMenuOpen && loadProgress >= 60 && pauseAllowed) {
                    DialogScreen.drawPauseIcon();
                }

                drawPauseMenu();
            default:
                if (!DialogScreen.listDrawn) {
                    DialogScreen.listScroll = 0;
                }

                // Releases run at the end of the frame, after the screen's images have been used
                // for drawing.
                if (unitBankDirty) {
                    unitBankDirty = false;
                    DialogScreen.unitBank.release();
                }

                // The screen manager draws last, over the screen content and the pause layer, and
                // before the three banks are released.
                this.screenManager.paintScreen();
                if (resourcesDirty) {
                    resourcesDirty = false;
                    DialogScreen.miscBank.release();
                    DialogScreen.gutBank.release();
                    DialogScreen.unitBank.release();
                }

        }
    }

    /**
     * Sets the canvas font for font-test index 0, 1 or 2; any other value leaves it unchanged.
     */
    private void applyFont() {
        switch (this.fontSizeIndex) {
            case 0:
                GameCanvas.graphics.setFont(fontSmall);
                break;
            case 1:
                GameCanvas.graphics.setFont(fontMedium);
                break;
            case 2:
                GameCanvas.graphics.setFont(fontLarge);
                break;
            default:
                break;
        }

    }

    /**
     * Draws a blinking start hint. On any real key press it also resets the screen manager's tick
     * and sets its subState to 1; 268435455 is the value the main menu stores in heldKey to cancel
     * a press, so it does not count.
     */
    protected final void drawStartHint() {
        if (GameCanvas.heldKey != 268435455) {
            this.screenManager.tick = 0;
            this.screenManager.subState = 1;
        }

        if (blinkFrame < 4) {
            String hint = "Ấn phím để bắt đầu";
            // Four black copies offset one pixel left, right, down and up, with white drawn on
            // top, give the hint an outline.
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.drawString(hint, 63, 110, 17);
            GameCanvas.graphics.drawString(hint, 65, 110, 17);
            GameCanvas.graphics.drawString(hint, 64, 111, 17);
            GameCanvas.graphics.drawString(hint, 64, 109, 17);
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.drawString(hint, 64, 110, 17);
        }

        // Masking the increment with 7 cycles 0 to 7; values 0 to 3 show the hint and 4 to 7 hide
        // it.
        blinkFrame = ++blinkFrame & 7;
        GameCanvas.graphics.setColor(0);
    }

    /**
     * Draws the loading bar and advances it by 2 per frame while loadProgress / 10 is below
     * loadProgressTarget, with 60 as the ceiling. With target 3 it stops at 30, since 30 / 10 is
     * not below 3; with target 6 it reaches 60 and the stage starts drawing.
     */
    private static void drawLoadingBar() {
        GameCanvas.fillScreen(0);
        GameCanvas.graphics.setColor(281460);
        GameCanvas.graphics.drawRect(3, 130, 121, 7);
        if (loadProgress / 10 < loadProgressTarget) {
            loadProgress += 2;
        }

        if (loadProgress > 60) {
            loadProgress = 60;
        }

        GameCanvas.graphics.setColor(3066306);
        // The width is loadProgress doubled, so a full bar at 60 is 120 pixels, inside the
        // 121-pixel frame and one pixel in from its left edge.
        GameCanvas.graphics.fillRect(4, 131, loadProgress << 1, 4);
        GameCanvas.graphics.setColor(1278093);
        GameCanvas.graphics.fillRect(4, 135, loadProgress << 1, 2);
        // The label alternates between its two texts every two ticks of stateTick.
        if (stateTick / 2 % 2 == 0) {
            DialogScreen.drawOutlinedText("Loading...", 16776010, 11419930, 34, 107, 20);
        } else {
            DialogScreen.drawOutlinedText("Loading.", 16776010, 11419930, 34, 107, 20);
        }

        ++stateTick;
    }

    /**
     * Quit confirmation. Key -7 latches exitConfirmed, after which every call draws only the exit
     * screen; key -6 closes the dialog. Keys are read before the prompt is drawn, so the
     * confirming frame still shows the prompt.
     */
    private static void drawExitConfirm() {
        if (exitConfirmed) {
            LoadingScreen.drawExitScreen();
        } else {
            switch (GameCanvas.heldKey) {
                case -7:
                    exitConfirmed = true;
                    break;
                case -6:
                    exitDialogOpen = false;
                    break;
                default:
                    break;
            }

            GameCanvas.fillScreen(0);
            DialogScreen.drawOutlinedText("Xác nhận thoát khỏi trò chơi", 16776010, 11419930, 64, 80, 33);
            DialogScreen.drawOutlinedText("Không", 16776010, 11419930, 5, 155, 36);
            DialogScreen.drawOutlinedText("Có", 16776010, 11419930, 123, 155, 40);
        }
    }

    public static void logInfo(String message) {
    }

    /**
     * Tests the key's bit in the canvas mask: 53 (KEY_NUM5) checks bit 5, -7 checks bit 13, and a
     * code outside the table checks bit 19.
     */
    public static boolean isKeyPressed(int keyCode) {
        if ((GameCanvas.pressedMask >> keyToIndex(keyCode) & 1) > 0) {
            return true;
        } else {
            return false;
        }
    }

    // Maps a key code to its bit position in the pressed-key mask
    public static int keyToIndex(int keyCode) {
        // Digits 48-57, the MIDP KEY_NUM0 to KEY_NUM9 codes, take bits 0-9. 42 (KEY_STAR) and 35
        // (KEY_POUND) take 10 and 11, -1 to -7 take 12 to 18, and anything else shares bit 19.
        if (keyCode >= 48 && keyCode <= 57) {
            return keyCode - 48;
        } else {
            switch (keyCode) {
                case -7:
                    return 13;
                case -6:
                    return 12;
                case -5:
                    return 14;
                case -4:
                    return 16;
                case -3:
                    return 15;
                case -2:
                    return 18;
                case -1:
                    return 17;
                case 35:
                    return 11;
                case 42:
                    return 10;
                default:
                    return 19;
            }
        }
    }

    /**
     * Draws the pause layer for stage screens. An open sub-panel wins, in the order quit
     * confirmation, help, sound; otherwise the five-item list is shown and navigated with the same
     * keys as the main menu.
     */
    private void drawPauseMenu() {
        // On stages 20-23 nothing is drawn while the menu is closed.
        if (DialogScreen.isBetween(20, 23, currentScreen) && !pauseMenuOpen) {
            return;
        }
        if (exitDialogOpen) {
            drawExitConfirm();
            return;
        }
        if (settingsOpen) {
            drawHelpMenu();
            return;
        }
        if (soundMenuOpen) {
            drawSoundMenu();
            return;
        }
        GameCanvas.fillScreen(0);
        for (int i = 0; i < pauseMenuItems.length; i++) {
            if (i == pauseMenuIndex - 1) {
                DialogScreen.drawOutlinedText(pauseMenuItems[i], 16776010, 11419930, 64, 20 + (i + 1) * 13, 17);
            } else {
                DialogScreen.drawOutlinedText(pauseMenuItems[i], 9067551, 15316062, 64, 20 + (i + 1) * 13, 17);
            }
        }
        switch (GameCanvas.heldKey) {
            case -5:
            case 53:
                switch (pauseMenuIndex) {
                    case 1:
                        pauseMenuOpen = false;
                        break;
                    // Returning to the main menu also clears the pause state and the dialog.
                    // pauseDrawn 0 lets the next pause draw one stage frame first.
                    case 2:
                        gotoScreen(2);
                        pauseMenuOpen = false;
                        pauseDrawn = 0;
                        pauseMenuIndex = 0;
                        stateTick = 0;
                        DialogScreen.dialogClosed = true;
                        DialogScreen.dialogText = null;
                        break;
                    // Item 3 opens the sound panel and item 4 the help panel, each with stateTick
                    // 0 so it starts inside its entry lockout.
                    case 3:
                        soundMenuOpen = true;
                        stateTick = 0;
                        break;
                    case 4:
                        settingsOpen = true;
                        stateTick = 0;
                        break;
                    case 5:
                        GameCanvas.requestExit();
                        break;
                    default:
                        break;
                }
                break;
            case -2:
            case 56:
                pauseMenuIndex++;
                break;
            case -1:
            case 50:
                pauseMenuIndex--;
                break;
            default:
                break;
        }
        // Keeps the index within 1 to 5 through wrapValue.
        pauseMenuIndex = DialogScreen.wrapValue(1, 5, pauseMenuIndex);
    }

    /**
     * On event 11, rebuilds the current stage's scene with the same arguments processTransition
     * uses, restarting it without a screen transition. Events 1 and 2, other ids and non-stage
     * screens do nothing.
     */
    public static void handleEvent(int event) {
        switch (event) {
            case 1:
                return;
            case 2:
                return;
            case 11:
                // Recreate the scene of the current stage
                switch (currentScreen) {
                    case 20:
                        DialogScreen.clearOverlay();
                        stageScreen = new StageScene(1);
                        return;
                    case 21:
                        stageScreen = new StageScene(1);
                        return;
                    case 22:
                        trainScreen = new TrainScene(3);
                        return;
                    case 23:
                    case 250:
                        DialogScreen.clearOverlay();
                        bossScreen = new BossStage(1);
                        return;
                    case 220:
                        DialogScreen.clearOverlay();
                        trainScreen = new TrainScene(5);
                        return;
                    case 240:
                        DialogScreen.clearOverlay();
                        stageScreen = new StageScene(2);
                        return;
                    case 260:
                        trainScreen = new TrainScene(2);
                        return;
                    case 280:
                        stageScreen = new StageScene(4);
                        return;
                    case 2600:
                        DialogScreen.clearOverlay();
                        stageScreen = new StageScene(1);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    // A stage is playable when it needs no activation or its activation record store exists
    private static boolean hasSave(int screenId) {
        int level = screenId - 20;
        int[] data = buildLevelData(level);
        // A code of 0 or less means the stage needs no activation.
        if (data[1] <= 0) {
            return true;
        }
        try {
            RecordStore store;
            // Opening with createIfNecessary false throws RecordStoreNotFoundException when the
            // store is missing, and the catch turns that into false. Stage 22, for example, maps
            // to code 15 at index 1, so the store name ends in 1.
            if ((store = RecordStore.openRecordStore("gamename_v1" + data[0], false)) == null) {
                return false;
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Creates, if needed, the record store hasSave looks for and adds a one-byte record holding
     * the store index, so later hasSave calls for every stage mapped to that index succeed. Stage
     * 22 gives data {1, 15}, so store 1 gets the byte 1. Any RMS failure is swallowed and leaves
     * the stage locked.
     */
    protected static void storeActivation(int screenId) {
        int level = screenId - 20;
        int[] data = buildLevelData(level);
        try {
            RecordStore store;
            (store = RecordStore.openRecordStore("gamename_v1" + data[0], true))
                    .addRecord(new byte[]{(byte) data[0]}, 0, 1);
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Activation screen 5000: draws a header for stage levelIndex with a message chosen by
     * levelIndex and maxUnlockedLevel, an optional status text and two corner labels. Key -7
     * returns to the main menu at once; key -6 queues one activation task unless one is already
     * outstanding.
     */
    protected final void drawLevelSelect() {
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 128, 160);
        GameCanvas.graphics.setColor(16777215);
        StringBuffer buffer = new StringBuffer("Màn ").append(this.levelIndex).append(". ");
        int level = this.levelIndex;
        String message = "";
        String activated = "Kích hoạt Bảo bối!.";
        String activatedNew = "Kích hoạt Bảo bối mới!.";
        String activatedAll = "Vui quá! Kích hoạt tất cả Bảo bối.";
        int unlocked;
        // With the fixed id list in maxUnlockedLevel the result is 3, so level 2 gets the first
        // activation message and level 3 the all-items one; other levels get only the header.
        switch (unlocked = maxUnlockedLevel()) {
            case 2:
                switch (level) {
                    case 2:
                        message = activatedAll;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (level) {
                    case 2:
                        message = activated;
                        break;
                    case 3:
                        message = activatedAll;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
            case 5:
                switch (level) {
                    case 2:
                        message = activated;
                        break;
                    case 4:
                        message = activatedAll;
                        break;
                    default:
                        break;
                }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                switch (level) {
                    case 2:
                        message = activated;
                        break;
                    case 4:
                        message = activatedNew;
                        break;
                    case 6:
                        message = activatedAll;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        String header;
        drawWrappedText(header = buffer.append(message).toString(), 64, 6, 17, GameCanvas.graphics);
        if (statusText != null) {
            // The status text starts below the header's estimated height: 16 characters per line
            // plus one spare line, 13 pixels each. A 40-character header gives (2 + 2) * 13 = 52.
            drawWrappedText(statusText, 64, (header.length() / 16 + 2) * 13, 17, GameCanvas.graphics);
        }
        drawTopText("Kích hoạt", 1048575);
        drawBottomText("Quay lại", 1048575);
        switch (GameCanvas.heldKey) {
            case -7:
                // Setting currentScreen before nextScreen makes previousScreen 2 in the transition
                // run right here, so the stage-leaving release does not apply, and the change
                // happens this frame instead of the next.
                currentScreen = 2;
                nextScreen = 2;
                netBusy = false;
                processTransition();
                return;
            case -6:
                if (!netBusy) {
                    netBusy = true;
                    statusTimer = 0;
                    // The request carries the fixed code string and the stage number, and the task
                    // also gets the stage's store index and activation code from buildLevelData;
                    // it is only queued on GameCanvas.tasks here.
                    ActivationRequest request = new ActivationRequest(this, "50001", this.levelIndex);
                    int[] data = buildLevelData(this.levelIndex);
                    GameCanvas.tasks.addElement(new ActivationTask(this, request, data));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Largest stage id minus 20 that is at most 10 over the fixed list. 21, 22 and 23 give 1, 2
     * and 3 and the larger ids give 200 or more, so the result is always 3.
     */
    private static int maxUnlockedLevel() {
        int[] ids = {21, 260, 2600, 22, 240, 280, 220, 250, 23};
        int max = 0;
        for (int i = 0; i < ids.length; i++) {
            int level;
            if ((level = ids[i] - 20) <= 10 && level > max) {
                max = level;
            }
        }
        return max;
    }

    // Returns the nearest stage at or below the given one that needs activation, with its code
    private static int[] buildLevelData(int count) {
        int unlocked = maxUnlockedLevel();
        // Row n holds activation codes for stages 1 to n; a 0 entry makes hasSave treat that stage
        // as open.
        int[][] levels = {
            new int[0],
            {15},
            {15, 0},
            {15, 0, 0},
            {15, 0, 0, 5},
            {15, 0, 0, 5, 0},
            {15, 0, 0, 5, 0, 5},
            {15, 0, 0, 5, 0, 5, 0},
            {15, 0, 0, 5, 0, 5, 0, 0},
            {15, 0, 0, 5, 0, 5, 0, 0, 0}
        };
        int[][] alias = levels;
        int[] current = levels[unlocked];
        // count is decremented before the first test, so index count - 1 is the stage itself, and
        // the loop walks down past zero codes, stopping at index 0. With row 3 = {15, 0, 0}, stage
        // 3 steps from index 2 to 1 to 0 and returns {1, 15}; stages 1 and 2 return the same.
        do {
            count--;
        } while (current[count] == 0 && count > 0);
        return new int[]{count + 1, current[count]};
    }

    // Draws text centred in lines of about 16 characters, breaking at spaces
    private static void drawWrappedText(String text, int x, int y, int anchor, Graphics graphics) {
        // One more line than whole 16-character blocks, so a 40-character text gets 3 lines.
        int lines = text.length() / 16 + 1;
        for (int line = 0; line < lines; line++) {
            if (text.substring(0 + (line << 4)).length() >= 16) {
                int length = text.length();
                int start;
                int end;
                if ((start = 0 + (line << 4)) > 0) {
                    while (start < length && text.charAt(start) != ' ') {
                        start++;
                    }
                }
                end = 0 + (line << 4) + 16;
                while (end < length && text.charAt(end) != ' ') {
                    end++;
                }
                // Always drawn at x 64 with anchor 17, Graphics.HCENTER plus TOP, 13 pixels per
                // line down from y.
                graphics.drawString(text.substring(start, end), 64, y + 13 * line, 17);
                // Stops once a line has reached the end of the text, since later blocks would only
                // repeat its tail.
                if (end >= length) {
                    return;
                }
            } else {
                // A shorter tail skips forward to its first space, not past the last character,
                // and draws from there to the end.
                int length = text.length() - 1;
                int end;
                if ((end = 0 + (line << 4)) > 0) {
                    while (end < length && text.charAt(end) != ' ') {
                        end++;
                    }
                }
                graphics.drawString(text.substring(end), 64, y + 13 * line, 17);
            }
        }
    }
}
