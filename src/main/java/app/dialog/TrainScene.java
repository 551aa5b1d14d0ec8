/*
 * Runs one vertically scrolling stage, and most of its code serves a four-lane runner riding a
 * pair of stacked tile layers. enterStage builds the stage one step per call, advancing
 * GameScreen.loadProgressTarget until stageLoaded is set. After that, update or updateScene runs
 * each tick and paint draws the frame. Both tick methods share one order of early returns:
 * loading, load progress, pause menu, end screens, cutscene and respawn countdown. The head and
 * tail layers are positioned from DialogScreen.bannerViewport, so moving the viewport moves the
 * world. The shooting flag marks a scripted sequence: while it is set, paint drives dialogStep or
 * the ending, and update only advances frameTick and the falling target.
 */
package app.dialog;

import javax.microedition.lcdui.Graphics;

import unnamed.GameCanvas;
import unnamed.ImageBank;
import unnamed.Trig;

public final class TrainScene {
	/**
	 * Cloud positions for screen 220. paint moves them down and respawns each one above the screen
	 * once its y passes 210.
	 */
	private int cloudX1 = 100;
	private int cloudX2 = 200;
	private int cloudY1 = 30;
	private int cloudY2 = 100;

	/**
	 * Lane width in pixels. With 32 the left margin (128 - 4*32) / 2 is 0, so lane n centres at
	 * n*32 - 16: lane 1 is 16, lane 2 is 48 and lane 4 is 112.
	 */
	private int tileSize = 32;
	/**
	 * Counts layers that scrolled fully past the bottom edge in updateScene's leapfrog; resetRound
	 * sets it back to 0.
	 */
	private int passCount;
	/**
	 * Spare lives. enterStage sets 2 and updateLives spends one per death, so the third death (2
	 * to 1 to 0 to -1) sets gameOver.
	 */
	private int lives;
	/**
	 * Picks the target's sprite slot in drawTarget (slot 16 + pressStep); respawning the target
	 * sets it to 4.
	 */
	private int pressStep;
	/**
	 * head and tail are two copies of the same tile map kept stacked vertically, with tail.offsetY
	 * = head.offsetY - tail.height, so together they cover the screen while scrolling.
	 */
	private TileLayer2 head;

	private TileLayer2 tail;

	/**
	 * Overlay layer that drawCar repositions to whichever layer it decorates before drawing its
	 * animation frames.
	 */
	private TileLayer2 body;

	/**
	 * Leapfrog flags for updateScene: only a linked layer scrolls there, and paint draws head
	 * (with its car overlay) only while headLinked.
	 */
	private boolean headLinked = true;

	private boolean tailLinked = false;

	/**
	 * Shared animation and sequence clock. It wraps to 0 past 1000 and is reset at each phase
	 * change, so the cutscene and respawn windows count from 0.
	 */
	private int frameTick = 0;
	private Sprite2 player;

	/**
	 * Player's vertical position inside the layer being tested; tileAt uses it as the pixel row.
	 */
	private int overlap = 0;

	/**
	 * Current lane, clamped to 1..4 in update.
	 */
	private int lane;

	private int screenId;

	private Actor[] enemies;

	/**
	 * Pixels per tick that the world scrolls while the player is off the train; enterStage sets 4
	 * for screen 22.
	 */
	private int scroll;
	private int[] slotCharges = new int[] { 10, 10, 10 };

	private boolean paused;

	/**
	 * Ticks with nothing on screen before a new drop wave. updateScene recomputes it as 40 -
	 * (elapsedSeconds / 30) * 10, so it is 40 for the first 30 seconds, then 30, then 20.
	 */
	private int spawnDelay = 40;

	/**
	 * Five parallel slots for a falling chain of drops. Slot 0 leads and slots 1..4 trail it;
	 * dropActive marks the live ones.
	 */
	private int[] dropX = new int[5];

	private int[] dropY = new int[5];

	/**
	 * Projectiles fired from the drop positions; hitAngle holds each one's heading and hitActive
	 * marks the live ones.
	 */
	private int[] hitX = new int[5];

	private int[] hitY = new int[5];

	private boolean[] dropActive = new boolean[5];

	private boolean[] hitActive = new boolean[5];

	private int windAngle;
	private int idleTicks = 0;
	/**
	 * Number of drops and projectiles still inside fullViewport; a value of 0 lets idleTicks run
	 * toward the next wave.
	 */
	private int onScreenCount = 0;

	private int[] hitAngle = new int[5];

	/**
	 * Cutscene flag. setMode sets it; while it is true pausing is disallowed, updateScene returns
	 * early and paint runs the script chosen by mode.
	 */
	private boolean shooting = false;
	private boolean showPlayer = true;

	/**
	 * 1 runs the intro dialogue script and 2 runs the ending sequence in paint for screen 22.
	 */
	private int mode;

	/**
	 * Position in the intro dialogue script; each case in paint advances it once its dialog closes
	 * or its timer expires.
	 */
	private int dialogStep;

	private int[] waypoints;
	private Actor pendingSprite;
	/**
	 * Extra vertical offset applied to screen 220 while the up key is held: -4, otherwise 0.
	 */
	private int kick = 0;
	private Actor heldItem;
	private int gauge = 90;
	private boolean flag = false;
	/**
	 * Starts at 120 in enterStage and gains 15 each tick the player touches tile type 6 in the
	 * tail layer.
	 */
	private int scoreBonus = 0;
	/**
	 * Set when screen 22 scrolls to the end of its strip. After that the player moves by image
	 * motion instead of updateFixed, and tail tile checks are skipped.
	 */
	private boolean finished = false;
	private boolean stageCleared = false;
	/**
	 * The 40 by 40 obstacle that falls through the lanes. It is drawn by drawTarget and moved and
	 * re-placed in update.
	 */
	private Rect target;
	/**
	 * Starts true so the first playable tick places the target in a random lane.
	 */
	private boolean respawn = true;
	/**
	 * Added to the target's per-tick movement; entering player state 32 sets it to 6.
	 */
	private int recoil;
	private boolean holding = false;
	private int maxTicks = 16;

	private int stepCounter = 0;
	/**
	 * True while the player rides the train's swing cycle; update uses it to choose between
	 * scrolling down and lifting the world by dropSpeed.
	 */
	private boolean onTrain = false;
	/**
	 * Pairs of (x, y) values. Even indexes are x positions, turned into a lane by / 40, and odd
	 * indexes are y offsets inside a layer. For example (180, 60) gives lane 4 at y 60 and (137,
	 * 379) gives lane 3.
	 */
	private int[] platforms =  { 180, 60, 137, 379, 100, 859, 140, 1458, 102, 1938, 100, 2421 };

	/**
	 * Upward world speed while swinging: 12 during the swing cycle and 3 while state 33 is riding.
	 */
	private int dropSpeed = 12;

	/**
	 * Swing phase: 0 waits 10 ticks then lifts, 1 is the lift, and 2 waits 10 ticks after landing
	 * on a platform then leaves the train.
	 */
	private int swingState;

	private int stateTicks;
	/**
	 * Debounce for type 5 tiles. A hit sets 1, the end of update turns 1 into 2, and the next
	 * update turns 2 into 0, so this damage lands at most once every two ticks.
	 */
	private int collisionCount = 0;
	/**
	 * Set by updateLives after a death. The tick methods then count frameTick from 0, call
	 * resetRound at 11 and return control at 34.
	 */
	private boolean resetPending = false;
	private boolean gameOver = false;
	public TrainScene(int sceneId) {
		screenId = sceneId;
	}

