/*
 * Runs one scripted boss fight on a 128x160 screen. update() builds the stage over several loading
 * calls, then handles player input, enemy attacks, damage, lives and the reset and lose flow,
 * while render() draws layers and actors and plays the scripted intro and victory sequences. Both
 * methods share frameTick, fading and bossState: setPhase() enters a cutscene by setting fading,
 * during which update() only counts frames and render() advances the script, animations and dialog
 * itself. The end of the intro clears fading and hands control back to update(). Killing the boss
 * calls setPhase(2), whose outro ends by moving to screen 2.
 */
package app.dialog;

import javax.microedition.lcdui.Image;

import unnamed.GameCanvas;
import unnamed.ImageBank;

/**
 * Per-fight state lives in instance fields. The GameScreen and DialogScreen statics carry the
 * loading flags, pause state, key state, image banks and dialog progress that this class reads and
 * writes.
 */
public final class BossStage {
    /**
     * Drawn over the enemies' plain images but under enemies[1].draw(25), the shots and the
     * player. During play its offsetY follows shakeY.
     */
    private TileLayer2 frontLayer;
    /**
     * Drawn first in render(), under everything else. Its offsets are held at 0 during play, so it
     * never shakes.
     */
    private TileLayer2 backLayer;
    /**
     * Created in the screen 23 loading branch. Health starts at 10 and each reset sets it back to
     * 10. Its tick is advanced by update() during play and by render() during the intro, and the
     * last intro step counts on that.
     */
    private Sprite2 player;
    private int showLevelToast;
    /**
     * Spare lives, starting at 3. Each death removes one. A death that leaves 0 or more starts a
     * reset; the one that takes it to -1 sets failed, so the fourth death ends the fight.
     */
    private int lives;
    /**
     * Two slots. Index 0 throws the effect that costs the player 1 health; index 1 is the boss
     * whose health decides the fight. Both are set to null on victory, so the play and draw code
     * checks each slot for null.
     */
    private Actor[] enemies;
    /**
     * Stepped by one per frame by the left and right keys on screen 250.
     */
    private int shiftX;
    /**
     * Shared frame counter whose meaning depends on the mode. It serves as the intro and outro
     * timeline, the reset timer (tick 11 restores, tick 34 ends), the lose-screen clock and the
     * clock for dialog animation. Each mode change shown here sets it back to 0 before reuse.
     */
    private int frameTick = 0;
    /**
     * Vertical shake in pixels, 0 or 2. It is recomputed from enemies[1] on each play frame and
     * added to both the player's screenY and the front layer's offsetY, so the two move together.
     */
    private int shakeY = 0;
    /**
     * Set when lives go below 0. From then on update() only counts frames and render() shows the
     * lose screen with that count.
     */
    private boolean failed;
    /**
     * True for the frames with ticks 0 to 34 after a death. Play is frozen, the actors are
     * restored at tick 11, and render() draws the life HUD meanwhile.
     */
    private boolean resetPending = false;
    private int frameCounter = 0;
    /**
     * Anchor point for drawFrame during the victory iris. focusOn sets it to (66, 130), the centre
     * of its clip square.
     */
    private int focusX;
    private int focusY;
    /**
     * True while a phase started by setPhase runs. It blocks pausing, stops gameplay in update(),
     * hides the life bar and the in-play enemy drawing, and lets render() run the script. Only the
     * last intro step clears it.
     */
    private boolean fading = false;
    /**
     * Phase recorded by setPhase: 1 is the intro script and 2 the victory sequence. While fading,
     * render() picks its cutscene from this value.
     */
    private int bossState;
    /**
     * Step counter of whichever script is running. setPhase restarts it at 1 for the intro and at
     * 0 for the outro.
     */
    private int dialogStep;
    /**
     * Sprite used for the outro's walking figure. It is kept as a field so ticks after 51 reuse
     * the last value chosen.
     */
    private int spriteId = 0;
    /**
     * Together with sceneOffsetX, this shifts every outro coordinate onto the screen. For example,
     * a scene point (118, 219) is drawn at (83, 144).
     */
    private int sceneOffsetY = -75;
    private int sceneOffsetX = -35;
    private int hintOffset;
    /**
     * Card index passed to drawGadgetCard on every frame. It is 0 until intro step 9 sets it to
     * 12.
     */
    private int gadget;

    /**
     * Only the level-toast flag is set here. Layers, player and enemies are built later by
     * update()'s loading branch.
     */
    public BossStage(int mode) {
        showLevelToast = 1;
    }

