/*
 * Drives the locked stage 21 through its SMS activation screen, with the emulator's SMS stub
 * refusing or accepting the send. It then checks the activation record store and the screen
 * reached. The @Before step resets both, so each test starts unpaid.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;
import unnamed.Phone;

// Stage 21 behind the SMS activation (screen 5000)
public class ActivationTest {
    @Before
    public void unpaid() {
        org.microemu.cldc.sms.Connection.accepted = false;
        try {
            // A missing store throws, which is the expected unpaid case.
            RecordStore.deleteRecordStore("gamename_v11");
        } catch (Exception e) {
            // not activated yet
        }
    }

    // Stage 21 entered from the stage select
    private void enterStage21() {
        Phone.toStageSelect(1);
        assertEquals(32, GameScreen.currentScreen);
        Phone.press(-5);
        Phone.frames(2);
    }

    private boolean activated() {
        try {
            // Opening with create set to false throws when the store is missing, so the store
            // existing is all that counts as activated.
            RecordStore.openRecordStore("gamename_v11", false).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void unpaidSendLeavesStageLocked() throws Exception {
        enterStage21();
        assertEquals(5000, GameScreen.currentScreen);
        // Left soft sends; when refused, the screen stays put with a status text and no request in
        // flight.
        Phone.press(-6);
        Phone.frame();
        assertEquals(5000, GameScreen.currentScreen);
        assertFalse(activated());
        assertNotNull(Phone.game().statusText);
        assertFalse(Phone.game().netBusy);
        // Right soft leaves the locked screen for the main menu.
        Phone.press(-7);
        Phone.frame();
        assertEquals(2, GameScreen.currentScreen);
    }

    @Test
    public void paidSendStoresActivationAndOpensStage() {
        org.microemu.cldc.sms.Connection.accepted = true;
        enterStage21();
        Phone.press(-6);
        Phone.frames(2);
        assertTrue(activated());
        assertEquals(21, GameScreen.currentScreen);
    }
}
