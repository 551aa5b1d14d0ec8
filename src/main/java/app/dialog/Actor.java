/*
 * Drives one on-screen character or object through a tick-based state machine and draws it as a
 * layered sprite. Each tick, update() or updateMovement() first runs updateState, which moves
 * between numbered states once stateTick passes a limit set per state. updateFrame then picks the
 * sprite id for the current kind and state, may spawn a Unit effect, and advances stateTick.
 * updateLayers rebuilds the overlay layers, draw offsets and extra sprites from scratch and
 * applies scripted position changes, and updateScreenPos maps the position through
 * DialogScreen.bannerViewport and moves the collision rectangle. draw or drawPlain paints through
 * SpriteCache from the fields those steps leave, and setState is the only method that resets
 * stateTick.
 */
package app.dialog;

public final class Actor {
    /**
     * World position of the actor's anchor. The constructor and updateSpriteRect place the
     * collision box relative to it; for kind 1, posX 100 and posY 200 give Rect arguments 90, 160,
     * 20, 40. updateMovement and several scripted steps in updateLayers change it directly each
     * tick.
     */
    protected int posX;
    protected int posY;

    /**
     * Kind number fixed at construction. Nearly every switch in the class branches on it to choose
     * facing, box, health, sprite ids, overlay layers and scripted motion. A kind without a case
     * in a given switch falls to its default, which usually leaves fields unchanged.
     */
    protected int kind;

    /**
     * posX and posY shifted by DialogScreen.bannerViewport. Only updateScreenPos writes them, and
     * updateMovement does not call it, so after updateMovement they keep their old values until
     * updateScreenPos or drawExtras runs.
     */
    protected int screenX;
    protected int screenY;

    /**
     * Sprite id handed to SpriteCache.acquireSlot when drawing. It survives between ticks, so a
     * state or kind that assigns nothing keeps showing the last id. A value of zero or less makes
     * draw and drawPlain skip the body, while extras and the effect are still drawn.
     */
    protected int frame;
    /**
     * Current state number, and the number of updateFrame calls made since that state was entered.
     * stateTick is reset to 0 only by setState and incremented only at the end of updateFrame;
     * every timed transition in updateState compares against it.
     */
    protected int state;
    protected int stateTick;
    /**
     * Behaviour variant passed to the constructor. It chooses the starting state and changes how
     * state 1 (kind 4) and state 3 end; with value 3 it also stops updateMovement from walking.
     */
    protected int mode;
    /**
     * Walking direction code, 1 or 4. updateMovement rewrites it from facingLeft before each move,
     * so 1 means posX decreases and 4 means it increases.
     */
    protected int moveDir;

    /**
     * Draw-only displacement of the body. updateLayers clears both to 0 before filling them, so
     * each value lasts one tick. drawExtras also adds offsetY, so extras move with the body.
     */
    protected int offsetY;
    protected int offsetX;
    /**
     * Overlay frame indices, drawn with the same sprite id and position as the body. Zero means
     * the layer is skipped, and updateLayers clears all four on every call.
     */
    private int layerFrame1;
    private int layerFrame2;
    private int layerFrame3;
    private int layerFrame4;

    /**
     * Facing flag. draw and drawPlain pass its negation as the flip argument, and updateMovement
     * moves posX up when it is true and down when it is false. Several states toggle it
     * mid-animation, and reaching minX or maxX sets it.
     */
    protected boolean facingLeft;
    /**
     * False only after setState has entered state 3 or 5; the constructor starts it true.
     * updateMovement skips all position changes while it is false.
     */
    protected boolean active;

    /**
     * Unit spawned by updateFrame at fixed ticks of attack states; each spawn replaces the
     * previous one. draw and drawPlain draw it after the actor whenever it is not null. In mode 3,
     * state 3 restarts only while it is null.
     */
    protected Unit effect;

    /**
     * First extra sprite id, drawn by drawExtras at the screen position plus extraOffsetX and
     * extraOffsetY, using extraLayerFrame. Zero or less means no extras at all, including the
     * second one. updateLayers clears these fields on each call.
     */
    protected int extraFrame;
    private int extraOffsetX;
    private int extraOffsetY;
    private int extraLayerFrame;

    /**
     * Second extra sprite, drawn by drawExtras only after the first one, with its own offsets and
     * layer. It is cleared on each updateLayers call.
     */
    private int secondExtraFrame;
    private int secondOffsetX;
    private int secondOffsetY;
    private int secondLayerFrame;

    /**
     * X positions written by updateWatchRange from the vertical distance between posY and a given
     * y.
     */
    protected int watchFarX;
    protected int watchNearX;

    /**
     * Patrol limits for updateMovement, set through setBounds and 0 until then. Walking past
     * either one clamps posX to it and turns the actor; state 26 clamps without turning.
     */
    private int minX;
    private int maxX;

    /**
     * Collision rectangle. It starts zero-sized, is sized per kind in the constructor, and is
     * moved or resized by updateSpriteRect. Kinds 13, 14, 17, 19 and 20 place it from screen
     * coordinates; the others place it from posX and posY.
     */
    protected Rect bounds;
    /**
     * Hit points set by the constructor: 1 by default, 2, 3, 10, 15 or 30 for some kinds, and 0
     * for kinds 13 and 14. setState lowers it by one on each entry to state 4 or 14, with no lower
     * limit.
     */
    protected int health;

    /**
     * Selects the alternative draw calls in draw and drawPlain. update() drives it from
     * flashTicks, and updateLayers sets it for kind 20 in states 3, 10 and 15. updateLayers does
     * not clear it, so it keeps the last value written.
     */
    protected boolean blink;
    // Ticks left to flash after a hit
    protected int flashTicks;

    /**
     * Sets kind, position and mode, then fixes the initial facing, state and box. The state is
     * assigned directly rather than through setState, so stateTick stays 0, active stays true and
     * health is not changed by a state. bannerViewport is not applied here, so screenX and screenY
     * remain 0 until updateScreenPos runs.
     */
    public Actor(int kind, int x, int y, int mode) {
        this.kind = kind;
        this.posX = x;
        this.posY = y;
        this.mode = mode;
        this.active = true;
        this.bounds = new Rect(0, 0, 0, 0);
        // Kinds 8, 17 and 18 start with facingLeft false, and 13 and 14 with true. Any other kind
        // takes the negation of DialogScreen.oneIn(2).
        switch (this.kind) {
            case 8:
            case 17:
            case 18:
                this.facingLeft = false;
                break;
            case 13:
            case 14:
                this.facingLeft = true;
                break;
            default:
                this.facingLeft = !DialogScreen.oneIn(2);
                break;
        }
        // Mode 1 starts in state 2 and mode 3 in state 12; modes 2 and 4 and any other value start
        // in state 1. Only mode 1, mode 2 and the default set moveDir. Modes 3 and 4 leave it at 0
        // until updateMovement sets it.
        switch (mode) {
            case 1:
                this.state = 2;
                this.moveDir = this.facingLeft ? 4 : 1;
                break;
            case 2:
            default:
                this.moveDir = this.facingLeft ? 4 : 1;
                this.state = 1;
                break;
            case 3:
                this.state = 12;
                break;
            case 4:
                this.state = 1;
                break;
        }
        // Cases ending in break fall through to health = 1 below, while cases ending in return
        // keep the health they set, so kinds 13 and 14 end with 0. Kinds 12 and 18, and kinds
        // without a case, set no size and keep the zero rectangle; kind 18 gets a box later from
        // updateSpriteRect. Read as left, top, width, height, kind 5's box starts 30 above posY
        // but is 47 high, so it reaches 17 below it.
        switch (kind) {
            case 1:
                this.bounds.setBounds(x - 10, y - 40, 20, 40);
                break;
            case 2:
                this.bounds.setBounds(x - 10, y - 40, 20, 40);
                break;
            case 3:
                this.bounds.setBounds(x - 10, y - 40, 20, 40);
                break;
            case 8:
                this.bounds.setBounds(x - 11, y - 19, 22, 19);
                break;
            case 4:
                this.bounds.setBounds(x - 5, y - 28, 10, 28);
                break;
            case 12:
                this.health = 10;
                return;
            case 13:
            case 14:
                this.bounds.setBounds(x - 16, y - 28, 33, 28);
                return;
            case 17:
                this.bounds.setBounds(x - 16, y - 28, 33, 28);
                this.health = 30;
                return;
            case 18:
                this.health = 10;
                return;
            case 19:
                this.bounds.setBounds(x - 18, y - 28, 37, 28);
                this.health = 3;
                return;
            case 20:
                this.health = 15;
                this.bounds.setBounds(x - 16, y - 28, 33, 28);
                return;
            case 7:
                this.bounds.setBounds(x - 12, y - 13, 24, 13);
                break;
            case 5:
                this.bounds.setBounds(x - 10, y - 30, 20, 47);
                this.health = 2;
                return;
            case 6:
            case 9:
                this.bounds.setBounds(x - 10, y - 40, 20, 40);
                break;
            default:
                break;
        }
        this.health = 1;
    }

