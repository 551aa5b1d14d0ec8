/*
 * Runs one sprite through a numbered state machine, once per frame. update() copies the GameCanvas
 * key codes, lets updateState choose the next state and updateImage pick the image and spawn
 * projectiles, then moves the sprite. That movement comes from walking, applyMotion and the
 * tile-collision sweep against StageScene, with clamping by updateScreen. paint() draws the body,
 * effect, overlays and projectile at the position update produced, so it expects update to have
 * run first in the same frame. The sprite shares static state with DialogScreen: scroll limits,
 * viewport offset, cameraShift, effectActive and the blocking flag that freezes tick. updateFixed
 * is a lighter tick with no clamping or collision.
 */
package app.dialog;

public final class Sprite2 {
    /**
     * Drawing position. updateScreen sets it to the world position plus the
     * DialogScreen.bannerViewport offset, and updateFixed sets it equal to x and y.
     */
    protected int screenX;
    protected int screenY;
    /**
     * World position. x is the horizontal centre: the hit box and foot probes use x ± halfWidth. y
     * is the bottom edge: the hit box top is y - 40, or y - 30 for kind 5.
     */
    protected int x;
    protected int y;
    /**
     * Horizontal jitter added to every draw x. applyMotion clears it each tick, and only state 24
     * sets it, alternating -1 and +1.
     */
    private int shakeX;
    /**
     * Subtracted from the draw y of the body and effect. applyMotion resets it to 0 every tick.
     */
    private int liftY;
    /**
     * Position at the start of update(). The collision sweep, moveDir and the cameraShift step in
     * applyMotion all measure this tick's movement from these values.
     */
    private int prevX;
    private int prevY;
    /**
     * Image id drawn by paintEffect. applyMotion resets it to -1, and paintEffect skips any value
     * of 0 or less.
     */
    protected int effectImage;
    /**
     * Effect offset from the sprite's screen position: X is added to the draw x and Y is
     * subtracted from the draw y.
     */
    protected int effectOffsetX;
    protected int effectOffsetY;
    /**
     * Frame passed to paintEffect with effectImage. applyMotion resets it to -1 each tick.
     */
    private int effectFrame;
    /** Ticks spent in the current state. */
    protected int tick;
    /**
     * Drives updateState, applyMotion, updateImage and paint. setState resets tick on every
     * change, and worldReset writes it directly without that reset.
     */
    protected int state;
    /**
     * Image id passed to SpriteCache.acquireSlot. A value of 0 or less makes paint skip the body
     * and draw only the state-31 overlay.
     */
    protected int image;
    /** Horizontal direction of the last move: 1 = left, 4 = right, 0 = none. */
    private int moveDir;
    /**
     * Chosen at construction. It selects the hit box, halfWidth and images. Kind 4 skips
     * key-driven turning, the idle ground check, the camera shift and the tile-collision sweep.
     */
    private int kind;
    /**
     * Passed to every draw call. It also gives the sign of horizontal motion in the rising,
     * falling, knockback and effect calculations.
     */
    protected boolean facingRight;
    /**
     * Set when a foot probe meets tile type 3 during a fall. worldReset clears it.
     */
    protected boolean dead;
    /**
     * Holds at most one live projectile. Ground attacks mostly start only while it is null.
     * update() drops it once its screenX goes past 188 or below -60.
     */
    protected Unit projectile;
    /**
     * Created in the constructor only for kinds 1, 2, 4 and 5. updateHitBox moves it each time the
     * screen position is recomputed.
     */
    protected Rect hitBox;
    /**
     * 8 for kind 1 and 5 for kinds 2 and 4; other kinds keep 0. It sets the foot probe offsets and
     * the wall snap distance.
     */
    protected int halfWidth;
    /**
     * When false, update() gives both key fields 268435455, the value that every state switch
     * handles as no listed key.
     */
    protected boolean inputEnabled;
    /**
     * Turned on by entering state 12, and it makes later setState(12) calls do nothing.
     * updateImage counts it down, and paint blinks the sprite while it holds.
     */
    protected boolean invulnerable;
    /**
     * heldKey and pressedKey are this tick's copies of GameCanvas.heldKey and GameCanvas.keyDown.
     * Every state decision reads these copies, except state 3's turning, which reads GameCanvas
     * directly.
     */
    private int heldKey;
    private int pressedKey;
    /**
     * Incremented by each updateImage call while invulnerable. Invulnerability ends once it passes
     * 20, or 10 for kind 5, and its parity drives the blink in paint.
     */
    protected int invulnerableTimer;
    /**
     * Chooses which attack state the codes -5 and 53 start. For kind 1 on the ground, weapons 1,
     * 2, 3 and 6 give states 6, 8, 10 and 11. Weapon 3 also turns the end of states 10, 12 and 17
     * into state 21.
     */
    protected int weapon;
    /**
     * Loses one on each entry into state 12 or 17. At 0 or below, updateState moves those states
     * to 19.
     */
    protected int health;
    /**
     * True only during the first two ticks of state 23. It makes paint use the four-argument draw
     * with -1.
     */
    private boolean altDraw = false;
    /**
     * Counts completed state-24 passes. Once it reaches 2, the next state-24 pass ends in state 1
     * after tick 5 and the count goes back to 0.
     */
    private int repeatCount = 0;
    /**
     * Set by checkAirAttack and cleared only by onLanded, so one airborne period allows one
     * attack. It makes states 8, 9 and 11 resume resumeState, and it picks image 71 over 49 for
     * kind 1 in state 8.
     */
    private boolean airAttack = false;
    /** State and tick to go back to once an attack started in the air is over. */
    private int[] resumeState = new int[2];
    /**
     * Kept between ticks so DialogScreen.stepIndex can advance it through 21..24 while in state
     * 31.
     */
    private int overlayFrame = 0;
    protected int spareU = 0;
    protected int gadget = 0;

    /**
     * worldReset puts the sprite at (x, y) in state 1 and chooses its first image. The kind then
     * sets the hit box size and halfWidth. Health ends at 10 because worldReset and the last lines
     * both assign 10.
     */
    public Sprite2(int kind, int x, int y) {
        health = Settings.defaultHealth;
        this.kind = kind;
        // Runs before hitBox exists, which is fine because updateImage in state 1 only assigns
        // image and never touches the hit box.
        worldReset(x, y, 1);
        invulnerable = false;
        switch (kind) {
            case 1:
                // Widths are twice halfWidth for kinds 1, 2 and 4, so the box spans x - halfWidth
                // to x + halfWidth once updateHitBox places it.
                hitBox = new Rect(x, y, 16, 40);
                break;
            case 2:
            case 4:
                hitBox = new Rect(x, y, 10, 40);
                break;
            case 5:
                hitBox = new Rect(x, y, 16, 30);
                break;
            default:
                break;
        }
        facingRight = true;
        switch (kind) {
            case 1:
                halfWidth = 8;
                break;
            case 2:
            case 4:
                halfWidth = 5;
                break;
            default:
                break;
        }
        health = 10;
        weapon = 1;
    }

    /**
     * Writes state directly instead of calling setState. So tick is not reset, and the state-12/17
     * effects (invulnerability, health loss) are not applied. It revives the sprite, re-enables
     * input and restores health to 10.
     */
    protected final void worldReset(int x, int y, int state) {
        this.x = x;
        this.y = y;
        this.state = state;
        dead = false;
        // Picks the image for the new state at once, so a paint before the next update shows the
        // right image.
        updateImage();
        inputEnabled = true;
        health = 10;
    }

