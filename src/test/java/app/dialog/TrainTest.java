package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import unnamed.Phone;

// Stage 22 "Đi vào hướng gió": hold 2 to climb against the wind, 4/6 change lane (x 16, 48, 80, 112).
// Obstacles: the falling cursor (target) and the bands of overlay code 6 with one open lane.
public class TrainTest {
    private TrainScene train;
    private Sprite2 player;

    private Object get(String name) throws Exception {
        Field f = TrainScene.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(train);
    }

    private void set(String name, int value) throws Exception {
        Field f = TrainScene.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(train, value);
    }

    private TrainScene scene() throws Exception {
        Field f = GameScreen.class.getDeclaredField("trainScreen");
        f.setAccessible(true);
        return (TrainScene) f.get(null);
    }

    // From the title through "Tiếp tục trò chơi?" and the stage select to stage 22, through its intro dialogue
    private void enter() throws Exception {
        Phone.toStageSelect(2);
        assertEquals(32, GameScreen.currentScreen);
        RecordStore.openRecordStore("gamename_v11", true).closeRecordStore(); // activated (GameScreen.storeActivation)
        Phone.press(-5);
        assertTrue(Phone.until(22, 5));
        skipIntro();
    }

    private void skipIntro() throws Exception {
        train = scene();
        // Pages through the intro with fire, 3 frames per round, for at most 100 rounds. It stops
        // once the player exists and is not shooting.
        for (int i = 0; i < 100 && (get("player") == null || (Boolean) get("shooting")); i++) {
            Phone.press(-5);
            Phone.frames(2);
        }
        player = (Sprite2) get("player");
        assertFalse((Boolean) get("shooting"));
    }

    // Code 6 within 64 px above the player in this lane (what the band drawn there shows)
    private boolean blocked(int lane) throws Exception {
        TileLayer2 head = (TileLayer2) get("head");
        for (int d = 0; d < 64; d += 4) {
            // The player's row is at screen y 140, and bannerViewport.y grows more negative as he
            // climbs, so this gives the layer y d px above him. The overlay repeats every 2880 px.
            int y = (140 - DialogScreen.bannerViewport.y - d) % 2880;
            // Overlay tiles are 8 px and a lane's centre x is lane × 32 − 16. For example, lane 3
            // is at x 80, which is column 10.
            if (head.overlayMap[(y / 8) * head.overlayCols + (lane * 32 - 16) / 8] == 6) {
                return true;
            }
        }
        return false;
    }

    // The falling cursor placed in the player's lane, 12 px (one climbing frame) above him
    private void cursorOnPlayer() throws Exception {
        Rect target = (Rect) get("target");
        target.x = player.x;
        target.y = 130;
    }

    // Frames with the cursor kept two lanes away from the player
    private void framesClear(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            ((Rect) get("target")).x = (player.x + 64) % 128;
            Phone.frame();
        }
    }

    @Test
    public void climbToTheTopWinsAndGoesOnToTheBoss() throws Exception {
        enter();
        // Key 2 is held down for the whole climb.
        Phone.hold(50);
        for (int i = 0; i < 3000 && GameScreen.currentScreen == 22; i++) {
            // Keys as a player who sees the bands and the cursor would give them
            int lane = ((Integer) get("lane")).intValue();
            Rect target = (Rect) get("target");
            int want = lane;
            // Takes the current lane if it is open, otherwise the first open lane from 1 upwards.
            for (int l = 1; l <= 4 && blocked(want); l++) {
                want = l;
            }
            // The neighbouring lane is lane − 1, except for lane 1, whose only neighbour is 2.
            int side = want == 1 ? 2 : want - 1;
            // Dodges only when the cursor is in the chosen lane, within the window from −20 to
            // 150, and the neighbouring lane is open.
            if (target.x == want * 32 - 16 && target.y > -20 && target.y < 150 && !blocked(side)) {
                want = side;
            }
            // No lane change is asked for while in state 31, which a band hit gives (see the
            // knock-back test).
            if (want != lane && player.state != 31) {
                // Key 6 moves one lane right and key 4 one lane left.
                Phone.press(want > lane ? 54 : 52);
            } else {
                Phone.frame();
            }
        }
        Phone.release(50);
        assertEquals(23, GameScreen.currentScreen);
        assertEquals(3, GameScreen.savedLevel);
        // Byte 7 of record 1 holds the level reached.
        assertEquals(3, RecordStore.openRecordStore("gamename_v1", false).getRecord(1)[7]);
    }

    @Test
    public void cursorCostsOneHpThenABandKnocksBackToTheLowerPlatform() throws Exception {
        enter();
        Phone.hold(50);
        Phone.frame();
        cursorOnPlayer();
        Phone.frame();
        assertEquals(9, player.health);
        cursorOnPlayer();
        Phone.frame();
        assertEquals(9, player.health); // invulnerable for a while after a hit
        // Lane 2, just under the band at platform 1458 of the lower layer (open lane 3)
        DialogScreen.bannerViewport.y = 140 - (2880 + 1458 + 16);
        for (int i = 0; i < 5 && player.state != 31; i++) {
            framesClear(1);
        }
        assertEquals(31, player.state);
        for (int i = 0; i < 80 && ((Integer) get("swingState")).intValue() != 2; i++) {
            framesClear(1);
        }
        assertEquals(9, player.health);
        assertEquals(140 - 13 - 1938 - 2880, DialogScreen.bannerViewport.y); // on platform 1938, 480 px lower
        framesClear(11);
        assertEquals(32, player.state); // climbs on
        Phone.release(50);
    }

    @Test
    public void noHpLeftCostsALifeAndRestartsTheClimb() throws Exception {
        enter();
        Phone.hold(50);
        Phone.frame();
        player.health = 1;
        cursorOnPlayer();
        Phone.frame();
        // Lives start at 2 (see the retry test), so losing all HP leaves 1.
        assertEquals(1, ((Integer) get("lives")).intValue());
        assertTrue((Boolean) get("resetPending"));
        Phone.frames(35); // "Mạng x1" (drawLifeHud), the round rebuilt at its 11th frame
        assertFalse((Boolean) get("resetPending"));
        assertEquals(10, player.health);
        assertTrue(DialogScreen.bannerViewport.y < -5500); // back at the bottom
        Phone.release(50);
    }

    private void loseLastLife() throws Exception {
        Phone.hold(50);
        Phone.frame();
        set("lives", 0);
        player.health = 1;
        cursorOnPlayer();
        Phone.frame();
        Phone.release(50);
        assertTrue((Boolean) get("gameOver"));
        // 22 frames pass before the game-over keys are sent.
        Phone.frames(22);
    }

    @Test
    public void lastLifeLostEndsTheRoundFiveRetriesRightSoftLeaves() throws Exception {
        enter();
        loseLastLife();
        // Key 5 retries with a new TrainScene and 2 lives again.
        Phone.press(53);
        assertEquals(22, GameScreen.currentScreen);
        assertNotSame(train, scene());
        skipIntro();
        assertEquals(2, ((Integer) get("lives")).intValue());
        loseLastLife();
        Phone.press(-7);
        assertTrue(Phone.until(2, 3));
    }
}
