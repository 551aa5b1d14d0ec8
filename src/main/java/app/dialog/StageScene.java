/*
 * Runs a multi-stage side-scrolling level with cut-scenes: it loads assets in steps, builds the
 * player and enemy set for each stage, advances play and scripted scenes once per frame, and draws
 * the world, the dialog box and the HUD. Two pairs of entry points share this state: update with
 * render, whose loading, intro and respawn branches build screen 20, and updateChase with
 * renderChase, which move stageId through stages 1 to 7 for the level loaded on screen 21. Each
 * update method calls runLoadingScript until GameScreen.stageLoaded is set, then does nothing more
 * until GameScreen.loadProgress reaches 60. Cut-scenes are tracked by scripted, scriptPhase,
 * scriptStep and scriptCounter: setPhase starts a phase, runScript advances it, and queueDialog
 * holds one line of text that drawDialog shows and dismisses. The static backgroundLayer is also
 * read by the static tileAt and isSolidAt, so a layer must exist before either is called.
 */
package app.dialog;

import javax.microedition.lcdui.Graphics;

import unnamed.GameCanvas;
import unnamed.ImageBank;
import unnamed.Painter;
import unnamed.Trig;

public final class StageScene {

    /**
     * Set when the player passes the right end of the scroll range in update, or when the stage 5
     * boss falls below y 300 in updateChase. Once set, both update methods only count frameTimer,
     * which showWin receives as its timer.
     */
    private boolean stageCleared = false;
    /**
     * Set when lives drops below zero after a death; like stageCleared it freezes game logic, and
     * frameTimer is restarted from 0 to drive showLose.
     */
    private boolean gameOver = false;
    /**
     * Used only by update: while true the respawn countdown runs, rebuilding the player and the
     * screen 20 enemies when frameTimer hits 11 and handing control back at 34.
     */
    private boolean resetPending = false;
    private Sprite2 player;
    /**
     * Passed to every Sprite2 this class constructs and to each worldReset call, so a rebuilt or
     * respawned player keeps the kind given to the constructor.
     */
    private int playerKind;
    /**
     * Static because the static tileAt and isSolidAt read its overlayMap. It is replaced by the
     * loader and by several stages in setStage, and its offsets are copied from
     * DialogScreen.bannerViewport every frame so the map scrolls with the camera.
     */
    private static TileLayer2 backgroundLayer;
    /**
     * Assigned for stages 1, 4 and 5; when non-null its offsets are copied from backgroundLayer at
     * the end of updateChase.
     */
    private static TileLayer2 skyLayer;
    /**
     * Frame counter for the walk-to-rope animation in stages 2 to 4, where animTick % 4 picks
     * images 75, 73, 75, 74 in turn, and for the stage 5 boss, whose drawing flips on alternate
     * values.
     */
    private int animTick = 0;
    /**
     * Frame count shared by the stage 5 boss reactions (head-hit shake, hurt sway, fall after
     * defeat) and by the pause in script phase 5; it advances only while one of those is running.
     */
    private int timer = 0;
    /**
     * General frame counter: zeroed at most transitions, passed to the win, lose and life
     * overlays, used for the respawn countdown and the fade wait, and wrapped back to 0 after 1000
     * in updateChase.
     */
    private int frameTimer = 0;
    /**
     * One flag per enemy slot, set to 1 when the player's attack in update puts that enemy into
     * state 14. Its 15 entries cover the largest enemies array this class allocates.
     */
    private byte[] killFlag = new byte[15];
    /**
     * Slots may be null at any time. Its length depends on who built it: 15 from the loader, 2
     * during the screen 20 intro and 6 for the screen 20 tutorial, and sortedDistances and
     * sortedIndices must be reallocated whenever it is replaced.
     */
    private Actor[] enemies;
    /**
     * Selects the branch taken in updateChase and renderChase and the per-stage behaviour of
     * updateEnemyShots; set through setStage and stepped from 2 to 3 to 4 in updateChase.
     */
    private int stageId;
    /**
     * Chooses the respawn point after a death in stages 1 and 4 and whether renderChase draws
     * checkpoint image 6 or image 5.
     */
    private boolean checkpointReached;
    /**
     * True while a cut-scene owns the frame: pausing is disallowed, normal enemy handling is
     * skipped and renderScript draws its overlays. setPhase sets it and each phase clears it once
     * scriptStep passes scriptEnd.
     */
    private boolean scripted = true;
    /**
     * Frames since the current phase started; setPhase zeroes it and runScript increments it at
     * the end of every call. Camera pans in phases 1 and 4 are timed from it.
     */
    private int scriptTick = 0;
    /**
     * Current cut-scene phase. setPhase will not restart or lower it, with the screen 21 exception
     * described there.
     */
    private int scriptPhase;
    /**
     * Index into the chain of dialog lines in phase 1 of screen 21; it is bumped on each frame
     * that textDone is true, and renderScript only draws the dialog while it is below
     * scriptValues.length.
     */
    private int scriptCounter;
    /**
     * Last valid scriptStep of the current phase; once scriptStep exceeds it, the phase ends and
     * scripted is cleared.
     */
    private int scriptEnd;
    private int scriptStep;
    /**
     * Per-phase integer table allocated by setPhase; runScript rewrites entry 0 in phases 3 to 5,
     * so those phases rely on setPhase having allocated at least one entry.
     */
    private int[] scriptValues;
    /**
     * Scratch arrays for updateEnemyTargets: distance from the player's projectile to each enemy
     * and the matching enemy index, both -1 for empty slots. Their length must equal
     * enemies.length.
     */
    private int[] sortedDistances;
    private int[] sortedIndices;
    /**
     * True when no dialog box is open. queueDialog clears it; drawDialog sets it again when the
     * confirm key is pressed with the last line already visible.
     */
    private boolean textDone = true;
    /**
     * True only inside the drawDialog call that moves the text up one line.
     */
    private boolean textScrolling = false;
    private int textX;
    /**
     * Draw origin of the dialog text; textY drops by 13 for each line scrolled.
     */
    private int textY;
    /**
     * Value of textY when the current scroll began; scrolling stops once textY has moved 13 pixels
     * from it.
     */
    private int textScrollStart;
    private int textLeft;
    /**
     * Fixed clip origin of the two-line text area; queueDialog sets them to the same 10 and 125 as
     * the text origin.
     */
    private int textTop;
    /**
     * The queued line of dialog. While it holds text, queueDialog ignores new lines, which lets
     * callers call queueDialog every frame; drawDialog sets it to null on dismissal.
     */
    private String dialogText;
    /**
     * Bubble hits on the stage 5 boss body zone; three of them start script phase 5 and reset the
     * count.
     */
    private int bodyHitCount = 0;
    /**
     * Screen 20 tutorial progress: 0 before the tutorial, 1 to 4 select which pointer render
     * draws, and update moves it forward one step at a time on the matching input.
     */
    private int tutorialStep = 0;
    /**
     * Rope aim angle for stages 2 to 4. It starts at 30 and moves in steps of 2 between 20 and 40,
     * so it is always even and 30 is the only value in the 29 to 31 catch window used in
     * updateChase.
     */
    private int aimAngle = 30;
    private boolean aimRising = true;
    /**
     * Set for a few frames after a head hit on the stage 5 boss; drives the sideways jitter swayX.
     */
    private boolean headHit = false;
    /**
     * True while the stage 5 boss plays its hurt reaction, and during the pause of script phase 5.
     * While true no bubble hits are counted and no new boss attack is chosen.
     */
    private boolean bossHurt = false;
    /**
     * Pixel offsets added when drawing the stage 5 boss head and body: swayX for the hit jitter,
     * swayY for the hurt sway, bobY for the defeat bounce. setStage(5) zeroes them.
     */
    private int swayX = 0;
    private int swayY = 0;
    private int bobY = 0;
    /**
     * Nudged one pixel per frame by the direction keys in renderChase while the aim display is
     * shown; they start at the same 21 and 134 that renderChase passes to fillArc.
     */
    private int aimX = 21;
    private int aimY = 134;
    /**
     * Head-zone bubble hits on the stage 5 boss since it was last hurt; at three the boss loses
     * one health point.
     */
    private int headHitCount = 0;

    /**
     * Only the player kind is stored; the player, enemies and layers are all built later by
     * runLoadingScript.
     */
    public StageScene(int playerKind) {
        this.playerKind = playerKind;
    }