	/**
	 * Loads the stage one step per call. From 0 it only moves to 2; from 2 it loads dialog images
	 * and moves to 4; after that screen 22 builds its layers, player and target in one call.
	 * stageLoaded is set only once the progress target reaches 6, so the tick methods keep calling
	 * this until then.
	 */
	private void enterStage() {
		switch (GameScreen.loadProgressTarget) {
		case 0:
			GameScreen.loadProgressTarget = 2;
			break;

		case 2:
			DialogScreen.loadImages();
			GameScreen.loadProgressTarget = 4;
			break;

		default:
			switch (GameScreen.currentScreen) {
			case 22:
				this.scroll = 4;

				// Image load failures are swallowed here and the stage goes on building without
				// those banks.
				try {
					(DialogScreen.extraBank = new ImageBank("map24", 69, 69)).load();
					(DialogScreen.enemyBank = new ImageBank("enemy", 280, 280)).load();
				} catch (Exception ex) {
				}

				GameScreen.loadProgressTarget = 4;
				this.finished = false;
				// A 5760-pixel-tall strip starting at y -5600 puts its bottom edge at 160, the
				// bottom of the 128 by 160 screen; the stage scrolls y up toward 0.
				DialogScreen.bannerViewport.setBounds(0, -5600, 128, 5760);
				this.head = new TileLayer2(0, 46, 12, 0);
				this.tail = new TileLayer2(0, 46, 12, 0);
				this.body = new TileLayer2(0, 47, -1, 0);
				this.head.offsetY = -2720;
				// Places tail directly above head. Keeping this relation is what lets the two
				// layers tile the screen.
				this.tail.offsetY = this.head.offsetY - this.tail.height;
				this.passCount = 0;
				this.lives = 2;
				GameScreen.loadProgressTarget = 5;
				this.target = new Rect(0, 190, 40, 40);
				// x works out to 0 + 48, the centre of lane 2, which matches lane = 2 set below.
				this.player = new Sprite2(3,
						((128 - (this.tileSize << 2)) / 2) + (this.tileSize * 3) / 2, 140);
				this.player.setState(33);
				GameScreen.loadProgressTarget = 6;
				this.onTrain = true;
				GameScreen.loadProgressTarget = 7;
				this.lane = 2;
				this.scoreBonus = 40 * 3;
				// Starts the intro script. setMode(1) sets shooting and hides the player until the
				// dialogue ends.
				this.setMode(1);
				GameScreen.loadProgressTarget = 8;
				DialogScreen.clearOverlay();
				break;

			default:
				break;
			}

			if (GameScreen.loadProgressTarget >= 6) {
				GameScreen.stageLoaded = true;
			}
			break;
		}
	}

	/**
	 * Converts pixel coordinates to 8-pixel cells and reads the layer's overlay map row by row.
	 * For example x 40, y 20 gives column 5, row 2, index 2 * overlayCols + 5. Callers pass the
	 * player x and the overlap row.
	 */
	private static int tileAt(TileLayer2 l, int x, int y) {
		int col = x / 8;
		int row = y / 8;
		if (l.overlayMap == null) {
			System.out.println(Long.toString(132L));
		}

		if (((row * l.overlayCols) + col) > l.overlayMap.length ||
			  (((row * l.overlayCols) + col)) < 0) {
			String message = "x:" + x + " y:" + y;
			System.out.println(message);
		}

		return l.overlayMap[(row * l.overlayCols) + col];
	}

	/**
	 * Draws the target only while its y is within 0..160. On screen 22, pressStep 1..3 cycles
	 * frames 21..24 on sprite 16 + pressStep; pressStep 4 draws sprite 20's base frame and then
	 * cycles overlay frames 21..23.
	 */
	private void drawTarget() {
		if (this.target != null &&
			   DialogScreen.isBetween(0, 160, this.target.y)) {
			switch (GameScreen.currentScreen) {
			case 22:
				switch (this.pressStep) {
				case 1:
				case 2:
				case 3:
					SpriteCache.sprites[SpriteCache.acquireSlot(17 + this.pressStep - 1)]
								.drawFrame(true, this.target.x, this.target.y, 21 + (frameTick % 4));
					break;

				case 4:
					SpriteCache.sprites[SpriteCache.acquireSlot(17 + this.pressStep - 1)]
								.drawFrame(true, this.target.x, this.target.y, -1);
					SpriteCache.sprites[SpriteCache.acquireSlot(17 + this.pressStep - 1)]
								.drawFrame(true, this.target.x, this.target.y, 21 + (frameTick % 3));
					break;
				}
				break;

			case 260:
				GameCanvas.graphics.drawImage(DialogScreen.enemyBank.getImage(270), this.target.x, this.target.y, 20);
				break;

			}
		}
	}

	/**
	 * Sets the sequence mode and sets shooting, so every call starts a scripted sequence. On
	 * screen 22, mode 1 resets the dialogue and hides the player, and mode 2 shows the player for
	 * the ending.
	 */
	private void setMode(int m) {
		this.mode = m;
		this.shooting = true;

		switch (GameScreen.currentScreen) {
		case 220:

			switch (mode) {
			case 1:
				this.dialogStep = 0;
				DialogScreen.clearOverlay();
				this.waypoints = new int[6];
				this.waypoints[0] = 58;
				this.waypoints[5] = 55;
				this.waypoints[2] = 80;
				this.waypoints[3] = 160;
				this.waypoints[4] = 181;
				this.waypoints[1] = 203;
				break;

			case 2:
				break;
			}
			break;

		case 22:
			switch (mode) {
			case 1:
				this.dialogStep = 0;
				DialogScreen.clearOverlay();
				this.showPlayer = false;
				break;

			case 2:

				this.showPlayer = true;
				break;
			}
			break;

		}
	}

	/**
	 * Draws a 4-pixel-wide ray from (cx, cy) by drawing four one-pixel lines shifted 0..3 pixels
	 * right, each with its own colour. The end point is the given length along the given angle,
	 * taken from Trig.cos and Trig.sin.
	 */
	private static void drawFlash(Graphics g, int cx, int cy, int length, int angle, boolean visible) {
		if (!visible) {
			return;
		}

		g.setColor(16736256);
		g.drawLine(cx, cy, cx + Trig.cos(angle, length), cy + Trig.sin(angle, length));
		g.setColor(16777215);
		g.drawLine(cx + 1, cy, 1 + cx + Trig.cos(angle, length), cy + Trig.sin(angle, length));
		g.setColor(16771849);
		g.drawLine(cx + 2, cy, 2 + cx + Trig.cos(angle, length), cy + Trig.sin(angle, length));
		g.setColor(16736256);
		g.drawLine(cx + 3, cy, 3 + cx + Trig.cos(angle, length), cy + Trig.sin(angle, length));
	}

	/**
	 * Runs at the end of each tick, so damage taken anywhere in the tick is counted. A death with
	 * a life left restores 10 health and starts the respawn countdown; otherwise it sets gameOver.
	 * Both paths restart frameTick for the overlay that follows.
	 */
	private void updateLives() {
		if (player.health > 0) {
			return;
		}

		--lives;

		if (lives >= 0) {
			player.health = 10;
			resetPending = true;
			frameTick = 0;
		} else {
			gameOver = true;
			frameTick = 0;
		}
	}

