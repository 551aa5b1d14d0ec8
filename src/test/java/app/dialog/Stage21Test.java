package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.field;

import javax.microedition.rms.RecordStore;
import org.junit.Test;
import unnamed.Phone;

// Stage 21 "Tìm và đột kích" (StageScene updateChase/renderChase) played with keys from the stage select:
// the cloak past the guards, the rope on the thieves, the air gun on the walkers, the stage-5 boss
public class Stage21Test {
    static int number(Object stage, String name) throws Exception {
        return ((Integer) field(stage, name)).intValue();
    }

    @Test
    public void chaseStagesOneToFiveAreWonWithKeys() throws Exception {
        Phone.startToTitle();
        RecordStore store = RecordStore.openRecordStore("gamename_v11", true);   // activated, as storeActivation does
        store.addRecord(new byte[]{1}, 0, 1);
        store.closeRecordStore();
        GameScreen.savedLevel = 1;
        Phone.frames(31);
        Phone.press(-5);
        assertTrue(Phone.until(2, 5));
        Phone.frames(2);
        Phone.press(-5);
        Phone.press(-7);                            // "Tiếp tục trò chơi?" yes: the stage select at savedLevel
        assertTrue(Phone.until(32, 20));
        Phone.press(-5);
        assertTrue(Phone.until(21, 5));
        String stages = "";
        Actor boss = null;
        int fireIn = -1;
        for (int i = 0; i < 8000 && GameScreen.currentScreen == 21; i++) {
            Object stage = field(GameScreen.class, "stageScreen");
            Sprite2 p = (Sprite2) field(stage, "player");
            int id = number(stage, "stageId");
            // Each new stageId is appended once, so the string records the order the sub-stages
            // were visited in.
            if (!stages.endsWith("" + id)) {
                stages += id;
            }
            int key = Phone.NONE;
            // While loading or scripted, fire every third press turns the dialogue pages.
            if (GameScreen.loadProgress < 60 || ((Boolean) field(stage, "scripted")).booleanValue()) {
                key = i % 3 == 0 ? -5 : Phone.NONE;     // dialogue pages
            } else if (p.weapon == 3) {
                // Weapon 3 is the rope. It fires only in state 21, once aimAngle is 30.
                key = p.state == 21 && number(stage, "aimAngle") == 30 ? -5 : Phone.NONE;   // the rope when aimed
            } else if (id == 5) {
                // jump over the boss's shots and shoot its head at the top of the jump
                boss = ((Actor[]) field(stage, "enemies"))[0];
                // fireIn counts six presses after a jump, so the shot leaves near the top of the
                // jump.
                if (fireIn == 0) {
                    key = -5;
                } else if ((p.state == 1 || p.state == 2) && fireIn < 0
                        && (boss.effect == null || boss.effect.x - p.x < 70)) {
                    // A jump starts only from state 1 or 2 with no shot pending, when the boss has
                    // no shot out or its shot is within 70 pixels.
                    key = -1;
                    fireIn = 6;
                }
                // After firing, fireIn goes below 0, which allows the next jump.
                fireIn--;
            } else {
                key = i % 16 == 0 ? -5 : -4;        // right, the cloak or the air gun now and then
            }
            Phone.press(key);
        }
        assertEquals(22, GameScreen.currentScreen);
        assertTrue(stages, stages.startsWith("012345") && stages.endsWith("5"));   // a life lost at the boss goes back to 4
        // The boss must end with no health and below y 300, as win21 in ProgressionTest sets it.
        assertTrue(boss.health <= 0 && boss.posY > 300);
        assertEquals(2, GameScreen.savedLevel);
    }
}
