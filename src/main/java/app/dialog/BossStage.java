package app.dialog;

import javax.microedition.lcdui.Image;

import unnamed.GameCanvas;
import unnamed.ImageBank;

public final class BossStage {
    private TileLayer2 hudLeft;
    private TileLayer2 hudRight;
    private Sprite2 player;
    private int showLevelToast;
    private int lives;
    private Actor[] enemies;
    private int shiftX;
    private int hpFrame = 0;
    private int damage = 0;
    private boolean failed;
    private boolean introducing = false;
    private int frameCounter = 0;
    private int adjustBossX;
    private int adjustBossY;
    private boolean fading = false;
    private int bossState;
    private int introFrame;
    private int skillId = 0;
    private int dialogX = -75;
    private int dialogY = -35;
    private int hintOffset;
    private int shiftY;

    public BossStage(int mode) {
        showLevelToast = 1;
    }

    protected final void update() {
        if (this.fading) {
            GameScreen.soundEnabled = false;
        } else {
            GameScreen.soundEnabled = true;
        }
        if (!GameScreen.exitPrompt) {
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
                        case 23: // 2.6
                            this.player = new Sprite2(1, 64, 150);
                            this.player.setState(18);
                            this.player.facingRight = true;

                            DialogScreen.bannerViewport.setBounds(0, 0, 128, 160);
                            DialogScreen.setScroll(0, 128);
                            GameScreen.loadProgressTarget = 3;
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
                            this.hudLeft = new TileLayer2(0, 43, -1, 0);
                            this.hudRight = new TileLayer2(0, 44, -1, 0);
                            GameScreen.loadProgressTarget = 5;
                            this.enemies = new Actor[2];
                            this.enemies[0] = new Actor(11, 0, 70, 1);
                            this.enemies[0].setBounds(0, 240);
                            this.enemies[0].facingLeft = false;
                            this.enemies[0].setState(17);
                            this.enemies[1] = new Actor(12, 64, 140, 0);
                            this.enemies[1].setBounds(0, 240);
                            this.enemies[1].facingLeft = true;
                            this.lives = 3;
                            this.player.health = 10;
                            GameScreen.loadProgressTarget = 6;
                            if (this.fading) {
                                this.enemies[0] = null;
                                this.enemies[1] = null;
                            }
                            GameScreen.loadProgressTarget = 7;
                            this.setPhase(1);
                            GameScreen.loadProgressTarget = 8;
                            break;
                        default:
                            break;
                    }

                    if (GameScreen.loadProgressTarget >= 6) {
                        GameScreen.exitPrompt = true;
                    }
                    return;
            }
        }

        if (GameScreen.loadProgress >= 60) {
            if (this.fading) {
                this.hpFrame++;
            } else if (!GameScreen.gameOverQuit) {
                if (this.introducing) {
                    if (this.hpFrame == 11) {
                        switch (GameScreen.currentScreen) {
                            case 23: // 2.6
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

                    if (this.hpFrame == 34) {
                        this.introducing = false;
                    }

                    this.hpFrame++;
                } else if (!DialogScreen.blocking) {
                    if (this.failed) {
                        this.hpFrame++;
                    } else {
                        if (this.enemies[0] != null) {
                            if (this.enemies[0].effect != null) {
                                this.enemies[0].effect.step();
                                if (Rect.intersects(this.enemies[0].effect.bounds, this.player.hitBox)) {
                                    this.player.invulnerable = true;
                                    this.player.health--;
                                    this.enemies[0].effect = null;
                                }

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
                            this.enemies[1].blink = false;
                            this.damage = 0;
                            this.enemies[1].updateMovement();
                            this.enemies[1].updateScreenPos();
                            switch (this.enemies[1].state) {
                                case 20:
                                case 21:
                                    if (this.enemies[1].stateTick > 20) {
                                        this.damage = (this.enemies[1].stateTick - 6) / 2 % 2 == 0 ? 2 : 0;
                                    }
                                    break;
                                case 22:
                                    if (this.enemies[1].frame == 224) {
                                        this.damage = 2;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        // no fresh key this frame: fall back to the held direction keys
                        if ((DialogScreen.moveKey = GameCanvas.keyDown) == 268435455) {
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

                        this.player.applyMotion();
                        this.player.updateScreen();
                        this.player.updateImage();
                        this.player.screenY += this.damage;
                        this.player.tick++;
                        if (this.player.projectile != null) {
                            this.player.projectile.step();
                            if (this.player.projectile.screenY < 0) {
                                this.player.projectile = null;
                            }
                        }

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
                                case 23:
                                    if (this.player.projectile != null
                                            && DialogScreen.isBetween(49, 89, this.player.projectile.screenX)
                                            && DialogScreen.isBetween(this.enemies[1].posY - 70,
                                            this.enemies[1].posY - 40, this.player.projectile.screenY)
                                            && this.player.projectile.alive) {
                                        this.enemies[1].blink = true;
                                        this.enemies[1].pauseTicks--;
                                        this.player.projectile.alive = false;
                                    }
                                    break;
                                default:
                                    break;
                            }

                            if (this.enemies[1].pauseTicks <= 0) {
                                this.enemies[0] = null;
                                this.enemies[1] = null;
                                this.setPhase(2);
                                this.hpFrame = 0;
                            }
                        }

                        this.hudLeft.offsetX = 0;
                        this.hudLeft.offsetY = this.damage;
                        this.hudRight.offsetX = 0;
                        this.hudRight.offsetY = 0;
                        this.hpFrame++;
                        if (this.player.health <= 0) {
                            if (this.player.health <= 0) {
                                this.lives--;
                            }
                            if (this.lives >= 0) {
                                this.introducing = true;
                                this.hpFrame = 0;
                                return;
                            }
                            this.failed = true;
                            this.hpFrame = 0;
                        }
                    }
                }
            }
        }
    }

    protected final void render() {
        if (this.fading && this.bossState == 2) {
            if (DialogScreen.isBetween(84, 85, this.hpFrame)) {
                focusOn(101, 205, 300);
            }
            if (DialogScreen.isBetween(86, 87, this.hpFrame)) {
                focusOn(101, 205, 260);
            }
            if (DialogScreen.isBetween(88, 89, this.hpFrame)) {
                focusOn(101, 205, 140);
            }
            if (DialogScreen.isBetween(90, 91, this.hpFrame)) {
                focusOn(101, 205, 48);
            }
            if (DialogScreen.isBetween(92, 93, this.hpFrame)) {
                focusOn(101, 205, 24);
            }
            if (DialogScreen.isBetween(94, 108, this.hpFrame)) {
                focusOn(101, 205, 48);
            }
            if (DialogScreen.isBetween(109, 110, this.hpFrame)) {
                focusOn(101, 205, 24);
            }
            if (this.hpFrame > 110) {
                focusOn(101, 205, 0);
            }
        }
        this.hudRight.draw();
        if (this.fading && this.bossState == 1) {
            if ((!GameScreen.gameOverQuit || GameScreen.memoryTestState != 1) && this.fading && this.bossState == 1) {
                script: {
                    switch (this.introFrame) {
                        case 1:
                            if (this.enemies[0].posX < 15) {
                                this.enemies[0].posX += 6;
                                break;
                            }
                            this.enemies[0].posX = 15;
                            this.introFrame++;
                            break;
                        case 2:
                            break;
                        case 3:
                            if (DialogScreen.dialogDone) {
                                DialogScreen.showDialog("Mi h\u00e3y ch\u1ecbu tr\u00f3i \u0111i!", 10, 275,
                                        DialogScreen.heroPortrait);
                                this.introFrame++;
                            }
                            break script;
                        case 4:
                            if (DialogScreen.dialogDone) {
                                DialogScreen.showDialog(
                                        "Ha ha ha ha! Xem b\u1ecdn mi l\u00e0m th\u1ebf n\u00e0o \u0111\u1ec3 \u0111\u00e1nh b\u1ea1i ta!",
                                        10, 275, DialogScreen.villainPortrait);
                                this.introFrame++;
                            }
                            break script;
                        case 5:
                            if (DialogScreen.dialogDone) {
                                DialogScreen.showDialog("B\u00e1nh thu\u1ea7n ch\u1ee7ng!", 10, 275,
                                        DialogScreen.villainPortrait);
                                this.introFrame++;
                            }
                            break script;
                        case 6:
                            if (DialogScreen.dialogDone) {
                                this.introFrame++;
                            }
                            break script;
                        case 7:
                            if (this.enemies[0].state != 28) {
                                this.enemies[0].setState(28);
                            }
                            if (this.enemies[0].state == 28 && this.enemies[0].stateTick > 16) {
                                this.enemies[0].setState(17);
                                this.enemies[1].setState(1);
                                DialogScreen.showDialog(
                                        "Ch\u00fang ta s\u1eed d\u1ee5ng m\u00e1y thu nh\u1ecf t\u1ebf b\u00e0o \u0111\u1ec3 \u0111\u1ed1i ph\u00f3 v\u1edbi h\u1eafn!",
                                        10, 275, DialogScreen.heroPortrait);
                                this.introFrame++;
                            }
                            break script;
                        case 8:
                            if (DialogScreen.dialogDone) {
                                this.introFrame++;
                                this.player.setState(29);
                            }
                            break script;
                        case 9:
                            if (this.player.state == 29 && this.player.tick == 10) {
                                DialogScreen.effectActive = true;
                                this.hintOffset = 5;
                                this.shiftY = 12;
                            }
                            if (this.player.state == 29 && this.player.tick > 40) {
                                this.player.setState(18);
                                DialogScreen.effectActive = false;
                                this.fading = false;
                                this.hpFrame = 0;
                            }
                            break script;
                        default:
                            break script;
                    }
                    // the tank rolls in until it reaches its place
                    if (this.enemies[1].posY > 140) {
                        this.enemies[1].posY -= 6;
                    } else {
                        this.introFrame++;
                        DialogScreen.showDialog("Kh\u00f4ng ng\u1edd b\u1ecdn mi l\u1ea1i \u0111\u1ebfn \u0111\u00e2y.", 10, 275,
                                DialogScreen.villainPortrait);
                    }
                }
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
        for (int i = 0; i < this.enemies.length && !this.fading; i++) {
            if (this.enemies[i] != null) {
                this.enemies[i].drawPlain();
            }
        }
        this.hudLeft.draw();
        if (this.enemies[1] != null && !this.fading) {
            switch (this.enemies[1].state) {
                case 22:
                    if (this.enemies[1].stateTick > 23) {
                        this.hudLeft.drawLayer(21);
                    }
                    if (DialogScreen.isBetween(23, 31, this.enemies[1].stateTick)) {
                        this.hudLeft.drawLayer(21 + (this.enemies[1].stateTick - 21) / 2);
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
        if (!this.fading || this.bossState != 2) {
            this.player.paint();
        }

        if ((!GameScreen.gameOverQuit || GameScreen.memoryTestState != 1) && this.fading && this.bossState >= 2) {
            if (this.hpFrame > 114) {
                switch (this.introFrame) {
                    case 0:
                        DialogScreen.enemyBank.release();
                        DialogScreen.showDialog("May qu\u00e1! Cu\u1ed1i c\u00f9ng c\u0169ng t\u00ecm th\u1ea5y t\u00fai th\u1ea7n k\u00ec r\u1ed3i!",
                                10, 275, DialogScreen.heroPortrait);
                        this.introFrame++;
                        break;
                    case 1:
                        if (DialogScreen.dialogDone) {
                            DialogScreen.showDialog("Anh \u01a1i, may qu\u00e1! C\u1ea3nh s\u00e1t \u0111\u00e3 b\u1eaft \u0111\u01b0\u1ee3c t\u00ean "
                                    + "\u0111\u1ea7u x\u1ecf r\u1ed3i.", 10, 275, DialogScreen.sisterPortrait);
                            this.introFrame++;
                        }
                        break;
                    case 2:
                        if (DialogScreen.dialogDone) {
                            DialogScreen.showDialog("Dorami, c\u1ea3m \u01a1n em nh\u00e9. V\u1ec1 th\u00f4i m\u1ecdi ng\u01b0\u1eddi!", 10, 275,
                                    DialogScreen.heroPortrait);
                            this.introFrame++;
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

            if (this.hpFrame < 16) {
                this.skillId = 232;
            }

            int effectB = 0;
            int partFrame = 0;
            int effectD = 0;
            int partX = 0;
            int partY = 0;
            int effectC = 0;
            int effectA = 0;
            int showBossPanel = 1;
            if (DialogScreen.isBetween(16, 23, this.hpFrame)) {
                this.skillId = 179;
            }

            if (DialogScreen.isBetween(24, 51, this.hpFrame)) {
                this.skillId = (this.hpFrame - 24) % 2 == 0 ? 178 : 179;
            }

            if (this.hpFrame > 8) {
                showBossPanel = 0;
            }

            switch (this.hpFrame) {
                case 2:
                case 3:
                    effectB = 21;
                    break;
                case 4:
                case 5:
                    effectB = 21;
                    effectD = 4;
                    break;
                case 6:
                case 7:
                    effectD = 5;
                    break;
                case 8:
                case 9:
                    effectB = 22;
                    break;
                case 10:
                case 11:
                    effectB = 23;
                    break;
                case 12:
                case 13:
                    effectB = 23;
                    effectD = 5;
                    break;
                case 14:
                case 15:
                    effectB = 23;
                    effectD = 4;
                    break;
                case 16:
                case 17:
                    effectC = 118;
                    effectA = 149;
                    break;
                case 18:
                case 19:
                    effectC = 118;
                    effectA = 149;
                    effectD = 5;
                    break;
                case 20:
                case 21:
                    effectC = 118;
                    effectA = 177;
                    break;
                case 22:
                case 23:
                    effectC = 118;
                    effectA = 219;
                    break;
                default:
                    if (this.hpFrame <= 51) {
                        effectA = 219 - ((this.hpFrame - 24) % 2 == 0 ? 0 : 4);
                        effectC = 118 - 4 * (this.hpFrame - 24);
                    }
                    if (DialogScreen.isBetween(52, 87, this.hpFrame)) {
                        effectA = 219;
                        effectC = 128 - 1 * (this.hpFrame - 52);
                    }
                    if (DialogScreen.isBetween(88, 107, this.hpFrame)) {
                        effectA = 219;
                        effectC = 78;
                    }
                    if (this.hpFrame > 107) {
                        effectA = 219;
                        effectC = 93;
                    }
                    break;
            }

            int effectFrame;
            int effectX;
            int effectY;
            switch (this.hpFrame) {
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
                    effectFrame = this.hpFrame % 2 == 0 ? 21 : 22;
                    break;
            }

            switch (this.hpFrame) {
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

            if (DialogScreen.isBetween(0, 15, this.hpFrame)) {
                if (showBossPanel != 0) {
                    if (effectD > 0) {
                        SpriteCache.sprites[SpriteCache.acquireSlot(this.skillId)].drawWithEffect(true, 64, 209
                                + this.dialogX, -1, effectD);
                    } else {
                        SpriteCache.sprites[SpriteCache.acquireSlot(this.skillId)].draw(true, 64, 209 + this.dialogX);
                    }
                }

                if (effectB > 0) {
                    if (effectD > 0) {
                        SpriteCache.sprites[SpriteCache.acquireSlot(this.skillId)].drawWithEffect(true, 64, 209 + this.dialogX, effectB, effectD);
                    } else {
                        SpriteCache.sprites[SpriteCache.acquireSlot(this.skillId)].drawModule(true, 64, 209 + this.dialogX, effectB);
                    }
                }
            }

            if (DialogScreen.isBetween(16, 51, this.hpFrame)) {
                if (effectD > 0) {
                    SpriteCache.sprites[SpriteCache.acquireSlot(this.skillId)]
                            .drawWithEffect(true, effectC + this.dialogY, effectA + this.dialogX, -1, effectD);
                } else {
                    SpriteCache.sprites[SpriteCache.acquireSlot(this.skillId)].draw(true, effectC + this.dialogY, effectA + this.dialogX);
                }
            }

            if (DialogScreen.isBetween(2, 25, this.hpFrame)) {
                if (this.hpFrame / 2 % 2 == 1) {
                    SpriteCache.sprites[SpriteCache.acquireSlot(233)].drawModule(true, effectX + this.dialogY, effectY + this.dialogX, -1);
                    if (effectFrame > 0) {
                        SpriteCache.sprites[SpriteCache.acquireSlot(233)].drawModule(true, effectX + this.dialogY, effectY + this.dialogX, effectFrame);
                    }
                } else {
                    SpriteCache.sprites[SpriteCache.acquireSlot(234)].drawModule(true, partX + this.dialogY, partY + this.dialogX, -1);
                    if (partFrame > 0) {
                        SpriteCache.sprites[SpriteCache.acquireSlot(234)].drawModule(true, partX + this.dialogY, partY + this.dialogX, partFrame);
                    }
                }
            }

            if (this.hpFrame > 25) {
                SpriteCache.sprites[SpriteCache.acquireSlot(236)].drawModule(true, 101 + this.dialogY, 221 + this.dialogX, -1);
                SpriteCache.sprites[SpriteCache.acquireSlot(236)].drawModule(true, 101 + this.dialogY, 221 + this.dialogX,
                        this.hpFrame / 2 % 2 == 1 ? 21 : 22);
            }

            DialogScreen.isBetween(52, 87, this.hpFrame);
            if (this.hpFrame >= 52) {
                DialogScreen.isBetween(56, 67, this.hpFrame);
            }
        }
        if (!DialogScreen.dialogDone && this.fading) {
            switch (this.bossState) {
                case 1:
                    DialogScreen.drawDialog(DialogScreen.dialogText, 1670146, this.hpFrame);
                    break;
                default:
                    break;
            }
        }
        DialogScreen.updateFade();
        int showLife = this.shiftY;

        DialogScreen.showNumberHint(showLife, 120);
        if (!this.fading) {
            DialogScreen.drawRankBar(this.lives, this.player.health);
        }

        if (this.fading && this.bossState == 2) {
            if (DialogScreen.isBetween(84, 85, this.hpFrame)) {
                drawFrame(DialogScreen.unitBank.unitId(42), this.adjustBossX, this.adjustBossY);
            }

            if (DialogScreen.isBetween(86, 87, this.hpFrame)) {
                drawFrame(DialogScreen.unitBank.unitId(41), this.adjustBossX, this.adjustBossY);
            }

            if (DialogScreen.isBetween(88, 89, this.hpFrame)) {
                drawFrame(DialogScreen.unitBank.unitId(40), this.adjustBossX, this.adjustBossY);
            }

            if (DialogScreen.isBetween(90, 91, this.hpFrame)) {
                drawFrame(DialogScreen.unitBank.unitId(39), this.adjustBossX, this.adjustBossY);
            }

            if (DialogScreen.isBetween(92, 93, this.hpFrame)) {
                drawFrame(DialogScreen.unitBank.unitId(43), this.adjustBossX, this.adjustBossY);
            }

            if (DialogScreen.isBetween(94, 108, this.hpFrame)) {
                drawFrame(DialogScreen.unitBank.unitId(39), this.adjustBossX, this.adjustBossY);
            }

            if (DialogScreen.isBetween(109, 110, this.hpFrame)) {
                drawFrame(DialogScreen.unitBank.unitId(43), this.adjustBossX, this.adjustBossY);
            }
        }

        if (this.introducing) {
            DialogScreen.drawLifeHud(this.lives, this.hpFrame, 44, 80);
        }

        if (this.failed) {
            DialogScreen.showLose(this.hpFrame);
        }

        if (this.bossState == 2 && !DialogScreen.dialogDone) {
            GameCanvas.graphics.setClip(0, 0, 128, 160);
            DialogScreen.drawDialog(DialogScreen.dialogText, 1670146, this.hpFrame);
        }

        DialogScreen.clearCounters();
    }

    protected final void advance() {
        this.hpFrame++;
    }

    // clears the screen and clips to a square of the given size around the boss
    private void focusOn(int x, int y, int variant) {
        GameCanvas.fillScreen(0);
        this.adjustBossX = 66;
        this.adjustBossY = 130;
        GameCanvas.graphics.setClip(101 - variant / 2 - 35, 130 - variant / 2, variant, variant);
    }

    // one copy of the image per quadrant around (x, y)
    private static void drawFrame(Image image, int x, int y) {
        GameCanvas.graphics.drawImage(image, x, y, 40);
        GameCanvas.drawImageTransformed(image, x, y, 36, 2);
        GameCanvas.drawImageTransformed(image, x, y, 20, 3);
        GameCanvas.drawImageTransformed(image, x, y, 24, 6);
        GameCanvas.graphics.setClip(0, 0, 128, 160);
    }

    private void setPhase(int phaseIdx) {
        this.bossState = phaseIdx;
        this.fading = true;
        switch (GameScreen.currentScreen) {
            case 23: // 2.6
                switch (this.bossState) {
                    case 1:
                        this.introFrame = 1;
                        this.enemies[0].posX = -20;
                        this.enemies[1].posY = 340;
                        this.enemies[1].setState(29);
                        return;
                    case 2:
                        this.introFrame = 0;
                        DialogScreen.loadScript("2.6");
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
                        this.introFrame = 1;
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