	/**
	 * Per-tick logic for the train stage. It handles lane input, the player's swing states, the
	 * falling target, platform snapping, tile hazards and viewport scrolling, in that order.
	 */
	protected final void update() {
		// Set before any early return so the pause permission follows the cutscene flag even while
		// loading or in a countdown.
		if (shooting) {
			GameScreen.pauseAllowed = false;
		} else {
			GameScreen.pauseAllowed = true;
		}

		if (!GameScreen.stageLoaded) {
			enterStage();
			return;
		}

		if (GameScreen.loadProgress < 60) {
			return;
		}

		if (GameScreen.pauseMenuOpen) {
			return;
		}

		// End screens only advance frameTick, which paint passes to showWin and showLose for their
		// animation.
		if (gameOver || stageCleared) {
			++frameTick;
			return;
		}

		// During a cutscene the target keeps moving 8 + recoil pixels per tick while within
		// -20..190, and frameTick drives paint's script timing.
		if (shooting) {
			if ( DialogScreen.isBetween(-20, 190, target.y)) {
				target.y += 8 + recoil;
			}

			++frameTick;
			return;
		}
		if (resetPending) {
			if (frameTick == 11) {
				resetRound();
			}
			if (frameTick == 34) {
				resetPending = false;
			}
			++frameTick;
			return;
		}

		// The held key is read every tick, so holding it moves one lane per tick until the clamp
		// stops it. Input is ignored while swinging in state 31.
		switch (GameCanvas.heldKey) {
		case -4:
		case 54:
			if (player.state != 31) {
				++lane;
			} 				
			break;
		case -3:
		case 52:
			if (player.state != 31) {
			--lane;
			}
			break;		
		}

		lane =  DialogScreen.clampValue(1, 4, lane);
		// Snaps x to the lane centre. For lane 3, 3*32 + 0 - 16 = 80.
		player.x = lane * tileSize + ((128 - (tileSize << 2)) / 2) - (tileSize / 2);
		switch (player.state){
		default:
			break;
		case 31:
			// stateTicks counts only while on the train; state 31 off the train resets it, so each
			// 10-tick wait starts fresh.
			if (onTrain) {
				switch (swingState) {
				case 0:
					if (stateTicks >= 10) {
						swingState = 1;
						// Lifting into the swing raises both layers 20 pixels, and leaving it in
						// case 2 lowers them by the same amount.
						head.offsetY -= 20;
						tail.offsetY -= 20;
						dropSpeed = 12;
						} 
				
					break;

				case 1:
					dropSpeed = 12;
					break;

				case 2:
					if (stateTicks >= 10) {
						swingState = 0;
						player.setState(32);
						onTrain = false;
						head.offsetY += 20;
						tail.offsetY += 20;
						}
					
					break;
				}
					
				++stateTicks;
				break;
			} 
			stateTicks = 0;
			break;
		case 32:
			// Entering state 32 adds recoil to the target's motion below; for example off the
			// train the target then moves 4 + 6 - 2 + 4 = 12 pixels per tick instead of 6.
			recoil = 6;
			onTrain = false;
			break;	
		case 33:
			onTrain = true;
			swingState = 1;
			// Riding in state 33 slows the upward world speed to 3.
			dropSpeed = 3;			
			break;
		}
		if (!finished) {
			player.updateFixed();
		} else {
			player.updateImage();
			player.applyMotion();
		}

		player.updateHitBox();

		// Target motion inside -20..260. Off the train it moves scroll + recoil - 2 and then
		// scroll again. During the lift it moves recoil - dropSpeed, for example 6 - 12 = -6.
		if (DialogScreen.isBetween(-20, 260, target.y)) {
			if (!onTrain) {
				target.y += scroll + recoil - 2;
			} else if (swingState == 1) {
				target.y += -dropSpeed + recoil;
				}
			if (!onTrain) {
				target.y += scroll;
				}
		}
		
		if (target.y > 250|| target.y < -20) {
			respawn = true;
		} 

		// Respawns at y -19, just inside the -20 bound so movement resumes next tick, in a random
		// lane using the same centre formula as the player.
		if (respawn) {
			respawn = false;
			pressStep = 4;
			target.y = -19;
			target.x = GameCanvas.randomInt(1, 4) * tileSize + ((128 - (tileSize << 2)) / 2) - (tileSize / 2);
			
		}
		if ( DialogScreen.isBetween(0, 190, target.y)) {
			// The near check costs one health and grants invulnerability when both axes are within
			// 10 pixels; the sweep below instead parks the target at 190 on a hit.
			if (Math.abs(target.x - player.x) < 10 && Math.abs(target.y - player.y) < 10 && !player.invulnerable) {
				--player.health;
				player.invulnerable = true;
			}
					
			if (player.hitBox != null) {	
				
				player.updateHitBox();
				// Sweep the target upwards a few pixels so fast movement still registers a hit
				for (int i = 0; i < 8; i++) {
					int savedY = target.y;
					target.y -= i;
					if (Rect.intersects(player.hitBox, target) && !player.invulnerable) {
						target.y = 190;
						--player.health;
						DialogScreen.addSlot(player.screenX, player.screenY);
					} else {
						target.y = savedY;
					}
				}
			}
		}
					
		switch (GameScreen.currentScreen) {
		case 22:
			// The viewport passes -20 only near the top of the 5760-pixel strip, which ends the
			// run. Mode 2 sets shooting, so normal updates stop from the next tick. The helper
			// sprite appears in lane 2 at x 2*40 + 20 = 100 and y 5760 - 320 + 100 = 5540.
			if (DialogScreen.bannerViewport.y > -20 && !finished) {
				setMode(2);
				frameTick = 0;
				finished = true;
				player.setState(32);
				lane = 2;
				pendingSprite = new Actor(21, lane * 40 + 20,
						(DialogScreen.bannerViewport.height - 320) + 100, 0);
				pendingSprite.setState(3);
			}

			if (pendingSprite != null) {
				pendingSprite.updateMovement();
				pendingSprite.updateScreenPos();
			}

			if (finished) {
				// After the finish the player rises 6 pixels per tick until it reaches the helper
				// sprite. It is then placed 10 pixels below it, switched to riding, and the sprite
				// changes to state 27.
				player.screenY -= 6;
				if (player.screenY <= pendingSprite.screenY) {
					player.screenY = pendingSprite.screenY + 10;
					player.setState(33);
					DialogScreen.addSlot(pendingSprite.screenX, pendingSprite.screenY);
					pendingSprite.setState(27);
				}
			}
			break;
		}

		switch (GameScreen.currentScreen) {
		case 220:
			break;

		case 22:
			if (onTrain) {
				if (swingState == 1) {
					if (player.state == 31) {
						// While lifting in state 31, the code looks for a platform whose y plus
						// the layer offset is within 19 pixels of the player. On a match the layer
						// is shifted so the platform sits 13 pixels above the player, and the
						// player is put in lane x / 40 at x lane*40 + 20. For example the pair
						// (137, 379) gives lane 3 at x 140.
						if ( DialogScreen.isBetween(head.offsetY, head.offsetY + head.height, player.screenY)) {
							int i = 0;
							int count = platforms.length;
							while (i < count) {
								if (i % 2 != 0 && Math.abs(platforms[i] + head.offsetY - player.y) <= 19) {
									swingState = 2;
									head.offsetY = (player.y - platforms[i]) - 13;
									tail.offsetY = head.offsetY - tail.height;
									// The viewport is moved too, because the end of update
									// rebuilds head and tail from bannerViewport.y.
									DialogScreen.bannerViewport.y = head.offsetY - tail.height;
									lane = platforms[i - 1] / 40;
									player.setState(31);
									player.x = lane * 40 + 20;
									stateTicks = 0;
									break;
								}

								++i;
							}
						}

						// The same platform snap as above, measured against the tail layer; head
						// is then restacked below tail.
						if ( DialogScreen.isBetween(tail.offsetY, tail.offsetY + tail.height, player.screenY)) {
							int i = 0;
							int count = platforms.length;
							while (i < count) {
								if (i % 2 != 0 && Math.abs(platforms[i] + tail.offsetY - player.y) <= 19) {
									swingState = 2;
									tail.offsetY = (player.y - platforms[i]) - 13;
									head.offsetY = tail.offsetY + head.height;
									DialogScreen.bannerViewport.y = tail.offsetY;
									lane = platforms[i - 1] / 40;
									player.setState(31);
									player.x = lane * 40 + 20;
									stateTicks = 0;
									break;
								}

								++i;
							}
						}
					}

					// Tile hazards while riding. Type 3 sets health to 0, type 5 costs one
					// debounced health, and type 6 starts a swing (state 31, phase 0) with the
					// layer aligned to a platform within 50 pixels.
					if (player.state == 33) {
						if ( DialogScreen.isBetween(head.offsetY, head.offsetY + head.height,
							   player.screenY)) {
							overlap = (player.screenY - head.offsetY);
							if (overlap > 0 && overlap < head.height) {
								switch (tileAt(head, player.x, overlap)) {
								case 3:
									player.health = 0;
									break;

								case 5:
									if (collisionCount == 0) {
										player.health -= 1;
										collisionCount = 1;
									}
									break;

								case 6:
									if (player.state == 31) {
										break;
									}

									player.setState(31);
									swingState = 0;
									int i = 0;
									int count = platforms.length;
									while (i < count) {
										if (i % 2 != 0 && Math.abs(platforms[i] + head.offsetY - player.y) < 50) {
											head.offsetY = (player.y - platforms[i]) - 13;
											tail.offsetY = head.offsetY - tail.height;
											DialogScreen.bannerViewport.y = head.offsetY - tail.height;
											stateTicks = 0;
											break;
										}

										++i;
									}

									onTrain = true;
									break;
								}
							}
						}

						if ( DialogScreen.isBetween(tail.offsetY, tail.offsetY + tail.height,
								player.screenY)) {
							overlap = (player.screenY - tail.offsetY);
							if (overlap > 0 && overlap < head.height) {
								switch (tileAt(tail, player.x, overlap)) {
								case 3:
									player.health = 0;
									break;
								case 5:
									if (collisionCount == 0) {
										player.health -= 1;
										collisionCount = 1;
									}
									break;
								case 6:
									if (player.state != 31) {
										player.setState(31);
										int i = 0;
										int count = platforms.length;
										while (i < count) {
											if (i % 2 != 0 && Math.abs(platforms[i] + tail.offsetY - player.y) < 50) {
												tail.offsetY = -platforms[i] + player.screenY - 13;
												head.offsetY = tail.offsetY + tail.height;
												DialogScreen.bannerViewport.y = tail.offsetY;
												stateTicks = 0;
												break;
											}

											++i;
										}

										onTrain = true;
									}
									// Touching type 6 in the tail adds 15 to scoreBonus on every
									// such tick, even when the player is already swinging.
									scoreBonus += 15;
									break;
								}

							} 
						}
							
					}
				}
				// While on the train the off-train tile checks below are skipped.
				break;
			}

			// The same tile checks as above for a player who is off the train, first against head
			// and then against tail.
			if (DialogScreen.isBetween(head.offsetY, head.offsetY + head.height, player.screenY)) {
				overlap = (player.screenY - head.offsetY);
				if (overlap > 0 && overlap < head.height) {
					switch (tileAt(head, player.x, overlap)) {
					case 3:
						player.health = 0;
						break;
					case 5:
						if (collisionCount == 0) {
							player.health -= 1;
							collisionCount = 1;
						}
						break;
					case 6:
						if (player.state == 31) {
							break;
						}

						player.setState(31);
						swingState = 0;
						int i = 0;
						int count = platforms.length;
						while (i < count) {
							if (i % 2 != 0 && Math.abs(platforms[i] + head.offsetY - player.y) < 50) {
								head.offsetY = (player.y - platforms[i]) - 13;
								tail.offsetY = head.offsetY - tail.height;
								DialogScreen.bannerViewport.y = head.offsetY - tail.height;
								stateTicks = 0;
								break;
							}

							++i;
						}

						onTrain = true;
						break;
					}
				}
			}

			if ( DialogScreen.isBetween(tail.offsetY, tail.offsetY + tail.height, player.screenY)) {
				// After the finish overlap is forced to 0, which fails the range test, so tail
				// tiles no longer affect the player.
				if (!finished) {
					overlap = (player.screenY - tail.offsetY);
				} else {
					overlap = 0;
				}

				if (overlap > 0 && overlap < head.height) {
					// Any contact with the tail layer resets the swing phase to 0, whatever tile
					// is found.
					swingState = 0;
					switch (tileAt(tail, player.x, overlap)) {
					case 0:
					case 1:
					case 2:
					case 4:
					default:
						break;
					case 3:
						player.health = 0;
						break;
					case 5:
						if (collisionCount == 0) {
							player.health -= 1;
							collisionCount = 1;
						}
						
						break;
					case 6:
						if (player.state != 31) {
							player.setState(31);
							int i = 0;
							int count = platforms.length;
							while (i < count) {
								if (i % 2 != 0 && Math.abs(platforms[i] + tail.offsetY - player.y) < 50) {
									tail.offsetY = -platforms[i] + player.screenY - 13;
									head.offsetY = tail.offsetY + tail.height;
									DialogScreen.bannerViewport.y = tail.offsetY;
									stateTicks = 0;
									break;
								}

								++i;
							}

							onTrain = true;
						}
						scoreBonus += 15;
						break;
						}
							
				}
			}
			break;
		}
				

		// The order matters: 2 is cleared before 1 is promoted, so a hit stays blocking for
		// exactly one further tick.
		if (collisionCount > 1) {
			collisionCount = 0;
		}

		if (collisionCount == 1) {
			++collisionCount;
		}

		if (onTrain) {
			switch (swingState) {
			case 1:
				break;

			// Phase 0 lifts the viewport 20 pixels after 10 ticks. Phase 2 leaves the train after
			// 10 ticks, returns the player to riding and lifts the viewport 30 pixels.
			case 0:
				if (stateTicks >= 10) {
					swingState = 1;
					DialogScreen.bannerViewport.y -= 20;
				} 
				
				break;

			case 2:
				if (stateTicks >= 10) {
					swingState = 0;
					player.setState(33);
					onTrain = false;
					DialogScreen.bannerViewport.y -= 30;
				} 
				break;
			}

		} else {
			stateTicks = 0;
		}

		// Off the train the world scrolls toward the strip's top by scroll pixels per tick; during
		// the lift it moves back by dropSpeed.
		if (!onTrain) {
			DialogScreen.bannerViewport.y += scroll;
		} else if (swingState == 1) {
					DialogScreen.bannerViewport.y -= dropSpeed;
		}

		if (DialogScreen.bannerViewport.y > 0) {
			DialogScreen.bannerViewport.y = 0;
		}
		
		// Going below the strip's start wraps the viewport to 160 - height, which is -5600 for the
		// 5760 strip, and turns a swinging player back to riding.
		if (DialogScreen.bannerViewport.y < -5600)  {
			DialogScreen.bannerViewport.y = 160 - DialogScreen.bannerViewport.height;
			if (player.state == 31) {
				player.setState(33);
				player.updateImage();
			}
		}

		// Head and tail are rebuilt from the viewport every tick, so the viewport is what carries
		// world movement from one tick to the next.
		head.offsetY = DialogScreen.bannerViewport.y + head.height;
		tail.offsetY = head.offsetY - tail.height;

		frameTick++;
		if (frameTick > 1000) {
			frameTick = 0;
		}
		updateLives();
	}