    /**
     * Keeps x inside the level bounds and recomputes the screen position and hit box.
     */
    protected final void updateScreen() {
        // Clamps the right edge. Example: scrollMax 200, halfWidth 8, x 195 gives x 192, so x +
        // halfWidth lands on scrollMax. The left clamp below mirrors this against scrollMin.
        if (x + halfWidth > DialogScreen.scrollMax) {
            x = DialogScreen.scrollMax - halfWidth;
        }
        if (x - halfWidth < DialogScreen.scrollMin) {
            x = DialogScreen.scrollMin + halfWidth;
        }
        // World-to-screen conversion adds the viewport offset. The hit box then follows the
        // clamped x.
        screenX = x + DialogScreen.bannerViewport.x;
        screenY = y + DialogScreen.bannerViewport.y;
        updateHitBox();
    }

    /**
     * Sets the state and resets the state tick counter.
     */
    protected final void setState(int newState) {
        // Any state change made while in state 7 clears the DialogScreen.effectActive flag that
        // paint raises after tick 10 of that state.
        if (state == 7) {
            DialogScreen.effectActive = false;
        }
        switch (newState) {
            case 12:
                // While invulnerable, a request for state 12 returns here with state, tick and
                // health unchanged, so repeated hits during the blink cost nothing.
                if (invulnerable) {
                    return;
                }
                break;
            default:
                break;
        }
        state = newState;
        // Every state starts counting from 0. Callers that must keep the old tick, such as
        // air-attack resume and the wall bump while falling, write tick back after this call.
        tick = 0;
        switch (state) {
            case 12:
                invulnerable = true;
                break;
            default:
                break;
        }
        // Both 12 and 17 cost one health on each entry. Only 12 is blocked by, and turns on,
        // invulnerability.
        switch (state) {
            case 12:
            case 17:
                health--;
                break;
            default:
                break;
        }
    }