    /**
     * Advances one logic frame. Until GameScreen.stageLoaded is set, each call performs one
     * loading step and returns. After that it waits for loadProgress to reach 60. It then picks
     * one mode per frame in priority order: cutscene, pause menu, life reset, blocking dialog,
     * lose countdown, and finally normal play.
     */
    protected final void update() {
        // Pausing is offered only outside cutscenes.
        if (this.fading) {
            GameScreen.pauseAllowed = false;
        } else {
            GameScreen.pauseAllowed = true;
        }
        if (!GameScreen.stageLoaded) {
            // Loading is spread over calls. Targets 0 and 2 each do one step and return, which
            // gives the progress display a frame in between; any later value builds the stage.
            switch (GameScreen.loadProgressTarget) {
                case 0:
                    GameScreen.loadProgressTarget = 2;
                    return;
                case 2:
                    DialogScreen.loadImages();
                    GameScreen.loadProgressTarget = 4;
                    return;
                default:
                    // Only screen 23 builds anything here, so only it raises the target to 6 or
                    // more and marks the stage loaded.
                    switch (GameScreen.currentScreen) {
                        case 23: // 2.6
                            // The player starts idle (state 18) at (64, 150), facing right. A
                            // reset later places it at (113, 150) instead.
                            this.player = new Sprite2(1, 64, 150);
                            this.player.setState(18);
                            this.player.facingRight = true;

                            // The viewport covers the full 128x160 screen, and the scroll is set
                            // before the banks load.
                            DialogScreen.bannerViewport.setBounds(0, 0, 128, 160);
                            DialogScreen.setScroll(0, 128);
                            GameScreen.loadProgressTarget = 3;
                            // A failing bank load is printed and building continues. Either way,
                            // the target is set back to 4 right after this block and then raised
                            // again step by step.
                            try {
                                DialogScreen.enemyBank = new ImageBank("enemy", 35 * 8, 35 * 8);
                                DialogScreen.enemyBank.load();
                                GameScreen.loadProgressTarget = 4;
                                DialogScreen.extraBank = new ImageBank("map01", 24 * 2, 10 * 2);
                                DialogScreen.extraBank.load();
                                GameScreen.loadProgressTarget = 5;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            GameScreen.loadProgressTarget = 4;
                            this.frontLayer = new TileLayer2(0, 43, -1, 0);
                            this.backLayer = new TileLayer2(0, 44, -1, 0);
                            GameScreen.loadProgressTarget = 5;
                            // enemies[0] starts at x 0 facing right in state 17; enemies[1] starts
                            // at (64, 140) facing left.
                            this.enemies = new Actor[2];
                            this.enemies[0] = new Actor(11, 0, 70, 1);
                            this.enemies[0].setBounds(0, 240);
                            this.enemies[0].facingLeft = false;
                            this.enemies[0].setState(17);
                            this.enemies[1] = new Actor(12, 64, 140, 0);
                            this.enemies[1].setBounds(0, 240);
                            this.enemies[1].facingLeft = true;
                            // Three spare lives and 10 health. A hit from enemies[0]'s effect
                            // costs 1 health and a boss attack costs 2.
                            this.lives = 3;
                            this.player.health = 10;
                            GameScreen.loadProgressTarget = 6;
                            if (this.fading) {
                                this.enemies[0] = null;
                                this.enemies[1] = null;
                            }
                            GameScreen.loadProgressTarget = 7;
                            // Starts the intro. setPhase(1) moves both enemies off screen and sets
                            // fading, so play does not begin until the script clears it.
                            this.setPhase(1);
                            GameScreen.loadProgressTarget = 8;
                            break;
                        default:
                            break;
                    }

                    // The threshold of 6 is met only after the screen 23 branch has built
                    // everything. The first play frame then comes on the next call.
                    if (GameScreen.loadProgressTarget >= 6) {
                        GameScreen.stageLoaded = true;
                    }
                    return;
            }
        }

        // Logic waits until loadProgress, a separate value from the target set above, reaches 60.
        if (GameScreen.loadProgress >= 60) {
            // During a cutscene, update() only counts frames; render() reads frameTick and runs
            // the script itself.
            if (this.fading) {
                this.frameTick++;
            } else if (!GameScreen.pauseMenuOpen) {
                // Life reset: the scene stays frozen while the life HUD plays. At tick 11, health,
                // positions and states are restored and pending shots removed. At tick 34 the flag
                // clears, so play resumes on the next frame.
                if (this.resetPending) {
                    if (this.frameTick == 11) {
                        switch (GameScreen.currentScreen) {
                            case 23: // 2.6
                                // The player returns at x 113 rather than its starting 64.
                                // enemies[0] goes back to state 17 with its effect cleared, and
                                // enemies[1] to state 1 with its frame refreshed.
                                this.player.health = 10;
                                this.player.setPosition(113, 150);
                                this.player.setState(18);
                                this.player.facingRight = true;
                                this.enemies[0].setState(17);
                                this.enemies[0].effect = null;
                                this.enemies[1].setState(1);
                                this.enemies[1].updateFrame();
                                this.player.projectile = null;
                                break;
                            case 250:
                                this.player.health = 10;
                                for (int i = 0; i < ((Object[]) null).length; i++) {
                                    ((byte[]) null)[i] = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    if (this.frameTick == 34) {
                        this.resetPending = false;
                    }

                    this.frameTick++;
                } else if (!DialogScreen.blocking) {
                    if (this.failed) {
                        // After the last life is lost, only the counter moves; render() uses it to
                        // animate the lose screen.
                        this.frameTick++;
                    } else {
                        // The effect from enemies[0] hits at most once. On overlap with the
                        // player's hitBox it costs 1 health, sets invulnerable and is removed. It
                        // is also removed once its y passes 160, the bottom of the screen.
                        if (this.enemies[0] != null) {
                            if (this.enemies[0].effect != null) {
                                this.enemies[0].effect.step();
                                if (Rect.intersects(this.enemies[0].effect.bounds, this.player.hitBox)) {
                                    this.player.invulnerable = true;
                                    this.player.health--;
                                    this.enemies[0].effect = null;
                                }

                                // Re-checked because the hit above may already have removed the
                                // effect.
                                if (this.enemies[0].effect != null) {
                                    if (this.enemies[0].effect.y > 160) {
                                        this.enemies[0].effect = null;
                                    }
                                }
                            }

                            this.enemies[0].updateFrame();
                            this.enemies[0].updateLayers();
                            this.enemies[0].updateScreenPos();
                        }

                        if (this.enemies[1] != null) {
                            // Blink and shake are cleared on every frame and set again only by the
                            // cases below, so each lasts a single frame unless renewed.
                            this.enemies[1].blink = false;
                            this.shakeY = 0;
                            this.enemies[1].updateMovement();
                            this.enemies[1].updateScreenPos();
                            switch (this.enemies[1].state) {
                                case 20:
                                case 21:
                                    // Past stateTick 20 the shake toggles every two ticks. Tick 21
                                    // gives 15 / 2 = 7, odd, so 0; ticks 22 and 23 give 8, even,
                                    // so 2; ticks 24 and 25 give 9, so 0 again.
                                    if (this.enemies[1].stateTick > 20) {
                                        this.shakeY = (this.enemies[1].stateTick - 6) / 2 % 2 == 0 ? 2 : 0;
                                    }
                                    break;
                                case 22:
                                    // In state 22 the shake is tied to a single animation frame,
                                    // 224.
                                    if (this.enemies[1].frame == 224) {
                                        this.shakeY = 2;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        // no fresh key this frame: fall back to the held direction keys
                        if ((DialogScreen.moveKey = GameCanvas.keyDown) == 268435455) {
                            // Held keys are tried in the order 52, 50, 56, 54, the MIDP codes for
                            // number keys 4, 2, 8 and 6. When two are held, the earlier one in
                            // this order wins.
                            if (GameScreen.isKeyPressed(52)) {
                                DialogScreen.moveKey = 52;
                            } else if (GameScreen.isKeyPressed(50)) {
                                DialogScreen.moveKey = 50;
                            } else if (GameScreen.isKeyPressed(56)) {
                                DialogScreen.moveKey = 56;
                            } else if (GameScreen.isKeyPressed(54)) {
                                DialogScreen.moveKey = 54;
                            }
                        }

                        switch (GameScreen.currentScreen) {
                            case 23: // 2.6
                                // Player state machine: 18 is idle, 28 shooting and 30 moving. It
                                // reads both moveKey and GameCanvas.heldKey. Fire (-5 or 53)
                                // requests state 28 only while no projectile exists, so one shot
                                // flies at a time.
                                if (!this.fading) {
                                    switch (this.player.state) {
                                        case 18:
                                            switch (GameCanvas.heldKey) {
                                                case -5:
                                                case 53:
                                                    if (this.player.projectile == null) {
                                                        this.player.setState(28); // Attempt to shoot
                                                    }
                                                    break;
                                                case -4:
                                                case -3:
                                                case 52:
                                                case 54:
                                                    this.player.setState(30); // Moving
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 28:
                                            // A shot holds the player until its tick passes 5.
                                            // After that a direction in moveKey takes priority;
                                            // otherwise heldKey chooses between another shot,
                                            // moving or idle.
                                            if (this.player.tick > 5) {
                                                switch (DialogScreen.moveKey) {
                                                    case -4:
                                                    case -3:
                                                    case 52:
                                                    case 54:
                                                        this.player.setState(30); // Moving
                                                        break;
                                                    default:
                                                        switch (GameCanvas.heldKey) {
                                                            case -5:
                                                            case 53:
                                                                if (this.player.projectile == null) {
                                                                    this.player.setState(28); // Attempt to shoot
                                                                }
                                                                break;
                                                            case -4:
                                                            case -3:
                                                            case 52:
                                                            case 54:
                                                                this.player.setState(30); // Moving
                                                                break;
                                                            default:
                                                                this.player.setState(18); // Reset player
                                                                break;
                                                        }
                                                        break;
                                                }
                                            }
                                            break;
                                        case 30: // Moving
                                            // While moving, a key reported in moveKey steps 10
                                            // pixels and a key seen only in heldKey steps 6. With
                                            // neither pressed the player returns to idle.
                                            switch (DialogScreen.moveKey) {
                                                case -4:
                                                case 54:
                                                    this.player.x += 10;
                                                    break;
                                                case -3:
                                                case 52:
                                                    this.player.x -= 10;
                                                    break;
                                                default:
                                                    switch (GameCanvas.heldKey) {
                                                        case -5:
                                                        case 53:
                                                            if (this.player.projectile == null) {
                                                                this.player.setState(28); // Attempt to shoot
                                                            }
                                                            break;
                                                        case -4:
                                                        case 54:
                                                            this.player.x += 6;
                                                            break;
                                                        case -3:
                                                        case 52:
                                                            this.player.x -= 6;
                                                            break;
                                                        default:
                                                            this.player.setState(18); // Reset player
                                                            break;
                                                    }
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            // On screen 250, left and right change shiftX by one per frame instead
                            // of moving the player.
                            case 250:
                                switch (this.player.state) {
                                    case 18:
                                        switch (GameCanvas.heldKey) {
                                            case -5:
                                            case 53:
                                                if (((byte[]) null)[4] == 0) {
                                                    this.player.setState(27); // Attempt to shoot
                                                }
                                                break;
                                            case -4:
                                            case 54:
                                                this.shiftX++;
                                                break;
                                            case -3:
                                            case 52:
                                                this.shiftX--;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    // State 27 returns to idle once the player's tick passes 4.
                                    case 27:
                                        if (this.player.tick > 4) {
                                            this.player.setState(18);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }

                        // The player moves after input so this frame's step is shown. The shake is
                        // added after updateScreen, so it sits on top of the computed screen
                        // position.
                        this.player.applyMotion();
                        this.player.updateScreen();
                        this.player.updateImage();
                        this.player.screenY += this.shakeY;
                        this.player.tick++;
                        // A projectile that leaves the top (screenY below 0) is dropped, which
                        // lets the fire key request a new shot.
                        if (this.player.projectile != null) {
                            this.player.projectile.step();
                            if (this.player.projectile.screenY < 0) {
                                this.player.projectile = null;
                            }
                        }

                        // Boss attacks cost 2 health and need the player not to be invulnerable,
                        // so each attack lands at most once until that flag is cleared. State 20
                        // hits x 64 or more and state 21 x 64 or less, both after stateTick 21, so
                        // a player at exactly 64 is hit by either. State 22 hits x between 32 and
                        // 96 after stateTick 23.
                        if (this.enemies[1] != null) {
                            switch (this.enemies[1].state) {
                                case 20:
                                    if (!this.player.invulnerable && this.player.x >= 64
                                            && this.enemies[1].stateTick > 21) {
                                        this.player.invulnerable = true;
                                        this.player.health -= 2;
                                    }
                                    break;
                                case 21:
                                    if (!this.player.invulnerable && this.player.x <= 64
                                            && this.enemies[1].stateTick > 21) {
                                        this.player.invulnerable = true;
                                        this.player.health -= 2;
                                    }
                                    break;
                                case 22:
                                    if (!this.player.invulnerable
                                            && DialogScreen.isBetween(
                                                    32,
                                                    96,
                                                    this.player.x
                                            )
                                            && this.enemies[1].stateTick > 23) {
                                        this.player.invulnerable = true;
                                        this.player.health -= 2;
                                    }
                                    break;
                                // State 23 is the boss's open window. An alive projectile within x
                                // 49..89 and 40 to 70 pixels above the boss's posY costs it 1
                                // health and makes it blink for a frame. With posY 140 the
                                // vertical band is screenY 70..110. Marking the shot dead stops it
                                // scoring twice while it keeps flying.
                                case 23:
                                    if (this.player.projectile != null
                                            && DialogScreen.isBetween(49, 89, this.player.projectile.screenX)
                                            && DialogScreen.isBetween(this.enemies[1].posY - 70,
                                            this.enemies[1].posY - 40, this.player.projectile.screenY)
                                            && this.player.projectile.alive) {
                                        this.enemies[1].blink = true;
                                        this.enemies[1].health--;
                                        this.player.projectile.alive = false;
                                    }
                                    break;
                                default:
                                    break;
                            }

                            // Victory: both enemies are removed, the outro phase starts, and
                            // frameTick restarts at 0 as its timeline.
                            if (this.enemies[1].health <= 0) {
                                this.enemies[0] = null;
                                this.enemies[1] = null;
                                this.setPhase(2);
                                this.frameTick = 0;
                            }
                        }

                        // Only the front layer follows the shake, and both x offsets stay 0.
                        this.frontLayer.offsetX = 0;
                        this.frontLayer.offsetY = this.shakeY;
                        this.backLayer.offsetX = 0;
                        this.backLayer.offsetY = 0;
                        this.frameTick++;
                        // frameTick restarts at 0 on a death, so both the reset timeline and the
                        // lose screen count from the moment of death.
                        if (this.player.health <= 0) {
                            this.lives--;
                            if (this.lives >= 0) {
                                this.resetPending = true;
                                this.frameTick = 0;
                                return;
                            }
                            this.failed = true;
                            this.frameTick = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws one frame back to front: back layer, enemies, front layer, boss, shots and player,
     * then the outro sequence, dialog, HUD and overlays. While fading it also advances the intro
     * script and its animations, which update() skips during cutscenes, so the intro's pace
     * follows render calls.
     */
    protected final void render() {
        // Victory iris: from tick 84 the screen is blacked out and clipped to a square around (66,
        // 130). The square shrinks through 300, 260, 140 and 48 to 24, opens to 48 for ticks
        // 94..108, narrows to 24, and closes to 0 after tick 110. Everything drawn below stays
        // clipped until drawFrame or the dialog resets the clip.
        if (this.fading && this.bossState == 2) {
            if (DialogScreen.isBetween(84, 85, this.frameTick)) {
                focusOn(101, 205, 300);
            }
            if (DialogScreen.isBetween(86, 87, this.frameTick)) {
                focusOn(101, 205, 260);
            }
            if (DialogScreen.isBetween(88, 89, this.frameTick)) {
                focusOn(101, 205, 140);
            }
            if (DialogScreen.isBetween(90, 91, this.frameTick)) {
                focusOn(101, 205, 48);
            }
            if (DialogScreen.isBetween(92, 93, this.frameTick)) {
                focusOn(101, 205, 24);
            }
            if (DialogScreen.isBetween(94, 108, this.frameTick)) {
                focusOn(101, 205, 48);
            }
            if (DialogScreen.isBetween(109, 110, this.frameTick)) {
                focusOn(101, 205, 24);
            }
            if (this.frameTick > 110) {
                focusOn(101, 205, 0);
            }
        }
        this.backLayer.draw();
        // Intro script, frozen while the pause menu is drawn. Cases 1 and 2 leave only the switch
        // and fall through to the roll-in code below; later steps leave the whole labelled block.
        if (this.fading && this.bossState == 1) {
            if (!GameScreen.pauseMenuOpen || GameScreen.pauseDrawn != 1) {
                script: {
                    switch (this.dialogStep) {
                        case 1:
                            // enemies[0] slides in 6 pixels a frame from -20 (-20, -14, ..., 10,
                            // 16). On the frame after passing 15 it is clamped to 15 and the step
                            // advances.
                            if (this.enemies[0].posX < 15) {
                                this.enemies[0].posX += 6;
                                break;
                            }
                            this.enemies[0].posX = 15;
                            this.dialogStep++;
                            break;
                        case 2:
                            break;
                        case 3:
                            // Each dialog step waits for the current line to finish (dialogDone)
                            // before showing the next one and advancing, so the lines appear one
                            // at a time.
                            if (DialogScreen.dialogDone) {
                                DialogScreen.showDialog("Mi h\u00e3y ch\u1ecbu tr\u00f3i \u0111i!", 10, 275,
                                        DialogScreen.heroPortrait);
                                this.dialogStep++;
                            }
                            break script;
                        case 4:
                            if (DialogScreen.dialogDone) {
                                DialogScreen.showDialog(
                                        "Ha ha ha ha! Xem b\u1ecdn mi l\u00e0m th\u1ebf n\u00e0o \u0111\u1ec3 \u0111\u00e1nh b\u1ea1i ta!",
                                        10, 275, DialogScreen.villainPortrait);
                                this.dialogStep++;
                            }
                            break script;
                        case 5:
                            if (DialogScreen.dialogDone) {
                                DialogScreen.showDialog("B\u00e1nh thu\u1ea7n ch\u1ee7ng!", 10, 275,
                                        DialogScreen.villainPortrait);
                                this.dialogStep++;
                            }
                            break script;
                        case 6:
                            // Step 6 only waits for the third line to end.
                            if (DialogScreen.dialogDone) {
                                this.dialogStep++;
                            }
                            break script;
                        case 7:
                            // State 28 is requested once. After 16 ticks in it, both enemies
                            // return to their fighting states and the hero's line appears.
                            if (this.enemies[0].state != 28) {
                                this.enemies[0].setState(28);
                            }
                            if (this.enemies[0].state == 28 && this.enemies[0].stateTick > 16) {
                                this.enemies[0].setState(17);
                                this.enemies[1].setState(1);
                                DialogScreen.showDialog(
                                        "Ch\u00fang ta s\u1eed d\u1ee5ng m\u00e1y thu nh\u1ecf t\u1ebf b\u00e0o \u0111\u1ec3 \u0111\u1ed1i ph\u00f3 v\u1edbi h\u1eafn!",
                                        10, 275, DialogScreen.heroPortrait);
                                this.dialogStep++;
                            }
                            break script;
                        case 8:
                            if (DialogScreen.dialogDone) {
                                this.dialogStep++;
                                // The player enters state 29 only after the hero's line ends, and
                                // step 9 times the gadget effect from that state's tick.
                                this.player.setState(29);
                            }
                            break script;
                        case 9:
                            // At tick 10 of state 29 the effect starts and gadget card 12 appears.
                            // After tick 40 the player idles, the effect stops, and clearing
                            // fading hands control to update() with frameTick back at 0.
                            if (this.player.state == 29 && this.player.tick == 10) {
                                DialogScreen.effectActive = true;
                                this.hintOffset = 5;
                                this.gadget = 12;
                            }
                            if (this.player.state == 29 && this.player.tick > 40) {
                                this.player.setState(18);
                                DialogScreen.effectActive = false;
                                this.fading = false;
                                this.frameTick = 0;
                            }
                            break script;
                        default:
                            break script;
                    }
                    // the tank rolls in until it reaches its place
                    if (this.enemies[1].posY > 140) {
                        // From posY 340 it takes 34 steps of 6 to reach 136; the next frame
                        // advances the step and shows the villain's line. enemies[0] has arrived
                        // by then, since it needs only 7 frames.
                        this.enemies[1].posY -= 6;
                    } else {
                        this.dialogStep++;
                        DialogScreen.showDialog("Kh\u00f4ng ng\u1edd b\u1ecdn mi l\u1ea1i \u0111\u1ebfn \u0111\u00e2y.", 10, 275,
                                DialogScreen.villainPortrait);
                    }
                }
                // Intro frames draw the enemies in reverse order, so enemies[0] lands on top.
                // Their animation and the player's are advanced here because update() only counts
                // frames while fading.
                for (int i = this.enemies.length - 1; i >= 0; i--) {
                    if (this.enemies[i] != null) {
                        this.enemies[i].updateFrame();
                        this.enemies[i].updateLayers();
                        this.enemies[i].updateScreenPos();
                        this.enemies[i].drawPlain();
                    }
                }
                this.player.applyMotion();
                this.player.updateImage();
                this.player.tick++;
            }
        }
        // In play the enemies are drawn in index order. The !fading test in the loop header skips
        // the loop entirely during cutscenes.
        for (int i = 0; i < this.enemies.length && !this.fading; i++) {
            if (this.enemies[i] != null) {
                this.enemies[i].drawPlain();
            }
        }
        this.frontLayer.draw();
        // During the boss's state 22 the front layer draws extra modules: 21 once stateTick is
        // past 23, plus 21 + (stateTick - 21) / 2 from tick 23 to 31. That gives 22 at tick 23 and
        // 26 at tick 31.
        if (this.enemies[1] != null && !this.fading) {
            switch (this.enemies[1].state) {
                case 22:
                    if (this.enemies[1].stateTick > 23) {
                        this.frontLayer.drawLayer(21);
                    }
                    if (DialogScreen.isBetween(23, 31, this.enemies[1].stateTick)) {
                        this.frontLayer.drawLayer(21 + (this.enemies[1].stateTick - 21) / 2);
                    }
                    break;
                default:
                    break;
            }
            this.enemies[1].draw(25);
        }
        if (!this.fading && this.enemies[0] != null && this.enemies[0].effect != null) {
            this.enemies[0].effect.draw();
        }
        if (!this.fading && this.player.projectile != null) {
            this.player.projectile.draw();
        }
        // The player is hidden only during the victory sequence.
        if (!this.fading || this.bossState != 2) {
            this.player.paint();
        }

        // Victory sequence, frozen like the intro while the pause menu is drawn. It runs on the
        // frameTick that update() keeps counting.
        if ((!GameScreen.pauseMenuOpen || GameScreen.pauseDrawn != 1) && this.fading && this.bossState >= 2) {
            // After tick 114 the outro dialog runs. The enemy image bank is released as it starts,
            // and when the last line ends the game moves to screen 2.
            if (this.frameTick > 114) {
                switch (this.dialogStep) {
                    case 0:
                        DialogScreen.enemyBank.release();
                        DialogScreen.showDialog("May qu\u00e1! Cu\u1ed1i c\u00f9ng c\u0169ng t\u00ecm th\u1ea5y t\u00fai th\u1ea7n k\u00ec r\u1ed3i!",
                                10, 275, DialogScreen.heroPortrait);
                        this.dialogStep++;
                        break;
                    case 1:
                        if (DialogScreen.dialogDone) {
                            DialogScreen.showDialog("Anh \u01a1i, may qu\u00e1! C\u1ea3nh s\u00e1t \u0111\u00e3 b\u1eaft \u0111\u01b0\u1ee3c t\u00ean "
                                    + "\u0111\u1ea7u x\u1ecf r\u1ed3i.", 10, 275, DialogScreen.sisterPortrait);
                            this.dialogStep++;
                        }
                        break;
                    case 2:
                        if (DialogScreen.dialogDone) {
                            DialogScreen.showDialog("Dorami, c\u1ea3m \u01a1n em nh\u00e9. V\u1ec1 th\u00f4i m\u1ecdi ng\u01b0\u1eddi!", 10, 275,
                                    DialogScreen.heroPortrait);
                            this.dialogStep++;
                        }
                        break;
                    case 3:
                        if (DialogScreen.dialogDone) {
                            GameScreen.gotoScreen(2);
                        }
                        break;
                    default:
                        break;
                }
            }

            // spriteId timeline: 232 before tick 16 and 179 for 16..23. From 24 to 51 it
            // alternates each tick, 178 on even offsets from 24 (178 at 24, 179 at 25). Later
            // ticks keep 179, the value set at 51.
            if (this.frameTick < 16) {
                this.spriteId = 232;
            }

            int spriteLayer = 0;
            int partFrame = 0;
            int spriteFx = 0;
            int partX = 0;
            int partY = 0;
            int spriteX = 0;
            int spriteY = 0;
            int showBossPanel = 1;
            if (DialogScreen.isBetween(16, 23, this.frameTick)) {
                this.spriteId = 179;
            }

            if (DialogScreen.isBetween(24, 51, this.frameTick)) {
                this.spriteId = (this.frameTick - 24) % 2 == 0 ? 178 : 179;
            }

            // The panel shows only for ticks 0..8.
            if (this.frameTick > 8) {
                showBossPanel = 0;
            }

            // Each pair of ticks picks the module layer, effect and position of the outro figure.
            // From 16 to 23 it stands at x 118 and drops from y 149 to 219.
            switch (this.frameTick) {
                case 2:
                case 3:
                    spriteLayer = 21;
                    break;
                case 4:
                case 5:
                    spriteLayer = 21;
                    spriteFx = 4;
                    break;
                case 6:
                case 7:
                    spriteFx = 5;
                    break;
                case 8:
                case 9:
                    spriteLayer = 22;
                    break;
                case 10:
                case 11:
                    spriteLayer = 23;
                    break;
                case 12:
                case 13:
                    spriteLayer = 23;
                    spriteFx = 5;
                    break;
                case 14:
                case 15:
                    spriteLayer = 23;
                    spriteFx = 4;
                    break;
                case 16:
                case 17:
                    spriteX = 118;
                    spriteY = 149;
                    break;
                case 18:
                case 19:
                    spriteX = 118;
                    spriteY = 149;
                    spriteFx = 5;
                    break;
                case 20:
                case 21:
                    spriteX = 118;
                    spriteY = 177;
                    break;
                case 22:
                case 23:
                    spriteX = 118;
                    spriteY = 219;
                    break;
                default:
                    // From 24 to 51 it walks left 4 pixels a frame while bobbing by 4. Tick 24
                    // gives (118, 219), tick 25 (114, 215) and tick 51 (10, 215).
                    if (this.frameTick <= 51) {
                        spriteY = 219 - ((this.frameTick - 24) % 2 == 0 ? 0 : 4);
                        spriteX = 118 - 4 * (this.frameTick - 24);
                    }
                    if (DialogScreen.isBetween(52, 87, this.frameTick)) {
                        spriteY = 219;
                        spriteX = 128 - 1 * (this.frameTick - 52);
                    }
                    if (DialogScreen.isBetween(88, 107, this.frameTick)) {
                        spriteY = 219;
                        spriteX = 78;
                    }
                    if (this.frameTick > 107) {
                        spriteY = 219;
                        spriteX = 93;
                    }
                    break;
            }

            int effectFrame;
            int effectX;
            int effectY;
            // Effect and part positions interleave. Ticks 2-3, 6-7, 10-11 and so on fill the
            // effect values used with sprite 233; ticks 4-5, 8-9 and so on fill the part values
            // used with sprite 234. This matches the tick / 2 parity test below, and both step
            // down toward y 210-215.
            switch (this.frameTick) {
                case 2:
                case 3:
                    effectFrame = 21;
                    effectX = 92;
                    effectY = 120;
                    break;
                case 6:
                case 7:
                    effectFrame = 22;
                    effectX = 95;
                    effectY = 143;
                    break;
                case 10:
                case 11:
                    effectFrame = 23;
                    effectX = 99;
                    effectY = 158;
                    break;
                case 14:
                case 15:
                    effectFrame = 23;
                    effectX = 101;
                    effectY = 178;
                    break;
                case 18:
                case 19:
                    effectFrame = 23;
                    effectX = 101;
                    effectY = 195;
                    break;
                case 22:
                case 23:
                    effectFrame = 23;
                    effectX = 101;
                    effectY = 210;
                    break;
                default:
                    effectX = 101;
                    effectY = 210;
                    effectFrame = this.frameTick % 2 == 0 ? 21 : 22;
                    break;
            }

            switch (this.frameTick) {
                case 4:
                case 5:
                    partFrame = 21;
                    partX = 92;
                    partY = 125;
                    break;
                case 8:
                case 9:
                    partFrame = 22;
                    partX = 95;
                    partY = 148;
                    break;
                case 12:
                case 13:
                    partFrame = 23;
                    partX = 99;
                    partY = 163;
                    break;
                case 16:
                case 17:
                    partFrame = 23;
                    partX = 101;
                    partY = 183;
                    break;
                case 20:
                case 21:
                    partFrame = 23;
                    partX = 101;
                    partY = 200;
                    break;
                case 24:
                case 25:
                    partFrame = 23;
                    partX = 101;
                    partY = 215;
                    break;
                default:
                    break;
            }

            // Ticks 0..15: the panel (while showBossPanel) and any extra module layer are drawn at
            // (64, 134), through drawWithEffect when spriteFx is set.
            if (DialogScreen.isBetween(0, 15, this.frameTick)) {
                if (showBossPanel != 0) {
                    if (spriteFx > 0) {
                        SpriteCache.sprites[SpriteCache.acquireSlot(this.spriteId)].drawWithEffect(true, 64, 209
                                + this.sceneOffsetY, -1, spriteFx);
                    } else {
                        SpriteCache.sprites[SpriteCache.acquireSlot(this.spriteId)].draw(true, 64, 209 + this.sceneOffsetY);
                    }
                }

                if (spriteLayer > 0) {
                    if (spriteFx > 0) {
                        SpriteCache.sprites[SpriteCache.acquireSlot(this.spriteId)].drawWithEffect(true, 64, 209 + this.sceneOffsetY, spriteLayer, spriteFx);
                    } else {
                        SpriteCache.sprites[SpriteCache.acquireSlot(this.spriteId)].drawModule(true, 64, 209 + this.sceneOffsetY, spriteLayer);
                    }
                }
            }

            // Ticks 16..51: the walking figure is drawn at its scene position plus the scene
            // offsets; at tick 24 that is (83, 144).
            if (DialogScreen.isBetween(16, 51, this.frameTick)) {
                if (spriteFx > 0) {
                    SpriteCache.sprites[SpriteCache.acquireSlot(this.spriteId)]
                            .drawWithEffect(true, spriteX + this.sceneOffsetX, spriteY + this.sceneOffsetY, -1, spriteFx);
                } else {
                    SpriteCache.sprites[SpriteCache.acquireSlot(this.spriteId)].draw(true, spriteX + this.sceneOffsetX, spriteY + this.sceneOffsetY);
                }
            }

            // Ticks 2..25 alternate every two ticks. When tick / 2 is odd, sprite 233 is drawn at
            // the effect position; otherwise sprite 234 at the part position. Each gets its base
            // module and then its frame module.
            if (DialogScreen.isBetween(2, 25, this.frameTick)) {
                if (this.frameTick / 2 % 2 == 1) {
                    SpriteCache.sprites[SpriteCache.acquireSlot(233)].drawModule(true, effectX + this.sceneOffsetX, effectY + this.sceneOffsetY, -1);
                    if (effectFrame > 0) {
                        SpriteCache.sprites[SpriteCache.acquireSlot(233)].drawModule(true, effectX + this.sceneOffsetX, effectY + this.sceneOffsetY, effectFrame);
                    }
                } else {
                    SpriteCache.sprites[SpriteCache.acquireSlot(234)].drawModule(true, partX + this.sceneOffsetX, partY + this.sceneOffsetY, -1);
                    if (partFrame > 0) {
                        SpriteCache.sprites[SpriteCache.acquireSlot(234)].drawModule(true, partX + this.sceneOffsetX, partY + this.sceneOffsetY, partFrame);
                    }
                }
            }

            // After tick 25, sprite 236 stays at (66, 146) and alternates modules 21 and 22 every
            // two ticks.
            if (this.frameTick > 25) {
                SpriteCache.sprites[SpriteCache.acquireSlot(236)].drawModule(true, 101 + this.sceneOffsetX, 221 + this.sceneOffsetY, -1);
                SpriteCache.sprites[SpriteCache.acquireSlot(236)].drawModule(true, 101 + this.sceneOffsetX, 221 + this.sceneOffsetY,
                        this.frameTick / 2 % 2 == 1 ? 21 : 22);
            }
        }
        // The intro dialog box is drawn only while its line is still running.
        if (!DialogScreen.dialogDone && this.fading) {
            switch (this.bossState) {
                case 1:
                    DialogScreen.drawDialog(DialogScreen.dialogText, 1670146, this.frameTick);
                    break;
                default:
                    break;
            }
        }
        DialogScreen.updateFade();

        // The gadget card is drawn in every mode with the current gadget index; the life bar is
        // drawn only during play.
        DialogScreen.drawGadgetCard(this.gadget, 120);
        if (!this.fading) {
            DialogScreen.drawLifeBar(this.lives, this.player.health);
        }

        // Each iris window draws its image at (66, 130) to match the clip size set earlier.
        // drawFrame then restores the full-screen clip that focusOn narrowed. After tick 110 no
        // image is drawn, so the clip stays closed.
        if (this.fading && this.bossState == 2) {
            if (DialogScreen.isBetween(84, 85, this.frameTick)) {
                drawFrame(DialogScreen.unitBank.getImage(42), this.focusX, this.focusY);
            }

            if (DialogScreen.isBetween(86, 87, this.frameTick)) {
                drawFrame(DialogScreen.unitBank.getImage(41), this.focusX, this.focusY);
            }

            if (DialogScreen.isBetween(88, 89, this.frameTick)) {
                drawFrame(DialogScreen.unitBank.getImage(40), this.focusX, this.focusY);
            }

            if (DialogScreen.isBetween(90, 91, this.frameTick)) {
                drawFrame(DialogScreen.unitBank.getImage(39), this.focusX, this.focusY);
            }

            if (DialogScreen.isBetween(92, 93, this.frameTick)) {
                drawFrame(DialogScreen.unitBank.getImage(43), this.focusX, this.focusY);
            }

            if (DialogScreen.isBetween(94, 108, this.frameTick)) {
                drawFrame(DialogScreen.unitBank.getImage(39), this.focusX, this.focusY);
            }

            if (DialogScreen.isBetween(109, 110, this.frameTick)) {
                drawFrame(DialogScreen.unitBank.getImage(43), this.focusX, this.focusY);
            }
        }

        // The life HUD plays during the reset timeline, using frameTick as its clock.
        if (this.resetPending) {
            DialogScreen.drawLifeHud(this.lives, this.frameTick, 44, 80);
        }

        // The lose screen animates from frameTick, counted from 0 at the final death.
        if (this.failed) {
            DialogScreen.showLose(this.frameTick);
        }

        // The clip is reset before the outro dialog because after tick 110 focusOn leaves a
        // zero-size clip that no drawFrame call restores.
        if (this.bossState == 2 && !DialogScreen.dialogDone) {
            GameCanvas.graphics.setClip(0, 0, 128, 160);
            DialogScreen.drawDialog(DialogScreen.dialogText, 1670146, this.frameTick);
        }

        DialogScreen.clearCounters();
    }

    /**
     * Advances only the shared frameTick, with no other change of state.
     */
    protected final void advance() {
        this.frameTick++;
    }

    // clears the screen and clips to a square of the given size around the boss
    private void focusOn(int x, int y, int size) {
        // The square is centred on (101 - 35, 130) = (66, 130), which is also stored as the focus
        // point. Size 300 gives a clip starting at (-84, -20) that covers the whole 128x160
        // screen; size 0 clips everything out.
        GameCanvas.fillScreen(0);
        this.focusX = 66;
        this.focusY = 130;
        GameCanvas.graphics.setClip(101 - size / 2 - 35, 130 - size / 2, size, size);
    }

    // one copy of the image per quadrant around (x, y)
    private static void drawFrame(Image image, int x, int y) {
        // Anchor 40 is Graphics.BOTTOM | RIGHT, so this copy ends at the point. The other three go
        // through drawImageTransformed with other anchor and transform values. The clip is then
        // reset to the full screen, undoing focusOn.
        GameCanvas.graphics.drawImage(image, x, y, 40);
        GameCanvas.drawImageTransformed(image, x, y, 36, 2);
        GameCanvas.drawImageTransformed(image, x, y, 20, 3);
        GameCanvas.drawImageTransformed(image, x, y, 24, 6);
        GameCanvas.graphics.setClip(0, 0, 128, 160);
    }

    /**
     * Enters a scripted phase: records it in bossState and sets fading so update() stops play. The
     * per-screen setup below then prepares that phase's script.
     */
    private void setPhase(int phaseIdx) {
        this.bossState = phaseIdx;
        this.fading = true;
        switch (GameScreen.currentScreen) {
            case 23: // 2.6
                switch (this.bossState) {
                    case 1:
                        // Intro setup places enemies[0] at x -20 and enemies[1] at y 340, both off
                        // screen, ready for the slide-in and roll-in in render().
                        this.dialogStep = 1;
                        this.enemies[0].posX = -20;
                        this.enemies[1].posY = 340;
                        this.enemies[1].setState(29);
                        return;
                    case 2:
                        this.dialogStep = 0;
                        DialogScreen.playTrack("2.6");
                        // Progress for screen 23 is 23 - 20 + 1 = 4. It is stored and saved only
                        // when the saved level is lower, so replaying never lowers it.
                        if (GameScreen.savedLevel < 4
                                && GameScreen.savedLevel < GameScreen.currentScreen - 20 + 1) {
                            GameScreen.savedLevel = GameScreen.currentScreen - 20 + 1;
                            GameScreen.saveGame();
                        }
                        return;
                    default:
                        return;
                }
            case 250:
                switch (this.bossState) {
                    case 1:
                        this.dialogStep = 1;
                        // Screen 250's intro only restarts the step counter and clears the
                        // overlay.
                        DialogScreen.clearOverlay();
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }
}