	/**
	 * Per-tick logic for screens 220 and 260, plus leapfrog scrolling of the two layers. Unlike
	 * update, it checks the cutscene flag before the end screens, so frameTick does not advance
	 * here during a cutscene.
	 */
	protected final void updateScene() {
		if (shooting) {
			GameScreen.pauseAllowed = false;
		} else {
			GameScreen.pauseAllowed = true;
		}

		// Horizontal layer offsets follow the viewport even while loading. The head null check
		// covers the ticks before enterStage has built the layers.
		if (head != null) {
			head.offsetX = DialogScreen.bannerViewport.x;
			tail.offsetX = DialogScreen.bannerViewport.x;
		}

		if (!GameScreen.stageLoaded) {
			enterStage();
			return;
		}

		if (GameScreen.loadProgress < 60) {
			return;
		}

		if (GameScreen.pauseMenuOpen) {
			return;
		}

		if (shooting) {
			return;
		}

		if (gameOver || stageCleared) {
			frameTick++;
			return;
		}

		if (resetPending) {
			if (frameTick == 11) {
				resetRound();
			}
			if (frameTick == 34) {
				resetPending = false;
			}
			
			frameTick++;
			return;
		}

		switch (GameScreen.currentScreen){
		case 260:
			break;	
		case 220:
			kick = 0;
			// When keyDown holds this value, the keys are polled instead, in the order 4, 2, 8, 6,
			// and the first one pressed is used.
			DialogScreen.lastIndex = GameCanvas.keyDown;
			if (DialogScreen.lastIndex == 268435455) {
				if (GameScreen.isKeyPressed(52)) {
					DialogScreen.lastIndex = 52;
				} else if (GameScreen.isKeyPressed(50)) {
					DialogScreen.lastIndex = 50;
				} else if (GameScreen.isKeyPressed(56)) {
					DialogScreen.lastIndex = 56;
				} else if (GameScreen.isKeyPressed(54)) {
					DialogScreen.lastIndex = 54;
				}
			}

			// Up moves 4 pixels and sets kick to -4, left and right move 6, and down moves 12; the
			// position is then clamped to the 128 by 160 screen.
			switch (DialogScreen.lastIndex) {
			case 50: // KEY_NUM2
			case -1:
				kick = -4;
				player.y -= 4;
				break;
			case 54: // KEY_NUM6
			case -4:
				player.x += 6;
				break;
			case 52: // KEY_NUM4
			case -3:
				player.x -= 6;
				break;
			case 56: // KEY_NUM8
			case -2:
				player.y += 12;
				break;
			}

			player.x =  DialogScreen.clampValue(0, 128, player.x);
			player.y =  DialogScreen.clampValue(0, 160, player.y);

			for (int i = 0; i < ((Object[]) null).length; i++) {
				((int[]) null)[i] = ((Rect) null).y;
			}

			if (!resetPending) {
				onScreenCount = 0;
				dropX[0] += Trig.cos(windAngle, 4);
				dropY[0] += Trig.sin(windAngle, 4);

				int i = 1;
				int count = dropY.length;

				while (i < count) {
					// Each trailing drop sits i * cos(windAngle, 18) pixels behind the leader
					// horizontally and i * 20 pixels above it, so drop 2 is 40 pixels higher.
					dropX[i] = dropX[0] - (i * Trig.cos(windAngle, 18));
					dropY[i] = dropY[0] - (i * 20);
					++i;
				}

				// When the third drop's x reaches 60..68, every active drop launches a projectile
				// aimed at a point 30 pixels above the player.
				if ( DialogScreen.isBetween(60, 68,
						dropX[2])
						&& dropActive[2] && !hitActive[2]) {
					i = 0;
					count = dropY.length;
					while (i < count) {
						if (dropActive[i]) {
							hitActive[i] = true;
							hitX[i] = dropX[i];
							hitY[i] = dropY[i];
							hitAngle[i] = Trig.atan2(player.x - hitX[i],
									player.y - dropY[i] - 30);
						}

						++i;
					}

				}

				i = 0;
				count = dropY.length;
				while (i < count) {
					if (hitActive[i]) {
						hitX[i] += Trig.cos(hitAngle[i], 6);
						hitY[i] += Trig.sin(hitAngle[i], 6);
						
						((Rect) null).setPosition(hitX[i] - 9, hitY[i] - 6);
					}
					
					++i;
				}

				// While the leader is on screen the chain counts as 5 on screen; once it leaves,
				// only followers still inside fullViewport are counted.
				if (!DialogScreen.fullViewport.contains(dropX[0], dropY[0])) {
					dropActive[0] = false;
				}

				if (!dropActive[0]) {
					i = 0;
					count = dropY.length;
					while (i < count) {
						if (dropActive[i]) {
							if (DialogScreen.fullViewport.contains(dropX[i], dropY[i])) {
								++onScreenCount;
							} else {
								dropActive[i] = false;
							}
						}

						++i;
					}

				} else {
					onScreenCount = 5;
				}

				i = 0;
				count = dropY.length;

				while (i < count) {
					if (hitActive[i]) {
						if (DialogScreen.fullViewport.contains(hitX[i],
								hitY[i])) {
							hitActive[i] = true;
							++onScreenCount;
						} else {
							hitActive[i] = false;
						}
					}

					++i;
				}

				// After spawnDelay idle ticks a new wave starts from one side at random. The left
				// side starts at x -30..30 with an angle of 30..60, the right side at x 98..158
				// with an angle of 120..150, and every slot is reactivated.
				if (onScreenCount <= 0) {
					++idleTicks;
					if (idleTicks > spawnDelay && !finished) {

						if (DialogScreen.oneIn(2)) {
							windAngle = GameCanvas.randomInt(30, 60);
							dropX[0] = GameCanvas.randomInt(-30, 30);
							dropY[0] = 0;

						} else {
							windAngle = GameCanvas.randomInt(120, 150);
							dropX[0] = GameCanvas.randomInt(98, 158);
							dropY[0] = 0;
						}
						dropActive[0] = true;
						hitActive[0] = false;
						i = 1;
						count = dropY.length;

						while (i < count) {
							dropX[i] = dropX[0] -
									(i * Trig.cos(windAngle, 18));
							dropY[i] = dropY[0] - (i * 20);
							dropActive[i] = true;
							hitActive[i] = false;
							++i;
						}
					}
				}
			}
			
			spawnDelay = 40 - ((DialogScreen.elapsedSeconds / 30) * 10);
			DialogScreen.updateElapsed();
			break;
		}
	
		switch (GameScreen.currentScreen) {
		case 260:
			break;
				
		case 220:
			for (int i = 0; i < ((Object[]) null).length; i++) {
				if (((Rect) null).y > -30) {
					((Rect) null).y = ((Rect) null).y - 8 + kick;
				}
			}

			for (int i = 0; i < ((Object[]) null).length; i++) {
				if (((Rect) null).y < 190) {
					((Rect) null).y += 6;
				}
			}

			for (int i = 0; i < ((Object[]) null).length; i++) {
				if (((Rect) null).y < 190) {
					((Rect) null).y += 6;
				}
			}

			for (int i = 0; i < ((Object[]) null).length; i++) {
				if (((Rect) null).y < 190) {
					((Rect) null).y += 6;
				}
				if (((Rect) null).y < 190) {
					((Rect) null).y += 6;
				}
			}

			if (!resetPending) {
				for (int i = 0; i < enemies.length; i++) {
					if (enemies[i] == null) {
						if (!finished) {
							// An empty enemy slot is filled only when randomInt(1, 4) returns 4.
							if (GameCanvas.randomInt(1, 4) != 4) {
								continue;
							}

							// After 10 elapsed seconds, one in five new enemies is kind 13 and the
							// rest are kind 14.
							if (DialogScreen.elapsedSeconds >= 10) {
								enemies[i] = new Actor(DialogScreen.oneIn(5) ? 13 : 14, 100, -50, 0);
							} else {
								enemies[i] = new Actor(14, 100, -50, 0);
							}

							((int[]) null)[i] = 0;

							// Each non-null enemy, including the new one, moves the new enemy 30
							// pixels away on the opposite side of the 64 centre line; later
							// enemies in the array override earlier ones.
							for (int other = 0; other < enemies.length; other++) {
								if (enemies[other] != null) {
									if (enemies[other].posX > 64) {
										enemies[i].posX = GameCanvas.randomInt(30, enemies[other].posX - 30);
									} else {
										enemies[i].posX = GameCanvas.randomInt(enemies[other].posX + 30, 98);
									}
								}
							}

							enemies[i].setState(12);
						}

						if (enemies[i] == null) {
							continue;
						}
					}

					switch (enemies[i].state) {
					case 2:
						switch (enemies[i].kind) {
						case 13:
							if (((int[]) null)[i] > 100) {
								enemies[i].setState(enemies[i].posX > 64 ? 25 : 24);
								break;
							}
							if (enemies[i].posX < player.x) {
								enemies[i].posX += 3;
							} else {
								enemies[i].posX -= 3;
							}
							if (((Rect) null).y >= 190 && ((Rect) null).y >= 190) {
								enemies[i].setState(3);
							}
							break;

						case 14:
							if (((int[]) null)[i] > 100) {
								enemies[i].setState(enemies[i].posX > 64 ? 25 : 24);
								break;
							}
							if (((Rect) null).y >= 190 && ((Rect) null).y >= 190) {
								enemies[i].setState(3);
							}
							break;

						case 17:
							if (((int[]) null)[i] > 100) {
								enemies[i].setState(enemies[i].posX > 64 ? 25 : 24);
								break;
							}
							if (((Rect) null).y >= 190 && ((Rect) null).y >= 190) {
								enemies[i].setState(3);
							}
							break;
						}
						break;

					case 3:
						switch (enemies[i].kind) {
						case 13:
							// Kind 13 attacks for 12 ticks and kind 14 for 6 before returning to
							// state 2.
							if (enemies[i].stateTick > 12) {
								enemies[i].setState(2);
							}

							if (enemies[i].stateTick == 1) {
								((Rect) null).x = enemies[i].posX - 12;
								((Rect) null).x = enemies[i].posX;
								((Rect) null).y = enemies[i].posY;
								((Rect) null).y = enemies[i].posY;
							}
							break;

						case 14:
							if (enemies[i].stateTick > 6) {
								enemies[i].setState(2);
							}

							if (enemies[i].stateTick == 1) {
								((Rect) null).x = enemies[i].posX - 12;
								((Rect) null).x = enemies[i].posX;
								((Rect) null).y = enemies[i].posY;
								((Rect) null).y = enemies[i].posY;
							}
							break;

						case 17:
							if (enemies[i].stateTick > 12) {
								enemies[i].setState(2);
							}

							if (enemies[i].stateTick == 1) {
								((Rect) null).x = enemies[i].posX - 15;
								((Rect) null).y = enemies[i].posY;
							}

							if (enemies[i].stateTick == 7) {
								((Rect) null).x = enemies[i].posX + 3;
								((Rect) null).y = enemies[i].posY;
							}
							break;
						}
						break;

					case 4:
						// A hit enemy waits 10 ticks. If its health is gone it is removed and
						// DialogScreen.tick is called; otherwise it returns to state 2.
						if (enemies[i].stateTick >= 10) {
							if (enemies[i].health <= 0) {
								if (enemies[i].kind == 13) {
									int spawnX = enemies[i].posX - 22;
									int spawnY = enemies[i].posY - 14;
									for (int slot = 0; slot < ((Object[]) null).length; slot++) {
										if (((int[]) null)[slot] <= 0) {
											((int[]) null)[slot] = spawnX;
											((int[]) null)[slot] = spawnY;
											((int[]) null)[slot] = 1;
											((Object[]) null)[slot] = new Rect(((int[]) null)[slot],
													((int[]) null)[slot], 14, 14);
											break;
										}
									}
								}

								enemies[i] = null;
								DialogScreen.tick();
								break;
							}
							enemies[i].setState(2);
						}
						break;

					case 12:
						// Entering enemies descend 6 pixels per tick until they reach y 40, then
						// become active.
						enemies[i].posY += 6;
						if (enemies[i].posY >= 40) {
							enemies[i].setState(2);
						}
						break;

					case 24:
						// States 24 and 25 leave the screen at 6 pixels per tick; the removal
						// check below clears them once posX leaves -30..158.
						enemies[i].posX -= 6;
						break;

					case 25:
						enemies[i].posX += 6;
						break;
					}

					if (enemies[i] != null) {
						enemies[i].updateFrame();
						enemies[i].updateLayers();
						enemies[i].updateScreenPos();
						enemies[i].updateSpriteRect();

						((int[]) null)[i]++;

						if (!DialogScreen.isBetween(-30, 158, enemies[i].posX)) {
							enemies[i] = null;
							((int[]) null)[i] = 0;
						}
					}
				}
			}

			break;
		}

		player.updateFixed();

		player.updateHitBox();

		switch (GameScreen.currentScreen) {
		case 260:
			break;

		case 220:
			for (int i = 0; i < ((Object[]) null).length; i++) {
				if (((Rect) null).y < 190 && Rect.intersects(player.hitBox, null)) {
					DialogScreen.addSlot(((Rect) null).x + 10, ((Rect) null).y + 35);
					((Rect) null).y = 190;
					player.invulnerable = true;
					--player.health;
				}
			}

			for (int i = 0; i < ((Object[]) null).length; i++) {
				if (((Rect) null).y < 190 && Rect.intersects(player.hitBox, null)) {
					DialogScreen.addSlot(((Rect) null).x + 10, ((Rect) null).y + 25);
					((Rect) null).y = 190;
					player.invulnerable = true;
					--player.health;
				}
			}

			for (int i = 0; i < ((Object[]) null).length; i++) {
				if (((Rect) null).y > -30) {
					int startY = ((int[]) null)[i];
					for (int step = 0; step < 8; step++) {
						((Rect) null).y = startY - step;
						int enemyIndex = 0;
						while (enemyIndex < enemies.length) {
							if (enemies[enemyIndex] == null || enemies[enemyIndex].state == 4
									|| !Rect.intersects(null, enemies[enemyIndex].bounds)) {
								enemyIndex++;
								continue;
							}
							((byte[]) null)[i] = 1;
							DialogScreen.addSlot(enemies[enemyIndex].screenX, enemies[enemyIndex].screenY);
							enemies[enemyIndex].setState(4);
							enemies[enemyIndex].health--;
							break;
						}

						for (int dropIndex = 0; dropIndex < dropActive.length; dropIndex++) {
							if (dropActive[dropIndex]) {
								((Rect) null).setPosition(dropX[dropIndex] - 9, dropY[dropIndex] - 6);
								if (Rect.intersects(null, null)) {
									((byte[]) null)[i] = 1;
									DialogScreen.addSlot(dropX[dropIndex], dropY[dropIndex]);
									dropActive[dropIndex] = false;
									DialogScreen.tick();
									break;
								}
							}
						}

						Rect.intersects(null, null);
						if (((byte[]) null)[i] != 0) {
							((Rect) null).y = -30;
							break;
						}
					}
				}
			}

			// Only one source can hurt the player per tick: projectiles are checked first, then
			// drops, and each hit sets invulnerable, which blocks the later checks.
			if (!player.invulnerable) {
				for (int i = 0; i < dropActive.length; i++) {
					if (hitActive[i] && player.hitBox.contains(hitX[i], hitY[i])) {
						player.invulnerable = true;
						--player.health;
						hitActive[i] = false;
						break;
					}
				}

				if (!player.invulnerable) {
					int i = 0;
					while (i < dropActive.length) {
						if (!dropActive[i] || !Rect.intersects(player.hitBox, null)) {
							i++;
							continue;
						}
						DialogScreen.addSlot(dropX[i], dropY[i]);
						dropActive[i] = false;
						player.invulnerable = true;
						--player.health;
						break;
					}

					if (!player.invulnerable) {
						for (int slot = 0; slot < ((Object[]) null).length; slot++) {
							if (((byte[]) null)[slot] != 0
									&& player.hitBox.contains(((int[]) null)[slot], ((int[]) null)[slot])) {
								((byte[]) null)[slot] = 0;
								player.invulnerable = true;
								--player.health;
							}
						}
					}
				}
			}

			for (int i = 0; i < ((Object[]) null).length && !player.invulnerable; i++) {
				if (Rect.intersects(player.hitBox, null)) {
					--player.health;
					player.invulnerable = true;
					DialogScreen.addSlot(((Rect) null).x, ((Rect) null).y);
					break;
				}

				if (Rect.intersects(player.hitBox, null)) {
					DialogScreen.addSlot(((Rect) null).x, ((Rect) null).y);
					player.invulnerable = true;
					--player.health;
					break;
				}
			}
			break;
		}
				

		switch (player.state) {
			default:
				break;
			case 27:
				if (player.tick == 1) {
					for (int i = 0; i < ((Object[]) null).length; i++) {
						if (((Rect) null).y <= -30) {
							((Rect) null).y = player.y - 50;
							((Rect) null).x = player.x;
							((byte[]) null)[i] = 0;
							break;
						}
					}
				}

				// State 27 re-enters itself after maxTicks ticks, which restarts its timer, so the
				// state loops.
				if (player.tick > maxTicks) {
					player.setState(27);
				}
				break;
		}	

		// Leapfrog scrolling. Linked layers move down by scroll. When one reaches the top edge,
		// the other is linked and stacked directly above it. A layer that passes below 160 unlinks
		// and increments passCount.
		if (!onTrain &&
				(GameScreen.currentScreen != 260 || !finished)) {
			if (headLinked) {
				head.offsetY += scroll;
			}
			if (tailLinked) {
				tail.offsetY += scroll;
			}
			if (headLinked && head.offsetY >= 0
					&& !tailLinked) {
				tailLinked = true;
				tail.offsetY = head.offsetY - tail.height;
			}
			
			if (tailLinked && tail.offsetY >= 0
					&& !headLinked) {
				headLinked = true;
				head.offsetY = tail.offsetY - head.height;
			}
			
			if (head.offsetY > 160 && headLinked) {
				++passCount;
				headLinked = false;
			}
			
			if (tail.offsetY > 160 && tailLinked) {
				++passCount;
				tailLinked = false;
			}

		}

		frameTick++;
		if (frameTick > 1000) {
			frameTick = 0;
		}

		updateLives();
	}