    /**
     * Moves the anchor only. screenX, screenY and bounds catch up on the next updateScreenPos.
     */
    protected final void resetPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Stores the patrol range that updateMovement clamps posX to. Unlike Rect.setBounds, it does
     * not touch the collision box.
     */
    protected final void setBounds(int minX, int maxX) {
        this.minX = minX;
        this.maxX = maxX;
    }

    /**
     * Places two x marks on one side of posX, at a third and a tenth of the vertical distance to
     * offset, using integer division. Example: posX 100, posY 160 and offset 40 give a distance of
     * 120. When facingLeft this yields watchFarX 140 and watchNearX 112; otherwise it yields 60
     * and 88.
     */
    protected final void updateWatchRange(int offset) {
        if (this.facingLeft) {
            this.watchFarX = this.posX + Math.abs(this.posY - offset) / 3;
            this.watchNearX = this.posX + Math.abs(this.posY - offset) / 10;
            return;
        }
        this.watchFarX = this.posX - Math.abs(this.posY - offset) / 3;
        this.watchNearX = this.posX - Math.abs(this.posY - offset) / 10;
    }

    /**
     * Applies timed transitions before updateFrame draws the tick. Because stateTick counts frames
     * since setState, a limit of > 20 lets ticks 0 to 20 be drawn (21 frames) and switches on the
     * next call. States without a case, such as 7, 14 and 17, stay until something outside calls
     * setState.
     */
    private void updateState() {
        switch (this.state) {
            case 1:
                switch (this.kind) {
                    // In mode 4, kind 4 goes from state 1 to 13 after tick 20. In other modes it
                    // falls out to the shared rule below and goes to state 6.
                    case 4:
                        if (this.mode == 4) {
                            if (this.stateTick > 20) {
                                setState(13);
                            }
                            return;
                        }
                        break;
                    // Kinds 10, 19 and 20 return without a timer, so state 1 lasts until setState
                    // is called from outside.
                    case 10:
                        return;
                    case 12:
                        if (this.stateTick > 20) {
                            // Kind 12 picks its next state from chained random draws. If the first
                            // DialogScreen.oneIn(3) is true it chooses 23; otherwise a second
                            // oneIn(3) chooses 21. If both are false, oneIn(2) chooses 20, and a
                            // false result gives 22.
                            setState(DialogScreen.oneIn(3) ? 23 : DialogScreen.oneIn(3) ? 21 : DialogScreen.oneIn(2) ? 20 : 22);
                            return;
                        }
                        return;
                    case 18:
                        // Kind 18 waits five ticks longer than the default before entering state
                        // 6.
                        if (this.stateTick > 25) {
                            setState(6);
                            return;
                        }
                        return;
                    case 19:
                        return;
                    case 20:
                        return;
                    default:
                        break;
                }
                // Every other kind in state 1, including kind 4 outside mode 4, moves to state 6
                // after 21 frames.
                if (this.stateTick > 20) {
                    setState(6);
                }
                return;
            case 2:
                switch (this.kind) {
                    case 11:
                        // Only kind 11 leaves state 2 on its own, once screenX reaches 54. It
                        // reads screenX as last written by updateScreenPos.
                        if (this.screenX >= 54) {
                            setState(16);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 3:
                // Mode 3 re-enters state 3 after tick 20, restarting its timer and its effect
                // spawn, but only while effect is null. Mode 4 returns to state 1 instead.
                switch (this.mode) {
                    case 3:
                        if (this.stateTick > 20 && this.effect == null) {
                            setState(3);
                        }
                        break;
                    case 4:
                        if (this.stateTick > 20) {
                            setState(1);
                        }
                        break;
                    default:
                        // Outside modes 3 and 4, kinds 5, 6, 10 and 19 go back to state 1 after
                        // tick 30. Kinds 18 and 21 are left to the switch below, and the rest go
                        // to state 2.
                        switch (this.kind) {
                            case 5:
                            case 6:
                            case 10:
                            case 19:
                                if (this.stateTick > 30) {
                                    setState(1);
                                }
                                break;
                            case 18:
                            case 21:
                                break;
                            default:
                                if (this.stateTick > 30) {
                                    setState(2);
                                }
                                break;
                        }
                        break;
                }
                // the tick was reset if the state just changed
                switch (this.kind) {
                    case 18:
                        if (this.stateTick > 33) {
                            setState(1);
                            return;
                        }
                        return;
                    case 20:
                        if (this.stateTick > 12) {
                            setState(1);
                            return;
                        }
                        return;
                    case 21:
                        if (this.stateTick > 10) {
                            setState(3);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 4:
                // State 4 shows five frames, ticks 0 to 4, then returns to state 1. The health
                // loss already happened when setState entered it.
                if (this.stateTick > 4) {
                    setState(1);
                    return;
                }
                return;
            case 5:
                // After tick 21, kinds 1 and 2 move to state 7 and call DialogScreen.tick(), and
                // kind 3 moves to state 8. Other kinds stay in state 5 and therefore stay
                // inactive.
                if (this.stateTick > 21) {
                    switch (this.kind) {
                        case 1:
                        case 2:
                            setState(7);
                            DialogScreen.tick();
                            return;
                        case 3:
                            setState(8);
                            return;
                        default:
                            return;
                    }
                }
                return;
            case 6:
                switch (this.kind) {
                    case 18:
                        if (this.stateTick > 30) {
                            setState(1);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            default:
                return;
            case 8:
                // facingLeft is set after setState, which does not touch it. The actor therefore
                // leaves state 8 facing left, and in updateMovement it walks toward larger x in
                // state 2.
                if (this.stateTick > 5) {
                    setState(2);
                    this.facingLeft = true;
                    return;
                }
                return;
            case 9:
            case 10:
            case 15:
                // States 9, 10 and 15 each last 31 frames before returning to state 2.
                if (this.stateTick > 30) {
                    setState(2);
                    return;
                }
                return;
            case 11:
                if (this.stateTick > 3) {
                    setState(2);
                    return;
                }
                return;
            case 12:
                if (this.stateTick > 20) {
                    setState(3);
                    return;
                }
                return;
            case 13:
                if (this.stateTick > 16) {
                    setState(1);
                    return;
                }
                return;
            // States 16, 18 and 19 form a chain that ends in 17, which has no case here.
            // updateFrame draws 17 with the state 2 sprites.
            case 16:
                if (this.stateTick > 19) {
                    setState(18);
                    return;
                }
                return;
            case 18:
                if (this.stateTick > 19) {
                    setState(19);
                    return;
                }
                return;
            case 19:
                if (this.stateTick > 20) {
                    setState(17);
                    return;
                }
                return;
            // States 20, 21, 22 and 23 return to state 1 after 31, 31, 32 and 35 frames.
            case 20:
            case 21:
                if (this.stateTick > 30) {
                    setState(1);
                    return;
                }
                return;
            case 22:
                if (this.stateTick > 31) {
                    setState(1);
                    return;
                }
                return;
            case 23:
                if (this.stateTick > 34) {
                    setState(1);
                    return;
                }
                return;
            case 26:
                switch (this.kind) {
                    case 18:
                        if (this.stateTick > 30) {
                            setState(1);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 28:
                return;
        }
    }

    /**
     * Enters a state. It resets stateTick so the timers in updateState and the per-tick tables in
     * updateFrame and updateLayers start again. It clears active for states 3 and 5 and sets it
     * for all others, and takes one health for states 4 and 14. Calling it with the current state
     * restarts that state, and for 4 or 14 costs health again.
     */
    protected final void setState(int val) {
        this.state = val;
        this.stateTick = 0;
        switch (this.state) {
            case 3:
            case 5:
                this.active = false;
                break;
            default:
                this.active = true;
                break;
        }
        switch (this.state) {
            case 4:
            case 14:
                this.health--;
                break;
        }
    }

    /**
     * Recomputes screenX and screenY before updateSpriteRect, because kinds 13, 14, 17, 19 and 20
     * build their boxes from the screen values rather than from posX and posY.
     */
    protected final void updateScreenPos() {
        this.screenX = this.posX + DialogScreen.bannerViewport.x;
        this.screenY = this.posY + DialogScreen.bannerViewport.y;
        updateSpriteRect();
    }

    /**
     * Chooses the sprite id for the current kind, state and stateTick, spawns effect units at set
     * ticks of attack states, and finally advances stateTick. Later switches override earlier
     * assignments, so the last matching case wins. It runs after updateState, so a state entered
     * there is drawn here at tick 0.
     */
    protected final void updateFrame() {
        int baseFrame = 0;
        int midFrame = 0;
        int lateFrame = 0;
        // Default ids for kinds 13, 14, 19 and 20, set before the state switch. In state 4, kinds
        // 13 and 14 get frame 0 on odd ticks; draw skips frame 0, so the body flickers.
        switch (this.kind) {
            default:
                break;
            case 13:
                this.frame = 25;
                switch (this.state) {
                    case 4:
                        if (this.stateTick % 2 == 1) {
                            this.frame = 0;
                            break;
                        }
                        break;
                }
                break;
            case 14:
                this.frame = 26;
                switch (this.state) {
                    case 4:
                        if (this.stateTick % 2 == 1) {
                            this.frame = 0;
                            break;
                        }
                        break;
                }
                break;
            case 19:
                this.frame = 3;
                break;
            case 20:
                this.frame = 1;
                break;
        }
        // Per-state sprite choice. States with no case keep the frame from the kind pass above or
        // from the previous tick.
        switch (this.state) {
            case 1:
                switch (this.kind) {
                    case 1:
                        this.frame = 121;
                        break;
                    case 2:
                        this.frame = 134;
                        break;
                    case 3:
                        this.frame = 157;
                        break;
                    case 4: {
                        this.frame = 179;
                        break;
                    }
                    case 5:
                        this.frame = 196;
                        break;
                    case 6:
                        this.frame = 39;
                        break;
                    case 7:
                        this.frame = 192;
                        break;
                    case 8:
                        this.frame = 41;
                        break;
                    case 9:
                        this.frame = 210;
                        break;
                    case 10:
                        this.frame = 174;
                        break;
                    case 12:
                        this.frame = 237;
                        break;
                    case 18:
                        this.frame = 4;
                        break;
                    default:
                        break;
                }
                break;
            // States 2 and 17 share the same ids, so the terminal state 17 looks like state 2.
            case 2:
            case 17:
                switch (this.kind) {
                    case 1:
                        this.frame = 114;
                        break;
                    case 2:
                        this.frame = 127;
                        break;
                    case 3:
                        this.frame = 150;
                        break;
                    case 8:
                        this.frame = 41;
                        break;
                    case 11:
                        this.frame = 135;
                        break;
                    case 13:
                        this.frame = 25;
                        break;
                    case 14:
                        this.frame = 26;
                        break;
                    case 17:
                        this.frame = 21;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // Kind 4 attack. Ticks 0 and 1 use 176. Tick 2 spawns unit 7 in mode 3 or unit 8
                // in mode 4 (no unit in other modes), 15 px to the side given by facingLeft and 10
                // px above posY. Ticks 2 to 9 use 177, and later ticks use 179.
                if (this.kind == 4) {
                    switch (this.stateTick) {
                        case 0:
                        case 1:
                            this.frame = 176;
                            break;
                        case 2:
                            switch (this.mode) {
                                case 3:
                                    this.effect = new Unit(7);
                                    this.effect.setPosition(this.facingLeft, this.posX + (this.facingLeft ? 15 : -15), this.posY - 10);
                                    break;
                                case 4:
                                    this.effect = new Unit(8);
                                    this.effect.setPosition(this.facingLeft, this.posX + (this.facingLeft ? 15 : -15), this.posY - 10);
                                    break;
                            }
                            break;
                    }
                    if (this.stateTick >= 2) {
                        if (this.stateTick < 10) {
                            this.frame = 177;
                        } else {
                            this.frame = 179;
                        }
                    }
                } else {
                    // Three-step attack ids per kind. Kinds other than 1, 2, 3 and 10 leave all
                    // three at 0, so frame becomes 0 here unless the kind switch below replaces
                    // it.
                    switch (this.kind) {
                        case 1:
                            baseFrame = 109;
                            midFrame = 110;
                            lateFrame = 114;
                            break;
                        case 2:
                            baseFrame = 122;
                            midFrame = 123;
                            lateFrame = 127;
                            break;
                        case 3:
                            baseFrame = 143;
                            lateFrame = 150;
                            midFrame = 143;
                            break;
                        case 10:
                            baseFrame = 172;
                            midFrame = 173;
                            lateFrame = 174;
                            break;
                    }
                    switch (this.stateTick) {
                        case 0:
                            this.frame = baseFrame;
                            break;
                        // Tick 2 spawns the kind's projectile unit, then falls through into
                        // default, so the spawn tick shows midFrame as tick 1 does. From tick 4
                        // on, lateFrame replaces it.
                        case 2:
                            switch (this.kind) {
                                case 1:
                                case 2:
                                    this.effect = new Unit(3);
                                    this.effect.setPosition(this.facingLeft, this.posX + (this.facingLeft ? 10 : -10), this.posY - 10);
                                    break;
                                case 3:
                                    this.effect = new Unit(1);
                                    this.effect.setPosition(this.facingLeft, this.posX + (this.facingLeft ? 10 : -10), this.posY - 10);
                                    break;
                            }
                        default:
                            this.frame = midFrame;
                            break;
                    }
                    if (this.stateTick > 3) {
                        this.frame = lateFrame;
                    }
                }
                // Kind overrides that run after the generic sequence and replace whatever it
                // chose.
                switch (this.kind) {
                    case 5:
                        this.frame = 195;
                        break;
                    case 6:
                        if (this.stateTick < 2) {
                            this.frame = 37;
                            break;
                        } else {
                            this.frame = 39;
                            break;
                        }
                    case 10:
                        // Kind 10 replaces the > 3 rule with longer steps: baseFrame before tick
                        // 4, midFrame in the 4 to 16 range, and lateFrame after 16.
                        if (this.stateTick < 4) {
                            this.frame = baseFrame;
                        }
                        if (DialogScreen.isBetween(4, 16, this.stateTick)) {
                            this.frame = midFrame;
                        }
                        if (this.stateTick > 16) {
                            this.frame = lateFrame;
                            break;
                        }
                        break;
                    case 11:
                        // Kind 11 switches ids at tick 3 and spawns unit 15 at tick 5, with facing
                        // true regardless of facingLeft, 15 px left of and above posX, posY.
                        if (this.stateTick < 3) {
                            this.frame = 142;
                        } else {
                            this.frame = 139;
                        }
                        if (this.stateTick == 5) {
                            this.effect = new Unit(15);
                            this.effect.setPosition(true, this.posX - 15, this.posY - 15);
                            break;
                        }
                        break;
                    case 13:
                        this.frame = 25;
                        break;
                    case 14:
                        this.frame = 26;
                        break;
                    case 17:
                        // Kind 17 alternates every three ticks. (stateTick - 1) / 3 is 0 for ticks
                        // 0 to 3, since Java division truncates -1 / 3 to 0, giving 23. Ticks 4 to
                        // 6 give 1 and id 22, and ticks 7 to 9 give 2 and id 23 again.
                        if (this.stateTick < 16) {
                            this.frame = (this.stateTick - 1) / 3 % 2 == 0 ? 23 : 22;
                            break;
                        } else {
                            this.frame = 21;
                            break;
                        }
                    case 18:
                        if (DialogScreen.isBetween(0, 20, this.stateTick)) {
                            this.frame = 7;
                            break;
                        } else {
                            this.frame = 8;
                            break;
                        }
                    case 19:
                        this.frame = 3;
                        break;
                    case 20:
                        this.frame = 1;
                        break;
                    case 21:
                        if (this.stateTick > 5) {
                            this.frame = 15;
                            break;
                        } else {
                            this.frame = 14;
                            break;
                        }
                }
                break;
            case 4:
                switch (this.kind) {
                    case 1:
                        this.frame = 111;
                        break;
                    case 2:
                        this.frame = 124;
                        break;
                    case 3:
                        this.frame = 146;
                        break;
                    case 5:
                        this.frame = 196;
                        break;
                    case 6:
                        this.frame = 38;
                        break;
                    case 7:
                        this.frame = 191;
                        break;
                    case 8:
                        this.frame = 40;
                        break;
                    case 9:
                        this.frame = 209;
                        break;
                    case 17:
                        this.frame = 21;
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (this.kind) {
                    case 1:
                        this.frame = 112;
                        break;
                    case 2:
                        this.frame = 125;
                        break;
                    case 3:
                        this.frame = 148;
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (this.kind) {
                    case 1:
                        // The walk cycles for kinds 1 to 3 and kind 18 come from
                        // DialogScreen.stepIndex, called with the current frame and tick.
                        this.frame = DialogScreen.stepIndex(115, 120, this.frame, 2, this.stateTick);
                        break;
                    case 2:
                        this.frame = DialogScreen.stepIndex(128, 133, this.frame, 2, this.stateTick);
                        break;
                    case 3:
                        this.frame = DialogScreen.stepIndex(151, 156, this.frame, 2, this.stateTick);
                        break;
                    case 4:
                        // Kind 4 swaps ids every two ticks: ticks 0 and 1 give 179, and ticks 2
                        // and 3 give 178.
                        this.frame = this.stateTick / 2 % 2 == 0 ? 179 : 178;
                        break;
                    case 5:
                        this.frame = 196;
                        break;
                    case 6:
                        this.frame = 39;
                        break;
                    case 7:
                        this.frame = 192;
                        break;
                    case 8:
                        this.frame = 41;
                        break;
                    case 9:
                        this.frame = 210;
                        break;
                    case 18:
                        this.frame = DialogScreen.stepIndex(10, 13, this.frame, 3, this.stateTick);
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (this.kind) {
                    case 1:
                        this.frame = 113;
                        break;
                    case 2:
                        this.frame = 126;
                        break;
                    case 3:
                        this.frame = 126;
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                switch (this.kind) {
                    case 3:
                        this.frame = 144;
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                switch (this.kind) {
                    case 3:
                        baseFrame = 145;
                        lateFrame = 150;
                        midFrame = 145;
                        break;
                }
                switch (this.stateTick) {
                    case 0:
                        this.frame = baseFrame;
                        break;
                    // Same spawn-and-fall-through pattern as state 3: kind 3 spawns unit 5 at tick
                    // 2 and shows midFrame on that tick.
                    case 2:
                        switch (this.kind) {
                            case 3:
                                this.effect = new Unit(5);
                                this.effect.setPosition(this.facingLeft, this.posX + (this.facingLeft ? 10 : -10), this.posY - 10);
                                break;
                        }
                    default:
                        this.frame = midFrame;
                        break;
                }
                if (this.stateTick > 3) {
                    this.frame = lateFrame;
                }
                break;
            case 10:
            case 15:
                switch (this.kind) {
                    case 3:
                        baseFrame = 144;
                        lateFrame = 150;
                        midFrame = 144;
                        break;
                }
                switch (this.stateTick) {
                    case 0:
                        this.frame = baseFrame;
                        break;
                    case 2:
                        switch (this.kind) {
                            case 3:
                                // State 10 spawns unit 4 and state 15 spawns unit 9; the other
                                // steps are the same.
                                this.effect = new Unit(this.state == 10 ? 4 : 9);
                                this.effect.setPosition(this.facingLeft, this.posX + (this.facingLeft ? 10 : -10), this.posY - 10);
                                break;
                        }
                    default:
                        this.frame = midFrame;
                        break;
                }
                if (this.stateTick > 3) {
                    this.frame = lateFrame;
                }
                break;
            case 11:
                this.frame = 147;
                break;
            case 12:
            case 24:
            case 25:
                switch (this.kind) {
                    case 13:
                        this.frame = 25;
                        break;
                    case 14:
                        this.frame = 26;
                        break;
                    case 17:
                        this.frame = 21;
                        break;
                    default:
                        // Kinds other than 13, 14 and 17 show 179 at ticks 8 and 9, and otherwise
                        // 178. The 178 only replaces a current id above 9; an id of 9 or less is
                        // kept.
                        switch (this.stateTick) {
                            case 8:
                            case 9:
                                this.frame = 179;
                                break;
                            default:
                                if (this.frame > 9) {
                                    this.frame = 178;
                                    break;
                                }
                                break;
                        }
                        break;
                }
                break;
            case 13:
                this.frame = this.stateTick / 2 % 2 == 0 ? 179 : 178;
                break;
            case 14:
                switch (this.kind) {
                    case 1:
                        this.frame = 111;
                        break;
                    case 2:
                        this.frame = 124;
                        break;
                    case 3:
                        this.frame = 146;
                        break;
                    case 5:
                        this.frame = 196;
                        break;
                    case 6:
                        this.frame = 38;
                        break;
                    case 7:
                        this.frame = 191;
                        break;
                    case 8:
                        this.frame = 40;
                        break;
                    case 9:
                        this.frame = 209;
                        break;
                    case 17:
                        // Kinds 17 to 20 flash while hit: even ticks set frame 0, which draw
                        // skips, and odd ticks show the normal id.
                        this.frame = this.stateTick % 2 == 0 ? 0 : 21;
                        break;
                    case 18:
                        this.frame = this.stateTick % 2 == 0 ? 0 : 4;
                        break;
                    case 19:
                        this.frame = this.stateTick % 2 == 0 ? 0 : 3;
                        break;
                    case 20:
                        this.frame = this.stateTick % 2 == 0 ? 0 : 1;
                        break;
                    default:
                        break;
                }
                break;
            case 16:
                switch (this.kind) {
                    case 11:
                        // Kind 11 table: 136 at ticks 0, 1, 4 and 5, 137 at ticks 2 and 3, 138 for
                        // ticks 6 to 13, and 139 for ticks 14 to 21. Later ticks match no case and
                        // keep 139.
                        switch (this.stateTick) {
                            case 0:
                            case 1:
                            case 4:
                            case 5:
                                this.frame = 136;
                                break;
                            case 2:
                            case 3:
                                this.frame = 137;
                                break;
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                                this.frame = 138;
                                break;
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                            case 21:
                                this.frame = 139;
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 18:
            case 19:
                // States 18 and 19 use the same table for every kind, with the two ranges tested
                // through DialogScreen.isBetween.
                switch (this.stateTick) {
                    case 0:
                    case 1:
                    case 4:
                    case 5:
                        this.frame = 136;
                        break;
                    case 2:
                    case 3:
                        this.frame = 137;
                        break;
                    default:
                        if (DialogScreen.isBetween(6, 13, this.stateTick)) {
                            this.frame = 138;
                        }
                        if (DialogScreen.isBetween(14, 21, this.stateTick)) {
                            this.frame = 139;
                        }
                        break;
                }
                break;
            case 20:
                // Ticks 21 and 22 are matched first. Other ticks pick 226 within the 0 to 20 range
                // and 228 otherwise. State 21 repeats this pattern with its own ids.
                switch (this.stateTick) {
                    case 21:
                    case 22:
                        this.frame = 227;
                        break;
                    default:
                        if (DialogScreen.isBetween(0, 20, this.stateTick)) {
                            this.frame = 226;
                        } else {
                            this.frame = 228;
                        }
                        break;
                }
                break;
            case 21:
                switch (this.stateTick) {
                    case 21:
                    case 22:
                        this.frame = 221;
                        break;
                    default:
                        if (DialogScreen.isBetween(0, 20, this.stateTick)) {
                            this.frame = 220;
                        } else {
                            this.frame = 222;
                        }
                        break;
                }
                break;
            case 22:
                // After the 0 to 20 range the id alternates every two ticks. Tick 21 gives (21 -
                // 6) / 2 = 7, which is odd, so 225; tick 22 gives 8, which is even, so 224.
                if (DialogScreen.isBetween(0, 20, this.stateTick)) {
                    this.frame = 223;
                } else {
                    this.frame = (this.stateTick - 6) / 2 % 2 == 0 ? 224 : 225;
                }
                break;
            case 23:
                // Ticks 0 to 2 show 229. After that, stateTick / 3 alternates, so tick 3 gives 231
                // and tick 6 gives 230.
                switch (this.stateTick) {
                    case 0:
                    case 1:
                    case 2:
                        this.frame = 229;
                        break;
                    default:
                        this.frame = this.stateTick / 3 % 2 == 0 ? 230 : 231;
                        break;
                }
                break;
            default:
                break;
            case 26:
                switch (this.kind) {
                    case 18:
                        // Kind 18 shows id 6 during ticks 20 to 31, the same window in which
                        // updateLayers moves it forward, and 5 otherwise.
                        if (DialogScreen.isBetween(20, 31, this.stateTick)) {
                            this.frame = 6;
                        } else {
                            this.frame = 5;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 27:
                switch (this.kind) {
                    case 18:
                        this.frame = 16;
                        break;
                    default:
                        break;
                }
                break;
            case 28:
                switch (this.kind) {
                    case 11:
                        switch (this.stateTick) {
                            case 0:
                            case 1:
                            case 4:
                            case 5:
                                this.frame = 136;
                                break;
                            case 2:
                            case 3:
                                this.frame = 137;
                                break;
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                                this.frame = 140;
                                break;
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                            case 21:
                                this.frame = 141;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 29:
                this.frame = 238;
                break;
        }
        // The only increment of stateTick, so a state advances one tick per updateFrame call.
        // updateLayers and the next updateState see the increased value.
        this.stateTick++;
    }

    /**
     * Rebuilds every overlay, offset and extra-sprite field for the current state and kind, and
     * applies scripted position changes such as hops, knock-backs and lunges. All fields are
     * cleared first, so any value not set on this call is 0. When called from update or
     * updateMovement it runs after updateFrame, so stateTick is already one higher than the tick
     * updateFrame used.
     */
    protected final void updateLayers() {
        this.layerFrame1 = 0;
        this.layerFrame2 = 0;
        this.layerFrame3 = 0;
        this.layerFrame4 = 0;
        this.extraFrame = 0;
        this.secondExtraFrame = 0;
        this.secondOffsetX = 0;
        this.secondOffsetY = 0;
        this.secondLayerFrame = 0;
        this.extraOffsetX = 0;
        this.extraOffsetY = 0;
        this.extraLayerFrame = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        switch (this.state) {
            case 2:
            case 17:
                switch (this.kind) {
                    case 8:
                        // Kind 8 moves 10 px toward lower x every tick and follows a vertical arc.
                        // + binds tighter than <<, so tick 1 adds 20 - ((1 + 1) << 1) = 16 and
                        // tick 9 adds 0. Tick 11 subtracts 1 << 1 = 2, and tick 20 subtracts 20.
                        this.posX -= 10;
                        if (DialogScreen.isBetween(0, 9, this.stateTick)) {
                            this.posY += 20 - (this.stateTick + 1 << 1);
                        }
                        if (DialogScreen.isBetween(11, 20, this.stateTick)) {
                            this.posY -= this.stateTick - 10 << 1;
                            break;
                        }
                        break;
                    case 13:
                    case 14:
                        // Kinds 13 and 14 bob in the opposite phase to the default below: even
                        // ticks use layer 21, and odd ticks shift the body by -1 px. The default
                        // uses layer 21 on odd ticks and shifts by +1 px on them.
                        this.layerFrame1 = this.stateTick % 2 == 0 ? 21 : 22;
                        this.offsetY = this.stateTick % 2 == 1 ? -1 : 0;
                        break;
                    default:
                        this.offsetY = this.stateTick % 2 == 1 ? 1 : 0;
                        this.layerFrame1 = this.stateTick % 2 == 1 ? 21 : 22;
                        break;
                }
                break;
            case 3:
            case 10:
            case 15:
                switch (this.kind) {
                    case 5:
                        // Kind 5 builds its attack from fixed overlays per tick. layerFrame4 is 21
                        // on ticks 1 and 3 to 7; tick 2 matches no case and shows no overlay.
                        switch (this.stateTick) {
                            default:
                                break;
                            case 1:
                                this.layerFrame4 = 21;
                                break;
                            case 3:
                                this.layerFrame4 = 21;
                                this.layerFrame2 = 22;
                                this.layerFrame3 = 23;
                                break;
                            case 4:
                                this.layerFrame4 = 21;
                                this.layerFrame2 = 24;
                                break;
                            case 5:
                                this.layerFrame4 = 21;
                                this.layerFrame3 = 23;
                                this.layerFrame2 = 25;
                                break;
                            case 6:
                                this.layerFrame4 = 21;
                                this.layerFrame2 = 26;
                                break;
                            case 7:
                                this.layerFrame4 = 21;
                                this.layerFrame2 = 25;
                                break;
                        }
                        break;
                    case 6:
                        switch (this.stateTick) {
                            default:
                                break;
                            case 1:
                                // Kind 6 jumps 40 px once, at tick 1, toward higher x when
                                // facingLeft.
                                this.posX += this.facingLeft ? 40 : -40;
                                break;
                        }
                        break;
                    default:
                        if (this.kind != 4) {
                            // Every kind except 4 and the cases listed below gets the default bob
                            // and steps extraLayerFrame through 21, 22 and 23 on ticks 1 to 3.
                            this.offsetY = this.stateTick % 2 == 1 ? 1 : 0;
                            this.layerFrame1 = this.stateTick % 2 == 1 ? 21 : 22;
                            this.extraOffsetX = 0;
                            switch (this.stateTick) {
                                case 1:
                                    this.extraLayerFrame = 21;
                                    break;
                                case 2:
                                    this.extraLayerFrame = 22;
                                    break;
                                case 3:
                                    this.extraLayerFrame = 23;
                                    break;
                            }
                        }
                        break;
                    case 10:
                        break;
                    case 11:
                        this.offsetY = this.stateTick % 2 == 1 ? 1 : 0;
                        this.layerFrame1 = this.stateTick % 2 == 1 ? 21 : 22;
                        break;
                    case 13:
                    case 14:
                        this.layerFrame1 = this.stateTick % 2 == 0 ? 21 : 22;
                        this.offsetY = this.stateTick % 2 == 1 ? -1 : 0;
                        // Kinds 13 and 14 draw sprite 31 twice, 6 px to each side of the body and
                        // 5 px up. Both layers advance together every two ticks from 21 to 23, and
                        // after tick 5 both stay 0.
                        this.extraFrame = 31;
                        this.extraOffsetX = -6;
                        this.extraOffsetY = -5;
                        this.secondExtraFrame = 31;
                        this.secondOffsetX = 6;
                        this.secondOffsetY = -5;
                        switch (this.stateTick) {
                            case 0:
                            case 1:
                                this.extraLayerFrame = 21;
                                this.secondLayerFrame = 21;
                                break;
                            case 2:
                            case 3:
                                this.extraLayerFrame = 22;
                                this.secondLayerFrame = 22;
                                break;
                            case 4:
                            case 5:
                                this.extraLayerFrame = 23;
                                this.secondLayerFrame = 23;
                                break;
                        }
                        break;
                    case 17:
                        this.layerFrame1 = this.stateTick % 2 == 0 ? 21 : 22;
                        this.offsetY = this.stateTick % 2 == 1 ? -1 : 0;
                        this.extraFrame = 31;
                        this.extraOffsetX = -12;
                        this.extraOffsetY = -5;
                        this.secondExtraFrame = 31;
                        this.secondOffsetX = 12;
                        this.secondOffsetY = -5;
                        // Kind 17 alternates between its two extras every three ticks: ticks 1 to
                        // 3 give the first extra layers 21 to 23, and ticks 4 to 6 give the
                        // second. At tick 0, Java's remainder makes (0 - 1) % 3 equal -1, so the
                        // first extra gets layer 20.
                        if ((this.stateTick - 1) / 3 % 2 == 0) {
                            this.extraLayerFrame = 21 + (this.stateTick - 1) % 3;
                        }
                        if ((this.stateTick - 1) / 3 % 2 == 1) {
                            this.secondLayerFrame = 21 + (this.stateTick - 1) % 3;
                            break;
                        }
                        break;
                    case 18:
                        // Kind 18 places extra sprite 9 70 px to the side given by facingLeft. Its
                        // body layer alternates in the early range and steps through 21 to 23 on
                        // ticks 23 to 28. The extra layer counts up from 21 starting at tick 26.
                        this.extraFrame = 9;
                        this.extraOffsetX = this.facingLeft ? 70 : -70;
                        if (DialogScreen.isBetween(0, 20, this.stateTick)) {
                            this.layerFrame1 = this.stateTick % 2 == 0 ? 21 : 22;
                        }
                        switch (this.stateTick) {
                            case 23:
                            case 24:
                                this.layerFrame1 = 21;
                                break;
                            case 25:
                            case 26:
                                this.layerFrame1 = 22;
                                break;
                            case 27:
                            case 28:
                                this.layerFrame1 = 23;
                                break;
                        }
                        if (DialogScreen.isBetween(26, 33, this.stateTick)) {
                            this.extraLayerFrame = 21 + this.stateTick - 26;
                            break;
                        }
                        break;
                    case 19:
                        if (DialogScreen.isBetween(0, 3, this.stateTick)) {
                            // Kind 19 shows layer 21 at ticks 0 and 1, and 22 at ticks 2 and 3.
                            this.layerFrame2 = this.stateTick / 2 % 2 == 0 ? 21 : 22;
                            break;
                        }
                        break;
                    case 20:
                        if (DialogScreen.isBetween(0, 8, this.stateTick)) {
                            // Kind 20 blinks on odd ticks during the early range, then shows layer
                            // 23. blink keeps whatever value it was last given when the range
                            // ends, because updateLayers does not clear it.
                            this.blink = this.stateTick % 2 != 0;
                            break;
                        } else {
                            this.layerFrame2 = 23;
                            break;
                        }
                    case 21:
                        // Kind 21 shows layer 21 on ticks 6 and 7, and layer 22 after that.
                        if (this.stateTick > 5) {
                            if (this.stateTick > 7) {
                                this.layerFrame2 = 22;
                                break;
                            } else {
                                this.layerFrame2 = 21;
                                break;
                            }
                        }
                        break;
                }
                break;
            case 4:
                switch (this.kind) {
                    case 5:
                        // Kind 5 is pushed 2 px per tick for ticks 0 to 3, toward lower x when
                        // facingLeft. Its offsetY is set to -2 for ticks 0 and 1.
                        switch (this.stateTick) {
                            case 0:
                            case 1:
                                this.posX += this.facingLeft ? -2 : 2;
                                this.offsetY -= 2;
                                break;
                            case 2:
                            case 3:
                                this.posX += this.facingLeft ? -2 : 2;
                                break;
                        }
                        break;
                    case 6:
                    case 9:
                        switch (this.stateTick) {
                            // Kinds 6 and 9 show layers 21 to 23 in pairs and turn around at tick
                            // 6. On ticks with no case they move 6 px toward higher x when
                            // facingLeft.
                            case 0:
                            case 1:
                                this.layerFrame1 = 21;
                                break;
                            case 2:
                            case 3:
                                this.layerFrame1 = 22;
                                break;
                            case 4:
                            case 5:
                            case 7:
                            case 8:
                                this.layerFrame1 = 23;
                                break;
                            case 6:
                                this.facingLeft = !this.facingLeft;
                                break;
                            default:
                                this.posX += this.facingLeft ? 6 : -6;
                                break;
                        }
                        break;
                    case 7:
                    case 8:
                        // Kinds 7 and 8 get offsetY 5 times the tick, so they shift further each
                        // tick, while layers 21 to 24 advance every two ticks.
                        this.offsetY = this.stateTick * 5;
                        switch (this.stateTick) {
                            case 0:
                            case 1:
                                this.layerFrame1 = 21;
                                break;
                            case 2:
                            case 3:
                                this.layerFrame1 = 22;
                                break;
                            case 4:
                            case 5:
                                this.layerFrame1 = 23;
                                break;
                            case 6:
                            case 7:
                                this.layerFrame1 = 24;
                                break;
                        }
                        break;
                    case 13:
                    case 14:
                        this.layerFrame1 = this.stateTick % 2 == 0 ? 21 : 22;
                        this.offsetY = this.stateTick % 2 == 1 ? -1 : 0;
                        break;
                }
                break;
            case 5:
                this.layerFrame1 = this.stateTick % 2 == 1 ? 21 : 22;
                // State 5 steps layerFrame2 every two ticks: ticks 0 and 1 give 23, 2 and 3 give
                // 24, 4 and 5 give 25, and 25 holds after that.
                if (DialogScreen.isBetween(0, 5, this.stateTick)) {
                    this.layerFrame2 = this.stateTick / 2 + 23;
                } else {
                    this.layerFrame2 = 25;
                }
                break;
            case 6:
            case 13:
                switch (this.kind) {
                    case 4:
                        // Kind 4 gets offsetY -10 while stateTick / 2 % 4 is 2, which is on ticks
                        // 4, 5, 12, 13 and so on.
                        switch (this.stateTick / 2 % 4) {
                            case 2:
                                this.offsetY = -10;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        // offsetY was cleared above, so += gives exactly +1 or -1 here.
                        this.offsetY += this.stateTick % 2 == 0 ? 1 : -1;
                        break;
                    case 6:
                    case 9:
                        this.offsetY += this.stateTick % 2 == 0 ? 4 : -4;
                        break;
                    case 7:
                    case 8:
                        // Kinds 7 and 8 follow a nine-tick cycle: they add 5 to posY in the first
                        // part of each cycle and subtract 5 in the second. This changes the stored
                        // position, not only the drawing.
                        if (DialogScreen.isBetween(0, 3, this.stateTick % 9)) {
                            this.posY += 5;
                        }
                        if (DialogScreen.isBetween(5, 8, this.stateTick % 9)) {
                            this.posY -= 5;
                        }
                        break;
                    case 18:
                        // Kind 18 steps 6 px only while showing frame 11 or 13, and only when
                        // stateTick / 3 % 3 is 2, which is ticks 6 to 8, 15 to 17 and so on.
                        switch (this.frame) {
                            case 11:
                            case 13:
                                if (this.stateTick / 3 % 3 == 2) {
                                    this.posX += this.facingLeft ? 6 : -6;
                                }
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
            case 8:
                // State 8 shows extra sprite 149 with layers 21 to 23 for ticks 0 to 5, two ticks
                // each.
                this.extraFrame = 149;
                switch (this.stateTick) {
                    case 0:
                    case 1:
                        this.extraLayerFrame = 21;
                        break;
                    case 2:
                    case 3:
                        this.extraLayerFrame = 22;
                        break;
                    case 4:
                    case 5:
                        this.extraLayerFrame = 23;
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                this.offsetY = this.stateTick % 2 == 1 ? 1 : 0;
                this.layerFrame1 = this.stateTick % 2 == 1 ? 21 : 22;
                switch (this.stateTick) {
                    default:
                        break;
                    case 1:
                        this.extraLayerFrame = 21;
                        break;
                    case 2:
                        this.extraLayerFrame = 22;
                        break;
                    case 3:
                        this.extraLayerFrame = 23;
                        break;
                }
                break;
            case 11:
                this.layerFrame1 = this.stateTick % 2 == 1 ? 21 : 22;
                break;
            case 12:
                switch (this.kind) {
                    case 13:
                    case 14:
                    case 17:
                        this.layerFrame1 = this.stateTick % 2 == 0 ? 21 : 22;
                        this.offsetY = this.stateTick % 2 == 1 ? -1 : 0;
                        break;
                    default:
                        // Other kinds show extra sprite 180 with a y offset of 10. Its layer
                        // alternates 21 and 22 early on. For ticks 8 to 15 it is (stateTick - 8) /
                        // 2 % 4 + 23, giving 23 at ticks 8 and 9 up to 26 at ticks 14 and 15.
                        this.extraFrame = 180;
                        this.extraOffsetY = 10;
                        if (DialogScreen.isBetween(0, 7, this.stateTick)) {
                            this.extraLayerFrame = this.stateTick % 2 == 0 ? 21 : 22;
                        }
                        if (DialogScreen.isBetween(8, 15, this.stateTick)) {
                            this.extraLayerFrame = (this.stateTick - 8) / 2 % 4 + 23;
                        }
                        break;
                }
                break;
            case 14:
                switch (this.kind) {
                    case 6:
                    case 9:
                        // Kinds 6 and 9 repeat the state 4 sequence, but ticks with no case also
                        // zigzag posY by 4.
                        switch (this.stateTick) {
                            case 0:
                            case 1:
                                this.layerFrame1 = 21;
                                break;
                            case 2:
                            case 3:
                                this.layerFrame1 = 22;
                                break;
                            case 4:
                            case 5:
                                this.layerFrame1 = 23;
                                break;
                            case 6:
                                this.facingLeft = !this.facingLeft;
                                break;
                            default:
                                this.posX += this.facingLeft ? 6 : -6;
                                this.posY += this.stateTick % 2 == 0 ? -4 : 4;
                                break;
                        }
                        break;
                    case 7:
                    case 8:
                        this.offsetY = this.stateTick * 5;
                        switch (this.stateTick) {
                            case 0:
                            case 1:
                                this.layerFrame1 = 21;
                                break;
                            case 2:
                            case 3:
                                this.layerFrame1 = 22;
                                break;
                            case 4:
                            case 5:
                                this.layerFrame1 = 23;
                                break;
                            case 6:
                            case 7:
                                this.layerFrame1 = 24;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 18:
                    case 19:
                    case 20:
                        break;
                    default:
                        // Default knock-up: during the early range posX moves 2 px per tick
                        // (toward lower x when facingLeft) and posY drops by 5 each tick. After
                        // that, posY grows by 10 per tick.
                        if (DialogScreen.isBetween(0, 3, this.stateTick)) {
                            this.posX += this.facingLeft ? -2 : 2;
                            this.posY -= 5;
                        } else {
                            this.posY += 10;
                        }
                        break;
                }
                break;
            case 16:
                switch (this.kind) {
                    case 11:
                        // Kind 11 in state 16 alternates every two ticks through stateTick / 2,
                        // while states 18 and 19 alternate every tick. layerFrame3 is added on
                        // ticks 8, 9, 12 and 13.
                        this.offsetY = this.stateTick / 2 % 2 == 1 ? 1 : 0;
                        this.layerFrame1 = this.stateTick / 2 % 2 == 1 ? 21 : 22;
                        switch (this.stateTick) {
                            default:
                                break;
                            case 6:
                            case 7:
                            case 10:
                            case 11:
                                this.layerFrame2 = 23;
                                break;
                            case 8:
                            case 9:
                            case 12:
                            case 13:
                                this.layerFrame2 = 23;
                                this.layerFrame3 = 26;
                                break;
                            case 14:
                            case 15:
                            case 18:
                            case 19:
                                this.layerFrame2 = 23;
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 18:
                switch (this.kind) {
                    case 11:
                        this.offsetY = this.stateTick % 2 == 1 ? 1 : 0;
                        this.layerFrame1 = this.stateTick % 2 == 1 ? 21 : 22;
                        switch (this.stateTick) {
                            case 6:
                            case 7:
                            case 10:
                            case 11:
                                this.layerFrame2 = 24;
                                break;
                            case 8:
                            case 9:
                            case 12:
                            case 13:
                                this.layerFrame2 = 24;
                                this.layerFrame3 = 26;
                                break;
                            case 14:
                            case 15:
                            case 18:
                            case 19:
                                this.layerFrame2 = 24;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 19:
                switch (this.kind) {
                    case 11:
                        this.offsetY = this.stateTick % 2 == 1 ? 1 : 0;
                        this.layerFrame1 = this.stateTick % 2 == 1 ? 21 : 22;
                        switch (this.stateTick) {
                            case 6:
                            case 7:
                            case 10:
                            case 11:
                                this.layerFrame2 = 25;
                                break;
                            case 8:
                            case 9:
                            case 12:
                            case 13:
                                this.layerFrame2 = 25;
                                this.layerFrame3 = 27;
                                break;
                            case 14:
                            case 15:
                            case 18:
                            case 19:
                                this.layerFrame2 = 25;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 20:
                // After tick 20 the body slides 2 px further each tick: offsetX is 4 at tick 21
                // and 22 at tick 30. layerFrame2 moves from 21 to 24, every two ticks from tick
                // 21. State 21 slides the other way.
                if (this.stateTick > 20) {
                    this.offsetX = 2 * (this.stateTick - 19);
                }
                if (DialogScreen.isBetween(21, 28, this.stateTick)) {
                    this.layerFrame2 = 21 + (this.stateTick - 21) / 2;
                }
                break;
            case 21:
                if (this.stateTick > 20) {
                    this.offsetX = -2 * (this.stateTick - 19);
                }
                if (DialogScreen.isBetween(21, 28, this.stateTick)) {
                    this.layerFrame2 = 21 + (this.stateTick - 21) / 2;
                }
                break;
            case 24:
            case 25:
                switch (this.kind) {
                    case 13:
                    case 14:
                        this.layerFrame1 = this.stateTick % 2 == 0 ? 21 : 22;
                        this.offsetY = this.stateTick % 2 == 1 ? -1 : 0;
                        break;
                    default:
                        break;
                }
                break;
            case 26:
                // Lunge for any kind: 34 px per tick during ticks 20 to 31, toward higher x when
                // facingLeft. updateMovement clamps state 26 to minX and maxX.
                if (DialogScreen.isBetween(20, 31, this.stateTick)) {
                    this.layerFrame1 = this.stateTick % 2 == 0 ? 21 : 22;
                    this.posX += this.facingLeft ? 34 : -34;
                }
                break;
            case 27:
                // Cycles through layers 21, 22, 23 and 24, one per tick, repeating every four
                // ticks.
                this.layerFrame1 = (this.stateTick % 4) + 21;
                break;
            case 28:
                switch (this.kind) {
                    case 11:
                        // Kind 11 in state 28 adds layer 23 on ticks 12 and 13, and layer 24 on
                        // ticks 14 and 15.
                        this.offsetY = this.stateTick / 2 % 2 == 1 ? 1 : 0;
                        this.layerFrame1 = this.stateTick / 2 % 2 == 1 ? 21 : 22;
                        switch (this.stateTick) {
                            default:
                                break;
                            case 12:
                            case 13:
                                this.layerFrame2 = 23;
                                break;
                            case 14:
                            case 15:
                                this.layerFrame2 = 24;
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
        // Runs after the state switch, so kind 20's layerFrame1 always follows this two-tick
        // alternation, replacing any value a state case set.
        switch (this.kind) {
            case 20:
                this.layerFrame1 = this.stateTick / 2 % 2 == 0 ? 21 : 22;
                break;
            default:
                break;
        }
    }

    /**
     * Moves bounds to follow the actor. Kinds 1 to 9 keep the size from the constructor and move
     * it relative to posX and posY. Kinds 13, 14, 17 and 20 move it relative to screenX and
     * screenY, and kinds 18 and 19 also reset the size. Any other kind leaves bounds unchanged.
     */
    protected final void updateSpriteRect() {
        switch (this.kind) {
            case 1:
            case 2:
            case 3:
                this.bounds.setPosition(this.posX - 10, this.posY - 40);
                return;
            case 4:
                this.bounds.setPosition(this.posX - 5, this.posY - 28);
                break;
            case 5:
                this.bounds.setPosition(this.posX - 10, this.posY - 30);
                return;
            case 6:
            case 9:
                this.bounds.setPosition(this.posX - 10, this.posY - 40);
                return;
            case 7:
                this.bounds.setPosition(this.posX - 12, this.posY - 13);
                return;
            case 8:
                this.bounds.setPosition(this.posX - 11, this.posY - 19);
                return;
            case 13:
            case 14:
            case 17:
            case 20:
                this.bounds.setPosition(this.screenX - 16, this.screenY - 28);
                return;
            default:
                return;
            case 18:
                // Kind 18's box depends on the current frame. Frames 4, 7 and 10 to 13 give 30 by
                // 70 from posX - 15, frames 5 and 6 give 70 by 70, and frame 8 gives 80 by 65. The
                // wide boxes start at posX when facingLeft and at posX - 70 otherwise. Other
                // frames keep the last box.
                switch (this.frame) {
                    case 4:
                    case 7:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        this.bounds.setBounds(this.posX - 15, this.posY - 70, 30, 70);
                        return;
                    case 5:
                    case 6:
                        this.bounds.setBounds(this.posX + (this.facingLeft ? 0 : -70), this.posY - 70, 70, 70);
                        return;
                    case 8:
                        this.bounds.setBounds(this.posX + (this.facingLeft ? 0 : -70), this.posY - 65, 80, 65);
                        return;
                    default:
                        return;
                }
            case 19:
                this.bounds.setBounds(this.screenX - 18, this.screenY - 28, 37, 28);
                return;
        }
    }

    /**
     * Full per-tick step for actors driven without walking: state transitions, sprite choice and
     * tick advance, screen position and box, then overlays. The flash countdown runs last, so
     * while flashTicks is positive it overrides any blink value set by updateLayers.
     */
    protected final void update() {
        updateState();
        updateFrame();
        updateScreenPos();
        updateLayers();
        if (this.flashTicks > 0) {
            // Example: flashTicks 4 gives blink true, false, true, false over the next four calls,
            // ending visible.
            this.flashTicks--;
            this.blink = this.flashTicks % 2 != 0;
        }
    }

    /**
     * Per-tick step for walking actors. It works like update, but moves posX between updateFrame
     * and updateLayers and does not call updateScreenPos, so screen coordinates and bounds are not
     * refreshed here.
     */
    protected final void updateMovement() {
        updateState();
        updateFrame();
        // Inactive actors (states 3 and 5) skip movement entirely, and states 1, 3, 14 and 17 also
        // stand still.
        if (this.active) {
            switch (this.state) {
                case 1:
                case 3:
                case 14:
                case 17:
                    break;
                case 26:
                    // State 26 moves in updateLayers; here it is only clamped to the patrol range.
                    this.posX = DialogScreen.clampValue(this.minX, this.maxX, this.posX);
                    break;
                default:
                    // Mode 3 actors never walk. Every other mode derives moveDir from facingLeft
                    // on each call.
                    switch (this.mode) {
                        case 3:
                            break;
                        default:
                            if (this.facingLeft) {
                                this.moveDir = 4;
                            } else {
                                this.moveDir = 1;
                            }
                            switch (this.moveDir) {
                                case 1:
                                    switch (this.state) {
                                        case 2:
                                            // State 2 walks 3 px per tick and state 6 walks 2 px.
                                            // Other states reaching here do not move but still go
                                            // through the range checks.
                                            this.posX -= 3;
                                            break;
                                        case 6:
                                            switch (this.kind) {
                                                case 4:
                                                    // Kind 4 hops. stateTick has already been
                                                    // incremented, and both conditions hold only on
                                                    // ticks 4 and 6 of every eight: tick 4 gives 4/2 % 4
                                                    // = 2 and 3/2 % 4 = 1, and tick 6 gives 3 and 2. So
                                                    // it moves 6 px twice per cycle.
                                                    if (this.stateTick / 2 % 4 == 2 && (this.stateTick - 1) / 2 % 4 == 1) {
                                                        this.posX -= 6;
                                                    }
                                                    if (this.stateTick / 2 % 4 == 3 && (this.stateTick - 1) / 2 % 4 == 2) {
                                                        this.posX -= 6;
                                                    }
                                                    break;
                                                default:
                                                    this.posX -= 2;
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // Passing minX clamps posX to it and turns the actor around,
                                    // so the next call walks toward higher x.
                                    if (this.posX < this.minX) {
                                        this.facingLeft = true;
                                        this.posX = this.minX;
                                        this.moveDir = 4;
                                        break;
                                    }
                                    break;
                                case 4:
                                    switch (this.state) {
                                        case 2:
                                            this.posX += 3;
                                            break;
                                        case 6:
                                            switch (this.kind) {
                                                case 4:
                                                    if (this.stateTick / 2 % 4 == 2 && (this.stateTick - 1) / 2 % 4 == 1) {
                                                        this.posX += 6;
                                                    }
                                                    if (this.stateTick / 2 % 4 == 3 && (this.stateTick - 1) / 2 % 4 == 2) {
                                                        this.posX += 6;
                                                    }
                                                    break;
                                                default:
                                                    this.posX += 2;
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // Passing maxX clamps posX to it and turns the actor around,
                                    // so the next call walks toward lower x.
                                    if (this.posX > this.maxX) {
                                        this.facingLeft = false;
                                        this.posX = this.maxX;
                                        this.moveDir = 1;
                                        break;
                                    }
                                    break;
                            }
                            // Runs after either branch. If posX is still above maxX after a move
                            // toward lower x, it is clamped to maxX and facingLeft is toggled.
                            // After the other branch posX is at most maxX, so this check does
                            // nothing.
                            if (this.posX > this.maxX) {
                                this.posX = this.maxX;
                                this.facingLeft = !this.facingLeft;
                                break;
                            }
                            break;
                    }
                    break;
            }
        }
        // Overlays run after movement, so scripted position changes in updateLayers add to this
        // tick's walk.
        updateLayers();
    }

    /**
     * Draws up to two extra sprites. It first refreshes screenX, screenY and bounds through
     * updateScreenPos, so the extras use the current position even after updateMovement. The
     * second extra is drawn only when the first one is.
     */
    private void drawExtras() {
        if (this.extraFrame <= 0) {
            return;
        }
        updateScreenPos();
        SpriteCache.sprites[SpriteCache.acquireSlot(this.extraFrame)].drawFrame(this.facingLeft, this.screenX + this.extraOffsetX, (this.screenY + this.offsetY) + this.extraOffsetY - DialogScreen.cameraShift, this.extraLayerFrame);
        if (this.secondExtraFrame <= 0) {
            return;
        }
        SpriteCache.sprites[SpriteCache.acquireSlot(this.secondExtraFrame)].drawFrame(this.facingLeft, this.screenX + this.secondOffsetX, (this.screenY + this.offsetY) + this.secondOffsetY - DialogScreen.cameraShift, this.secondLayerFrame);
    }

    /**
     * Draws the body, overlays, extras and effect from the fields the update methods left. No part
     * of the body is drawn while frame is 0 or less, but extras and the effect are still drawn.
     */
    protected final void draw(int offset) {
        if (this.frame > 0) {
            if (!this.blink) {
                // Normal path: base layer 25 first, then layerFrame1, layerFrame4, layerFrame2 and
                // layerFrame3, each only when positive. This fixed order does not follow the field
                // numbering.
                SpriteCache.sprites[SpriteCache.acquireSlot(this.frame)].drawFrame(!this.facingLeft, this.screenX + this.offsetX, (this.screenY + this.offsetY) - DialogScreen.cameraShift, 25);
                if (this.layerFrame1 > 0) {
                    SpriteCache.sprites[SpriteCache.acquireSlot(this.frame)].drawFrame(!this.facingLeft, this.screenX + this.offsetX, (this.screenY + this.offsetY) - DialogScreen.cameraShift, this.layerFrame1);
                }
                if (this.layerFrame4 > 0) {
                    SpriteCache.sprites[SpriteCache.acquireSlot(this.frame)].drawFrame(!this.facingLeft, this.screenX + this.offsetX, (this.screenY + this.offsetY) - DialogScreen.cameraShift, this.layerFrame4);
                }
                if (this.layerFrame2 > 0) {
                    SpriteCache.sprites[SpriteCache.acquireSlot(this.frame)].drawFrame(!this.facingLeft, this.screenX + this.offsetX, (this.screenY + this.offsetY) - DialogScreen.cameraShift, this.layerFrame2);
                }
                if (this.layerFrame3 > 0) {
                    SpriteCache.sprites[SpriteCache.acquireSlot(this.frame)].drawFrame(!this.facingLeft, this.screenX + this.offsetX, (this.screenY + this.offsetY) - DialogScreen.cameraShift, this.layerFrame3);
                }
            } else {
                // Blink path: the same calls with an extra argument 4, plus a layer -1 call after
                // layerFrame1.
                SpriteCache.sprites[SpriteCache.acquireSlot(this.frame)].drawFrame(!this.facingLeft, this.screenX + this.offsetX, (this.screenY + this.offsetY) - DialogScreen.cameraShift, 25, 4);
                if (this.layerFrame1 > 0) {
                    SpriteCache.sprites[SpriteCache.acquireSlot(this.frame)].drawFrame(!this.facingLeft, this.screenX + this.offsetX, (this.screenY + this.offsetY) - DialogScreen.cameraShift, this.layerFrame1, 4);
                }
                SpriteCache.sprites[SpriteCache.acquireSlot(this.frame)].drawFrame(!this.facingLeft, this.screenX + this.offsetX, (this.screenY + this.offsetY) - DialogScreen.cameraShift, -1, 4);
                if (this.layerFrame4 > 0) {
                    SpriteCache.sprites[SpriteCache.acquireSlot(this.frame)].drawFrame(!this.facingLeft, this.screenX + this.offsetX, (this.screenY + this.offsetY) - DialogScreen.cameraShift, this.layerFrame4, 4);
                }
                if (this.layerFrame2 > 0) {
                    SpriteCache.sprites[SpriteCache.acquireSlot(this.frame)].drawFrame(!this.facingLeft, this.screenX + this.offsetX, (this.screenY + this.offsetY) - DialogScreen.cameraShift, this.layerFrame2, 4);
                }
                if (this.layerFrame3 > 0) {
                    SpriteCache.sprites[SpriteCache.acquireSlot(this.frame)].drawFrame(!this.facingLeft, this.screenX + this.offsetX, (this.screenY + this.offsetY) - DialogScreen.cameraShift, this.layerFrame3, 4);
                }
            }
        }
        drawExtras();
        if (this.effect != null) {
            this.effect.draw();
        }
    }

    /**
     * Variant of draw in which layerFrame1 is drawn before the body. The body uses the sprite's
     * plain draw call when not blinking, and the layer -1 call with argument 4 when blinking. The
     * overlays carry no extra argument.
     */
    protected final void drawPlain() {
        if (this.frame > 0) {
            if (this.layerFrame1 > 0) {
                SpriteCache.sprites[SpriteCache.acquireSlot(this.frame)].drawFrame(!this.facingLeft, this.screenX + this.offsetX, (this.screenY + this.offsetY) - DialogScreen.cameraShift, this.layerFrame1);
            }
            if (!this.blink) {
                SpriteCache.sprites[SpriteCache.acquireSlot(this.frame)].draw(!this.facingLeft, this.screenX + this.offsetX, (this.screenY + this.offsetY) - DialogScreen.cameraShift);
            } else {
                SpriteCache.sprites[SpriteCache.acquireSlot(this.frame)].drawFrame(!this.facingLeft, this.screenX + this.offsetX, (this.screenY + this.offsetY) - DialogScreen.cameraShift, -1, 4);
            }
            if (this.layerFrame4 > 0) {
                SpriteCache.sprites[SpriteCache.acquireSlot(this.frame)].drawFrame(!this.facingLeft, this.screenX + this.offsetX, (this.screenY + this.offsetY) - DialogScreen.cameraShift, this.layerFrame4);
            }
            if (this.layerFrame2 > 0) {
                SpriteCache.sprites[SpriteCache.acquireSlot(this.frame)].drawFrame(!this.facingLeft, this.screenX + this.offsetX, (this.screenY + this.offsetY) - DialogScreen.cameraShift, this.layerFrame2);
            }
            if (this.layerFrame3 > 0) {
                SpriteCache.sprites[SpriteCache.acquireSlot(this.frame)].drawFrame(!this.facingLeft, this.screenX + this.offsetX, (this.screenY + this.offsetY) - DialogScreen.cameraShift, this.layerFrame3);
            }
        }
        drawExtras();
        if (this.effect != null) {
            this.effect.draw();
        }
    }
}
