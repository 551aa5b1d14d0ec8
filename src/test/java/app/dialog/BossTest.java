package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.field;

import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;
import unnamed.Phone;

// The boss stage (screen 23, BossStage) played with keys
public class BossTest {
    static BossStage boss() throws Exception {
        // Read by reflection, because the scene is a private static of GameScreen.
        return (BossStage) field(GameScreen.class, "bossScreen");
    }

    static Sprite2 player() throws Exception {
        return (Sprite2) field(boss(), "player");
    }

    static boolean fading() throws Exception {
        return ((Boolean) field(boss(), "fading")).booleanValue();
    }

    // Entered as DialogScreen.showWin enters it after stage 22 (savedLevel 3); activated as GameScreen.storeActivation does
    @Before
    public void reached() throws Exception {
        Phone.startToTitle();
        RecordStore store = RecordStore.openRecordStore("gamename_v11", true);
        // One record is enough to make the store exist, and existence is what the activation check
        // opens.
        store.addRecord(new byte[]{1}, 0, 1);
        store.closeRecordStore();
        GameScreen.savedLevel = 3;
        GameScreen.gotoScreen(23);
        assertTrue(Phone.until(23, 2));
    }

    // Loading, then the opening scene: fire turns the dialogue pages until the fight begins
    static void opening() throws Exception {
        // Capped at 400 presses so a stuck loading or dialogue fails the assertion instead of
        // hanging. Fire goes on every fourth press.
        for (int i = 0; i < 400 && (player() == null || fading()); i++) {
            Phone.press(i % 4 == 0 ? -5 : Phone.NONE);
        }
        assertFalse(fading());
    }

    @Test
    public void dodgingAndShootingWinsTheStageAndSavesProgress4() throws Exception {
        opening();
        // The tank is enemies[1], and its state decides where the player must stand.
        Actor tank = ((Actor[]) field(boss(), "enemies"))[1];
        int health = player().health;
        // out of reach of each attack (20: x >= 64, 21: x <= 64, 22: x 32..96); under the tank (49..89) to shoot in 23
        for (int i = 0; i < 3000 && !fading(); i++) {
            // Each attack state gets a target x outside that attack's reach: 44 for 20, 84 for 21,
            // 104 for 22. Any other state gets 64, under the tank.
            int target = tank.state == 20 ? 44 : tank.state == 21 ? 84 : tank.state == 22 ? 104 : 64;
            Sprite2 p = player();
            // The player walks toward the target and fires only in state 23, and only when no shot
            // is already in flight.
            Phone.press(p.x < target ? -4 : p.x > target ? -3 : tank.state == 23 && p.projectile == null ? -5 : Phone.NONE);
        }
        // bossState 2 is the won end. Unchanged health proves that every attack was dodged.
        assertEquals(2, ((Integer) field(boss(), "bossState")).intValue());
        assertEquals(health, player().health);
        // The win moves savedLevel from 3 to 4 and switches the music track.
        assertEquals(4, GameScreen.savedLevel);
        assertEquals("2.6", field(DialogScreen.class, "trackName"));
        // the ending: three closing lines turned with fire, then the main menu
        Vector lines = new Vector();
        for (int i = 0; i < 400 && GameScreen.currentScreen == 23; i++) {
            Phone.press(i % 4 == 0 ? -5 : Phone.NONE);
            // A dialogue text stays on screen for several frames, so each distinct text is counted
            // once.
            if (DialogScreen.dialogText != null && !lines.contains(DialogScreen.dialogText)) {
                lines.addElement(DialogScreen.dialogText);
            }
        }
        assertEquals(3, lines.size());
        assertEquals(2, GameScreen.currentScreen);
        assertEquals(4, GameScreen.savedLevel);
    }

    @Test
    public void lostOnTheLastLifeItIsPlayedAgainFromItsStart() throws Exception {
        opening();
        BossStage lost = boss();
        Field lives = BossStage.class.getDeclaredField("lives");
        lives.setAccessible(true);
        // Lives are set through reflection on this instance, so the next loss ends the stage.
        lives.setInt(lost, 0);                  // its own state: the last life (else four lives of 10 hp)
        for (int i = 0; i < 3000 && !((Boolean) field(lost, "failed")).booleanValue(); i++) {
            Phone.frame();                      // standing under the tank at x 64, in reach of every attack
        }
        assertTrue(((Boolean) field(lost, "failed")).booleanValue());
        // 21 frames get past the first 20, in which the failure banner ignores keys.
        Phone.frames(21);
        Phone.press(-5);                        // 5/fire: play again
        // A replay builds a new BossStage rather than resetting the old one.
        assertTrue(lost != boss());
        assertEquals(23, GameScreen.currentScreen);
        opening();
        // The rebuilt stage starts again with 3 lives, and the loss left savedLevel at 3.
        assertEquals(3, ((Integer) field(boss(), "lives")).intValue());
        assertEquals(3, GameScreen.savedLevel);
    }
}