	/**
	 * Puts the current screen back to its starting layout after a death. On screen 22 the player
	 * returns to lane 2 with 10 health. The viewport is set to 160 - height, the layers are placed
	 * so head ends at the bottom edge and tail starts just below it, and passCount resets.
	 */
	private void resetRound() {
		DialogScreen.timerStarted = false;
		switch (GameScreen.currentScreen) {
		default:
			break;

		case 22:
			lane = 2;
			// x is 2*40 + 20 = 100, using the 40-pixel lane spacing of the platform code rather
			// than tileSize.
			player.x = lane * 40 + 20;
			player.setState(32);
			player.health = 10;
			DialogScreen.bannerViewport.y = -DialogScreen.bannerViewport.height + 160;
			head.offsetY = -head.height + 160;
			tail.offsetY = 160;
			passCount = 0;
			DialogScreen.bannerViewport.y = -DialogScreen.bannerViewport.height + 160;
			break;

		case 220:
			player.setPosition(64, 150);
			player.setState(18);
			player.health = 10;

			for (int i = 0; i < ((Object[]) null).length; i++) {
				((Rect) null).setPosition(0, -30);
			}

			for (int i = 0; i < enemies.length; i++) {
				enemies[i] = null;
				((int[]) null)[i] = 0;
			}

			for (int i = 0; i < ((Object[]) null).length; i++) {
				((Rect) null).y = 190;
				((Rect) null).y = 190;
			}

			for (int i = 0; i < dropActive.length; i++) {
				dropActive[i] = false;
				hitActive[i] = false;
			}

			for (int i = 0; i < ((Object[]) null).length; i++) {
				((int[]) null)[i] = 190;
			}

			for (int i = 0; i < ((Object[]) null).length; i++) {
				((int[]) null)[i] = 0;
				((int[]) null)[i] = 0;
				((int[]) null)[i] = 0;
				slotCharges[i] = 10;
			}

			for (int i = 0; i < ((Object[]) null).length; i++) {
				((Rect) null).y = 190;
				((Rect) null).y = 190;
			}

			// Restores the screen 220 timers and counters, including spawnDelay and
			// elapsedSeconds, so the drop waves slow back to their starting pace.
			gauge = 90;
			heldItem = null;
			paused = false;
			spawnDelay = 40;
			DialogScreen.elapsedSeconds = 0;
			maxTicks = 16;
			finished = false;
			player.invulnerable = false;
			player.invulnerableTimer = 0;
			break;

		case 260:
			lane = 2;
			player.x = lane * 40 + 20;
			player.setState(20);
			player.health = 10;

			for (int i = 0; i < ((Object[]) null).length; i++) {
				((int[]) null)[i] = -30;
			}

			target.y = 190;
			// A finished screen 260 rebuilds its five actors: four of kind 19 in a row at y 108
			// and one of kind 20 at (64, 70).
			if (finished) {
				finished = false;
				holding = false;
				enemies = new Actor[5];
				enemies[0] = new Actor(19, 61, 108, 0);
				enemies[1] = new Actor(19, 100, 108, 0);
				enemies[2] = new Actor(19, 141, 108, 0);
				enemies[3] = new Actor(19, 181, 108, 0);
				enemies[4] = new Actor(20, 64, 70, 0);
			}

			for (int i = 0; i < ((Object[]) null).length; i++) {
				((Rect) null).x = -30;
			}

			target.y = 190;
			DialogScreen.bannerViewport.y = -DialogScreen.bannerViewport.height + 160;
			passCount = 0;
			head.offsetY = DialogScreen.bannerViewport.y + 640;
			tail.offsetY = head.offsetY - tail.height;
			((Rect) null).setPosition(head.offsetX, head.offsetY);
			((Rect) null).setPosition(tail.offsetX, tail.offsetY);
			break;
		}
	}

