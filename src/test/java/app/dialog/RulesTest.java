/*
 * Checks DialogScreen's range helpers at their bounds, the paging and closing of its dialogue box,
 * and that Flags.level decides whether the gadget list opens from the menu. The dialogue box is
 * drawn directly with fire held, without the game loop.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;
import unnamed.GameCanvas;
import unnamed.ImageBank;
import unnamed.Phone;
import unnamed.TextFile;

// The rules the menus rest on: DialogScreen's value helpers and dialogue paging, Flags.level gating the gadgets
public class RulesTest {
    @Test
    public void valueHelpersAtTheirEdges() {
        // isBetween includes both ends and accepts its bounds in either order.
        assertTrue(DialogScreen.isBetween(0, 11, 0) && DialogScreen.isBetween(0, 11, 11));
        assertTrue(DialogScreen.isBetween(11, 0, 0) && DialogScreen.isBetween(11, 0, 11));
        assertFalse(DialogScreen.isBetween(0, 11, 12) || DialogScreen.isBetween(11, 0, -1));
        // wrapValue(min, max, v) sends a value past max to min and one below min to max, while
        // clampValue pins it to the nearer bound.
        assertEquals(1, DialogScreen.wrapValue(1, 6, 7));
        assertEquals(6, DialogScreen.wrapValue(1, 6, 0));
        assertEquals(6, DialogScreen.wrapValue(1, 6, 6));
        assertEquals(0, DialogScreen.clampValue(0, 2, -1));
        assertEquals(2, DialogScreen.clampValue(0, 2, 5));
        assertEquals(1, DialogScreen.clampValue(0, 2, 1));
    }

    // A fire key per frame; the box shows two lines of 14 characters
    private static int firesToClose() {
        // drawDialog paints through GameCanvas.graphics and reads the held key, so both are set
        // first; the cap of 10 ends a box that never closes.
        GameCanvas.graphics = Image.createImage(128, 160).getGraphics();
        GameCanvas.heldKey = -5;
        int fires = 0;
        while (!DialogScreen.dialogClosed && fires < 10) {
            DialogScreen.drawDialog(DialogScreen.dialogText, 0, 0);
            fires++;
        }
        return fires;
    }

    @Test
    public void dialoguePagesOnFireAndClosesAfterItsLastPage() {
        DialogScreen.resetScreenState();
        DialogScreen.openDialog("Hai dòng vừa khung", 10, 275, DialogScreen.SPEAKER_NOBITA);
        // A second open while a line is showing is dropped, so the first text stays.
        DialogScreen.openDialog("ignored while a line is open", 10, 275, DialogScreen.SPEAKER_GIAN);
        assertEquals("Hai dòng vừa khung", DialogScreen.dialogText);
        assertEquals(1, firesToClose());
        assertTrue(DialogScreen.dialogClosed && DialogScreen.dialogDone);
        assertNull(DialogScreen.dialogText);

        DialogScreen.showDialog("Bốn dòng: mỗi lần bấm 5 cuộn lên một dòng, rồi đóng", 10, 275, DialogScreen.SPEAKER_DORAEMON);
        assertFalse(DialogScreen.dialogClosed || DialogScreen.dialogDone);
        // Four lines of text take two fires that each scroll one line up, then a third that closes
        // the box.
        assertEquals("two lines scroll, then the box closes", 3, firesToClose());
        assertTrue(DialogScreen.dialogDone);
    }

    // "Bảo bối" opens the gadget list once savedLevel >= Flags.level - 19, else it warns and stays
    @Test
    public void flagsLevelGatesTheGadgetGallery() throws Exception {
        // One level below the threshold the item only warns and screen 33 never shows; at the
        // threshold it opens.
        for (int level = Flags.level - 20; level <= Flags.level - 19; level++) {
            Phone.startToTitle();
            GameScreen.savedLevel = level;
            Phone.frames(30);
            Phone.press(53);
            assertTrue(Phone.until(2, 5));
            Phone.frame();
            Phone.press(-2);
            Phone.press(-5);
            assertEquals(level == Flags.level - 19, Phone.until(33, 20));
        }
        // 120 downs exceed the list's lines, so the scroll must stop at the last page of entry 4.
        for (int i = 0; i < 120; i++) {
            Phone.press(-2);
        }
        int lines = new TextFile(new ImageBank("raw", 5, 0).readEntry(4)).lineCount;
        assertEquals("the gadget list scrolls to its last page", lines - 10, DialogScreen.listScroll);
        Phone.press(-7);
        assertTrue(Phone.until(2, 3));
    }
}
