package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.field;

import org.junit.Before;
import org.junit.Test;
import unnamed.Phone;
import unnamed.Trig;

// The rules under stages 20 and 21: Sprite2 and the shots over the overlay (StageScene.tileAt: 1 floor, 2 wall, 3 deadly),
// and an enemy's touch. Played on stage 20 after its intro; walls and deadly tiles put in its overlay.
public class CollisionTest {
    Object stage;
    Sprite2 player;

    @Before
    public void tutorial() throws Exception {
        Phone.startToTitle();
        stage = Phone.tutorial();
        player = (Sprite2) field(stage, "player");
        // Every stage-20 run starts with the player at x 24; the deadly-tile test expects the same
        // x after a life is lost.
        assertEquals(24, player.x);
    }

    // Overlay cells (8 x 8) from x0 to x1, y0 to y1
    static void tiles(int x0, int x1, int y0, int y1, int code) throws Exception {
        TileLayer2 layer = (TileLayer2) field(StageScene.class, "backgroundLayer");
        for (int y = y0; y <= y1; y += 8) {
            for (int x = x0; x <= x1; x += 8) {
                // The overlay is row-major with 8-pixel cells. For example, x 80, y 224 is row 28,
                // column 10, index 28 * overlayCols + 10.
                layer.overlayMap[y / 8 * layer.overlayCols + x / 8] = code;
            }
        }
    }

    @Test
    public void groundHoldsTheStandingAndTheLandingPlayerAndAWallStopsHim() throws Exception {
        Phone.frames(10);
        assertEquals(1, player.state);
        assertEquals(255, player.y);                // on the ground line at 256 (floor rows from 256)
        Phone.press(-1);
        int top = player.y;
        // Capped at 30 frames, waiting for state 1, the standing state seen before the jump.
        for (int i = 0; i < 30 && player.state != 1; i++) {
            Phone.frame();
            top = Math.min(top, player.y);
        }
        assertTrue(top < 200);
        assertEquals("landed on the floor row", 256, player.y);
        tiles(80, 80, 224, 248, 2);                 // a wall one column wide, 32 high, at x 80
        for (int i = 0; i < 20; i++) {
            Phone.press(-4);
        }
        // The wall's left edge is at x 80, so the player stops with his right side on it: x = 80 -
        // halfWidth.
        assertEquals(80 - player.halfWidth, player.x);
    }

    @Test
    public void aShotMovedAcrossAOneColumnWallInOneTickMeetsIt() throws Exception {
        tiles(80, 80, 224, 248, 2);
        Unit shot = new Unit(4);
        // Starting at x 88, a 9-pixel step lands at 79, which jumps clean over the wall cell
        // 80..87. Only a check along the path can meet the wall.
        shot.setPosition(false, 88, 240);           // just right of the wall
        shot.x += Trig.cos(150, 10);                // a stage-4 throw: 9 px left, 5 down
        shot.y += Trig.sin(150, 10);
        assertTrue(shot.collidesDown());
    }

    @Test
    public void theDeadlyTileCostsALife() throws Exception {
        // The deadly cells cover x 64..112 and rows 256..312, under the path of a player walking
        // right.
        tiles(64, 112, 256, 312, 3);                // a pit of deadly tiles right of the player
        for (int i = 0; i < 20 && player.health > 0; i++) {
            Phone.press(-4);
        }
        assertEquals(0, player.health);
        Phone.frames(40);                           // "Mạng x1", then the start again
        // Stage 20 starts with 2 lives, so one death leaves 1. Health resets to 10 and the player
        // returns to the start at x 24.
        assertEquals(1, ((Integer) field(stage, "lives")).intValue());
        assertEquals(10, player.health);
        assertEquals(24, player.x);
    }

    @Test
    public void aTouchCostsOneHealthThenAShortInvulnerability() throws Exception {
        Actor monkey = ((Actor[]) field(stage, "enemies"))[1];
        int hurt = -1;
        for (int i = 0; i < 40 && player.health > 8; i++) {
            // The monkey is pinned onto the player every frame, so only the invulnerability stops
            // further hits.
            monkey.posX = player.x;                 // the monkey kept on the player
            monkey.posY = 255;
            monkey.updateScreenPos();
            Phone.frame();
            // The first frame of contact costs exactly one health and starts the invulnerability.
            if (i == 0) {
                assertEquals(9, player.health);
                assertTrue(player.invulnerable);
            }
            hurt = i;
        }
        assertEquals(8, player.health);
        // The second hit can come only after more than 20 frames of contact.
        assertTrue("invulnerable for 20 frames: " + hurt, hurt > 20);
    }
}