	/**
	 * Draws the car overlay for one layer on screen 22. Without animation it swaps frames 21 and
	 * 22 every 4 ticks. With animation it draws the base and then three layers cycling every 2
	 * ticks: 30/31, 23..26 and 27..29. At frameTick 10 these are 31, 24 and 29.
	 */
	private void drawCar(boolean animated, int x, int y) {
		switch (GameScreen.currentScreen) {
		case 22:
			if (body == null) {
				return;
			}

			body.offsetX = x;
			body.offsetY = y;

			body.updateVisibility();
			if (!animated) {
				body.drawLayer(frameTick / 4 % 2 == 0 ? 21 : 22);
				return;
			}
			body.draw();
			body.drawLayer(frameTick / 2 % 2 == 0 ? 30 : 31);
			body.drawLayer(23 + frameTick / 2 % 4);
			body.drawLayer(27 + frameTick / 2 % 3);
			break;

		default:
			break;
		}
	}

	/**
	 * Draws the frame. It paints the background and the layers, then the screen's decorations,
	 * target and player, then the cutscene script, then the HUD and end overlays.
	 */
	protected final void paint(Graphics g) {
		
		GameCanvas.fillScreen(7756346);
		// fullViewport is created on first paint; updateScene's drop checks test positions against
		// it.
		if (DialogScreen.fullViewport == null) {
			DialogScreen.fullViewport = new Rect(0, 0, 128, 160);
		}

		if (headLinked) {
			head.draw();
			drawCar(true, head.offsetX, head.offsetY);
		}

		tail.draw();

		switch (GameScreen.currentScreen) {
		case 22:
			drawCar(true, tail.offsetX, tail.offsetY);
			break;

		case 260:
			break;

		case 220:
			GameCanvas.graphics.drawImage(DialogScreen.miscBank.getImage(37), cloudX1, cloudY1, 20);
			GameCanvas.graphics.drawImage(DialogScreen.miscBank.getImage(36), cloudX2, cloudY2, 20);

			// Clouds drift only outside cutscenes, and they move once per paint call, not per
			// tick.
			if (!shooting) {
				cloudY1 += 3;
				cloudY2 += 2;
			}

			if (cloudY1 > 210) {
				cloudY1 = GameCanvas.randomInt(-20, -50);
				cloudX1 = GameCanvas.randomInt( 0, 128);
			}

			if (cloudY2 > 210) {
				cloudX2 = GameCanvas.randomInt( 0, 128);
				cloudY2 = GameCanvas.randomInt(-30, -60);
				break;
			}
			break;

		}

		switch (GameScreen.currentScreen) {
		case 22:
			drawTarget();
			break;

		case 260:
			drawTarget();
			break;

		}

		switch (GameScreen.currentScreen) {
		case 220:
			player.paint();
			break;

		case 22:
			if (!shooting) {
				// The player is hidden while lifting in state 31. Before the ending it is snapped
				// to its lane centre on every draw.
				if (!onTrain || swingState != 1 || player.state != 31) {
					if (mode < 2) {
						player.x = lane * tileSize + ((128 - (tileSize << 2)) / 2) - (tileSize / 2);
					}

					player.paint();
				}
			} else if (showPlayer) {
				player.paint();
				}

			drawCar(false, head.offsetX, head.offsetY);
			drawCar(false, tail.offsetX, tail.offsetY);
			break;

		case 260:
			drawFlash(GameCanvas.graphics, 0, 0, 0, 0, false);
			drawFlash(GameCanvas.graphics, 6, 0, 0, 0, false);

			if (!shooting) {
				if (!onTrain || swingState != 1) {
					player.screenX = lane * 40 + 20;
					player.paint();
				}
					
			}

			if (Rect.intersects(null, DialogScreen.fullViewport)) {
				drawCar(false, head.offsetX, head.offsetY);
			}

			if (Rect.intersects(null, DialogScreen.fullViewport) && GameScreen.currentScreen != 260) {
				drawCar(false, tail.offsetX, tail.offsetY);
			}
			break;
		}

		for (int i = 0; i < platforms.length; i++) {
			g.setColor(0);
		}

		switch (GameScreen.currentScreen) {
		case 220:
			for (int i = 0; i < ((Object[]) null).length; i++) {
				int y = ((Rect) null).y;
			}

			for (int i = 0; i < ((Object[]) null).length; i++) {
				int y = ((Rect) null).y;
			}
			break;

		case 260:
			break;

		case 22:
			// The script draws only when no pause menu overlay is showing. Its sprites are placed
			// relative to the viewport's bottom edge, height + y, which is 160 at the start: the
			// first sits at y 80 and the row of four at y 110.
			if (shooting && (!GameScreen.pauseMenuOpen
					|| GameScreen.pauseDrawn != 1)) {
				switch (mode) {
				case 1:
					SpriteCache.sprites[SpriteCache.acquireSlot(52)]
							.draw(true, 64,
									DialogScreen.bannerViewport.height + DialogScreen.bannerViewport.y - 80);
					SpriteCache.sprites[SpriteCache.acquireSlot(80)]
							.draw(true, 44 + DialogScreen.bannerViewport.x,
									DialogScreen.bannerViewport.height + DialogScreen.bannerViewport.y - 50);
					SpriteCache.sprites[SpriteCache.acquireSlot(181)]
							.draw(true, 14 + DialogScreen.bannerViewport.x,
									DialogScreen.bannerViewport.height + DialogScreen.bannerViewport.y - 50);
					SpriteCache.sprites[SpriteCache.acquireSlot(203)]
							.draw(true, 84 + DialogScreen.bannerViewport.x,
									DialogScreen.bannerViewport.height + DialogScreen.bannerViewport.y - 50);
					SpriteCache.sprites[SpriteCache.acquireSlot(160)]
							.draw(true, 104 + DialogScreen.bannerViewport.x,
									DialogScreen.bannerViewport.height + DialogScreen.bannerViewport.y - 50);
					switch (dialogStep) {
						case 0:
							// The dialog text is shown unchanged; each step opens the next line
							// only after the previous dialog reports closed.
							DialogScreen.openDialog(
									"Gi\u00f3 to nh\u01b0 th\u1ebf n\u00e0y ch\u1eafc ch\u1eafn l\u00e0 c\u00f3 chuy\u1ec7n g\u00ec r\u1ed3i.",
									10,275, DialogScreen.SPEAKER_DORAEMON);
							dialogStep = dialogStep + 1;
							break;

						case 1:
							DialogScreen.drawDialog(DialogScreen.dialogText,
									1670146, frameTick);
							if (DialogScreen.dialogClosed) {
								dialogStep = dialogStep + 1;
								frameTick = 0;
								// The helper sprite is created here for the shake step and appears
								// as the second line of dialogue starts.
								pendingSprite = new Actor(21,
										64,
										DialogScreen.bannerViewport.height - 320 + 100, 0);
								pendingSprite.setState(3);
							}
							break;

						case 2:
							// A 60-tick shake: head and viewport move down 10 per tick while
							// frameTick is in 0..15 and back up while it is in 46..60. frameTick
							// advances in update while shooting is set.
							if ( DialogScreen.isBetween(0, 15, frameTick)) {
								head.offsetY += 10;
								DialogScreen.bannerViewport.y += 10;
							}
							if ( DialogScreen.isBetween(46, 60, frameTick)) {
								head.offsetY -= 10;
								DialogScreen.bannerViewport.y -= 10;
							}
							if (pendingSprite != null) {
								pendingSprite.updateMovement();
								pendingSprite.updateScreenPos();
								pendingSprite.drawPlain();
								pendingSprite.facingLeft = false;
							}

							if (frameTick < 60) {
								break;
							}

							dialogStep = dialogStep + 1;
							DialogScreen.openDialog(
									"H\u00f3a ra c\u00f3 ng\u01b0\u1eddi \u0111ang s\u1eed d\u1ee5ng Qu\u1ea1t si\u00eau t\u1ed1c th\u1ea7n phong.",
									10, 275, DialogScreen.SPEAKER_SUNEO);
							break;

						case 3:
							DialogScreen.drawDialog(DialogScreen.dialogText,
									1670146, frameTick);
							if (DialogScreen.dialogClosed) {
								dialogStep = dialogStep + 1;
								DialogScreen.openDialog(
										"X\u00e9t v\u1ec1 s\u1ee9c m\u1ea1nh t\u1edb kh\u00f4ng thua b\u1ea5t k\u00ec ai, h\u00e3y xem t\u1edb \u0111\u00e1nh b\u1ea1i h\u1eafn.",
										10, 275,
										DialogScreen.SPEAKER_GIAN);
							}
							break;

						case 4:
							DialogScreen.drawDialog(DialogScreen.dialogText,
									1670146, frameTick);
							if (DialogScreen.dialogClosed) {
								dialogStep = dialogStep + 1;
								DialogScreen.openDialog("\u00c0, \u0111\u00e2y l\u00e0 \u1ed0ng kh\u00f3i xe l\u1eeda!",
										10, 275,
										DialogScreen.SPEAKER_DORAEMON);
							}
							break;

						case 5:
							DialogScreen.drawDialog(DialogScreen.dialogText,
									1670146, frameTick);
							if (DialogScreen.dialogClosed) {
								frameTick = 0;
								dialogStep = dialogStep + 1;
							}
							break;

						case 6:
							// The gadget card stays up until frameTick passes 25, then the last
							// line of dialogue opens.
							if (frameTick > 25) {
								DialogScreen.openDialog(
										"Ch\u1ec9 c\u1ea7n \u0111eo chi\u1ebfc \u1ed1ng n\u00e0y v\u00e0o, th\u00ec b\u1ea5t k\u00ec ai c\u0169ng \u0111\u1ea7y sinh l\u1ef1c nh\u01b0 \u0111\u1ea7u m\u00e1y xe l\u1eeda.",
										10, 275, DialogScreen.SPEAKER_DORAEMON);
								dialogStep = dialogStep + 1;
								DialogScreen.gadgetCardForced = false;
							}
							DialogScreen.gadgetCardForced = true;
							DialogScreen.drawGadgetCard(13, 60);
							break;

						case 7:
							DialogScreen.drawDialog(DialogScreen.dialogText,
									1670146, frameTick);
							if (DialogScreen.dialogClosed) {
								dialogStep = dialogStep + 1;
								// Clearing shooting ends the intro and hands control back to
								// update.
								shooting = false;
								GameScreen.resourcesDirty = true;
							}
							break;
					}
					break;
				case 2:
					if (player.state != 32) {
						player.setState(32);
					}
							
					// The ending: a sprite falls in over ticks 0..10, the player rises from y 300
					// by 10 per tick over ticks 11..32, an effect fires at tick 32, and after tick
					// 40 the stage is marked cleared.
					if ( DialogScreen.isBetween(0, 10, frameTick)) {
						SpriteCache.sprites[SpriteCache.acquireSlot(14)]
								.draw(true, player.screenX, frameTick * 10 - 20);
					}
					
					if (DialogScreen.isBetween(11, 32, frameTick)) {
						player.screenY = 300 - (frameTick - 11) * 10;
						SpriteCache.sprites[SpriteCache.acquireSlot(14)]
								.draw(true, player.screenX, 80);
					}
					
					if (frameTick == 32) {
						DialogScreen.addSlot(64, 80);
					}
					
					if (frameTick > 32) {
						player.screenY = 100;
						SpriteCache.sprites[SpriteCache.acquireSlot(16)]
								.drawFrame(true, player.screenX,
										200 - (frameTick - 20) * 10, (frameTick - 20) % 4 + 21);
					}
								
					if (frameTick > 40) {
						shooting = false;
						GameScreen.resourcesDirty = true;
						stageCleared = true;
						frameTick = 0;
						// Progress is saved as currentScreen - 20 + 1, for example 3 for screen
						// 22, only when it is higher than the saved value and that value is below
						// 4.
						if (GameScreen.savedLevel < 4
								&& GameScreen.savedLevel < GameScreen.currentScreen - 20 + 1) {
							GameScreen.savedLevel = GameScreen.currentScreen - 20
									  + 1;
							
							GameScreen.saveGame();
						}
					}

					player.updateImage();
					player.applyMotion();
					player.tick++;
					player.paint();
					break;
				}
			}
			break;
		}

		DialogScreen.ageSlots();

		DialogScreen.resetTimers();

		DialogScreen.drawLifeBar(lives,
				player.health);
		// During the respawn countdown the life HUD uses the same frameTick that update counts up
		// to 34.
		if (resetPending) {
			DialogScreen.drawLifeHud(lives,
					frameTick, 44,
					80);
		}

		if (stageCleared) {
			DialogScreen.showWin(frameTick);
		}
					
		if (gameOver) {
			DialogScreen.showLose(frameTick);
		}
	}
}