    /**
     * Only stores the position. Clamping and screen coordinates wait for the next updateScreen.
     */
    protected final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Per-tick motion and effect offsets of the current state.
     */
    protected final void applyMotion() {
        // Clears last tick's offsets and effect first, so any state not listed below draws with no
        // jitter, lift or effect.
        shakeX = 0;
        liftY = 0;
        effectImage = -1;
        effectFrame = -1;
        effectOffsetX = 0;
        effectOffsetY = 0;
        motion: switch (state) {
            // State 3 is a rising arc. Ticks 0 and 1 hold still, tick 8 moves only sideways, and
            // the middle ticks also rise by 24 - 4 * (tick - 2). Example: tick 2 lifts y by 24 and
            // tick 3 by 20. Horizontal steps are 6 in the facing direction.
            case 3:
                if (kind != 4) {
                    switch (unnamed.GameCanvas.heldKey) {
                        case -4:
                        case 54:
                            facingRight = true;
                            break;
                        case -3:
                        case 52:
                            facingRight = false;
                            break;
                        default:
                            break;
                    }
                }
                // Ticks 0 and 1 give no displacement, so the arc starts two ticks after the state
                // is entered.
                switch (tick) {
                    case 0:
                    case 1:
                        break;
                    case 8:
                        x += facingRight ? 6 : -6;
                        break;
                    default:
                        if (DialogScreen.isBetween(2, 7, tick)) {
                            x += facingRight ? 6 : -6;
                            y -= 24 - 4 * (tick - 2);
                        }
                        break;
                }
                break;
            case 4:
                // State 4 bobs: liftY alternates 0 on even ticks and 1 on odd ticks.
                liftY = tick % 2 == 0 ? 0 : 1;
                break;
            case 6:
                effectImage = 62;
                effectFrame = tick % 2 == 0 ? 21 : 22;
                break;
            case 8:
                break;
            // Knockback pushes 5 opposite to the facing per tick for ticks 0 to 3. Ticks 0 and 1
            // push inside the case and leave with break motion, which skips the shared push below.
            // Ticks 2 and 3 fall through to it, and later ticks do not move.
            case 12:
                switch (tick) {
                    case 0:
                    case 1:
                        x += facingRight ? -5 : 5;
                        liftY = 10;
                        effectFrame = 21 + tick;
                        // Leaving the whole switch here stops the push at the end of the case from
                        // moving the sprite a second time on the same tick.
                        break motion;
                    case 2:
                        effectFrame = 23;
                        break;
                    case 3:
                        break;
                    default:
                        break motion;
                }
                x += facingRight ? -5 : 5;
                break;
            // State 13 steers 6 per tick from pressedKey, falling back to heldKey when pressedKey
            // matches none of the codes. Its rise uses the same schedule as state 3, but ticks 0,
            // 1 and 8 have no motion in either axis. Kind 4 cannot steer here.
            case 13:
                if (kind != 4) {
                    switch (pressedKey) {
                        case -4:
                        case 54:
                            x += 6;
                            facingRight = true;
                            break;
                        case -3:
                        case 52:
                            x -= 6;
                            facingRight = false;
                            break;
                        default:
                            switch (heldKey) {
                                case -4:
                                case 54:
                                    facingRight = true;
                                    x += 6;
                                    break;
                                case -3:
                                case 52:
                                    facingRight = false;
                                    x -= 6;
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }
                }
                switch (tick) {
                    case 0:
                    case 1:
                    case 8:
                        break;
                    default:
                        if (DialogScreen.isBetween(2, 7, tick)) {
                            y -= 24 - 4 * (tick - 2);
                        }
                        break;
                }
                break;
            // State 14 falls while always moving 6 in the facing direction, and pressedKey can
            // only turn it. The fall speed is 4 * tick, capped at 20 per tick. Example: tick 3
            // falls 12.
            case 14:
                if (kind != 4) {
                    switch (pressedKey) {
                        case -4:
                        case 54:
                            facingRight = true;
                            break;
                        case -3:
                        case 52:
                            facingRight = false;
                            break;
                        default:
                            break;
                    }
                }
                x += facingRight ? 6 : -6;
                if (DialogScreen.isBetween(0, 5, tick)) {
                    y += 4 * tick;
                    break;
                }
                y += 20;
                break;
            // State 15 moves sideways only on a pressed steering code, for every kind including 4.
            // It uses the same fall schedule as state 14.
            case 15:
                switch (pressedKey) {
                    case -4:
                    case 54:
                        facingRight = true;
                        x += 6;
                        break;
                    case -3:
                    case 52:
                        facingRight = false;
                        x -= 6;
                        break;
                    default:
                        break;
                }
                if (DialogScreen.isBetween(0, 5, tick)) {
                    y += 4 * tick;
                    break;
                }
                y += 20;
                break;
            // State 17 shows the hit lift and effect frames of state 12 but without any push.
            case 17:
                switch (tick) {
                    case 0:
                    case 1:
                        liftY = 10;
                        effectFrame = 21 + tick;
                        break;
                    case 2:
                        effectFrame = 23;
                        break;
                    default:
                        break;
                }
                break;
            // State 19 rises 10 per tick in the 5..9 window and drops 10 per tick after tick 9.
            case 19:
                if (DialogScreen.isBetween(5, 9, tick)) {
                    y -= 10;
                }
                if (tick > 9) {
                    y += 10;
                }
                break;
            // altDraw is on for ticks 0 and 1 only and is cleared on every later tick of the
            // state.
            case 23:
                switch (tick) {
                    case 0:
                    case 1:
                        altDraw = true;
                        break;
                    default:
                        altDraw = false;
                        break;
                }
                break;
            case 24:
                if (DialogScreen.isBetween(0, 5, tick)) {
                    shakeX = tick % 2 == 0 ? -1 : 1;
                }
                break;
            // The effect travels forward with the offset ±(30 + 4 * tick). Example: facing right
            // at tick 5 gives 50. The frame steps through 21, 22 and 23, each held for two ticks.
            case 26:
                effectImage = 165;
                effectOffsetX = (facingRight ? 4 * tick : -4 * tick) + (facingRight ? 30 : -30);
                effectOffsetY = 20;
                effectFrame = tick / 2 % 3 + 21;
                break;
            case 27:
                switch (kind) {
                    case 1:
                        effectImage = 199;
                        effectOffsetX = facingRight ? 5 : -5;
                        effectOffsetY = 30;
                        // Kind 1 frames by tick: 0 gives 21, 1 gives 22, 3 and 5 give 23, and 4
                        // gives 24. Tick 2 and ticks from 6 on keep the reset value -1.
                        switch (tick) {
                            case 0:
                                effectFrame = 21;
                                break;
                            case 1:
                                effectFrame = 22;
                                break;
                            case 3:
                            case 5:
                                effectFrame = 23;
                                break;
                            case 4:
                                effectFrame = 24;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        effectImage = 31;
                        // Kind 5 frames 21 to 23 follow ticks 1 to 3.
                        if (DialogScreen.isBetween(1, 3, tick)) {
                            effectFrame = tick - 1 + 21;
                        }
                        effectOffsetX = 7;
                        effectOffsetY = 40;
                        break;
                    default:
                        break;
                }
                break;
            case 31:
                effectImage = 108;
                break;
            case 33:
                liftY = tick % 2 == 0 ? 1 : 0;
                break;
            default:
                break;
        }
        // In the airborne states, kinds other than 4 add a quarter of this tick's vertical move
        // (integer division) to DialogScreen.cameraShift. A result of 0 or less is kept, and a
        // positive result, like any other state, resets it to 0. Example: a rise of 24 makes it
        // -6, and a fall of 20 then makes it -1. Another fall of 20 would make it 4, so it resets
        // to 0.
        if (kind != 4) {
            switch (state) {
                case 3:
                case 13:
                case 14:
                case 15:
                    if ((DialogScreen.cameraShift += (y - prevY) / 4) > 0) {
                        break;
                    }
                    return;
                default:
                    break;
            }
            DialogScreen.cameraShift = 0;
        }
    }

    /**
     * Picks the next state from the input and the surrounding tiles.
     */
    private void updateState() {
        // Chooses the next state from the copied key codes, the tile map and tick. Most branches
        // return right after setState. Only the break paths of states 4 and 26 reach the fall-back
        // to state 1 at the end.
        switch (state) {
            case 1:
                // Idle ground check for kinds other than 4. When neither foot is solid at y, the
                // sprite falls into state 15 unless a type 1 or 4 tile lies 10 below a foot. In
                // that case it steps down 8 toward that tile.
                if (kind != 4 && !StageScene.isSolidAt(x - halfWidth, y) && !StageScene.isSolidAt(x + halfWidth, y)) {
                    if (StageScene.tileAt(x - halfWidth, y + 10) != 1 && StageScene.tileAt(x + halfWidth, y + 10) != 1
                            && StageScene.tileAt(x - halfWidth, y + 10) != 4
                            && StageScene.tileAt(x + halfWidth, y + 10) != 4) {
                        setState(15);
                        return;
                    }
                    y += 8;
                }
                // Kind 4 uses its own reduced mapping: -5 or 53 starts state 26, and the four
                // listed codes start the rising state 3.
                if (kind == 4) {
                    switch (heldKey) {
                        case -5:
                        case 53:
                            setState(26);
                            break;
                        case -4:
                        case 50:
                        case 51:
                        case 54:
                            setState(3);
                            return;
                        default:
                            break;
                    }
                    return;
                }
                // Held codes are read first. For the idle state's attack branch, the pressed code
                // is then checked again, and a later setState in that second pass replaces the one
                // from the first.
                switch (heldKey) {
                    case -5:
                    case 53:
                        // An attack starts only with no live projectile. Kind 1 picks by weapon
                        // and kind 2 always uses state 9. Example: weapon 3 gives state 10.
                        if (projectile == null) {
                            switch (kind) {
                                case 1:
                                    switch (weapon) {
                                        case 1:
                                            setState(6);
                                            break;
                                        case 2:
                                            setState(8);
                                            break;
                                        case 3:
                                            setState(10);
                                            break;
                                        case 6:
                                            setState(11);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 2:
                                    setState(9);
                                    break;
                                case 4:
                                    setState(26);
                                    break;
                                default:
                                    break;
                            }
                            // After the attack choice, a pressed -1 or 50 still switches to state
                            // 13. So pressing it while holding an attack code ends up rising, not
                            // attacking.
                            switch (pressedKey) {
                                case -5:
                                case 53:
                                    if (projectile == null) {
                                        switch (kind) {
                                            case 1:
                                                switch (weapon) {
                                                    case 1:
                                                        setState(6);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case -1:
                                case 50:
                                    switch (state) {
                                        case 4:
                                            break;
                                        default:
                                            setState(13);
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    // The four horizontal codes start walking. The step itself is applied in
                    // update() after this method returns.
                    case -4:
                    case -3:
                    case 52:
                    case 54:
                        switch (state) {
                            case 4:
                                break;
                            default:
                                setState(2);
                                break;
                        }
                        break;
                    case -1:
                    case 50:
                        switch (state) {
                            case 4:
                                break;
                            default:
                                setState(13);
                                break;
                        }
                        break;
                    // 49 and 51 set the facing before entering state 3, so the arc in applyMotion
                    // goes left or right respectively.
                    case 49:
                        switch (state) {
                            case 4:
                                break;
                            default:
                                facingRight = false;
                                setState(3);
                                break;
                        }
                        break;
                    case 51:
                        switch (state) {
                            case 4:
                                break;
                            default:
                                facingRight = true;
                                setState(3);
                                break;
                        }
                        break;
                    default:
                        // With no listed held code, a pressed horizontal code still starts
                        // walking.
                        switch (pressedKey) {
                            case -4:
                            case -3:
                            case 52:
                            case 54:
                                switch (state) {
                                    case 4:
                                        break;
                                    default:
                                        setState(2);
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                }
                return;
            case 2:
                // The walking ground check matches the idle one but applies to every kind,
                // including 4.
                if (!StageScene.isSolidAt(x - halfWidth, y) && !StageScene.isSolidAt(x + halfWidth, y)) {
                    if (StageScene.tileAt(x - halfWidth, y + 10) != 1 && StageScene.tileAt(x + halfWidth, y + 10) != 1
                            && StageScene.tileAt(x - halfWidth, y + 10) != 4
                            && StageScene.tileAt(x + halfWidth, y + 10) != 4) {
                        setState(15);
                        return;
                    }
                    y += 8;
                }
                // While walking, a pressed horizontal code keeps state 2 unchanged. Any code not
                // listed, including 268435455, returns to idle.
                switch (pressedKey) {
                    case -5:
                    case 53:
                        // Walking attacks need a free projectile slot. Kind 1 with a weapon other
                        // than 1, 2 or 6 returns without changing state.
                        if (projectile == null) {
                            switch (kind) {
                                case 1:
                                    switch (weapon) {
                                        case 1:
                                            setState(6);
                                            return;
                                        case 2:
                                            setState(8);
                                            return;
                                        case 6:
                                            setState(11);
                                            return;
                                        default:
                                            return;
                                    }
                                case 2:
                                    setState(9);
                                    return;
                                default:
                                    break;
                            }
                            return;
                        }
                        return;
                    case -4:
                    case -3:
                    case 52:
                    case 54:
                        return;
                    case -1:
                    case 50:
                        setState(13);
                        return;
                    case 49:
                        facingRight = false;
                        setState(3);
                        return;
                    case 51:
                        facingRight = true;
                        setState(3);
                        return;
                    case 268435455:
                        setState(1);
                        return;
                    default:
                        setState(1);
                        return;
                }
            case 3:
                // During ticks 0..8 of the rise an attack may start in mid-air. Past tick 8 the
                // arc hands over to the falling state 14.
                if (DialogScreen.isBetween(0, 8, tick)) {
                    checkAirAttack();
                }
                if (tick > 8) {
                    if (state == 13) {
                        setState(15);
                        return;
                    }
                    setState(14);
                    return;
                }
                return;
            case 4:
                // State 4 holds only while the pressed code is 42. Any other code breaks out to
                // the idle fall-back at the end.
                if (pressedKey != 42) {
                    break;
                }
                return;
            case 6:
                // State 6 lasts while -5 or 53 is the pressed code. When it stops, onLanded picks
                // the follow-up from the held code.
                if (pressedKey != 53 && pressedKey != -5) {
                    onLanded();
                    return;
                }
                return;
            case 8:
                // After tick 6, an air attack resumes its saved airborne state and tick. Example:
                // started in state 14 at tick 4, it goes back to 14 at tick 4 and keeps falling 16
                // per tick, while airAttack stays true until landing.
                if (tick > 6) {
                    if (airAttack) {
                        setState(resumeState[0]);
                        tick = resumeState[1];
                        return;
                    }
                    setState(1);
                    return;
                }
                return;
            case 9:
                if (tick > 6) {
                    if (airAttack) {
                        setState(resumeState[0]);
                        tick = resumeState[1];
                        return;
                    }
                    setState(1);
                    return;
                }
                return;
            case 10:
                // State 10 lasts 12 ticks, then becomes state 21 for weapon 3 and idle otherwise.
                if (tick > 11) {
                    switch (weapon) {
                        case 3:
                            setState(21);
                            return;
                        default:
                            setState(1);
                            return;
                    }
                }
                return;
            case 11:
                if (tick > 6) {
                    if (airAttack) {
                        setState(resumeState[0]);
                        tick = resumeState[1];
                        return;
                    }
                    setState(1);
                    return;
                }
                return;
            case 12:
            case 17:
                // Hit states with no health left go straight to state 19, before the tick-3
                // recovery is checked.
                if (health <= 0) {
                    setState(19);
                    return;
                }
                // From tick 4 the held code picks the recovery, and an unlisted code gives idle.
                // Weapon 3 then overrides whatever was chosen with state 21.
                if (tick > 3) {
                    switch (heldKey) {
                        case -5:
                        case 53:
                            switch (weapon) {
                                case 1:
                                    setState(6);
                                    break;
                                case 2:
                                    if (projectile == null) {
                                        setState(8);
                                    }
                                    break;
                                case 4:
                                    if (projectile == null) {
                                        setState(9);
                                    }
                                    break;
                                case 6:
                                    setState(11);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -4:
                        case -3:
                        case 52:
                        case 54:
                            setState(2);
                            break;
                        case -1:
                        case 50:
                            setState(13);
                            break;
                        case 268435455:
                            setState(1);
                            break;
                        default:
                            setState(1);
                            break;
                    }
                    switch (weapon) {
                        case 3:
                            setState(21);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                return;
            case 13:
                // Same rising logic as state 3, but on expiry state 13 moves to 15, whose sideways
                // motion needs a pressed code.
                if (DialogScreen.isBetween(0, 8, tick)) {
                    checkAirAttack();
                }
                if (tick > 8) {
                    if (state == 13) {
                        setState(15);
                        return;
                    }
                    setState(14);
                    return;
                }
                return;
            case 14:
            // Falling states may attack at any tick. Landing is detected by the collision sweep in
            // update(), not here.
            case 15:
                checkAirAttack();
                return;
            case 16:
                // State 16 lasts until tick 21, then becomes 21.
                if (tick > 21) {
                    setState(21);
                    return;
                }
                return;
            case 18:
                // Kind 5 moves from 18 to 27 on its first update. Other kinds stay in 18.
                switch (kind) {
                    case 5:
                        setState(27);
                        break;
                    default:
                        break;
                }
                return;
            // updateState never leaves states 20 and 31. Only a direct setState or worldReset call
            // changes them.
            case 20:
                return;
            case 21:
                // State 21 holds until weapon becomes 0.
                switch (weapon) {
                    case 0:
                        setState(1);
                        break;
                    default:
                        break;
                }
                return;
            case 22:
                if (tick > 3) {
                    setState(20);
                    return;
                }
                return;
            case 23:
                // From tick 6, holding -5 or 53 moves to state 24.
                if (tick >= 6) {
                    switch (heldKey) {
                        case -5:
                        case 53:
                            setState(24);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                return;
            case 24:
                // States 24 and 25 loop. A state-24 pass lasting past tick 8 counts one repeat and
                // goes to 25, and a held -5 or 53 goes back to 24. Example: after two passes the
                // count is 2, so the third pass ends at tick 6 in idle.
                if (tick > 5 && repeatCount >= 2) {
                    setState(1);
                    repeatCount = 0;
                    return;
                }
                if (tick > 8) {
                    repeatCount++;
                    setState(25);
                    return;
                }
                return;
            case 25:
                switch (heldKey) {
                    case -5:
                    case 53:
                        setState(24);
                        break;
                    default:
                        break;
                }
                return;
            case 26:
                // State 26 ends after tick 5 through the idle fall-back at the end.
                if (tick > 5) {
                    break;
                }
                return;
            case 27:
                switch (kind) {
                    case 1:
                        // Kind 1 moves to state 18 after tick 9. The break leaves only the inner
                        // switch, so the return below runs and the end fall-back is not reached.
                        if (tick > 9) {
                            setState(18);
                            break;
                        }
                        return;
                    case 5:
                        return;
                    default:
                        break;
                }
                return;
            case 31:
                return;
            case 32:
                // State 32 drops to 33 unless the pressed code is 50, -1 or 53. State 33 returns
                // to 32 on 50, -1, 53 or -5.
                if (pressedKey != 50 && pressedKey != -1 && pressedKey != 53) {
                    setState(33);
                    return;
                }
                return;
            case 33:
                if (pressedKey != 50 && pressedKey != -1 && pressedKey != 53 && pressedKey != -5) {
                    return;
                }
                setState(32);
                return;
            case 34:
                if (tick > 7) {
                    setState(20);
                    return;
                }
                return;
            default:
                return;
        }
        // Reached only from the break paths of states 4 and 26.
        setState(1);
    }

    /**
     * Picks the image for the current state and kind, and counts down invulnerability.
     */
    protected final void updateImage() {
        // Two-image pair for the states that switch image on tick, 12/17 and 20. A kind with no
        // pair keeps 0, which paint treats as no body image.
        int first = 0;
        int second = 0;
        switch (state) {
            case 1:
                switch (kind) {
                    case 1:
                        image = 75;
                        break;
                    case 2:
                        image = 104;
                        break;
                    case 3:
                        image = 188;
                        break;
                    case 4:
                        image = 171;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (kind) {
                    case 1:
                        // Kind 1 walk cycle over tick % 4 gives 73, 75, 74, 75.
                        switch (tick % 4) {
                            case 0:
                                image = 73;
                                break;
                            case 1:
                            case 3:
                                image = 75;
                                break;
                            case 2:
                                image = 74;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        // Kind 2 walking steps its image through 96..101 with
                        // DialogScreen.stepIndex, starting from the current image.
                        image = DialogScreen.stepIndex(96, 101, image, 1, tick);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
            case 13:
                switch (kind) {
                    case 1:
                        switch (tick) {
                            case 0:
                            case 1:
                                image = 69;
                                break;
                            default:
                                image = 70;
                                break;
                        }
                        break;
                    case 2:
                        switch (tick) {
                            case 0:
                            case 1:
                                image = 92;
                                break;
                            default:
                                // Kinds 2 and 4 switch image at tick 9. After tick 14 they keep
                                // whichever image was last set.
                                if (DialogScreen.isBetween(2, 8, tick)) {
                                    image = 93;
                                }
                                if (DialogScreen.isBetween(9, 14, tick)) {
                                    image = 94;
                                }
                                break;
                        }
                        break;
                    case 4:
                        switch (tick) {
                            case 0:
                            case 1:
                                image = 166;
                                break;
                            default:
                                if (DialogScreen.isBetween(2, 8, tick)) {
                                    image = 167;
                                }
                                if (DialogScreen.isBetween(9, 14, tick)) {
                                    image = 168;
                                }
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (kind) {
                    case 1:
                        image = 65;
                        break;
                    case 2:
                        image = 84;
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (kind) {
                    case 1:
                        image = 66;
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (kind) {
                    case 1:
                        image = 62;
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (kind) {
                    case 1:
                        // Kind 1 in state 7 shows 76 during the first ticks and 77 afterward.
                        if (DialogScreen.isBetween(0, 10, tick)) {
                            image = 76;
                            break;
                        }
                        image = 77;
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                switch (kind) {
                    case 1:
                        image = airAttack ? 71 : 49;
                        break;
                    default:
                        break;
                }
                // Tick 3 spawns Unit(1) 40 ahead of the sprite and 5 above y. Because updateImage
                // runs once per tick, each attack creates one projectile, assigned over any
                // earlier one.
                if (tick == 3) {
                    projectile = new Unit(1);
                    projectile.setPosition(facingRight, x + (facingRight ? 40 : -40), y - 5);
                }
                break;
            case 9:
                switch (tick) {
                    case 0:
                    case 1:
                        image = 102;
                        break;
                    default:
                        // Every kind spawns Unit(2) at tick 3, 20 ahead and 35 above y, and shows
                        // image 102 then 103.
                        if (tick == 3) {
                            projectile = new Unit(2);
                            projectile.setPosition(facingRight, x + (facingRight ? 20 : -20), y - 35);
                        }
                        image = 103;
                        break;
                }
                break;
            case 10:
            case 16:
                image = 61;
                break;
            case 11:
                switch (tick) {
                    case 0:
                    case 1:
                        image = 50;
                        break;
                    default:
                        image = 51;
                        break;
                }
                break;
            case 12:
            case 17:
                switch (kind) {
                    case 1:
                        first = 59;
                        second = 60;
                        break;
                    case 2:
                        first = 81;
                        second = 82;
                        break;
                    default:
                        break;
                }
                // Ticks 0 and 1 show the first image of the pair and later ticks the second. Kind
                // 5 replaces both with 203.
                switch (tick) {
                    case 0:
                    case 1:
                        image = first;
                        break;
                    default:
                        image = second;
                        break;
                }
                switch (kind) {
                    case 5:
                        image = 203;
                        break;
                    default:
                        break;
                }
                break;
            case 14:
            case 15:
                switch (kind) {
                    case 1:
                        image = 70;
                        break;
                    case 2:
                        image = 94;
                        break;
                    case 4:
                        image = 168;
                        break;
                    default:
                        break;
                }
                break;
            case 18:
                switch (kind) {
                    case 1:
                        image = 52;
                        break;
                    case 2:
                        image = 80;
                        break;
                    case 5:
                        image = 203;
                        break;
                    default:
                        break;
                }
                break;
            case 19:
                switch (kind) {
                    case 1:
                        image = 60;
                        break;
                    case 2:
                        image = 81;
                        break;
                    default:
                        break;
                }
                break;
            case 20:
                switch (kind) {
                    case 2:
                        first = 88;
                        second = 89;
                        break;
                    default:
                        break;
                }
                // Alternates every two ticks. Example: ticks 0–1 use first and ticks 2–3 second.
                // For kinds other than 2 both are 0.
                image = tick / 2 % 2 == 0 ? first : second;
                break;
            case 21:
                image = 61;
                break;
            case 22:
                image = 87;
                break;
            case 23:
            case 25:
                switch (kind) {
                    case 2:
                        image = 105;
                        break;
                    default:
                        break;
                }
                break;
            case 24:
                switch (kind) {
                    case 2:
                        image = 107;
                        break;
                    default:
                        break;
                }
                break;
            case 26:
                switch (kind) {
                    case 4:
                        image = 170;
                        break;
                    default:
                        break;
                }
                break;
            case 27:
                switch (kind) {
                    case 1:
                        image = 53;
                        break;
                    case 5:
                        image = 202;
                        break;
                    default:
                        break;
                }
                break;
            case 28:
                switch (kind) {
                    case 1:
                        image = 54;
                        if (tick == 3) {
                            projectile = new Unit(12);
                            // Unit(12) is placed 10 to the right of x, whichever way the sprite
                            // faces.
                            projectile.setPosition(facingRight, x + 10, y);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 29:
                image = 58;
                break;
            case 30:
                // Cycles 56, 52, 57, 52, each held for two ticks.
                switch (tick / 2 % 4) {
                    case 0:
                        image = 56;
                        break;
                    case 1:
                    case 3:
                        image = 52;
                        break;
                    case 2:
                        image = 57;
                        break;
                    default:
                        break;
                }
                break;
            case 31:
                switch (kind) {
                    case 2:
                        // Odd ticks set image 0, so paint skips the body and the sprite flashes.
                        if (tick % 2 == 0) {
                            image = 88;
                            break;
                        }
                        image = 0;
                        break;
                    case 3:
                        if (tick % 2 == 0) {
                            image = 187;
                            break;
                        }
                        image = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 32:
                switch (kind) {
                    case 3:
                        image = 187;
                        break;
                    default:
                        break;
                }
                break;
            case 33:
                switch (kind) {
                    case 3:
                        image = 186;
                        break;
                    default:
                        break;
                }
                break;
            case 34:
                switch (kind) {
                    case 2:
                        // Kind 2 shows 90 on ticks 0, 1, 6 and 7 and 91 on all others.
                        switch (tick) {
                            case 0:
                            case 1:
                            case 6:
                            case 7:
                                image = 90;
                                break;
                            default:
                                image = 91;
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
        // The invulnerability countdown lives here because updateImage runs once per update. Kind
        // 5 clears on the 11th increment and other kinds on the 21st, resetting the timer.
        if (invulnerable) {
            invulnerableTimer++;
            switch (kind) {
                case 5:
                    if (invulnerableTimer > 10) {
                        invulnerable = false;
                        invulnerableTimer = 0;
                    }
                    break;
                default:
                    break;
            }
            if (invulnerableTimer > 20) {
                invulnerable = false;
                invulnerableTimer = 0;
            }
        }
    }

    /**
     * Places the box with its top-left at (x - half width, y - height), so y stays the bottom
     * edge. Kind 1 also rewrites the size. Kinds 2 and 4 use halfWidth, and kind 5 uses a fixed 8.
     * Other kinds leave the box unchanged.
     */
    protected final void updateHitBox() {
        switch (kind) {
            case 1:
                hitBox.setBounds(x - 8, y - 40, 16, 40);
                break;
            case 2:
            case 4:
                hitBox.setPosition(x - halfWidth, y - 40);
                return;
            case 5:
                hitBox.setPosition(x - 8, y - 30);
                return;
            default:
                break;
        }
    }

    /**
     * Starts an attack while jumping or falling, remembering where to resume.
     */
    private void checkAirAttack() {
        // Acts only while -5 or 53 is held and no air attack has happened since landing. It saves
        // where to resume: a rise from 3 or 13 resumes the matching fall (14 or 15) at tick 0, and
        // a fall resumes itself at its current tick.
        switch (heldKey) {
            case -5:
            case 53:
                if (!airAttack) {
                    switch (state) {
                        case 3:
                            resumeState[0] = 14;
                            resumeState[1] = 0;
                            break;
                        case 13:
                            resumeState[0] = 15;
                            resumeState[1] = 0;
                            break;
                        case 14:
                        case 15:
                            resumeState[0] = state;
                            resumeState[1] = tick;
                            break;
                        default:
                            break;
                    }
                    // Weapons 2, 4 and 6 pick states 8, 9 and 11. For other weapons no state is
                    // set, but airAttack still becomes true.
                    switch (weapon) {
                        case 2:
                            setState(8);
                            break;
                        case 4:
                            setState(9);
                            break;
                        case 6:
                            setState(11);
                            break;
                        default:
                            break;
                    }
                    airAttack = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs on landing and at the end of state 6. It clears airAttack first, so the next airborne
     * period may attack again.
     */
    private void onLanded() {
        airAttack = false;
        // Kind 4 answers only to attack and forward codes and ignores the rest of this mapping.
        if (kind == 4) {
            switch (heldKey) {
                case -5:
                case 53:
                    setState(26);
                    return;
                case -4:
                case 54:
                    setState(3);
                    break;
                default:
                    break;
            }
            return;
        }
        // The held code picks the next state: unlisted codes give idle, and weapons without an
        // entry leave the state unchanged. The pressed code is checked afterward and overrides
        // where it matches. Example: landing with 50 pressed ends in state 13.
        switch (heldKey) {
            case -5:
            case 53:
                switch (weapon) {
                    case 1:
                        setState(6);
                        break;
                    case 4:
                        setState(9);
                        break;
                    case 5:
                        setState(26);
                        break;
                    case 6:
                        setState(11);
                        break;
                    default:
                        break;
                }
                break;
            case -4:
            case -3:
            case 52:
            case 54:
                if (kind != 4) {
                    setState(2);
                }
                break;
            case -1:
            case 50:
                setState(13);
                break;
            case 49:
                facingRight = false;
                setState(3);
                break;
            case 51:
                facingRight = true;
                setState(3);
                break;
            default:
                setState(1);
                break;
        }
        switch (pressedKey) {
            case -4:
            case -3:
            case 52:
            case 54:
                setState(2);
                return;
            case -1:
            case 50:
                setState(13);
                break;
            case 49:
                facingRight = false;
                setState(3);
                return;
            case 51:
                facingRight = true;
                setState(3);
                return;
            default:
                break;
        }
    }

    /**
     * Update without tile collision; the screen position equals the world position.
     */
    protected final void updateFixed() {
        // Same key capture as update(), but it ignores inputEnabled and does no walking step,
        // projectile update, clamping or collision. Motion applies only on screen 220, and tick
        // advances even while DialogScreen.blocking is set.
        heldKey = unnamed.GameCanvas.heldKey;
        pressedKey = unnamed.GameCanvas.keyDown;
        // When keyDown equals 268435455, GameScreen.isKeyPressed is polled for 52, 50, 56 and 54
        // in that order, and the first one reported becomes pressedKey.
        if (pressedKey == 268435455) {
            if (GameScreen.isKeyPressed(52)) {
                pressedKey = 52;
            } else if (GameScreen.isKeyPressed(50)) {
                pressedKey = 50;
            } else if (GameScreen.isKeyPressed(56)) {
                pressedKey = 56;
            } else if (GameScreen.isKeyPressed(54)) {
                pressedKey = 54;
            }
        }
        updateState();
        updateImage();
        switch (GameScreen.currentScreen) {
            case 220:
                applyMotion();
                break;
            default:
                break;
        }
        // Screen position mirrors the world position here, with no viewport offset.
        screenX = x;
        screenY = y;
        tick++;
    }

    /**
     * Per-tick order: capture codes, save prevX and prevY, choose the state, step when walking,
     * choose the image, advance the projectile, apply state motion, then clamp and sweep the tile
     * map. tick advances last unless blocked.
     */
    protected final void update() {
        if (inputEnabled) {
            heldKey = unnamed.GameCanvas.heldKey;
            pressedKey = unnamed.GameCanvas.keyDown;
            if (pressedKey == 268435455) {
                if (GameScreen.isKeyPressed(52)) {
                    pressedKey = 52;
                } else if (GameScreen.isKeyPressed(50)) {
                    pressedKey = 50;
                } else if (GameScreen.isKeyPressed(56)) {
                    pressedKey = 56;
                } else if (GameScreen.isKeyPressed(54)) {
                    pressedKey = 54;
                }
            }
        } else {
            // Disabled input feeds 268435455 to both fields, which every state switch handles as
            // no listed code.
            heldKey = 268435455;
            pressedKey = 268435455;
        }
        // Saved before any movement, so the sweep covers the idle step-down, the walking step and
        // the state motion together.
        prevX = x;
        prevY = y;
        updateState();
        // The walking step happens only if the state is still 2 after updateState, and only for a
        // pressed code: 6 to the right for -4 or 54, 6 to the left for -3 or 52.
        if (state == 2) {
            switch (pressedKey) {
                case -4:
                case 54:
                    facingRight = true;
                    x += 6;
                    break;
                case -3:
                case 52:
                    facingRight = false;
                    x -= 6;
                    break;
                default:
                    break;
            }
        }
        updateImage();
        if (projectile != null) {
            // Records the projectile's position before stepping it. Once the step leaves screenX
            // outside -60..188, the slot is freed so new attacks can start.
            projectile.lastX = projectile.x;
            projectile.lastY = projectile.y;
            projectile.step();
            if (projectile.screenX > 188 || projectile.screenX < -60) {
                projectile = null;
            }
        }
        // Motion runs after updateImage, so the image for this tick is chosen before the sprite
        // moves.
        applyMotion();
        // Direction of the net horizontal change. Example: prevX 100 and x 106 give 4. Equal
        // values give 0, and the sweeps below then skip their horizontal checks.
        moveDir = 0;
        if (x > prevX) {
            moveDir = 4;
        }
        if (x < prevX) {
            moveDir = 1;
        }
        // Clamps to the scroll bounds before the sweep, so collision starts from a position inside
        // the level.
        updateScreen();
        // Resolve collisions with the tile map along the path moved this tick.
        resolve: {
            // Kind 4 skips all tile collision. Its position comes from the first updateScreen
            // only.
            if (kind != 4) {
                updateHitBox();
                tiles: switch (state) {
                    case 1:
                        {
                            // Idle push-out: the row 4 above y is scanned across the hit box width
                            // from the left edge. Any type 1 or 4 tile lifts the sprite 8. If none
                            // is found, the labelled break leaves the switch without moving.
                            int i = 0;
                            while (true) {
                                if (i >= hitBox.width) {
                                    break tiles;
                                }
                                if (StageScene.tileAt(x - halfWidth + i, y - 4) == 1
                                        || StageScene.tileAt(x - halfWidth + i, y - 4) == 4) {
                                    break;
                                }
                                i++;
                            }
                            y -= 8;
                            break;
                        }
                    case 2:
                    case 12:
                        // Walking and knockback check each pixel between the old and new leading
                        // edge, 4 above y. Types 1 and 4 lift the sprite 8, and type 2 blocks by
                        // snapping x so the edge sits flush with that tile.
                        switch (moveDir) {
                            case 1:
                                for (int i = 0; i <= prevX - x; i++) {
                                    switch (StageScene.tileAt(prevX - halfWidth - i, y - 4)) {
                                        case 1:
                                        case 4:
                                            y -= 8;
                                            break;
                                        case 2:
                                            // Left snap puts the left edge on the tile's right
                                            // boundary. Example: prevX 106, halfWidth 8 and a wall
                                            // pixel at 95 give (88 + 8) + 8 = 104, so the left
                                            // edge lands at 96.
                                            x = ((prevX - halfWidth - i) / 8 << 3) + 8 + halfWidth;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 4:
                                for (int i = 0; i <= x - prevX; i++) {
                                    switch (StageScene.tileAt(prevX + halfWidth + i, y - 4)) {
                                        case 1:
                                        case 4:
                                            y -= 8;
                                            break;
                                        case 2:
                                            // Right snap puts the right edge on the tile's left
                                            // boundary. Example: a wall pixel at 112 with
                                            // halfWidth 8 gives 112 - 8 = 104, so the right edge
                                            // lands at 112.
                                            x = ((prevX + halfWidth + i) / 8 << 3) - halfWidth;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        {
                            // Rising sweep. It takes as many steps as the larger of the two
                            // distances, and dx and dy each grow by one per step, capped at their
                            // totals. Example: dx 6 and dy 24 take 25 steps, with dx held at 6
                            // from step 5. Types 1, 2 and 4 at the leading edge snap x, but
                            // nothing stops the rise.
                            int steps = Math.abs(y - prevY) > Math.abs(x - prevX) ? Math.abs(y - prevY)
                                    : Math.abs(x - prevX);
                            int dy = 0;
                            int dx = 0;
                            for (int step = 0; step <= steps; step++) {
                                dx++;
                                dy++;
                                if (Math.abs(y - prevY) < dy) {
                                    dy = Math.abs(y - prevY);
                                }
                                if (dx > Math.abs(x - prevX)) {
                                    dx = Math.abs(x - prevX);
                                }
                                switch (moveDir) {
                                    case 1:
                                        switch (StageScene.tileAt(prevX - dx - halfWidth, prevY - dy)) {
                                            case 1:
                                            case 2:
                                            case 4:
                                                x = ((prevX - dx - halfWidth) / 8 << 3) + 8 + halfWidth;
                                                continue;
                                            default:
                                                continue;
                                        }
                                    case 4:
                                        switch (StageScene.tileAt(prevX + dx + halfWidth, prevY - dy)) {
                                            case 1:
                                            case 2:
                                            case 4:
                                                x = ((prevX + dx + halfWidth) / 8 << 3) - halfWidth;
                                                continue;
                                            default:
                                                continue;
                                        }
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                    case 14:
                    case 15:
                        {
                            // Falling sweep with diagonal probes at both feet along the path. A
                            // floor (type 1 or 4) lands the sprite and ends the sweep, type 3
                            // marks it dead, and type 2 snaps x and restarts state 15 with the
                            // same tick so the fall speed continues.
                            int steps = Math.abs(y - prevY) > Math.abs(x - prevX) ? Math.abs(y - prevY)
                                    : Math.abs(x - prevX);
                            int dy = 0;
                            int dx = 0;
                            for (int step = 0; step <= steps; step++) {
                                dx++;
                                dy++;
                                if (Math.abs(y - prevY) < dy) {
                                    dy = Math.abs(y - prevY);
                                }
                                if (dx > Math.abs(x - prevX)) {
                                    dx = Math.abs(x - prevX);
                                }
                                switch (moveDir) {
                                    case 1:
                                        // Limits the probe to the left scroll bound, so the probe
                                        // never reads a column outside the level.
                                        if (prevX - dx - halfWidth < DialogScreen.scrollMin) {
                                            dx = prevX - halfWidth - DialogScreen.scrollMin;
                                        }
                                        switch (StageScene.tileAt(prevX - dx - halfWidth, prevY + dy)) {
                                            case 1:
                                            case 4:
                                                // Landing y rounds the contact row down to the
                                                // tile's top edge. Example: contact at 163 gives
                                                // 160.
                                                y = (prevY + dy) / 8 << 3;
                                                onLanded();
                                                updateImage();
                                                break resolve;
                                            case 2:
                                                {
                                                    // setState would zero tick and restart the fall at
                                                    // speed 0. Restoring the saved tick keeps the
                                                    // current speed.
                                                    int savedTick = tick;
                                                    x = ((prevX - dx - halfWidth) / 8 << 3) + 8 + halfWidth;
                                                    setState(15);
                                                    tick = savedTick;
                                                    break;
                                                }
                                            case 3:
                                                dead = true;
                                                break resolve;
                                            default:
                                                break;
                                        }
                                        switch (StageScene.tileAt(prevX - dx + halfWidth, prevY + dy)) {
                                            case 1:
                                            case 4:
                                                y = (prevY + dy) / 8 << 3;
                                                onLanded();
                                                updateImage();
                                                break resolve;
                                            default:
                                                continue;
                                        }
                                    case 4:
                                        // Right-moving probes are limited to the right scroll
                                        // bound in the same way.
                                        if (prevX + dx + halfWidth > DialogScreen.scrollMax) {
                                            dx = DialogScreen.scrollMax - prevX - halfWidth;
                                        }
                                        switch (StageScene.tileAt(prevX + dx - halfWidth, prevY + dy)) {
                                            case 1:
                                            case 4:
                                                y = (prevY + dy) / 8 << 3;
                                                onLanded();
                                                updateImage();
                                                // Landing on the left foot ends the sweep through
                                                // the break resolve after the switch.
                                                break;
                                            default:
                                                switch (StageScene.tileAt(prevX + dx + halfWidth, prevY + dy)) {
                                                    case 1:
                                                    case 4:
                                                        y = (prevY + dy) / 8 << 3;
                                                        onLanded();
                                                        updateImage();
                                                        break;
                                                    case 2:
                                                        {
                                                            int savedTick = tick;
                                                            x = ((prevX + dx + halfWidth) / 8 << 3) - halfWidth;
                                                            setState(15);
                                                            tick = savedTick;
                                                            continue;
                                                        }
                                                    case 3:
                                                        dead = true;
                                                        health = 0;
                                                        break;
                                                    default:
                                                        continue;
                                                }
                                                break;
                                        }
                                        break resolve;
                                    default:
                                        break;
                                }
                            }
                            // Straight falls with no horizontal change scan each row from prevY
                            // down to y under both feet, starting at offset 0, and stop at the
                            // first floor or type 3 tile.
                            if (Math.abs(x - prevX) == 0) {
                                int offset = 0;
                                while (offset <= y - prevY) {
                                    switch (StageScene.tileAt(x - halfWidth, prevY + offset)) {
                                        case 1:
                                        case 4:
                                            y = (prevY + offset) / 8 << 3;
                                            onLanded();
                                            updateImage();
                                            break;
                                        case 3:
                                            dead = true;
                                            break;
                                        default:
                                            switch (StageScene.tileAt(x + halfWidth, prevY + offset)) {
                                                case 1:
                                                case 4:
                                                    y = (prevY + offset) / 8 << 3;
                                                    // Landing on the right foot picks walk or idle
                                                    // directly from the pressed code instead of calling
                                                    // onLanded.
                                                    switch (pressedKey) {
                                                        case -4:
                                                        case -3:
                                                        case 52:
                                                        case 54:
                                                            setState(2);
                                                            break;
                                                        default:
                                                            setState(1);
                                                            break;
                                                    }
                                                    updateImage();
                                                    break;
                                                case 3:
                                                    System.out.println("dead");
                                                    dead = true;
                                                    break;
                                                default:
                                                    offset++;
                                                    continue;
                                            }
                                            break;
                                    }
                                    break resolve;
                                }
                            }
                            break;
                        }
                    default:
                        break;
                }
                // Recomputes the screen position and hit box after collision changes. It is
                // reached only when no landing or death ended the sweep early.
                updateScreen();
            }
        }
        // tick stays frozen while DialogScreen.blocking is set, which pauses every tick-timed
        // state.
        if (!DialogScreen.blocking) {
            this.tick++;
        }
    }

    /**
     * Draws image 108 on top of the body in state 31, 20 above screenY, ignoring liftY.
     * overlayFrame steps through 21..24, and the second frame runs 28 to 30 during the early
     * ticks, then alternates between 29 and 30 every two ticks.
     */
    private void paintOverlay() {
        int frame = 0;
        int overlayImage = 0;
        switch (state) {
            case 31:
                overlayImage = 108;
                overlayFrame = DialogScreen.stepIndex(21, 24, overlayFrame, 1, tick);
                if (DialogScreen.isBetween(0, 5, tick)) {
                    frame = tick / 2 % 3 + 28;
                    break;
                }
                frame = (tick / 2 % 2 == 1 ? 0 : 1) + 29;
                break;
            default:
                break;
        }
        // States other than 31 leave overlayImage at 0 and draw nothing.
        if (overlayImage <= 0) {
            return;
        }
        if (overlayFrame > 0) {
            SpriteCache.sprites[SpriteCache.acquireSlot(108)].drawFrame(facingRight, screenX + shakeX,
                    screenY - 20 - DialogScreen.cameraShift, overlayFrame);
        }
        if (frame > 0) {
            SpriteCache.sprites[SpriteCache.acquireSlot(108)].drawFrame(facingRight, screenX + shakeX,
                    screenY - 20 - DialogScreen.cameraShift, frame);
        }
    }

    protected final void paint() {
        // Blink while invulnerable, except in the states that must stay visible.
        if (invulnerable) {
            switch (this.state) {
                case 6:
                case 19:
                    break;
                default:
                    if (invulnerableTimer % 2 == 0) {
                        return;
                    }
                    break;
            }
        }
        // The state-31 underlay comes before the body, so the body covers it. It uses frames
        // 25..27 early and then alternates between 26 and 27.
        int underFrame = 0;
        int underImage = 0;
        switch (state) {
            case 31:
                underImage = 108;
                if (DialogScreen.isBetween(0, 5, tick)) {
                    underFrame = tick / 2 % 3 + 25;
                    break;
                }
                underFrame = (tick / 2 % 2 == 1 ? 0 : 1) + 26;
                break;
            default:
                break;
        }
        if (underImage > 0 && underFrame > 0) {
            SpriteCache.sprites[SpriteCache.acquireSlot(108)].drawFrame(facingRight, screenX + shakeX,
                    screenY - 20 - DialogScreen.cameraShift, underFrame);
        }
        // With no body image, only the overlay is drawn, so effects, top frames and the projectile
        // are skipped on these ticks.
        if (image <= 0) {
            paintOverlay();
            return;
        }
        // On screen 220 the effect is drawn before the body, behind it. On other screens it is
        // drawn after the body, further down.
        switch (GameScreen.currentScreen) {
            case 220:
                paintEffect(effectImage, effectFrame);
                break;
            default:
                break;
        }
        int frame = 0;
        // Picks an optional extra body frame: state 4 alternates 21 and 22, state 11 uses 21 at
        // ticks 2–3 and 22 at ticks 4–5, state 24 alternates early, state 29 switches from 21 to
        // 22, and state 34 uses 21. Other states draw no extra frame.
        frames: {
            int selected;
            select: switch (state) {
                case 4:
                    selected = tick % 2 == 0 ? 21 : 22;
                    break;
                case 11:
                    switch (tick) {
                        case 2:
                        case 3:
                            selected = 21;
                            break select;
                        case 4:
                        case 5:
                            frame = 22;
                            break;
                        default:
                            break;
                    }
                    break frames;
                case 24:
                    if (DialogScreen.isBetween(0, 5, tick)) {
                        selected = tick / 2 % 2 + 21;
                        break;
                    }
                    break frames;
                case 29:
                    selected = DialogScreen.isBetween(0, 10, tick) ? 21 : 22;
                    break;
                case 34:
                    switch (tick) {
                        case 0:
                        case 1:
                        case 4:
                        case 5:
                            selected = 21;
                            break;
                        default:
                            selected = 21;
                            break;
                    }
                    break;
                default:
                    break frames;
            }
            frame = selected;
        }
        // Kind 5 always cycles frames 21, 22 and 23 with tick, overriding the choice above.
        switch (kind) {
            case 5:
                frame = tick % 3 + 21;
                break;
            default:
                break;
        }
        // The extra frame is drawn before the whole image, so the body appears over it.
        if (frame > 0) {
            SpriteCache.sprites[SpriteCache.acquireSlot(image)].drawFrame(facingRight, screenX + shakeX,
                    screenY - liftY - DialogScreen.cameraShift, frame);
        }
        // altDraw selects the four-argument draw with -1 instead of the plain three-argument call.
        if (altDraw) {
            SpriteCache.sprites[SpriteCache.acquireSlot(image)].draw(facingRight, screenX + shakeX,
                    screenY - liftY - DialogScreen.cameraShift, -1);
        } else {
            SpriteCache.sprites[SpriteCache.acquireSlot(image)].draw(facingRight, screenX + shakeX,
                    screenY - liftY - DialogScreen.cameraShift);
        }
        switch (GameScreen.currentScreen) {
            case 220:
                break;
            default:
                paintEffect(effectImage, effectFrame);
                break;
        }
        paintOverlay();
        int topFrame = 0;
        int extraFrame = 0;
        // Frames drawn over the body: kind 2 idle shows 21 on every tenth tick, state 32
        // alternates 21 and 22 with an extra 23..26 cycle, and state 33 alternates 21 and 22.
        switch (state) {
            case 1:
                switch (kind) {
                    case 2:
                        topFrame = tick % 10 == 0 ? 21 : 0;
                        break;
                    default:
                        break;
                }
                break;
            case 32:
                topFrame = tick % 2 == 1 ? 21 : 22;
                extraFrame = tick % 4 + 23;
                break;
            case 33:
                topFrame = tick % 2 == 1 ? 21 : 22;
                break;
            default:
                break;
        }
        if (topFrame > 0) {
            SpriteCache.sprites[SpriteCache.acquireSlot(image)].drawFrame(facingRight, screenX + shakeX,
                    screenY - liftY - DialogScreen.cameraShift, topFrame);
        }
        if (extraFrame > 0) {
            SpriteCache.sprites[SpriteCache.acquireSlot(image)].drawFrame(facingRight, screenX + shakeX,
                    screenY - liftY - DialogScreen.cameraShift, extraFrame);
        }
        // The projectile is drawn after the sprite and its overlays, so it appears in front of
        // them.
        if (projectile != null) {
            projectile.draw();
        }
        switch (this.state) {
            case 7:
                // Raises DialogScreen.effectActive after tick 10 of state 7. setState clears it
                // again on leaving state 7.
                if (tick > 10) {
                    DialogScreen.effectActive = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws one frame of an effect image at the sprite position plus the effect offsets. An id of
     * 0 or less, such as the -1 reset from applyMotion, draws nothing.
     */
    private void paintEffect(int effect, int frame) {
        if (effect <= 0) {
            return;
        }
        SpriteCache.sprites[SpriteCache.acquireSlot(effect)].drawFrame(facingRight, screenX + shakeX + effectOffsetX,
                screenY - liftY - effectOffsetY - DialogScreen.cameraShift, frame);
    }
}
