/*
 * Opens the three-tab help screen and the info screen from the main menu. It checks that each
 * shipped text scrolls to its last page, with every text pixel inside the frame. Expected scroll
 * limits come from line counts read straight from the raw bank through TextFile. The last test
 * checks that every line of the five entries fits 100 pixels.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;
import unnamed.ImageBank;
import unnamed.Phone;
import unnamed.TextFile;

// "Trợ giúp" (three tabs) and "Thông tin": the raw texts in their frames, scrolled with up/down
public class HelpTest {
    /**
     * The ARGB colour of the list text; only pixels of exactly this colour count as text.
     */
    private static final int TEXT = 0xFFDD8407;

    @Before
    public void menu() {
        Phone.startToTitle();
        Phone.frames(30);
        Phone.press(53);
        assertTrue(Phone.until(2, 5));
        Phone.frame();
    }

    private static TextFile text(int entry) throws Exception {
        return new TextFile(new ImageBank("raw", 5, 0).readEntry(entry));
    }

    private void open(int downs, int screen) {
        for (int i = 0; i < downs; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
        assertTrue(Phone.until(screen, 20));
        Phone.frames(12);
    }

    // Scrolls down past the end, each frame's text inside the frame lines, then one line back up;
    // the list stops at the text's last page
    private void scrollsTo(int entry) throws Exception {
        // Holding down once per line is more than enough to reach the end, since a page shows ten
        // lines. For example, a 25-line text stops at scroll 15, and one press up gives 14.
        int lines = text(entry).lineCount;
        for (int i = 0; i < lines; i++) {
            Phone.hold(-2);
            textInside();
            Phone.release(-2);
        }
        assertEquals("text " + entry + " ends at its last page", lines - 10, DialogScreen.listScroll);
        Phone.press(-1);
        assertEquals(lines - 11, DialogScreen.listScroll);
    }

    // Paints a frame; the pixels of the list text lie inside the frame lines
    private void textInside() {
        Image image = Image.createImage(128, 160);
        Phone.canvas.paint(image.getGraphics());
        int[] rgb = new int[128 * 160];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 160);
        int count = 0;
        for (int i = 0; i < rgb.length; i++) {
            if (rgb[i] == TEXT) {
                count++;
                // Index i maps to x = i % 128 and y = i / 128, so text must lie within x 11..117
                // and y 36..134.
                assertTrue("text pixel at " + i % 128 + "," + i / 128, i % 128 > 10 && i % 128 < 118
                        && i / 128 >= 36 && i / 128 < 135);
            }
        }
        // At least one text pixel must appear, so a blank frame cannot pass.
        assertTrue(count > 0);
    }

    @Test
    public void helpTabsWrapEachScrollsItsOwnTextInsideTheFrame() throws Exception {
        open(3, 3);
        scrollsTo(1);
        // Right moves to the next tab and resets its scroll to the top, wrapping from tab 3 to tab
        // 1; left from tab 1 wraps to tab 3.
        Phone.press(-4);
        assertEquals("a tab starts at its top", 0, DialogScreen.listScroll);
        scrollsTo(2);
        Phone.press(-4);
        scrollsTo(3);
        Phone.press(-4);
        scrollsTo(1);
        Phone.press(-3);
        scrollsTo(3);
        Phone.press(-7);
        assertTrue(Phone.until(2, 10));
    }

    @Test
    public void infoScrollsInsideTheFrameAndGoesBack() throws Exception {
        open(4, 34);
        scrollsTo(0);
        Phone.press(-7);
        assertTrue(Phone.until(2, 10));
    }

    @Test
    public void everyLineOfTheShippedTextsFitsTheBoxWidth() throws Exception {
        // Face 0, style 0, size 8 is the plain small system font.
        Font font = Font.getFont(0, 0, 8);
        for (int entry = 0; entry < 5; entry++) {
            TextFile file = text(entry);
            assertTrue(file.lineCount > 0);
            for (int i = 0; i < file.lineCount; i++) {
                assertTrue(file.getLine(i), font.stringWidth(file.getLine(i)) <= 100);
            }
        }
    }
}