    /**
     * Loads the level a little per call so the loading screen can advance between calls:
     * GameScreen.loadProgressTarget 0 becomes 2, then 2 loads the dialog images and becomes 4,
     * then any other value builds the level for GameScreen.currentScreen and raises the target to
     * 8. For a screen other than 20 or 21 nothing is built, the target stays at 4 and stageLoaded
     * stays false, so each later call repeats the build branch.
     */
    private void runLoadingScript() {
        switch (GameScreen.loadProgressTarget) {
            case 0:
                GameScreen.loadProgressTarget = 2;
                return;
            case 2:
                DialogScreen.loadImages();
                GameScreen.loadProgressTarget = 4;
                return;
            default:
                switch (GameScreen.currentScreen) {
                    case 20:
                        try {
                            DialogScreen.extraBank = new ImageBank("map01", 48, 96);
                            DialogScreen.extraBank.load();
                            // Requests each of the 48 images once while the loading screen is
                            // still up, so whatever work getImage does for an image happens before
                            // play starts.
                            for (int i = 0; i < 48; i++) {
                                DialogScreen.extraBank.getImage(i);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        GameScreen.loadProgressTarget = 4;
                        enemies = new Actor[15];
                        backgroundLayer = new TileLayer2(3, 8, 1, 5);
                        GameScreen.loadProgressTarget = 5;
                        // The viewport width and the scroll range both span 1224 pixels, the
                        // length of the screen 20 level; update clears the stage once the player
                        // reaches 20 pixels before scrollMax.
                        DialogScreen.bannerViewport.setBounds(0, -50, 1224, 320);
                        DialogScreen.setScroll(0, 1224);
                        player = new Sprite2(playerKind, 24, 255);
                        player.setState(1);
                        player.weapon = 2;
                        // Places the camera vertically on the player before the layer offset is
                        // copied, so the first drawn frame already lines up with the player.
                        clampCameraY();
                        backgroundLayer.offsetY = DialogScreen.bannerViewport.y;
                        GameScreen.loadProgressTarget = 6;
                        DialogScreen.loading = false;
                        // The count of deaths the player can survive: update decrements it on each
                        // death and ends the game when it goes below zero, so with 2 the third
                        // death is final.
                        lives = 2;
                        // setPhase sets scripted back to true on the next line, so the screen 20
                        // intro plays first; setPhase(1) also resets scriptStep and moves the
                        // player to 100,255.
                        scripted = false;
                        GameScreen.loadProgressTarget = 7;
                        setPhase(1);
                        player.updateImage();
                        player.updateScreen();
                        GameScreen.loadProgressTarget = 8;
                        break;
                    case 21:
                        try {
                            DialogScreen.extraBank = new ImageBank("map01", 48, 48);
                            DialogScreen.extraBank.load();
                            DialogScreen.enemyBank = new ImageBank("enemy", 280, 280);
                            DialogScreen.enemyBank.load();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        GameScreen.loadProgressTarget = 4;
                        // Fifteen slots are enough for the largest stage layout, stage 4, which
                        // fills slots 0 to 9.
                        enemies = new Actor[15];
                        GameScreen.loadProgressTarget = 6;
                        backgroundLayer = new TileLayer2(6, 6, 2, 0);
                        backgroundLayer.offsetY = -2;
                        // Because scripted starts out true, setStage(1) also calls setPhase(1),
                        // which runs the first frame of the screen 21 intro before setStage has
                        // assigned the player; clampCameraY and phase 1 of runScript both check
                        // player for null.
                        setStage(1);
                        GameScreen.loadProgressTarget = 7;
                        // Three spare lives here, so the fourth death in updateChase sets
                        // gameOver.
                        lives = 3;
                        player.health = 10;
                        GameScreen.loadProgressTarget = 8;
                        break;
                    default:
                        break;
                }

                // Both screens end at target 8, so the stage counts as loaded after a single pass
                // through this branch.
                if (GameScreen.loadProgressTarget >= 6) {
                    GameScreen.stageLoaded = true;
                }
                DialogScreen.extraBank.finishLoading();
                return;
        }
    }

    /**
     * Rebuilds everything for one stage of the screen 21 level. It first clears all enemy slots
     * and both key fields, then places the player, camera range and enemies for levelIndex, and
     * finally clears the player's invulnerability and reallocates the sort arrays to the new
     * enemies length. Requires enemies to be non-null; stages 2, 3, 4 and 5 reuse an existing
     * player by moving it, while stages 1, 6 and 7 always construct a new one.
     */
    private void setStage(int levelIndex) {
        frameTimer = 0;
        stageId = levelIndex;
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = null;
        }
        // Both key fields are set to one fixed value that matches none of the key codes this class
        // tests, so a key still held from the previous stage does not trigger anything in the new
        // one.
        GameCanvas.keyDown = 268435455;
        GameCanvas.heldKey = 268435455;

        switch (stageId) {
            case 1:
                // Only the first build of stage 1 starts the intro; after the intro ends, scripted
                // is false and the rebuild in runScript skips setPhase.
                if (scripted) {
                    setPhase(1);
                    scriptCounter = 0;
                }
                skyLayer = new TileLayer2(0, 10, -1, 0);
                DialogScreen.setScroll(0, 1260);
                player = new Sprite2(playerKind, 100, 256);
                // The three stage 1 guards patrol the ranges passed to setBounds; renderChase
                // draws a light cone for slots 0 to 2 and updateChase has them react when the
                // player enters their watch range.
                enemies[0] = new Actor(2, 300, 150, 1);
                enemies[0].setBounds(180, 580);
                enemies[1] = new Actor(2, 560, 150, 1);
                enemies[1].setBounds(400, 900);
                enemies[2] = new Actor(3, 800, 150, 1);
                enemies[2].setBounds(700, 1200);
                player.health = 10;
                checkpointReached = false;
                break;
            case 2:
                scripted = false;
                checkpointReached = false;
                backgroundLayer = null;
                // Stage 2 swaps in its own map; stage 3 keeps whatever layer stage 2 left in
                // place.
                backgroundLayer = new TileLayer2(3, 7, 0, 4);
                if (player == null) {
                    player = new Sprite2(playerKind, 330, 200);
                } else {
                    player.setPosition(330, 200);
                }
                DialogScreen.setScroll(330, 737);
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = null;
                }
                // Slot 0 is the rope target for stages 2 and 3: an inactive enemy at 490,140 that
                // the player must catch from the spot at x 380.
                enemies[0] = new Actor(2, 490, 140, 1);
                enemies[0].active = false;
                enemies[0].facingLeft = false;
                frameTimer = 0;
                player.setState(2);
                // Input stays off until updateChase turns it back on, either when the rope target
                // is captured or once slot 0 is empty, so the walk to the rope spot cannot be
                // interrupted.
                player.inputEnabled = false;
                player.facingRight = true;
                player.weapon = 0;
                animTick = 0;
                break;
            case 3:
                scripted = false;
                if (player == null) {
                    player = new Sprite2(playerKind, 330, 200);
                } else {
                    player.setPosition(330, 200);
                }
                DialogScreen.setScroll(330, 737);
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = null;
                }
                enemies[0] = new Actor(2, 490, 140, 1);
                enemies[0].active = false;
                enemies[0].facingLeft = false;
                player.setState(2);
                player.inputEnabled = false;
                player.facingRight = true;
                player.weapon = 3;
                animTick = 0;
                break;
            case 4:
                skyLayer = new TileLayer2(0, 9, -1, 0);
                scripted = false;
                backgroundLayer = null;
                backgroundLayer = new TileLayer2(3, 7, 0, 4);
                if (player == null) {
                    player = new Sprite2(playerKind, 740, 200);
                } else {
                    player.setPosition(740, 200);
                }
                // The scroll range from 737 to 2496 lets the player walk on from where stage 3
                // ended; the transition to stage 5 happens at x 2480, 16 short of the end.
                DialogScreen.setScroll(737, 2496);
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = null;
                }
                // Slot 0 is again the rope target, now at 897, reached from the spot at x 787;
                // slots 1 to 9 are patrolling enemies with their own ranges.
                enemies[0] = new Actor(3, 897, 140, 1);
                enemies[0].active = false;
                enemies[0].facingLeft = false;
                enemies[1] = new Actor(3, 1104, 249, 0);
                enemies[1].setBounds(1008, 1104);
                enemies[2] = new Actor(3, 1273, 224, 0);
                enemies[2].setBounds(1136, 1273);
                enemies[3] = new Actor(3, 1350, 199, 0);
                enemies[3].setBounds(1297, 1401);
                enemies[4] = new Actor(3, 1520, 240, 0);
                enemies[4].setBounds(1431, 1569);
                enemies[5] = new Actor(3, 1561, 240, 0);
                enemies[5].setBounds(1561, 1704);
                enemies[6] = new Actor(3, 1800, 232, 0);
                enemies[6].setBounds(1808, 1984);
                enemies[7] = new Actor(3, 2010, 184, 0);
                enemies[7].setBounds(2009, 2192);
                enemies[8] = new Actor(3, 2250, 233, 0);
                enemies[8].setBounds(2225, 2377);
                enemies[9] = new Actor(3, 2250, 233, 0);
                enemies[9].setBounds(2360, 2479);
                player.setState(2);
                player.inputEnabled = false;
                player.facingRight = true;
                player.weapon = 3;
                animTick = 0;
                break;
            case 5:
                headHit = false;
                bossHurt = false;
                swayX = 0;
                swayY = 0;
                bobY = 0;
                scripted = false;
                backgroundLayer = null;
                // The boss stage: a fixed 240-pixel scroll range with the boss in slot 0 at
                // 120,264.
                backgroundLayer = new TileLayer2(0, 11, 3, 0);
                skyLayer = new TileLayer2(0, 12, -1, 0);
                if (player == null) {
                    player = new Sprite2(playerKind, 10, 264);
                } else {
                    player.setPosition(10, 264);
                }
                player.setState(1);
                player.weapon = 2;
                DialogScreen.setScroll(0, 240);
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = null;
                }
                enemies[0] = new Actor(3, 120, 264, 1);
                enemies[0].active = false;
                enemies[0].facingLeft = false;
                // Three health points, and updateChase removes one per three head hits, so nine
                // head hits are needed to defeat the boss.
                enemies[0].health = 3;
                break;
            case 6:
                // Stage 6 is the retry stage after dying in stages 2 or 3, or in stage 4 before
                // its checkpoint; updateChase returns to stage 2 once the player walks to x 290.
                player = new Sprite2(playerKind, 144, 222);
                player.facingRight = true;
                player.health = 10;
                DialogScreen.setScroll(0, 300);
                break;
            case 7:
                scripted = false;
                // This stage begins already past the checkpoint, so a death here respawns at the
                // stage 4 checkpoint.
                checkpointReached = true;
                backgroundLayer = null;
                backgroundLayer = new TileLayer2(3, 7, 0, 4);
                player = new Sprite2(playerKind, 740, 199);
                DialogScreen.setScroll(800, 2496);
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = null;
                }
                player.setState(1);
                player.facingRight = true;
                player.weapon = 2;
                animTick = 0;
                break;
            default:
                break;
        }
        player.invulnerableTimer = 0;
        player.invulnerable = false;
        player.updateScreen();
        // Reallocated after every stage build so updateEnemyTargets can index both arrays with the
        // same i as enemies.
        sortedDistances = new int[enemies.length];
        sortedIndices = new int[enemies.length];
    }

    /**
     * Returns the overlay tile value at a world pixel position, using 8-pixel cells stored row by
     * row. For example (100, 256) gives column 12 and row 32, so index 32 * overlayCols + 12. Java
     * integer division rounds toward zero, so x from -7 to -1 still maps to column 0. An index
     * outside the map prints the coordinates, and the array access that follows is still attempted
     * and throws ArrayIndexOutOfBoundsException.
     */
    public static int tileAt(int worldX, int worldY) {
        int col = worldX / 8;
        int row = worldY / 8;
        if ((row * backgroundLayer.overlayCols) + col > backgroundLayer.overlayMap.length ||
            (row * backgroundLayer.overlayCols) + col < 0) {
            StringBuffer sb = new StringBuffer();
            sb.append("x:");
            sb.append(worldX);
            sb.append(" y:");
            sb.append(worldY);
            System.out.println(sb.toString());
        }
        int idx = (row * backgroundLayer.overlayCols) + col;
        return backgroundLayer.overlayMap[idx];
    }

    /**
     * Same cell lookup as tileAt, without the coordinate print, with the tile value judged by
     * DialogScreen.isFloorTile.
     */
    public static boolean isSolidAt(int worldX, int worldY) {
        int col = worldX / 8;
        int row = worldY / 8;
        return DialogScreen.isFloorTile(backgroundLayer.overlayMap[(row * backgroundLayer.overlayCols) + col]);
    }

    /**
     * Moves every live enemy shot one frame according to its type and the current stageId, records
     * its previous position in lastX and lastY first, and refreshes its screen position unless the
     * shot was removed. Only types 7 and 4/9 in stage 1 remove shots here; other removal happens
     * in the callers.
     */
    private void updateEnemyShots(int playerX, int playerY, int range) {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] == null || enemies[i].effect == null) continue;
            int deltaY = Math.abs(enemies[i].effect.y - playerY);
            int deltaX = Math.abs(enemies[i].effect.x - playerX);
            // The angle is taken from absolute distances, so it carries no side; each case applies
            // direction through its own sign choices.
            int angle = Trig.atan2(deltaY, deltaX);
            switch (enemies[i].effect.type) {
                case 1:
                    if (stageId == 5) {
                        enemies[i].effect.lastX = enemies[i].effect.x;
                        enemies[i].effect.lastY = enemies[i].effect.y;
                        // Type 1 travels straight ahead: 10 pixels per frame on the boss stage, 20
                        // elsewhere.
                        enemies[i].effect.x += enemies[i].effect.facingRight ? 10 : -10;
                    } else {
                        enemies[i].effect.lastX = enemies[i].effect.x;
                        enemies[i].effect.lastY = enemies[i].effect.y;
                        enemies[i].effect.x += enemies[i].effect.facingRight ? 20 : -20;
                    }
                    break;
                case 5:
                    if (stageId == 5) {
                        enemies[i].effect.lastX = enemies[i].effect.x;
                        enemies[i].effect.lastY = enemies[i].effect.y;
                        // On the boss stage a type 5 shot climbs at the fixed angle 55 with y
                        // decreasing; updateChase removes it when collidesUp reports a hit.
                        enemies[i].effect.x += enemies[i].effect.facingRight ? Trig.sin(55, 10) : -Trig.sin(55, 10);
                        enemies[i].effect.y -= Trig.cos(55, 10);
                    } else {
                        enemies[i].effect.lastX = enemies[i].effect.x;
                        enemies[i].effect.lastY = enemies[i].effect.y;
                        // Elsewhere type 5 is aimed with the angle computed toward the target
                        // point, 20 units per frame.
                        enemies[i].effect.x += enemies[i].effect.facingRight ? Trig.sin(angle, 20) : -Trig.sin(angle, 20);
                        enemies[i].effect.y -= Trig.cos(angle, 20);
                    }
                    break;
                case 7:
                    enemies[i].effect.lastX = enemies[i].effect.x;
                    enemies[i].effect.lastY = enemies[i].effect.y;
                    enemies[i].effect.x += (enemies[i].effect.facingRight) ? 3 : -3;
                    // Type 7 drifts 3 pixels sideways and falls 7 per frame, and disappears on
                    // landing.
                    enemies[i].effect.y += 7;
                    enemies[i].effect.step();
                    if (enemies[i].effect.collidesDown()) {
                        enemies[i].effect = null;
                    }
                    break;
                case 8:
                    enemies[i].effect.lastX = enemies[i].effect.x;
                    enemies[i].effect.lastY = enemies[i].effect.y;
                    enemies[i].effect.x += (enemies[i].effect.facingRight) ? 3 : -3;
                    enemies[i].effect.step();
                    break;
                case 4:
                case 9:
                    switch (stageId) {
                        case 1:
                            enemies[i].effect.lastX = enemies[i].effect.x;
                            enemies[i].effect.lastY = enemies[i].effect.y;
                            // In stage 1 a type 4 or 9 shot falls forward at fixed angle 20 and
                            // shakes the screen where it lands before it is removed.
                            enemies[i].effect.x += enemies[i].effect.facingRight ? Trig.sin(20, 20) : -Trig.sin(20, 20);
                            enemies[i].effect.y = enemies[i].effect.y + Trig.cos(20, 20);
                            if (enemies[i].effect.collidesDown()) {
                                DialogScreen.setShake(true, enemies[i].effect.x, enemies[i].effect.y + 10);
                                enemies[i].effect = null;
                            }
                            break;
                        case 2:
                        case 3:
                            enemies[i].effect.lastX = enemies[i].effect.x;
                            enemies[i].effect.lastY = enemies[i].effect.y;
                            enemies[i].effect.x += enemies[i].effect.facingRight ? Trig.sin(60, 20) : -Trig.sin(60, 20);
                            enemies[i].effect.y += Trig.cos(60, 20);
                            break;
                        case 4:
                            enemies[i].effect.lastX = enemies[i].effect.x;
                            enemies[i].effect.lastY = enemies[i].effect.y;
                            // In stage 4 the motion uses angle 150 for both axes without regard to
                            // facingRight, so these shots follow the same path whichever way the
                            // enemy faces.
                            enemies[i].effect.x += Trig.cos(150, 10);
                            enemies[i].effect.y += Trig.sin(150, 10);
                            break;
                        case 5:
                            enemies[i].effect.lastX = enemies[i].effect.x;
                            enemies[i].effect.lastY = enemies[i].effect.y;
                            enemies[i].effect.x += enemies[i].effect.facingRight ? Trig.sin(55, 10) : -Trig.sin(55, 10);
                            enemies[i].effect.y += Trig.cos(55, 10);
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    // homing shot: steer towards the player
                    if (DialogScreen.isBetween(playerX - 3, playerX + 3, enemies[i].effect.x)) {
                        // Within 3 pixels of the target column the shot locks onto it and moves 10
                        // pixels vertically toward the target.
                        enemies[i].effect.x = playerX;
                        enemies[i].effect.y += (enemies[i].effect.y - playerY > 0) ? -10 : 10;
                    } else if (enemies[i].effect.y == playerY) {
                        // On the target's exact row it closes in horizontally by 10 pixels.
                        enemies[i].effect.x += (enemies[i].effect.x - playerX > 0) ? -10 : 10;
                    } else if (angle > 0 && angle < 90) {
                        // Otherwise it moves 10 units along the computed angle, signed toward the
                        // target on each axis; an angle of exactly 0 or 90 leaves the shot where
                        // it is for that frame.
                        enemies[i].effect.x += (enemies[i].effect.x - playerX > 0) ? -Trig.sin(angle, 10) : Trig.sin(angle, 10);
                        enemies[i].effect.y += (enemies[i].effect.y - playerY > 0) ? -Trig.cos(angle, 10) : Trig.cos(angle, 10);
                    }
                    break;
                default:
                    break;
            }
            if (enemies[i].effect != null) {
                enemies[i].effect.updateScreenPos();
            }
        }
    }

    /**
     * Starts cut-scene phase s for the current screen unless that would repeat or go back. On
     * screen 21, phases below 5 only move forward, but once scriptPhase is 5 or more any phase is
     * accepted; elsewhere s must be higher than scriptPhase. For example with scriptPhase 3,
     * setPhase(2) does nothing, while with scriptPhase 5, setPhase(5) starts the phase again. It
     * then sets scripted, zeroes scriptTick and initialises the step, end and value table.
     */
    private void setPhase(int s) {
        switch (GameScreen.currentScreen) {
            case 21:
                if (scriptPhase < 5 && scriptPhase >= s) return;
                break;
            default:
                if (scriptPhase >= s) return;
                break;
        }
        scripted = true;
        scriptPhase = s;
        scriptTick = 0;
        switch (GameScreen.currentScreen) {
            case 20:
                switch (scriptPhase) {
                    case 1:
                        scriptStep = 0;
                        player.setPosition(100, 255);
                        break;
                    default:
                        break;
                }
                break;
            case 21:
                switch (scriptPhase) {
                    case 1:
                        // Phase 1 of screen 21 ends after step 6, the key prompt; its five values
                        // also let renderScript draw dialog for scriptCounter 0 to 4.
                        scriptValues = new int[5];
                        scriptValues[0] = 161;
                        scriptValues[1] = 207;
                        scriptValues[2] = 189;
                        scriptValues[3] = 79;
                        scriptValues[4] = 72;
                        scriptEnd = 6;
                        scriptStep = 1;
                        break;
                    case 2:
                        // Phase 2 zeroes scriptCounter because renderScript draws its dialog only
                        // while scriptCounter is below this table's length of 1.
                        scriptValues = new int[1];
                        scriptValues[0] = 72;
                        scriptCounter = 0;
                        scriptEnd = 3;
                        scriptStep = 1;
                        break;
                    case 3:
                        scriptValues = new int[1];
                        // Phase 3 starts at step 0 so that runScript's first frame turns the
                        // captured enemy and sets the step to 1 itself.
                        scriptEnd = 7;
                        scriptStep = 0;
                        break;
                    case 4:
                        scriptValues = new int[1];
                        scriptEnd = 4;
                        scriptStep = 1;
                        break;
                    case 5:
                        scriptValues = new int[1];
                        scriptEnd = 2;
                        scriptStep = 1;
                        break;
                    default:
                        break;
                }
                break;
            case 240:
                switch (scriptPhase) {
                    case 1:
                        scriptStep = 0;
                        break;
                    case 2:
                        frameTimer = 0;
                        scriptStep = 0;
                        player.setPosition(240, 231);
                        player.setState(1);
                        break;
                    default:
                        break;
                }
                break;
            case 280:
                switch (scriptPhase) {
                    case 1:
                        scriptValues = new int[8];
                        scriptValues[0] = 72;
                        scriptValues[1] = 95;
                        scriptValues[2] = 161;
                        scriptValues[3] = 79;
                        scriptValues[4] = 72;
                        scriptValues[5] = 185;
                        scriptValues[6] = 72;
                        scriptValues[7] = 169;
                        scriptEnd = 6;
                        scriptStep = 1;
                        break;
                    case 2:
                        scriptValues = new int[1];
                        scriptValues[0] = 72;
                        scriptEnd = 4;
                        scriptStep = 1;
                        break;
                    default:
                        break;
                }
                break;
            case 2600:
                scriptStep = 0;
                break;
            default:
                break;
        }
        switch (GameScreen.currentScreen) {
            case 21:
                // Screen 21 runs the first frame of the new phase at once, so any dialog or
                // movement it starts appears in the same frame.
                runScript();
                break;
            default:
                break;
        }
    }

    /**
     * Resolves the player's projectile against enemies and walls, then handles the state 8 attack,
     * then drops a projectile that has left the screen. It returns immediately when there is no
     * projectile, and also returns as soon as the projectile hits an enemy or a wall tile, so at
     * most one hit is handled per call.
     */
    private void updateEnemyTargets() {
        if (player.projectile == null) {
            return;
        }
        int i;
        for (i = 0; i < enemies.length; i++) {
            if (enemies[i] == null) {
                // Empty slots get -1 in both arrays; the descending sort below moves them to the
                // end, and the loop after it skips negative indices.
                sortedDistances[i] = -1;
                sortedIndices[i] = -1;
            } else if (player.projectile != null) {
                sortedDistances[i] = Math.abs(player.projectile.x - enemies[i].posX);
                sortedIndices[i] = i;
            }
        }
        // sort enemies by distance to the bubble, farthest first
        for (i = 0; i < sortedDistances.length; i++) {
            for (int j = 0; j < sortedDistances.length; j++) {
                // Every pair is compared both ways, which leaves both arrays in descending
                // distance order; the swap adds and subtracts instead of using a temporary, and
                // the same swap is applied to the indices so each index stays paired with its
                // distance.
                if (sortedDistances[i] > sortedDistances[j]) {
                    sortedDistances[i] += sortedDistances[j];
                    sortedDistances[j] = sortedDistances[i] - sortedDistances[j];
                    sortedDistances[i] -= sortedDistances[j];
                    sortedIndices[i] += sortedIndices[j];
                    sortedIndices[j] = sortedIndices[i] - sortedIndices[j];
                    sortedIndices[i] -= sortedIndices[j];
                }
            }
        }
        for (i = 0; i < sortedIndices.length; i++) {
            if (sortedIndices[i] < 0 || enemies[sortedIndices[i]] == null ||
                enemies[sortedIndices[i]].state == 14) continue;
            // Only enemies in mode 0 can be hit by the projectile, and enemies already in state 14
            // are skipped.
            switch (enemies[sortedIndices[i]].mode) {
                default:
                    break;
                case 0:
                    if (player.projectile == null) {
                        return;
                    }
                    enemies[sortedIndices[i]].updateScreenPos();
                    // Sweeps the projectile's bounds across 24 positions from its previous x.
                    // Facing right the left edge runs from lastX - 30 to lastX - 7, facing left
                    // from lastX + 10 to lastX - 13, always 20 above lastY, so a fast projectile
                    // cannot skip over an enemy between frames.
                    for (int offset = 0; offset < 24; offset++) {
                        player.projectile.bounds.setPosition(
                            (player.projectile.lastX + (player.facingRight ? offset : -offset) - 10) +
                            (player.facingRight ? -20 : 20), player.projectile.lastY - 20);
                        if (Rect.intersects(player.projectile.bounds,
                            enemies[sortedIndices[i]].bounds)) {
                            // The hit enemy turns toward the player, and state 4 is used while
                            // more than one health point remains, state 14 otherwise.
                            enemies[sortedIndices[i]].facingLeft =
                                enemies[sortedIndices[i]].posX <= player.x;
                            enemies[sortedIndices[i]].moveDir = enemies[sortedIndices[i]].facingLeft ? 4 : 1;
                            if (enemies[sortedIndices[i]].health > 1) {
                                enemies[sortedIndices[i]].setState(4);
                            } else {
                                enemies[sortedIndices[i]].setState(14);
                            }
                            DialogScreen.setShake(true, enemies[sortedIndices[i]].posX,
                                player.projectile.y + 10);
                            return;
                        }
                        // For each swept position the tiles ahead of lastX along the direction of
                        // travel are also scanned, across the bounds width; tile values 1, 2 and 3
                        // stop the check with a shake. This scan sits inside the enemy loop, so it
                        // runs only while a live mode-0 enemy exists.
                        for (int j = 0; j <= player.projectile.bounds.width; j++) {
                            if (player.projectile.lastX < player.projectile.x) {
                                switch (tileAt(player.projectile.lastX + j, player.projectile.lastY)) {
                                    case 1:
                                    case 2:
                                    case 3:
                                        DialogScreen.setShake(true, player.projectile.lastX + j,
                                            player.projectile.y + 10);
                                        return;
                                    default:
                                        break;
                                }
                                continue;
                            }
                            switch (tileAt(player.projectile.lastX - j, player.projectile.lastY)) {
                                case 1:
                                case 2:
                                case 3:
                                    DialogScreen.setShake(true, player.projectile.lastX - j,
                                        player.projectile.y + 10);
                                    return;
                                default:
                                    break;
                            }
                        }
                    }
                    break;
            }
        }
        // On tick 4 of state 8 the 25 pixels beyond the player's hit box, 10 above the feet, are
        // checked for tile 2; each matching column triggers its own shake, since the break only
        // leaves the switch.
        if (player.state == 8 && player.tick == 4) {
            player.updateHitBox();
            if (player.facingRight) {
                for (i = 0; i < 25; i++) {
                    switch (tileAt(player.hitBox.getRight() + i, player.y - 10)) {
                        case 2:
                            DialogScreen.setShake(true, player.hitBox.getRight() + i,
                                player.y + 10);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                for (i = 0; i < 25; i++) {
                    switch (tileAt(player.hitBox.getX() - i, player.y - 10)) {
                        case 2:
                            DialogScreen.setShake(true, player.hitBox.getX() - i, player.y + 10);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // The projectile is removed once its screen x leaves -10 to 138, the 128-pixel screen plus
        // a 10-pixel margin on each side.
        if (!DialogScreen.isBetween(-10, 138, player.projectile.screenX)) {
            player.projectile = null;
        }
    }

    /**
     * Queues one line of dialog for drawDialog. It is ignored while an earlier line is still
     * queued, which is why callers can call it on every frame of a step. The text always starts at
     * 10,125 in the box, and speaker chooses the name label drawDialog prints.
     */
    private void queueDialog(String text, int x, int y, int speaker) {
        if ((dialogText != "" && dialogText != null)) {
            return;
        }
        dialogText = text;
        textDone = false;
        textScrolling = false;
        textLeft = textX = 10;
        textTop = textY = 125;
        DialogScreen.speakerId = speaker;
    }

    /**
     * Draws the open dialog box and handles its input, so a queued line only advances or closes on
     * frames where this method runs. The box shows two 13-pixel lines of 14 characters; confirm
     * scrolls one line while text remains below the box, and otherwise closes the box by setting
     * textDone and clearing dialogText. The arrow image blinks every two frames of frameTimer.
     */
    private void drawDialog(String text, int textColor) {
        int lines, bottomY;
        String currentSpeakerName = "";

        if (textDone) {
            return;
        }
        switch (DialogScreen.speakerId) {
            case DialogScreen.SPEAKER_NOBITA:
                currentSpeakerName = "Nobita:";
                break;
            case DialogScreen.SPEAKER_DORAEMON:
                currentSpeakerName = "Doraemon:";
                break;
            case DialogScreen.SPEAKER_DORAMI:
                currentSpeakerName = "Dorami:";
                break;
            case DialogScreen.SPEAKER_SHIZUKA:
                currentSpeakerName = "Shizuka:";
                break;
            case DialogScreen.SPEAKER_GIAN:
                currentSpeakerName = "Gian:";
                break;
            case DialogScreen.SPEAKER_SUNEO:
                currentSpeakerName = "Suneo:";
                break;
            case DialogScreen.SPEAKER_TRICK_TIME:
                currentSpeakerName = "T\u00ean tr\u1ed9m v\u01b0\u1ee3t th\u1eddi gian:";
                break;
            case DialogScreen.villainPortrait:
                currentSpeakerName = "T\u00ean \u0111\u1ea7u x\u1ecf tr\u1ed9m c\u1eafp:";
                break;
            default:
                break;
        }
        // The header bar fits the label at 15 pixels per character plus the left margin, capped at
        // the 128-pixel screen; a 5-character label gives 5 * 15 + 10 = 85.
        DialogScreen.drawHeaderBar(0, 101, (currentSpeakerName.length() * 15) < 128 ?
            (currentSpeakerName.length() * 15 + textLeft) : 128, 19);

        DialogScreen.drawFooterBar();
        GameCanvas.graphics.setColor(1670146);
        GameCanvas.graphics.drawString(currentSpeakerName, textLeft, 103, 20);
        // 14 characters per line, 13 pixels per line
        lines = text.length() / 14 + ((text.length() % 14 == 0) ? 0 : 1);
        bottomY = lines * 13 + textY;
        // The 26-pixel clip height shows exactly two lines and hides the rest until scrolled.
        GameCanvas.graphics.setClip(textLeft, textTop, 128, 26);
        DialogScreen.drawTextLines(text, 14, text.length() / 14 + ((text.length() % 14 == 0) ? 0 : 1), 0, textX, textY, 1670146);
        switch (GameCanvas.heldKey) {
            case -5:
            case 53:
                // With the example above, 164 exceeds 125 + 26 = 151, so the first press scrolls;
                // textY becomes 112, bottomY 151, and the next press closes the box.
                if (bottomY > textTop + 26) {
                    if (!textScrolling) {
                        textScrolling = true;
                        // textY is recorded here so the block below can stop after one 13-pixel
                        // step.
                        textScrollStart = textY;
                    }
                    break;
                }
                textDone = true;
                dialogText = null;
                break;
            default:
                break;
        }
        if (textScrolling) {
            // The scroll starts and finishes in the same call: textY drops 13 and the distance
            // test already holds, so each press moves exactly one line.
            textY -= 13;
            if (textScrollStart - textY >= 13) {
                textScrolling = false;
            }
        }
        // The clip is restored to the full 128 by 160 screen before drawing the arrow, otherwise
        // later drawing would be clipped to the text area.
        GameCanvas.graphics.setClip(0, 0, 128, 160);
        if (frameTimer / 2 % 2 == 0) {
            Painter.drawRegion(DialogScreen.miscBank.getImage(29), 103, 135, 0, 0, 18, 14, 20);
            return;
        }
        Painter.drawRegion(DialogScreen.miscBank.getImage(29), 103, 135, 18, 0, 18, 14, 20);
    }

    /**
     * Advances the screen 21 cut-scene by one frame, skipped entirely while the pause menu is
     * open. Each phase is a small state machine on scriptStep: steps that wait on dialog advance
     * when textDone becomes true, which depends on renderScript drawing that dialog. When
     * scriptStep passes scriptEnd the phase clears scripted and sets GameScreen.resourcesDirty.
     */
    private void runScript() {
        if (GameScreen.pauseMenuOpen) {
            return;
        }
        clampCameraY();
        switch (GameScreen.currentScreen) {
        case 21:
            switch (scriptPhase) {
                case 1:
                    switch (scriptStep) {
                        case 1:
                            if (DialogScreen.isBetween(10, 40, scriptTick)) {
                                // The pan moves the viewport 20 pixels per frame in one direction
                                // and then back through a window of the same length, so it returns
                                // to where it started.
                                DialogScreen.bannerViewport.x -= 20;
                            }
                            if (DialogScreen.isBetween(51, 81, scriptTick)) {
                                DialogScreen.bannerViewport.x += 20;
                            }

                            for (int i = 0; i < 3; i++) {
                                if (enemies[i] != null) {
                                    enemies[i].updateMovement();
                                    enemies[i].updateScreenPos();
                                }
                            }
                            // After the pan the first three enemies are removed and the first line
                            // of the dialog chain is queued.
                            if (scriptTick > 81) {
                                GameScreen.unitBankDirty = true;
                                scriptStep++;
                                queueDialog("Nh\u00ecn k\u00eca! Th\u1eddi \u0111\u1ea1i n\u00e0y l\u00e0m g\u00ec c\u00f3 chuy\u1ec7n ng\u01b0\u1eddi bi\u1ebft bay, ch\u1eafc ch\u1eafn l\u00e0 \u0111\u00e3 d\u00f9ng chong ch\u00f3ng tre r\u1ed3i.", 10, 275, DialogScreen.SPEAKER_SHIZUKA);
                                for (int i = 0; i < 3; i++) {
                                    enemies[i] = null;
                                }
                            }
                            if (player != null) {
                                player.updateImage();
                            }
                            break;
                        case 2:
                            // Trace: the line queued at step 1 is showing with scriptCounter 0;
                            // closing it bumps the counter to 1, which queues the next line, and
                            // so on; once the third line closes the counter reaches 3 and the step
                            // moves on.
                            if (textDone) {
                                scriptCounter++;
                            }
                            switch (scriptCounter) {
                                case 0:
                                    queueDialog("Nh\u00ecn k\u00eca! Th\u1eddi \u0111\u1ea1i n\u00e0y l\u00e0m g\u00ec c\u00f3 chuy\u1ec7n ng\u01b0\u1eddi bi\u1ebft bay, ch\u1eafc ch\u1eafn l\u00e0 \u0111\u00e3 d\u00f9ng chong ch\u00f3ng tre r\u1ed3i.", 10, 275, DialogScreen.SPEAKER_SHIZUKA);
                                    break;
                                case 1:
                                    queueDialog("B\u1eaft \u0111\u01b0\u1ee3c b\u1ecdn ch\u00fang th\u00ec c\u00f3 th\u1ec3 t\u00ecm th\u1ea5y t\u00fai th\u1ea7n k\u00ec \u0111\u00e3 b\u1ecb m\u1ea5t.", 10, 275, DialogScreen.SPEAKER_SUNEO);
                                    break;
                                case 2:
                                    queueDialog("D\u00f9ng chong ch\u00f3ng tre bay l\u00ean kh\u00f4ng trung \u0111\u1ec3 b\u1eaft b\u1ecdn ch\u00fang!", 10, 275, DialogScreen.SPEAKER_GIAN);
                                    break;
                                default:
                                    break;
                            }
                            if (scriptCounter == 3) {
                                scriptStep++;
                            }
                            break;
                        case 3:
                            // A single kind-2 enemy is spawned once; when the player enters its
                            // watch range it switches from state 2 to state 3.
                            if (enemies[0] == null) {
                                enemies[0] = new Actor(2, 326, 150, 1);
                                enemies[0].facingLeft = false;
                                enemies[0].setBounds(10, 330);
                            }
                            if (enemies[0] != null) {
                                enemies[0].updateWatchRange(player.y);
                                if (DialogScreen.isBetween(enemies[0].watchFarX, enemies[0].watchNearX, player.x + 40) ||
                                        DialogScreen.isBetween(enemies[0].watchFarX, enemies[0].watchNearX, player.x - player.halfWidth)) {
                                    if (enemies[0].state == 2) {
                                        enemies[0].setState(3);
                                    }
                                }
                                if (enemies[0].effect != null) {
                                    // The shot is moved here at fixed angle 20 rather than through
                                    // updateEnemyShots; its landing ends the step and queues a
                                    // warning line.
                                    enemies[0].effect.lastX = enemies[0].effect.x;
                                    enemies[0].effect.lastY = enemies[0].effect.y;
                                    enemies[0].effect.x += enemies[0].effect.facingRight ? Trig.sin(20, 20) : -Trig.sin(20, 20);
                                    enemies[0].effect.y += Trig.cos(20, 20);
                                    enemies[0].effect.updateScreenPos();
                                    if (enemies[0].effect.collidesDown()) {
                                        DialogScreen.setShake(true, enemies[0].effect.x, enemies[0].effect.y + 10);
                                        enemies[0].effect = null;
                                        scriptStep++;
                                        queueDialog("C\u1ea9n th\u1eadn! S\u00fang tr\u00fang \u0111\u00edch!", 10, 275, DialogScreen.SPEAKER_NOBITA);
                                    }
                                }
                            }
                            for (int i = 0; i < 3; i++) {
                                if (enemies[i] != null) {
                                    enemies[i].updateMovement();
                                    enemies[i].updateScreenPos();
                                }
                            }
                            break;
                        case 4:
                            if (textDone) {
                                // scriptCounter is 3 on entry; closing the warning makes it 4,
                                // which queues the next line, and closing that makes it 5, passing
                                // the test below.
                                scriptCounter++;
                            }
                            switch (scriptCounter) {
                                case 4:
                                    queueDialog("Tr\u1ef1c ti\u1ebfp bay l\u00ean kh\u00f4ng trung \u0111\u1ec3 b\u1eaft b\u1ecdn ch\u00fang th\u00ec th\u1eadt nguy hi\u1ec3m, tr\u01b0\u1edbc ti\u00ean ch\u00fang ta n\u00ean s\u1eed d\u1ee5ng \u00e1o cho\u00e0ng trong su\u1ed1t l\u00e9n \u0111i sau, r\u1ed3i m\u1edbi ngh\u0129 c\u00e1ch \u0111\u1ec3 b\u1eaft b\u1ecdn ch\u00fang.", 10, 275, DialogScreen.SPEAKER_DORAEMON);
                                    break;
                                default:
                                    break;
                            }
                            if (scriptCounter > 4) {
                                scriptStep++;
                            }
                            break;
                        case 5:
                            for (int i = 0; i < enemies.length; i++) {
                                if (enemies[i] != null) {
                                    enemies[i] = null;
                                }
                            }
                            // State 7 with spareU and gadget set plays the gadget animation; once
                            // its tick passes 40 the player stands again and the step advances.
                            // tick is incremented at the end of this case.
                            if (player.state != 7) {
                                player.spareU = 4;
                                player.gadget = 1;
                                player.setState(7);
                            }
                            if (player.state == 7 && player.tick > 40) {
                                player.setState(1);
                                frameTimer = 0;
                                scriptStep = scriptStep + 1;
                            }
                            player.tick = player.tick + 1;
                            break;
                        case 6:
                            // Waits for the confirm key (53 is the key code for 5, or -5) while
                            // renderScript shows the prompt box.
                            if (GameCanvas.heldKey != 53 && GameCanvas.heldKey != -5) {
                                break;
                            }
                            scriptStep = scriptStep + 1;
                            break;
                        default:
                            break;
                    }
                    if (player != null) {
                        player.updateImage();
                        player.updateScreen();
                    }
                    // Ending the intro rebuilds stage 1 with scripted already false, so setStage
                    // does not start the intro again.
                    if (scriptStep > scriptEnd) {
                        scripted = false;
                        GameScreen.resourcesDirty = true;
                        setStage(1);
                    }
                    break;
                case 2:
                    if (enemies[0] != null) {
                        enemies[0].update();
                        enemies[0].updateScreenPos();
                    }
                    switch (scriptStep) {
                        case 1:
                            // Walks the player 6 pixels per frame to x 380, the rope spot used in
                            // updateChase: from 330 it takes 9 frames, the last step from 378 to
                            // 384 being clamped to 380.
                            if (player.x < 380) {
                                if (player.state != 2) {
                                    player.setState(2);
                                }
                                player.x = player.x + 6;
                                if (player.x >= 380) {
                                    player.x = 380;
                                    player.setState(1);
                                    queueDialog("\u0110\u00e3 \u0111\u1ebfn l\u00fac t\u00f3m g\u1ecdn b\u1ecdn ch\u00fang r\u1ed3i!", 10, 275, DialogScreen.SPEAKER_DORAEMON);
                                    scriptStep = scriptStep + 1;
                                }
                            }
                            break;
                        case 2:
                            if (textDone) {
                                scriptStep = scriptStep + 1;
                            }
                            break;
                        case 3:
                            // The gadget animation also switches the player to weapon 3, the rope
                            // that updateChase requires before the aim display appears.
                            if (player.state != 7) {
                                player.spareU = 4;
                                player.gadget = 2;
                                player.setState(7);
                                player.weapon = 3;
                            }
                            if (player.state == 7 && player.tick > 40) {
                                // State 21 is one of the states in which updateChase swings
                                // aimAngle and accepts the throw.
                                player.setState(21);
                                scriptStep = scriptStep + 1;
                            }
                            break;
                        default:
                            break;
                    }
                    if (scriptStep > scriptEnd) {
                        scripted = false;
                        GameScreen.resourcesDirty = true;
                    }
                    player.updateImage();
                    player.tick = player.tick + 1;
                    player.updateScreen();
                    clampCameraX();
                    break;
                case 3:
                    // The first frame of phase 3 turns the captured enemy and the player to face
                    // each other, sets step 1 and queues the first line of the exchange.
                    if (!enemies[0].facingLeft) {
                        enemies[0].facingLeft = true;
                        player.facingRight = false;
                        scriptStep = 1;
                        queueDialog("H\u1eebm, mau n\u00f3i r\u00f5, l\u00e0m sao m\u00e0 mi l\u1ea1i c\u00f3 nh\u1eefng b\u1ea3o b\u1ed1i n\u00e0y!", 10, 275, DialogScreen.SPEAKER_DORAEMON);
                        player.weapon = 0;
                    }
                    player.setState(1);
                    // Each closed line moves the step on, and the switch below queues the line for
                    // the new step; after the line of step 7 is closed the step reaches 8, passing
                    // scriptEnd 7.
                    if (textDone) {
                        scriptStep++;
                    }
                    switch (scriptStep) {
                        case 2:
                            queueDialog("\u0110\u00e2y l\u00e0 th\u1ee7 l\u0129nh c\u1ee7a b\u1ecdn ta, th\u1ee7 l\u0129nh c\u1ee7a b\u1ecdn ta c\u00f3 m\u1ed9t chi\u1ebfc t\u00fai c\u00f3 th\u1ec3 ch\u1ee9a \u0111\u01b0\u1ee3c v\u00f4 s\u1ed1 b\u1ea3o b\u1ed1i th\u1ea7n k\u00ec. S\u1eed d\u1ee5ng nh\u1eefng b\u1ea3o b\u1ed1i n\u00e0y c\u00f3 th\u1ec3 th\u1ed1ng tr\u1ecb c\u1ea3 th\u1ebf gi\u1edbi.", 10, 275, DialogScreen.SPEAKER_TRICK_TIME);
                            break;
                        case 3:
                            queueDialog("\u0110\u00f3 ch\u1eafc ch\u1eafn l\u00e0 t\u00fai th\u1ea7n k\u00ec c\u1ee7a ta, b\u1ecdn mi l\u00e0 ai?", 10, 275, DialogScreen.SPEAKER_DORAEMON);
                            break;
                        case 4:
                            queueDialog("B\u1ecdn ta l\u00e0 nh\u1eefng t\u00ean tr\u1ed9m v\u01b0\u1ee3t th\u1eddi gian, v\u00ec tr\u1ed1n tr\u00e1nh s\u1ef1 truy \u0111u\u1ed5i c\u1ee7a c\u1ea3nh s\u00e1t n\u00ean ch\u1ea1y \u0111\u1ebfn \u0111\u00e2y.", 10, 275, DialogScreen.SPEAKER_TRICK_TIME);
                            break;
                        case 5:
                            queueDialog("Th\u1ee7 l\u0129nh c\u1ee7a c\u00e1c ng\u01b0\u01a1i \u1edf \u0111\u00e2u?", 10, 275, DialogScreen.SPEAKER_DORAEMON);
                            break;
                        case 6:
                            queueDialog("H\u1eafn \u0111ang \u1edf n\u01a1i s\u00e2u nh\u1ea5t c\u1ee7a c\u00e1nh r\u1eebng \u0111\u1ec3 l\u00e0m ph\u00e9p.", 10, 275, DialogScreen.SPEAKER_TRICK_TIME);
                            break;
                        case 7:
                            queueDialog("Ch\u00fang ta c\u1ea7n ph\u1ea3i ng\u0103n ch\u1eb7n k\u1ebf ho\u1ea1ch c\u1ee7a h\u1eafn, l\u1ea5y t\u00fai th\u1ea7n k\u00ec v\u1ec1!", 10, 275, DialogScreen.SPEAKER_DORAEMON);
                            break;
                        default:
                            break;
                    }

                    switch (scriptStep) {
                        case 1:
                            scriptValues[0] = 189;
                            break;
                        case 2:
                        case 4:
                        case 6:
                            scriptValues[0] = 72;
                            break;
                        default:
                            break;
                    }

                    // Ending phase 3 removes the captured enemy, which lets updateChase turn
                    // player input back on.
                    if (scriptStep > scriptEnd) {
                        scripted = false;
                        enemies[0] = null;
                        GameScreen.resourcesDirty = true;
                    }
                    player.updateImage();
                    break;
                case 4:
                    switch (scriptStep) {
                        // Phase 4 is entered from updateChase with a line already queued; closing
                        // it restarts scriptTick for the camera pan of step 2.
                        case 1:
                            player.setState(1);
                            scriptValues[0] = 189;
                            if (textDone) {
                                scriptStep++;
                                scriptTick = 0;
                            }
                            break;
                        case 2:
                            // Same out-and-back pan as in phase 1, here over ticks 0 to 71.
                            if (DialogScreen.isBetween(0, 30, scriptTick)) {
                                DialogScreen.bannerViewport.x -= 20;
                            }
                            if (DialogScreen.isBetween(41, 71, scriptTick)) {
                                DialogScreen.bannerViewport.x += 20;
                            }
                            if (scriptTick > 71) {
                                scriptStep++;
                                scriptValues[0] = 72;
                                queueDialog("C\u00f3 r\u1ea5t nhi\u1ec1u k\u1ebb th\u00f9 \u1edf ph\u00eda tr\u01b0\u1edbc, hay l\u00e0 d\u00f9ng s\u00fang kh\u00f4ng kh\u00ed \u0111\u1ec3 \u0111\u1ed1i ph\u00f3.", 10, 275, DialogScreen.SPEAKER_DORAEMON);
                            }
                            for (int i = 0; i < enemies.length; i++) {
                                if (enemies[i] != null) {
                                    enemies[i].updateMovement();
                                }
                            }
                            break;
                        case 3:
                            if (textDone) {
                                scriptStep++;
                                scriptTick = 0;
                            }
                            break;
                        case 4:
                            // The gadget animation switches the player back to weapon 2 when it
                            // finishes, and step 5 then ends the phase.
                            if (player.state != 7) {
                                player.spareU = 3;
                                player.gadget = 3;
                                player.setState(7);
                            }
                            if (player.state == 7 && player.tick > 40) {
                                player.setState(1);
                                scriptStep++;
                                player.weapon = 2;
                            }
                            break;
                        default:
                            break;
                    }
                    if (scriptStep > scriptEnd) {
                        scripted = false;
                        GameScreen.resourcesDirty = true;
                    }
                    player.updateImage();
                    player.updateScreen();
                    player.tick++;
                    break;
                case 5:
                    switch (scriptStep) {
                        case 1:
                            scriptValues[0] = 72;
                            // Phase 5 opens with the line queued when the third body hit landed;
                            // after it closes, bossHurt is set so renderChase flashes the boss
                            // head during the pause.
                            if (textDone) {
                                scriptStep++;
                                bossHurt = true;
                                timer = 0;
                            }
                            break;
                        case 2:
                            // timer is checked before it is incremented, so the step advances on
                            // the tenth frame, when timer has reached 9.
                            if (timer > 8) {
                                scriptStep++;
                            }
                            timer++;
                            break;
                        default:
                            break;
                    }
                    // Ending the phase clears bossHurt and timer so the boss fight resumes with no
                    // hurt reaction running.
                    if (scriptStep > scriptEnd) {
                        scripted = false;
                        bossHurt = false;
                        timer = 0;
                        GameScreen.resourcesDirty = true;
                    }
                    break;
                default:
                    break;
            }
            break;
        default:
            break;
        }

        scriptTick++;
        frameTimer++;
    }

    /**
     * Draws the cut-scene overlays for the current phase on top of the scene; does nothing when
     * not scripted. It draws only the dialog steps listed for each phase, and since drawDialog is
     * where dialog input is read, any runScript step that waits on textDone must be one of these.
     */
    private void renderScript(Graphics g) {
        if (!scripted) {
            return;
        }
        switch (scriptPhase) {
            case 1:
                // Four cached sprites are drawn at fixed world positions, shifted by the viewport
                // so they scroll with the map.
                SpriteCache.sprites[SpriteCache.acquireSlot(171)].draw(true, 80 + DialogScreen.bannerViewport.x, 256 + DialogScreen.bannerViewport.y);
                SpriteCache.sprites[SpriteCache.acquireSlot(104)].draw(true, 60 + DialogScreen.bannerViewport.x, 256 + DialogScreen.bannerViewport.y);
                SpriteCache.sprites[SpriteCache.acquireSlot(190)].draw(true, 40 + DialogScreen.bannerViewport.x, 256 + DialogScreen.bannerViewport.y);
                SpriteCache.sprites[SpriteCache.acquireSlot(208)].draw(true, 50 + DialogScreen.bannerViewport.x, 256 + DialogScreen.bannerViewport.y);
                if (player.image == 0) {
                    player.image = 75;
                }
                switch (scriptStep) {
                    case 2:
                    case 4:
                        // In phase 1 scriptValues has five entries, so dialog is drawn while
                        // scriptCounter is 0 to 4, which covers all counters used in steps 2 and
                        // 4.
                        if (scriptCounter < scriptValues.length) {
                            switch (scriptCounter) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    drawDialog(dialogText, 1670146);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        return;
                    case 6:
                        // Step 6 covers the middle of the screen with a filled box and two centred
                        // lines of text; anchor 33 is HCENTER | BOTTOM in MIDP.
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.fillRect(0, 40, 128, 80);
                        GameCanvas.graphics.setColor(16777215);
                        g.drawString("\u1ea4n 5 \u0111\u1ec3 s\u1eed d\u1ee5ng", 64, 80, 33);
                        g.drawString("b\u1ea3o b\u1ed1i \u0111\u1ec3 n\u00e9 k\u1ebb th\u00f9", 64, 93, 33);
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (scriptStep) {
                    case 2:
                        // scriptCounter is zeroed by setPhase(2) and the table has one entry, so
                        // this dialog is drawn.
                        if (scriptCounter < scriptValues.length) {
                            drawDialog(dialogText, 1670146);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                switch (scriptStep) {
                    case 1:
                        drawDialog(dialogText, 1670146);
                        break;
                    case 2:
                    case 4:
                    case 6:
                        drawDialog(dialogText, 1670146);
                        break;
                    case 3:
                    case 5:
                    case 7:
                        drawDialog(dialogText, 1670146);
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                switch (scriptStep) {
                    case 1:
                        drawDialog(dialogText, 1670146);
                        break;
                    case 2:
                        break;
                    case 3:
                        drawDialog(dialogText, 1670146);
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                switch (scriptStep) {
                    case 1:
                        drawDialog(dialogText, 1670146);
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Per-frame logic for the screen 20 level. After loading, the order is: frozen end states, the
     * respawn countdown, cut-scene frames (whose logic runs in render), tutorial input, the
     * end-of-level test, player versus enemy checks, then movement, camera and the death test.
     * Each early branch returns, so only one of them runs per frame.
     */
    protected final void update() {
        if (scripted) {
            // Pausing is allowed only outside cut-scenes.
            GameScreen.pauseAllowed = false;
        } else {
            GameScreen.pauseAllowed = true;
        }
        if (!GameScreen.stageLoaded) {
            runLoadingScript();
            return;
        } else if (GameScreen.loadProgress < 60) {
            return;
        }
        if (gameOver || stageCleared) {
            frameTimer++;
            return;
        }
        if (resetPending) {
            // respawn after losing a life
            if (frameTimer == 11) {
                player.health = 10;
                switch (GameScreen.currentScreen) {
                    case 20:
                        player.setPosition(24, 255);
                        tutorialStep = 1;
                        enemies = null;
                        enemies = new Actor[6];
                        enemies[0] = new Actor(4, 424, 216, 0);
                        enemies[0].setBounds(424, 426);
                        enemies[1] = new Actor(4, 520, 255, 0);
                        enemies[1].setBounds(465, 631);
                        enemies[2] = new Actor(4, 650, 255, 0);
                        enemies[2].setBounds(565, 780);
                        enemies[3] = new Actor(4, 780, 255, 0);
                        enemies[3].setBounds(665, 880);
                        enemies[4] = new Actor(4, 900, 255, 0);
                        enemies[4].setBounds(700, 1000);
                        enemies[5] = new Actor(4, 1126, 216, 0);
                        enemies[5].setBounds(1051, 1200);
                        player.setState(1);
                        player.updateImage();
                        player.invulnerableTimer = 0;
                        player.invulnerable = false;
                        backgroundLayer.offsetX = 0;
                        break;
                    default:
                        break;
                }
            }
            // Control returns to normal play at frame 34; drawLifeHud is shown in render until
            // then.
            if (frameTimer == 34) {
                resetPending = false;
            }
            frameTimer++;
            return;
        }
        if (scripted) {
            if (!GameScreen.pauseMenuOpen) {
                // During the intro only frameTimer advances here, and it stops while the pause
                // menu is open; render uses it to time the enemies' approach and the fade.
                frameTimer++;
            }
            return;
        }
        if (stageCleared) {
            frameTimer++;
            return;
        }
        // tutorial hints advance on the matching key presses
        if ((GameCanvas.heldKey == 53 ||
                GameCanvas.heldKey == -5)
                && tutorialStep == 4) {
            // The step checks run from step 4 down to step 1, so a single frame can move
            // tutorialStep forward by at most one even when one key press matches two steps, as
            // key 51 does for steps 1 and 2.
            tutorialStep = 5;
        }
        // Step 3 waits for the player to reach x 273 before showing the next pointer.
        if (player.x >= 273 && (tutorialStep == 3)) {
            tutorialStep = 4;
        }
        if (GameCanvas.heldKey == 51 && tutorialStep == 2) {
            tutorialStep = 3;
        }
        switch (GameCanvas.heldKey) {
            case -4:
            case -3:
            case 51:
            case 54:
                if (tutorialStep == 1) {
                    tutorialStep = 2;
                }
                break;
            default:
                break;
        }
        // Reaching 20 pixels before the end of the scroll range clears the level. The saved level
        // becomes currentScreen - 20 + 1 when that is higher and the saved value is still below 4;
        // for screen 20 that is 1.
        if (player.x >= DialogScreen.scrollMax - 20) {
            stageCleared = true;
            if (GameScreen.savedLevel < 4 &&
                    GameScreen.savedLevel < (GameScreen.currentScreen - 20) + 1) {
                GameScreen.savedLevel = (GameScreen.currentScreen - 20) + 1;
                GameScreen.saveGame();
            }
            frameTimer = 0;
            return;
        }
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null && enemies[i].state != 14 && enemies[i].state != 4) {
                    if (enemies[i].health > 0) {
                        // On tick 4 of attack state 11 enemies in front of the player are hit.
                        // Facing right the reach is up to half the enemy width plus 40; facing
                        // left it is half the width plus 80. Kinds 7 and 8 must also be within 50
                        // pixels above the player's feet, and other kinds must have the point 20
                        // above the player's feet within 52 pixels above the enemy's position.
                        if (player.state == 11 && player.tick == 4) {
                            if (player.facingRight) {
                                if (DialogScreen.isBetween(player.x, player.x + enemies[i].bounds.width / 2 + 40, enemies[i].posX)) {
                                    switch (enemies[i].kind) {
                                        case 7:
                                            if (DialogScreen.isBetween(player.y, player.y - 50, enemies[i].posY)) {
                                                killFlag[i] = 1;
                                                enemies[i].setState(14);
                                            }
                                            break;
                                        case 8:
                                            if (DialogScreen.isBetween(player.y, player.y - 50, enemies[i].posY)) {
                                                killFlag[i] = 1;
                                                enemies[i].setState(14);
                                            }
                                            break;
                                        default:
                                            if (DialogScreen.isBetween(enemies[i].posY - 52, enemies[i].posY, player.y - 20)) {
                                                killFlag[i] = 1;
                                                enemies[i].setState(14);
                                            }
                                            break;
                                    }
                                }
                            } else if (DialogScreen.isBetween(player.x, player.x - enemies[i].bounds.width / 2 - 80, enemies[i].posX)
                                    && (enemies[i].kind != 7 && enemies[i].kind != 8
                                        || DialogScreen.isBetween(player.y, player.y - 50, enemies[i].posY))) {
                                killFlag[i] = 1;
                                enemies[i].setState(14);
                            }
                        }
                        switch (player.state) {
                            case 1:
                            case 2:
                                // A walking or standing player with either foot edge over tile 4
                                // takes no contact damage from this enemy in this frame.
                                if (tileAt(player.x - player.halfWidth, player.y + 2) != 4 &&
                                        tileAt(player.x + player.halfWidth, player.y + 2) != 4) {
                                    break;
                                }
                                continue;
                            case 6:
                            case 12:
                            case 19:
                            case 23:
                            case 24:
                            case 25:
                                // These player states skip contact damage entirely.
                                continue;
                            default:
                                break;
                        }
                        if (Rect.intersects(player.hitBox, enemies[i].bounds) &&
                                enemies[i].state != 14 && enemies[i].state != 4) {

                            // On contact the player turns to face the enemy and enters state 12.
                            if (player.x > enemies[i].posX) {
                                player.facingRight = false;
                            } else {
                                player.facingRight = true;
                            }
                            player.setState(12);
                        }
                    }
                }
            }
        }
        player.update();
        player.updateScreen();
        // Runs after the player update so the projectile check uses this frame's positions.
        updateEnemyTargets();
        clampCameraX();
        // The map layer is moved with the viewport after the camera clamp; cameraShift is
        // subtracted from the vertical offset.
        backgroundLayer.offsetX = DialogScreen.bannerViewport.x;
        backgroundLayer.offsetY = DialogScreen.bannerViewport.y - DialogScreen.cameraShift;
        player.updateScreen();
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                enemies[i].updateMovement();
                enemies[i].updateScreenPos();
            }
        }
        // Death needs both no health and the player below y 200. The next frame enters the respawn
        // branch, which returns before this check, so one death costs exactly one life.
        if (player.y > 200 && player.health <= 0) {
            if (player.health <= 0) {
                lives--;
            }
            if (lives >= 0) {
                resetPending = true;
                frameTimer = 0;
            } else {
                gameOver = true;
                frameTimer = 0;
            }
        }
        frameTimer++;
    }
    /**
     * Remaining retries. Each death subtracts one; at zero or more the player respawns, below zero
     * the game ends.
     */
    private int lives;

    /**
     * Draws the screen 20 level: background, enemies (hidden during the intro), the player, then
     * the intro cut-scene, tutorial pointers and HUD. The intro's logic lives in this method, so
     * its step changes happen at the drawing rate and it only advances while render is called.
     */
    protected final void render() {
        int i;
        GameCanvas.graphics.setColor(34999);
        GameCanvas.graphics.fillRect(0, 250, 128, 90);
        backgroundLayer.draw();
        backgroundLayer.drawLayer(21);

        if (!scripted) {
            for (i = 0; i < enemies.length; i++) {
                if (enemies[i] != null && DialogScreen.isBetween(-10, 138, enemies[i].screenX)) {
                    enemies[i].drawPlain();
                }
            }
        }
        player.paint();

        // The intro runs unless the pause menu is open with pauseDrawn equal to 1. Steps that
        // queue the next line use break intro to skip the enemy and player updates at the bottom
        // of this block for that one frame.
        intro:
        if (scripted && (!GameScreen.pauseMenuOpen || GameScreen.pauseDrawn != 1)) {
            clampCameraY();
            backgroundLayer.offsetY = DialogScreen.bannerViewport.y;
            SpriteCache.sprites[SpriteCache.acquireSlot(171)].draw(true, 80 + DialogScreen.bannerViewport.x, 256 + DialogScreen.bannerViewport.y);
            SpriteCache.sprites[SpriteCache.acquireSlot(104)].draw(true, 60 + DialogScreen.bannerViewport.x, 256 + DialogScreen.bannerViewport.y);
            SpriteCache.sprites[SpriteCache.acquireSlot(190)].draw(true, 40 + DialogScreen.bannerViewport.x, 256 + DialogScreen.bannerViewport.y);
            SpriteCache.sprites[SpriteCache.acquireSlot(208)].draw(true, 50 + DialogScreen.bannerViewport.x, 256 + DialogScreen.bannerViewport.y);
            switch (scriptStep) {
                case 0:
                    // Step 0 queues the first line and moves on immediately; step 1 shows it until
                    // closed.
                    queueDialog("\u0110\u00e2y ch\u00ednh l\u00e0 th\u1eddi \u0111\u1ea1i Babylon c\u1ed5", 10, 275, DialogScreen.SPEAKER_DORAEMON);
                    scriptStep++;
                    break;
                case 1:
                    if (textDone) {
                        queueDialog("M\u1ed9t c\u00e1nh r\u1eebng th\u1eadt l\u1edbn.", 10, 275, DialogScreen.SPEAKER_SUNEO);
                        scriptStep++;
                        break intro;
                    }
                    drawDialog(dialogText, 1670146);
                    break;
                case 2:
                    if (textDone) {
                        // The two approaching enemies get their own 2-slot array, replaced again
                        // when the intro ends.
                        enemies = new Actor[2];
                        enemies[0] = new Actor(4, 180, 217, 0);
                        enemies[0].facingLeft = false;
                        enemies[1] = new Actor(4, 200, 217, 0);
                        enemies[1].facingLeft = false;
                        frameTimer = 0;
                        scriptStep++;
                        break intro;
                    }
                    drawDialog(dialogText, 1670146);
                    break;
                case 3:
                    for (i = 0; i < enemies.length; i++) {
                        if (enemies[i].state != 6) {
                            enemies[i].setState(6);
                        }

                        // Enemies walk left 3 pixels on the frames where stateTick / 2 is odd, so
                        // every other pair of ticks; from x 220 and less they are placed on the
                        // ground at y 255.
                        enemies[i].posX -= enemies[i].stateTick / 2 % 2 == 1 ? 3 : 0;
                        if (enemies[i].posX <= 220) {
                            enemies[i].posY = 255;
                        }
                    }
                    // frameTimer was zeroed at the end of step 2 and is advanced by update, so the
                    // approach lasts just over 20 frames.
                    if (frameTimer > 20) {
                        enemies[0].setState(1);
                        enemies[1].setState(1);
                        queueDialog("B\u1ea7y kh\u1ec9 \u0111ang t\u1ea5n c\u00f4ng v\u1ec1 h\u01b0\u1edbng ch\u00fang ta!", 10, 275, DialogScreen.SPEAKER_SHIZUKA);
                        scriptStep++;
                    }
                    break;
                case 4:
                    if (textDone) {
                        // The gadget animation starts here, and step 5 waits until the player's
                        // tick passes 50; tick is advanced at the bottom of this block.
                        player.setState(7);
                        player.spareU = 3;
                        player.gadget = 3;
                        scriptStep++;
                        break intro;
                    }
                    drawDialog(dialogText, 1670146);
                    break;
                case 5:
                    if (player.tick > 50) {
                        queueDialog("Khi c\u1ea7n thi\u1ebft, th\u00ec s\u1eed d\u1ee5ng s\u00fang kh\u00f4ng kh\u00ed \u0111\u1ec3 \u0111\u1ea3m b\u1ea3o s\u1ef1 an to\u00e0n cho ch\u00fang ta.", 10, 275, DialogScreen.SPEAKER_DORAEMON);
                        player.setState(1);
                        scriptStep++;
                    }
                    break;
                case 6:
                    if (textDone) {
                        // frameTimer is zeroed on every frame while DialogScreen.fading is false,
                        // so the 9-frame wait begins once the fade is under way.
                        if (!DialogScreen.fading) {
                            DialogScreen.createFadeImage();
                            frameTimer = 0;
                        }
                        // After the fade the tutorial begins: the intro enemies are dropped, the
                        // player returns to 24,255 and the six-enemy layout is built with fresh
                        // sort arrays of matching length.
                        if (frameTimer >= 9) {
                            scripted = false;
                            GameScreen.resourcesDirty = true;
                            enemies[0] = null;
                            enemies[1] = null;
                            player.setPosition(24, 255);
                            tutorialStep = 1;
                            enemies = null;
                            enemies = new Actor[6];
                            enemies[0] = new Actor(4, 424, 216, 0);
                            enemies[0].setBounds(424, 426);
                            enemies[1] = new Actor(4, 520, 255, 0);
                            enemies[1].setBounds(465, 631);
                            enemies[2] = new Actor(4, 650, 255, 0);
                            enemies[2].setBounds(565, 780);
                            enemies[3] = new Actor(4, 780, 255, 0);
                            enemies[3].setBounds(665, 880);
                            enemies[4] = new Actor(4, 900, 255, 0);
                            enemies[4].setBounds(700, 1000);
                            enemies[5] = new Actor(4, 1126, 216, 0);
                            enemies[5].setBounds(1051, 1200);
                            sortedDistances = new int[enemies.length];
                            sortedIndices = new int[enemies.length];
                        }
                        break;
                    }
                    drawDialog(dialogText, 1670146);
                    break;
                default:
                    break;
            }
            // During the intro the enemies and player are animated and moved here instead of in
            // update.
            for (i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    enemies[i].updateFrame();
                    enemies[i].updateLayers();
                    enemies[i].updateScreenPos();
                    enemies[i].drawPlain();
                }
            }
            player.updateImage();
            player.applyMotion();
            player.updateScreen();
            player.tick++;
        }
        DialogScreen.drawGadgetCard(player.gadget, 80);
        DialogScreen.updateShake();

        // tutorial pointers
        if (tutorialStep == 1) {
            // Each tutorial step draws its own pointer frames at fixed world positions: x 64 for
            // step 1, x 201 for step 2 and x 363 for step 4, all shifted by the viewport and
            // cameraShift. Step 3 has no pointer while the player walks to x 273.
            DialogScreen.drawFrame(DialogScreen.unitBank.getImage(44),
                    64 + DialogScreen.bannerViewport.x, 215 - DialogScreen.cameraShift + DialogScreen.bannerViewport.y,
                    43, 43, 3, 3);
            DialogScreen.drawFrame(DialogScreen.unitBank.getImage(44),
                    64 + DialogScreen.bannerViewport.x + 38, 215 - DialogScreen.cameraShift + DialogScreen.bannerViewport.y,
                    43, 43, 4, 3);
            DialogScreen.drawFrame(DialogScreen.miscBank.getImage(42),
                    64 + DialogScreen.bannerViewport.x, 215 - DialogScreen.cameraShift + DialogScreen.bannerViewport.y,
                    11, 15, 8, 3);
        }
        if (tutorialStep == 2) {
            DialogScreen.drawFrame(DialogScreen.unitBank.getImage(44),
                    201 + DialogScreen.bannerViewport.x, 192 - DialogScreen.cameraShift + DialogScreen.bannerViewport.y,
                    43, 43, 3, 3);
            DialogScreen.drawFrame(DialogScreen.unitBank.getImage(44),
                    201 + DialogScreen.bannerViewport.x + 38, 162 - DialogScreen.cameraShift + DialogScreen.bannerViewport.y,
                    43, 43, 2, 3);
            DialogScreen.drawFrame(DialogScreen.miscBank.getImage(42),
                    201 + DialogScreen.bannerViewport.x, 192 - DialogScreen.cameraShift + DialogScreen.bannerViewport.y,
                    11, 15, 5, 3);
        }
        if (tutorialStep == 4) {
            DialogScreen.drawFrame(DialogScreen.unitBank.getImage(44),
                    363 + DialogScreen.bannerViewport.x, 191 - DialogScreen.cameraShift + DialogScreen.bannerViewport.y,
                    43, 43, 3, 3);
            DialogScreen.drawFrame(DialogScreen.miscBank.getImage(42),
                    363 + DialogScreen.bannerViewport.x, 191 - DialogScreen.cameraShift + DialogScreen.bannerViewport.y,
                    11, 15, 7, 3);
        }
        DialogScreen.drawLifeBar(lives, player.health);
        if (stageCleared) {
            DialogScreen.showWin(frameTimer);
        }
        if (gameOver) {
            DialogScreen.showLose(frameTimer);
        }
        if (resetPending) {
            // During the respawn countdown the life display is drawn with frameTimer as its timer.
            DialogScreen.drawLifeHud(lives, frameTimer, 44, 80);
        }
        DialogScreen.clearOverlay();
    }

    /**
     * Per-frame logic for the screen 21 level, dispatched on stageId. It shares the loading and
     * end-state preamble with update and also stops while the pause menu is open or
     * DialogScreen.loading is set. After the stage branch it always updates the camera, copies
     * layer offsets, handles a death, refreshes screen positions and advances frameTimer, wrapping
     * it to 0 above 1000.
     */
    protected final void updateChase() {
        if (scripted) {
            GameScreen.pauseAllowed = false;
        } else {
            GameScreen.pauseAllowed = true;
        }
        if (!GameScreen.stageLoaded) {
            runLoadingScript();
            return;
        }
        if (GameScreen.loadProgress < 60) {
            return;
        }
        if (GameScreen.pauseMenuOpen) {
            return;
        }
        if (gameOver || stageCleared) {
            frameTimer++;
            return;
        }
        if (DialogScreen.loading) {
            return;
        }
        switch (stageId) {
            case 1: {
                // If the cut-scene ends during this call, the rest of the stage logic runs in the
                // same frame.
                if (scripted) {
                    runScript();
                    if (scripted) {
                        break;
                    }
                }
                if (player.x >= 867 && enemies[5] != null) {
                    if (player.x > enemies[5].posX) {
                        enemies[5].facingLeft = true;
                    } else {
                        enemies[5].facingLeft = false;
                    }
                }
                // Walking to x 1250 moves on to stage 2 and its walk-to-the-rope cut-scene.
                if (player.x >= 1250) {
                    setStage(2);
                    setPhase(2);
                }
                // x 1083 is also where the checkpoint post is drawn and where the player respawns
                // once it is reached.
                if (player.x > 1083) {
                    checkpointReached = true;
                }
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null) {
                        enemies[i].updateMovement();
                        // Only slots 3 to 5 deal contact damage in stage 1; the player turns
                        // toward the enemy, enters state 12 and the enemy goes to state 1. Players
                        // already in states 12, 6 or 19 are not hit again.
                        if (DialogScreen.isBetween(3, 5, i) && Rect.intersects(player.hitBox, enemies[i].bounds)
                                && player.state != 12 && player.state != 6 && player.state != 19) {
                            if (player.x > enemies[i].posX) {
                                player.facingRight = false;
                            } else {
                                player.facingRight = true;
                            }
                            player.setState(12);
                            enemies[i].setState(1);
                        }
                    }
                }
                player.update();
                updateEnemyShots(player.x, player.y - 10, 10);
                // A shot counts when its point lies in the player's hit box and the player is not
                // in state 19. Type 3 always hits, type 7 also turns a kind-4 shooter that is left
                // of the player, types 7 and 9 hit unless the player is in state 6, and any other
                // type only stops the loop. At most one shot is handled per frame because every
                // hit breaks out of the loop.
                projectiles:
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null && enemies[i].effect != null) {
                        if (player.hitBox.contains(enemies[i].effect.x, enemies[i].effect.y) && player.state != 19) {
                            switch (enemies[i].effect.type) {
                                case 3:
                                    player.setState(12);
                                    enemies[i].effect = null;
                                    break projectiles;
                                case 7:
                                    if (enemies[i].kind == 4 && enemies[i].posX < player.x) {
                                        enemies[i].facingLeft = true;
                                    }
                                    break;
                                case 9:
                                    break;
                                default:
                                    break projectiles;
                            }
                            if (player.state != 6) {
                                player.setState(12);
                                enemies[i].effect = null;
                            }
                            break;
                        }
                        // Shots outside screen rows 0 to 160 are removed.
                        if (!DialogScreen.isBetween(0, 160, enemies[i].effect.screenY)) {
                            enemies[i].effect = null;
                        }
                    }
                }
                // enemies inside their watch range react to the player
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null) {
                        switch (enemies[i].state) {
                            case 2:
                                enemies[i].updateWatchRange(player.y);
                                // An idle enemy in state 2 reacts when either side edge of the
                                // player is inside its watch range, unless the player is in state
                                // 6 or 12 or invulnerable: kinds 1 and 2 switch to state 3, kind 3
                                // to state 15.
                                if (!DialogScreen.isBetween(enemies[i].watchFarX, enemies[i].watchNearX, player.x + player.halfWidth)
                                        && !DialogScreen.isBetween(enemies[i].watchFarX, enemies[i].watchNearX, player.x - player.halfWidth)
                                        || player.state == 6 || player.state == 12 || player.invulnerable) {
                                    break;
                                }
                                switch (enemies[i].kind) {
                                    case 1:
                                    case 2:
                                        enemies[i].setState(3);
                                        break;
                                    case 3:
                                        enemies[i].setState(15);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Death is flagged here and handled after the camera update at the end of
                // updateChase.
                if (player.health <= 0 && player.screenY > 200) {
                    player.dead = true;
                }
                break;
            }
            case 2:
            case 3:
            case 4: {
                if (scripted) {
                    runScript();
                    if (scripted) {
                        break;
                    }
                }
                switch (stageId) {
                    case 2:
                    case 3:
                        // At x 727, ten pixels before the 737 end of the stage 2 and 3 scroll
                        // range, the next stage is built.
                        if (player.x >= 727) {
                            stageId++;
                            setStage(stageId);
                        }
                        break;
                    case 4:
                        if (player.x >= 2480) {
                            setStage(5);
                        }
                        if (player.x >= 870) {
                            checkpointReached = true;
                        }
                        break;
                    default:
                        break;
                }
                if (enemies[0] != null) {
                    // Slot 0 is the rope target. A fleeing kind-3 target in state 2 facing left
                    // moves 6 pixels per frame and takes the player's weapon away, and is dropped
                    // once it is more than 300 pixels past the player.
                    enemies[0].update();
                    switch (enemies[0].kind) {
                        case 3:
                            switch (enemies[0].state) {
                                case 2:
                                    if (enemies[0].facingLeft) {
                                        player.weapon = 0;
                                        enemies[0].posX += 6;
                                    }
                                    if (enemies[0].posX > player.x + 300) {
                                        enemies[0] = null;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (stageId == 4) {
                    // Slots 10 to 13, when filled, turn to face the player every frame.
                    if (player.x >= 867 && enemies[10] != null) {
                        if (player.x > enemies[10].posX) {
                            enemies[10].facingLeft = true;
                        } else {
                            enemies[10].facingLeft = false;
                        }
                    }
                    if (enemies[11] != null) {
                        if (player.x > enemies[11].posX) {
                            enemies[11].facingLeft = true;
                        } else {
                            enemies[11].facingLeft = false;
                        }
                    }
                    if (enemies[13] != null) {
                        if (player.x > enemies[13].posX) {
                            enemies[13].facingLeft = true;
                        } else {
                            enemies[13].facingLeft = false;
                        }
                    }
                    if (enemies[12] != null) {
                        if (player.x > enemies[12].posX) {
                            enemies[12].facingLeft = true;
                        } else {
                            enemies[12].facingLeft = false;
                        }
                    }
                    // Slot 0 is skipped here because it is the rope target handled above and
                    // below.
                    for (int i = 1; i < enemies.length; i++) {
                        if (enemies[i] != null) {
                            switch (enemies[i].kind) {
                                case 4:
                                    switch (enemies[i].mode) {
                                        case 4:
                                            // A kind-4 enemy in mode 4 fires when the player is
                                            // within 100 pixels horizontally and none of its shots
                                            // is in flight.
                                            if (Math.abs(player.x - enemies[i].posX) < 100 && enemies[i].state != 3
                                                    && enemies[i].effect == null) {
                                                enemies[i].setState(3);
                                            }
                                            if (enemies[i].posX < player.x) {
                                                enemies[i].facingLeft = true;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            enemies[i].updateMovement();
                            switch (enemies[i].mode) {
                                case 0:
                                    if (enemies[i].state != 14 && enemies[i].state != 4 && Rect.intersects(player.hitBox, enemies[i].bounds)
                                            && player.state != 12 && player.state != 6 && player.state != 19) {
                                        if (player.x > enemies[i].posX) {
                                            player.facingRight = false;
                                        } else {
                                            player.facingRight = true;
                                        }
                                        player.setState(12);
                                        enemies[i].setState(1);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // A dying enemy is removed once it has fallen below screen y 160.
                            if (enemies[i].screenY > 160 && enemies[i].state == 14) {
                                enemies[i] = null;
                            }
                        }
                    }
                }
                player.update();
                updateEnemyTargets();
                // walk the player to the rope-throwing spot
                switch (stageId) {
                    // While the rope target waits in state 2, the player walks 6 pixels per frame
                    // to x 380 with a four-image walk cycle, then stops in state 21, ready to
                    // throw.
                    case 2:
                    case 3:
                        if (enemies[0] != null && enemies[0].state == 2 && player.x < 380) {
                            player.x += 6;
                            switch (animTick % 4) {
                                case 0:
                                case 2:
                                    player.image = 75;
                                    break;
                                case 1:
                                    player.image = 73;
                                    break;
                                case 3:
                                    player.image = 74;
                                    break;
                                default:
                                    break;
                            }
                            animTick++;
                            if (player.x >= 380) {
                                player.x = 380;
                                player.setState(21);
                                animTick = 0;
                            }
                        }
                        break;
                    case 4:
                        // Stage 4 uses the spot at x 787 and only walks there before script phase
                        // 4 has run.
                        if (stageId == 4 && player.x < 787 && scriptPhase < 4) {
                            player.x += 6;
                            switch (animTick % 4) {
                                case 0:
                                case 2:
                                    player.image = 75;
                                    break;
                                case 1:
                                    player.image = 73;
                                    break;
                                case 3:
                                    player.image = 74;
                                    break;
                                default:
                                    break;
                            }
                            animTick++;
                            if (player.x >= 787) {
                                player.x = 787;
                                player.setState(21);
                                animTick = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // The throw logic below runs only while the player stands exactly on the rope spot
                // for the current stage.
                if (player.x == 380 && (stageId == 2 || stageId == 3) || player.x == 787 && stageId == 4) {
                    switch (GameCanvas.heldKey) {
                        case -5:
                        case 53:
                            // Confirm throws the rope only when the player is ready in state 21,
                            // the target is idle in state 2 and it has no shot in flight.
                            if (enemies[0] != null && player.state == 21 && enemies[0].effect == null && enemies[0].state == 2) {
                                player.setState(10);
                            }
                            break;
                        default:
                            break;
                    }
                    switch (player.state) {
                        case 1:
                        case 17:
                        case 21:
                            // swing the aim angle between 20 and 40
                            if (aimRising) {
                                // The angle moves 2 per frame, clamping and reversing at 40 and at
                                // 20, so a full swing takes 20 frames. It is frozen while the rope
                                // is out, because only states 1, 17 and 21 move it.
                                aimAngle += 2;
                            } else {
                                aimAngle -= 2;
                            }
                            if (aimAngle >= 40) {
                                aimAngle = 40;
                                aimRising = false;
                            }
                            if (aimAngle <= 20) {
                                aimAngle = 20;
                                aimRising = true;
                            }
                            break;
                        case 10:
                            // Ticks 0 to 5 extend the rope by one 23-unit segment per tick along
                            // aimAngle; ticks 6 to 11 pull it back using 12 - tick. The extra 30
                            // offsets the tip when facing right, and the vertical base is 14 above
                            // 27 degrees and 9 otherwise.
                            player.effectImage = 175;
                            if (DialogScreen.isBetween(0, 5, player.tick)) {
                                player.effectOffsetX = player.facingRight ? (1 + player.tick) * Trig.cos(aimAngle, 23) + 30
                                        : -(1 + player.tick) * Trig.cos(aimAngle, 23);
                                player.effectOffsetY = (1 + player.tick) * Trig.sin(aimAngle, 23) + (aimAngle > 27 ? 14 : 9);
                            }
                            if (DialogScreen.isBetween(6, 11, player.tick)) {
                                // The catch is decided on tick 6: an angle within 29 to 31
                                // succeeds and sends the target to state 5. Since aimAngle is
                                // always even, only exactly 30 succeeds. A miss makes the target
                                // react on tick 8, with state 10 in stage 4 and state 3 otherwise.
                                if (player.tick == 6 && DialogScreen.isBetween(29, 31, aimAngle)) {
                                    player.setState(16);
                                    enemies[0].setState(5);
                                } else if (player.tick == 8) {
                                    if (stageId == 4) {
                                        enemies[0].setState(10);
                                    } else {
                                        enemies[0].setState(3);
                                    }
                                }
                                player.effectOffsetX = player.facingRight ? (12 - player.tick) * Trig.cos(aimAngle, 23) + 30
                                        : -(12 - player.tick) * Trig.cos(aimAngle, 23);
                                player.effectOffsetY = (12 - player.tick) * Trig.sin(aimAngle, 23) + (aimAngle > 27 ? 14 : 9);
                            }
                            break;
                        case 16:
                            // After a catch, kinds 1 and 2 are held for ticks 0 to 10 and reeled
                            // in over ticks 11 to 21, the target moving 13 units along aimAngle
                            // toward the player each frame; kind 3 is only held for ticks 0 to 21.
                            // flashTicks is refreshed on the even ticks listed.
                            switch (enemies[0].kind) {
                                case 1:
                                case 2:
                                    if (DialogScreen.isBetween(11, 21, player.tick)) {
                                        player.effectOffsetX = player.facingRight ? (22 - player.tick) * Trig.cos(aimAngle, 13)
                                                : -(22 - player.tick) * Trig.cos(aimAngle, 13);
                                        player.effectOffsetY = (22 - player.tick) * Trig.sin(aimAngle, 13) - 5;
                                        enemies[0].posX -= Trig.cos(aimAngle, 13);
                                        enemies[0].posY += Trig.sin(aimAngle, 13);
                                    }
                                    if (DialogScreen.isBetween(0, 10, player.tick)) {
                                        player.effectOffsetX = player.facingRight ? 4 * Trig.cos(aimAngle, 40)
                                                : -4 * Trig.cos(aimAngle, 40);
                                        player.effectOffsetY = 4 * Trig.sin(aimAngle, 40) - 5;
                                    }
                                    if (player.tick != 6 && player.tick != 8 && player.tick != 10) {
                                        break;
                                    }
                                    enemies[0].flashTicks = 8;
                                    break;
                                case 3:
                                    if (DialogScreen.isBetween(0, 21, player.tick)) {
                                        player.effectOffsetX = player.facingRight ? 4 * Trig.cos(aimAngle, 40)
                                                : -4 * Trig.cos(aimAngle, 40);
                                        player.effectOffsetY = 4 * Trig.sin(aimAngle, 40) - 5;
                                    }
                                    switch (player.tick) {
                                        case 6:
                                        case 8:
                                        case 10:
                                        case 12:
                                        case 14:
                                        case 16:
                                        case 18:
                                            enemies[0].flashTicks = 8;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    // A captured target (state 7) is placed at 350,199 while the player stands on
                    // the spot; in stage 2 this also starts the interrogation cut-scene, which
                    // setPhase runs only once.
                    if (enemies[0] != null && enemies[0].state == 7) {
                        if (stageId == 2) {
                            setPhase(3);
                        }
                        enemies[0].resetPosition(350, 199);
                    }
                }
                updateEnemyShots(player.x, player.y - 10, 10);
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null && enemies[i].effect != null) {
                        // Falling and arcing shots of types 4, 7 and 9 hit by rectangle overlap
                        // and put the player in state 12; other types hit by point and use state
                        // 17.
                        switch (enemies[i].effect.type) {
                            case 4:
                            case 7:
                            case 9:
                                if (Rect.intersects(enemies[i].effect.bounds, player.hitBox)) {
                                    player.setState(12);
                                    enemies[i].effect = null;
                                }
                                break;
                            default:
                                if (player.hitBox.contains(enemies[i].effect.x, enemies[i].effect.y)) {
                                    player.setState(17);
                                    enemies[i].effect = null;
                                }
                                break;
                        }
                        if (enemies[i].effect != null) {
                            switch (enemies[i].effect.type) {
                                case 4:
                                    if (enemies[i].effect.collidesDown()) {
                                        enemies[i].effect = null;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                if (enemies[0] != null) {
                    switch (enemies[0].kind) {
                        case 1:
                        case 2:
                            if (enemies[0].state == 7) {
                                // Once a kind-1 or kind-2 target is captured the player regains
                                // input and loses the rope, and the scroll range is restarted from
                                // player.x - 64 once the player reaches the screen centre.
                                player.inputEnabled = true;
                                player.weapon = 0;
                                if (player.screenX >= 64) {
                                    DialogScreen.setScroll(player.x - 64, DialogScreen.scrollMax);
                                }
                            }
                            break;
                        case 3:
                            if (enemies[0].posX > player.x + 290) {
                                // A kind-3 target that gets 290 pixels ahead has escaped: a line
                                // is queued for phase 4 to show, the phase starts and the target
                                // is removed.
                                queueDialog("H\u1eafn \u0111\u00e3 c\u1edfi \u0111\u01b0\u1ee3c S\u1ee3i d\u00e2y c\u00f3 ph\u00e9p v\u00e0 b\u1ecf ch\u1ea1y r\u1ed3i, ch\u00fang ta mau \u0111u\u1ed5i theo!",
                                        10, 275, DialogScreen.SPEAKER_GIAN);
                                setPhase(4);
                                player.inputEnabled = true;
                                enemies[0] = null;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // An empty slot 0 always returns control to the player, including after phase 3
                // removes the captured target.
                if (enemies[0] == null) {
                    player.inputEnabled = true;
                }
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null) {
                        enemies[i].updateScreenPos();
                    }
                }
                if (player.health <= 0 && player.screenY > 200) {
                    player.dead = true;
                }
                break;
            }
            case 5: {
                // While DialogScreen.loading is set, for example after the boss is beaten, no boss
                // logic runs. The code below reads enemies[0] without a null check, so slot 0 must
                // hold the boss throughout stage 5.
                if (!DialogScreen.loading) {
                    if (scripted) {
                        runScript();
                        break;
                    }
                    if (enemies[0] != null) {
                        if (enemies[0].health > 0) {
                            enemies[0].update();
                        } else {
                            // A defeated boss keeps stateTick at 0, so the attack choice below
                            // never fires again.
                            enemies[0].stateTick = 0;
                        }
                    }
                    player.update();
                    // After more than 30 ticks with no reaction running and no shot in flight, the
                    // boss picks an attack by height: state 9 when it is more than 30 below the
                    // player, state 10 when more than 30 above, state 3 otherwise.
                    if (enemies[0].stateTick > 30 && !bossHurt && enemies[0].effect == null) {
                        if (enemies[0].posY > player.y + 30) {
                            enemies[0].setState(9);
                        } else if (enemies[0].posY < player.y - 30) {
                            enemies[0].setState(10);
                        } else {
                            enemies[0].setState(3);
                        }
                    }
                    updateEnemyShots(player.x, player.y - 10, 10);
                    if (enemies[0] != null && enemies[0].effect != null && Rect.intersects(player.hitBox, enemies[0].effect.bounds)) {
                        player.setState(12);
                        enemies[0].effect = null;
                    }
                    if (enemies[0] != null && enemies[0].effect != null) {
                        enemies[0].effect.updateScreenPos();
                        // Boss shots are removed outside x -30 to 128 or y 0 to 370; types 4 and 5
                        // are also removed on landing or on hitting the ceiling.
                        if (!DialogScreen.isBetween(-30, 128, enemies[0].effect.x) || !DialogScreen.isBetween(0, 370, enemies[0].effect.y)) {
                            enemies[0].effect = null;
                        }
                    }
                    if (enemies[0].effect != null) {
                        switch (enemies[0].effect.type) {
                            case 4:
                                if (enemies[0].effect.collidesDown()) {
                                    DialogScreen.setShake(true, enemies[0].effect.x, enemies[0].effect.y + 10);
                                    enemies[0].effect = null;
                                }
                                break;
                            case 5:
                                if (enemies[0].effect.collidesUp()) {
                                    enemies[0].effect = null;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // The third body hit starts script phase 5 with a hint line; the count
                    // restarts from zero.
                    if (bodyHitCount >= 3) {
                        bodyHitCount = 0;
                        queueDialog("S\u00fang kh\u00f4ng kh\u00ed kh\u00f3 m\u00e0 l\u00e0m b\u1ecdn n\u00e0y b\u1ecb th\u01b0\u01a1ng \u0111\u01b0\u1ee3c, c\u00f3 c\u00e1ch kh\u00e1c kh\u00f4ng?",
                                10, 275, DialogScreen.SPEAKER_DORAEMON);
                        setPhase(5);
                    }
                    // bubble hits on the boss: head zone counts, body zone only provokes
                    if (player.projectile != null && !bossHurt) {
                        // A bubble at x 100 or more hits the head when its y is between 170 and
                        // 200 and the body when between 240 and 265; head hits count toward
                        // damage, body hits only put the boss into state 11. Each hit consumes the
                        // bubble.
                        if (player.projectile.x >= 100 && DialogScreen.isBetween(170, 200, player.projectile.y)) {
                            headHitCount++;
                            headHit = true;
                            timer = 0;
                            DialogScreen.setShake(true, player.projectile.x, player.projectile.y + 10);
                            player.projectile = null;
                        }
                        if (player.projectile != null && player.projectile.x >= 100 && DialogScreen.isBetween(240, 265, player.projectile.y)) {
                            bodyHitCount++;
                            enemies[0].setState(11);
                            DialogScreen.setShake(true, player.projectile.x, player.projectile.y + 10);
                            player.projectile = null;
                        }
                    }
                    if (enemies[0] != null) {
                        // Three head hits remove one health point and start the hurt reaction;
                        // from health 3 the boss falls after nine head hits. At zero health the
                        // reaction is cancelled, the timer restarts for the defeat animation and
                        // the player's weapon is put away.
                        if (headHitCount >= 3) {
                            enemies[0].health--;
                            bossHurt = true;
                            headHitCount = 0;
                            if (enemies[0].health <= 0) {
                                bossHurt = false;
                                timer = 0;
                                player.weapon = 0;
                            }
                        }
                        if (enemies[0].health <= 0) {
                            // Defeat animation on timer: the head bobs down 8 per frame until tick
                            // 5, shakes the screen at 5, rises 8 per frame through tick 12, then
                            // the boss drops 15 per frame. From posY 264 it reaches 309 at tick 16
                            // and the stage is cleared, saved and the loading flag set.
                            enemies[0].frame = 147;
                            if (DialogScreen.isBetween(0, 5, timer)) {
                                bobY += 8;
                            }
                            if (timer == 5) {
                                DialogScreen.setShake(true, enemies[0].posX, enemies[0].posY - 40);
                            }
                            if (DialogScreen.isBetween(6, 12, timer)) {
                                bobY -= 8;
                            }
                            if (timer > 13) {
                                bobY += 15;
                                enemies[0].posY += 15;
                            }
                            if (enemies[0].posY > 300) {
                                stageCleared = true;
                                if (GameScreen.savedLevel < 4 && GameScreen.savedLevel < GameScreen.currentScreen - 20 + 1) {
                                    GameScreen.savedLevel = GameScreen.currentScreen - 20 + 1;
                                    GameScreen.saveGame();
                                }
                                DialogScreen.loading = true;
                                frameTimer = 0;
                            }
                            timer++;
                        }
                    }
                    if (bossHurt) {
                        // Hurt reaction: the body sways down 4 per frame for ticks 0 to 15, the
                        // boss shakes 4 pixels left and right for ticks 16 to 25, then sways back
                        // up and ends after tick 40.
                        if (DialogScreen.isBetween(0, 15, timer)) {
                            swayY += 4;
                        }
                        if (DialogScreen.isBetween(16, 25, timer)) {
                            enemies[0].frame = 147;
                            enemies[0].posX += timer % 2 == 0 ? -4 : 4;
                        }
                        if (DialogScreen.isBetween(25, 40, timer)) {
                            swayY -= 4;
                        }
                        if (timer > 40) {
                            bossHurt = false;
                        }
                    }
                    if (headHit) {
                        // A head hit jitters the head one pixel left and right until the timer
                        // passes 8.
                        swayX = timer % 2 == 0 ? -1 : 1;
                        if (timer > 8) {
                            headHit = false;
                            swayX = 0;
                        }
                    }
                    // The shared timer advances only while a reaction runs; a new head hit
                    // restarts it from 0.
                    if (bossHurt || headHit) {
                        timer++;
                    }
                    animTick++;
                    if (enemies[0] != null) {
                        enemies[0].updateScreenPos();
                    }
                    if (player.health <= 0 && player.screenY > 200) {
                        player.dead = true;
                    }
                }
                break;
            }
            case 6:
                // Reaching x 290 in the retry stage rebuilds stage 2 in walking state 2 with the
                // rope selected, so the walk to the rope spot starts again.
                if (player.x >= 290) {
                    setStage(2);
                    player.state = 2;
                    scripted = false;
                    player.weapon = 3;
                    GameScreen.resourcesDirty = true;
                }
                player.update();
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null) {
                        enemies[i].updateMovement();
                        enemies[i].updateScreenPos();
                    }
                }
                break;
            case 7:
                player.update();
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null) {
                        enemies[i].updateMovement();
                        enemies[i].updateScreenPos();
                    }
                }
                // At x 1680 play moves on to the boss stage.
                if (player.x >= 1680) {
                    setStage(5);
                }
                break;
            default:
                break;
        }
        if (!scripted) {
            clampCameraX();
            switch (stageId) {
                case 2:
                case 3:
                case 4:
                    // While a rope target in stages 2 to 4 is not yet captured, the view is moved
                    // 40 pixels further so the map is drawn further left, showing more to the
                    // right, and held at y -50.
                    if (enemies[0] != null && enemies[0].state != 7) {
                        DialogScreen.bannerViewport.x -= 40;
                        DialogScreen.bannerViewport.y = -50;
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (stageId) {
                case 2:
                    if (enemies[0] != null && enemies[0].state != 7) {
                        DialogScreen.bannerViewport.x -= 40;
                        DialogScreen.bannerViewport.y = -50;
                        break;
                    }
                    clampCameraX();
                    break;
                default:
                    break;
            }
        }
        backgroundLayer.offsetX = DialogScreen.bannerViewport.x;
        backgroundLayer.offsetY = DialogScreen.bannerViewport.y - DialogScreen.cameraShift;
        // The sky layer, when present, moves exactly with the background layer.
        if (skyLayer != null) {
            skyLayer.offsetX = backgroundLayer.offsetX;
            skyLayer.offsetY = backgroundLayer.offsetY;
        }
        if (player.dead) {
            lives--;
            if (lives >= 0) {
                // On death all shots in flight are removed before the player is placed back.
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null && enemies[i].effect != null) {
                        enemies[i].effect = null;
                    }
                }
                switch (stageId) {
                    case 1:
                        // Stage 1 respawns at the checkpoint post (1083,223) once it has been
                        // passed, otherwise at the stage start (100,256).
                        if (checkpointReached) {
                            player.worldReset(1083, 223, playerKind);
                            break;
                        }
                        player.worldReset(100, 256, playerKind);
                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i] != null && enemies[i].effect != null) {
                                enemies[i].effect = null;
                            }
                        }
                        break;
                    case 2:
                    case 3:
                        // Deaths in stages 2 and 3, and in stage 4 before the checkpoint, go to
                        // the retry stage 6.
                        setStage(6);
                        break;
                    case 4:
                        // Past the stage 4 checkpoint, and after dying to the boss, stage 4 is
                        // rebuilt without its rope target, the player is placed at 875,232 with
                        // weapon 2 and the scroll range starts at 800, after the checkpoint.
                        if (checkpointReached) {
                            setStage(4);
                            enemies[0] = null;
                            player.worldReset(875, 232, playerKind);
                            player.weapon = 2;
                            DialogScreen.setScroll(800, 2496);
                            break;
                        }
                        setStage(6);
                        break;
                    case 5:
                        setStage(4);
                        DialogScreen.setScroll(800, 2496);
                        enemies[0] = null;
                        player.worldReset(875, 232, playerKind);
                        player.weapon = 2;
                        break;
                    default:
                        break;
                }
            } else {
                gameOver = true;
                frameTimer = 0;
            }
        }
        player.updateScreen();
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                enemies[i].updateScreenPos();
            }
        }
        // Wrapped so frameTimer stays small during long stages.
        frameTimer++;
        if (frameTimer > 1000) {
            frameTimer = 0;
        }
    }

    /**
     * Places the camera 80 pixels above the player, limited to -110 to 0: a player at y 255 gives
     * -175, clamped to -110; at y 60 it gives 20, clamped to 0. Without a player only the clamp is
     * applied.
     */
    private void clampCameraY() {
        if (player != null) {
            DialogScreen.bannerViewport.y = 80 - player.y;
        }
        DialogScreen.bannerViewport.y = DialogScreen.clamp(-110, 0, DialogScreen.bannerViewport.y);
    }

    /**
     * Keeps the player at screen x 63 inside the scroll range. When the view already sits at the
     * left or right limit and the player is on that side of the centre, nothing changes. Otherwise
     * the view moves by 63 - screenX and is clamped so the visible 128 pixels stay between
     * scrollMin and scrollMax; with scrollMax 1224 the rightmost view x is 128 - 1224 = -1096.
     */
    private void clampCameraX() {
        clampCameraY();
        if (DialogScreen.bannerViewport.x == -DialogScreen.scrollMin && player.screenX <= 63) {
            return;
        }
        if (DialogScreen.bannerViewport.x == 128 - DialogScreen.scrollMax && player.screenX >= 63) {
            return;
        }
        // keep the player centred on screen within the scroll limits
        DialogScreen.bannerViewport.x += -player.screenX + 63;
        // For example a view at x -500 with the player at screen x 70 becomes -507, then the two
        // tests keep it within the range.
        if (-DialogScreen.bannerViewport.x < DialogScreen.scrollMin) {
            DialogScreen.bannerViewport.x = -DialogScreen.scrollMin;
        }
        if (-DialogScreen.bannerViewport.x + 128 > DialogScreen.scrollMax) {
            DialogScreen.bannerViewport.x = 128 - DialogScreen.scrollMax;
        }
    }

    /**
     * Draws the screen 21 level for the current stageId: background, checkpoint post, enemies,
     * player, stage-specific extras such as light cones, the aim display, the rope and the boss,
     * then the cut-scene overlays and HUD. The aim keys are also read here, so aimX and aimY only
     * change on frames that are drawn.
     */
    protected final void renderChase(Graphics graphics) {
        GameCanvas.graphics.setColor(34999);
        GameCanvas.graphics.fillRect(0, 250 - DialogScreen.cameraShift, 128, 90);
        backgroundLayer.draw();
        backgroundLayer.drawLayer(21);
        switch (stageId) {
            case 1: {
                if (checkpointReached) {
                    // The checkpoint post uses image 6 once reached and image 5 before; the small
                    // region from image 15 is drawn 48 pixels up when reached and 20 pixels up
                    // otherwise. Anchor 36 is BOTTOM | LEFT in MIDP.
                    graphics.drawImage(DialogScreen.miscBank.getImage(6), 1083 + DialogScreen.bannerViewport.x, 223 - DialogScreen.cameraShift + DialogScreen.bannerViewport.y, 36);
                    Painter.drawRegion(DialogScreen.miscBank.getImage(15), 1083 + DialogScreen.bannerViewport.x + 13, 223 - DialogScreen.cameraShift - 48 + DialogScreen.bannerViewport.y, 16, 0, 8, 10, 20);
                } else {
                    graphics.drawImage(DialogScreen.miscBank.getImage(5), 1083 + DialogScreen.bannerViewport.x, 223 - DialogScreen.cameraShift + DialogScreen.bannerViewport.y, 36);
                    Painter.drawRegion(DialogScreen.miscBank.getImage(15), 1083 + DialogScreen.bannerViewport.x + 13, 223 - DialogScreen.cameraShift - 20 + DialogScreen.bannerViewport.y, 16, 0, 8, 10, 20);
                }
                // During the intro only the first three slots are drawn; enemies within screen x
                // -20 to 148 are drawn so ones partly off screen still appear.
                for (int i = 0; i < (scripted ? 3 : enemies.length); i++) {
                    if (enemies[i] != null && DialogScreen.isBetween(-20, 148, enemies[i].screenX)) {
                        enemies[i].drawPlain();
                        if (stageId == 1 && i <= 2) {
                            // search light cone
                            int coneX = enemies[i].screenX + (enemies[i].facingLeft ? 3 : -3);
                            // The cone is three lines from a point 45 above the enemy, reaching 80
                            // pixels sideways and 150 down with a 50-pixel base; when facingLeft
                            // is false it opens toward smaller x, otherwise toward larger x.
                            int coneY = enemies[i].screenY - 45 + enemies[i].offsetY - DialogScreen.cameraShift;
                            GameCanvas.graphics.setColor(16446981);
                            if (!enemies[i].facingLeft) {
                                GameCanvas.graphics.drawLine(coneX, coneY, coneX - 80, coneY + 150);
                                GameCanvas.graphics.drawLine(coneX - 80, coneY + 150, coneX - 80 + 50, coneY + 150);
                                GameCanvas.graphics.drawLine(coneX, coneY, coneX - 80 + 50, coneY + 150);
                            } else {
                                GameCanvas.graphics.drawLine(coneX, coneY, coneX + 80, coneY + 150);
                                GameCanvas.graphics.drawLine(coneX + 80, coneY + 150, coneX + 80 - 50, coneY + 150);
                                GameCanvas.graphics.drawLine(coneX, coneY, coneX + 80 - 50, coneY + 150);
                            }
                        }
                    }
                }
                player.paint();
                if (scripted) {
                    renderScript(GameCanvas.graphics);
                    DialogScreen.drawGadgetCard(player.gadget, 80);
                }
                break;
            }
            case 2:
            case 3:
            case 4: {
                // The aim display appears only at the rope spot with the rope selected, the target
                // present and not captured, no cut-scene running and the player alive.
                if ((player.x == 380 && (stageId == 2 || stageId == 3) || player.x == 787 && stageId == 4)
                        && enemies[0] != null && !scripted && player.weapon == 3 && enemies[0].state != 7 && player.health > 0) {
                    switch (GameCanvas.keyDown) {
                        case -4:
                            aimX++;
                            break;
                        case -3:
                            aimX--;
                            break;
                        case -2:
                            aimY++;
                            break;
                        case -1:
                            aimY--;
                            break;
                        default:
                            break;
                    }
                    DialogScreen.fillArc(GameCanvas.graphics, 21, 134, 250, 280, 17, 20, 2458119);
                    // The aim line starts at the same point as the rope drawn below, 10 right and
                    // 15 up from the player's screen position, and follows aimAngle.
                    DialogScreen.drawAimLine(player.screenX + 10, player.screenY - 15, aimAngle, 130, 16777215);
                    DialogScreen.fillArc(graphics, 103, 87, 6, 6, 0, 360, player.tick % 2 == 0 ? 0 : 11663619);
                }
                graphics.drawImage(DialogScreen.miscBank.getImage(checkpointReached ? 6 : 5), 877 + DialogScreen.bannerViewport.x, 233 - DialogScreen.cameraShift + DialogScreen.bannerViewport.y, 36);
                if (checkpointReached) {
                    Painter.drawRegion(DialogScreen.miscBank.getImage(15), 877 + DialogScreen.bannerViewport.x + 13, 233 - DialogScreen.cameraShift - 48 + DialogScreen.bannerViewport.y, 24, 0, 8, 10, 20);
                } else {
                    Painter.drawRegion(DialogScreen.miscBank.getImage(15), 877 + DialogScreen.bannerViewport.x + 13, 233 - DialogScreen.cameraShift - 20 + DialogScreen.bannerViewport.y, 24, 0, 8, 10, 20);
                }
                for (int i = 0; i < enemies.length; i++) {
                    // Stages 2 to 4 draw enemies over the wider screen range -100 to 228.
                    if (enemies[i] != null && DialogScreen.isBetween(-100, 228, enemies[i].screenX)) {
                        enemies[i].drawPlain();
                    }
                }
                player.paint();
                if (player.state == 10 || player.state == 16) {
                    // the thrown rope
                    int startX = player.screenX + 10;
                    // The rope runs from the player's hand to the tip computed in updateChase;
                    // effectOffsetY is subtracted, so larger values draw higher. It is drawn three
                    // pixels thick, one colour in the middle and another for the edges.
                    int startY = player.screenY - 15;
                    int endX = player.screenX + player.effectOffsetX - 5;
                    int endY = player.screenY - player.effectOffsetY - 13;
                    graphics.setColor(16762368);
                    graphics.drawLine(startX, startY, endX, endY);
                    graphics.setColor(7556617);
                    graphics.drawLine(startX, startY + 1, endX, endY + 1);
                    graphics.drawLine(startX, startY - 1, endX, endY - 1);
                }
                if (scripted) {
                    renderScript(graphics);
                    DialogScreen.drawGadgetCard(player.gadget, 80);
                }
                break;
            }
            case 5: {
                if (enemies[0] != null) {
                    enemies[0].drawPlain();
                }
                player.paint();
                // The boss head and body disappear once the loading flag is set after the defeat.
                if (!DialogScreen.loading) {
                    if (bossHurt) {
                        // While hurt the head alternates between images 35 and 37 on timer parity,
                        // otherwise image 35 is drawn moved by bobY; its x works out to 202 - 60 -
                        // 30 = 112 plus swayX.
                        graphics.drawImage(DialogScreen.extraBank.getImage(timer % 2 == 0 ? 35 : 37), 202 + swayX - 60 - 30,
                                61 - DialogScreen.cameraShift + DialogScreen.bannerViewport.y + 90, 20);
                    } else {
                        graphics.drawImage(DialogScreen.extraBank.getImage(35), 202 + swayX - 60 - 30, 61 - DialogScreen.cameraShift + bobY + DialogScreen.bannerViewport.y + 90, 20);
                    }
                    // The body follows swayX and swayY, and its transform switches between 2 and 0
                    // on alternate values of animTick.
                    GameCanvas.drawImageTransformed(DialogScreen.extraBank.getImage(36), 199 + swayX - 60 - 30, 68 - DialogScreen.cameraShift + swayY + DialogScreen.bannerViewport.y + 90, 20,
                            animTick % 2 == 0 ? 2 : 0);
                    if (scripted) {
                        renderScript(graphics);
                        DialogScreen.drawGadgetCard(player.gadget, 80);
                    }
                }
                break;
            }
            case 6:
            case 7:
                if (stageId == 6) {
                    // The retry stage shows the checkpoint post at x 145 with no vertical viewport
                    // offset.
                    graphics.drawImage(DialogScreen.miscBank.getImage(6), 145 + DialogScreen.bannerViewport.x, 223 - DialogScreen.cameraShift, 36);
                    Painter.drawRegion(DialogScreen.miscBank.getImage(15), 145 + DialogScreen.bannerViewport.x + 13, 223 - DialogScreen.cameraShift - 48, 16, 0, 8, 10, 20);
                }
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null && DialogScreen.isBetween(-10, 138, enemies[i].screenX)) {
                        enemies[i].drawPlain();
                    }
                }
                player.paint();
                break;
            default:
                break;
        }
        DialogScreen.updateShake();
        DialogScreen.drawEffects();
        // The HUD is drawn after the shake update and effects, on top of everything from the stage
        // branch.
        DialogScreen.drawLifeBar(lives, player.health);
        DialogScreen.drawStatusBar();
        if (stageCleared) {
            DialogScreen.showWin(frameTimer);
        }
        if (gameOver) {
            DialogScreen.showLose(frameTimer);
        }
        graphics.setColor(0);
    }

}
