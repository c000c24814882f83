/*
 * Exercises TextWrapper as a line breaker and as a menu. As a line breaker it wraps on width and
 * on the literal backslash-n pair and splits an over-wide word. As a menu it skips empty and
 * static rows and handles a slider, taps, page switching and scrolling of an info panel. The
 * shared BitmapFont draws the platform default font in white, and menu() builds a five-slot list
 * with three choosable rows. update returns the chosen slot with its command, or null when nothing
 * was chosen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextWrapperTest {
    private static BitmapFont font;

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.boot();
        font = new BitmapFont(null, null, Font.getDefaultFont(), 0xffffff, 0);
    }

    @Test
    public void wrapsOnWidthAndOnBackslashN() {
        // The literal "\\n" is a backslash and an n, which wrap breaks on; the doubled one yields
        // an empty line. The width is exactly "aaa bbb", so "ccc" starts the next line.
        String[] lines = TextWrapper.wrap("aaa bbb ccc\\n\\nddd", font, font.getWidth("aaa bbb"));
        assertArrayEquals(new String[] { "aaa bbb", "ccc", "", "ddd" }, lines);
    }

    @Test
    public void cutsAWordWiderThanTheLine() {
        int width = font.getWidth("abcd");
        String[] lines = TextWrapper.wrap("abcdefghijk", font, width);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // Each piece must fit the width, and joined they must give back every letter with none
            // dropped or added.
            assertTrue(lines[i], font.getWidth(lines[i]) <= width);
            joined.append(lines[i]);
        }
        assertTrue(lines.length > 2);
        assertEquals("abcdefghijk", joined.toString());
    }

    private static TextWrapper menu() {
        TextWrapper m = new TextWrapper();
        m.setFonts(font, font, font, font);
        // Items with a 1 as second argument are static text that navigation passes over, and slot
        // 1 is left empty; the slider at slot 3 spans 0 to 5 and fires command 18.
        m.setLayout(1, 5, 3);
        m.setItem(0, 0, "Play", null, 7);
        m.setItem(2, 1, "Static", null, -1);
        m.setImageSlider(3, "Volume", null, 0, 5, 18);
        m.setItem(4, 0, "Exit", null, 9);
        m.setBounds(0, 0, 176, 200);
        return m;
    }

    @Test
    public void navigatesPastGapsAndStaticTextAndChooses() {
        TextWrapper m = menu();
        assertEquals(0, m.getSelected());
        m.keyPressed(56, 0); // skips the empty slot 1 and the text 2
        assertEquals(3, m.getSelected());
        // Key 56 with action 2 moves on from 3 to 4, and 53 chooses it. update reports slot 4 with
        // command 9 once, then null.
        m.keyPressed(56, 2);
        m.keyPressed(53, 0);
        assertArrayEquals(new int[] { 4, 9 }, m.update(50));
        assertNull(m.update(50));
        m.keyPressed(56, 0); // wraps round
        // From 4 the selection wrapped to 0, which key 0 with action 3 chooses; key 1 with action
        // 3 yields slot -1 and 1 instead of a row.
        m.keyPressed(0, 3);
        assertArrayEquals(new int[] { 0, 7 }, m.update(50));
        m.keyPressed(1, 3);
        assertArrayEquals(new int[] { -1, 1 }, m.update(50));
    }

    @Test
    public void sliderStepsWithinItsRangeAndFiresItsCommand() {
        TextWrapper m = menu();
        m.setValue(3, 4);
        m.select(3);
        // From 4, key 54 steps to the top value 5 and fires the slider's command 18.
        m.keyPressed(54, 0);
        assertArrayEquals(new int[] { 3, 18 }, m.update(0));
        assertEquals(5, m.getValue(3));
        // At 5 another 54 changes nothing and fires nothing, and 53 on a slider chooses nothing,
        // so update stays null.
        m.keyPressed(54, 0);
        m.keyPressed(53, 0);
        assertNull(m.update(0));
        assertEquals(5, m.getValue(3));
        // Key 52 with action 2 steps down to 4 and fires again.
        m.keyPressed(52, 2);
        assertArrayEquals(new int[] { 3, 18 }, m.update(0));
        assertEquals(4, m.getValue(3));
    }

    @Test
    public void tapChoosesTheRowUnderIt() {
        TextWrapper m = new TextWrapper();
        m.setFonts(null, font, font, font);
        m.setLayout(1, 1, 3);
        m.setItem(0, 0, "Yes", null, 23);
        m.setType(4);
        m.setBounds(0, 0, 176, 100);
        // The bounds are 100 high with no title font. A tap at y 5 chooses nothing, while y 50
        // chooses Yes.
        m.pointerPressed(88, 5, 0);
        assertNull(m.update(0));
        m.pointerPressed(88, 50, 0);
        assertArrayEquals(new int[] { 0, 23 }, m.update(0));
    }

    @Test
    public void pagesFlipWithLeftAndRight() {
        TextWrapper m = new TextWrapper();
        m.setFonts(font, font, font, font);
        // Three columns by four rows give twelve slots, only 0 and 1 holding pages. So 54 moves
        // from 0 to 1, then past the empty slots round to 0, and 52 goes back to 1.
        m.setLayout(3, 4, 3);
        m.setPage(0, new TextWrapper());
        m.setPage(1, new TextWrapper());
        m.select(0);
        m.keyPressed(54, 0);
        assertEquals(1, m.getSelected());
        m.keyPressed(54, 0); // the empty slots are skipped
        assertEquals(0, m.getSelected());
        m.keyPressed(52, 0);
        assertEquals(1, m.getSelected());
    }

    private static int[] pixels(TextWrapper m) {
        Image image = Image.createImage(176, 220);
        // Draws at offset 8,10 into a fresh 176 × 220 image and returns every pixel for
        // whole-image comparison.
        m.paintAt(image.getGraphics(), 8, 10);
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        return rgb;
    }

    @Test
    public void infoPanelTextScrollsWithUpAndDown() {
        TextWrapper m = new TextWrapper();
        m.setFonts(font, font, font, font);
        m.setLayout(1, 10, 3);
        m.setType(8);
        m.setItem(0, 1, "Journal", null, -1);
        StringBuffer log = new StringBuffer();
        for (int i = 0; i < 20; i++) {
            // Twenty journal lines far exceed the 150 pixel height, which gives the body room to
            // scroll.
            log.append("Line ").append(i).append(" of the journal\\n");
        }
        m.setItem(1, 1, log.toString(), null, -1);
        m.setSize(160, 150);
        m.layout();
        int[] top = pixels(m);
        m.keyPressed(56, 0);
        // Key 56 scrolls so the picture changes. Key 50 returns exactly to the first picture, and
        // a further 50 at the top leaves it unchanged.
        assertFalse(java.util.Arrays.equals(top, pixels(m)));
        m.keyPressed(50, 0);
        assertArrayEquals(top, pixels(m));
        m.keyPressed(50, 0); // already at the top
        assertArrayEquals(top, pixels(m));
    }
}
