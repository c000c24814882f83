/*
 * Builds a glyph-strip font from a hand-written metrics stream, then checks its measured widths
 * and the pixels it draws. It also checks the system-font path's width and drawing. The emulator
 * is booted once for the class so that lcdui images work.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class BitmapFontTest {
    @BeforeClass
    public static void boot() {
        Emulator.boot();
    }

    /**
     * Writes one glyph's six metric bytes in the order the font reads them: its x in the strip, a
     * two-byte y offset, its advance, height and baseline.
     */
    static void glyph(DataReader w, int x, int advance) {
        w.writeByte(x);
        w.writeByte(0); // y offset, a short
        w.writeByte(0);
        w.writeByte(advance);
        w.writeByte(8); // height
        w.writeByte(8); // baseline
    }

    static Image blank() {
        Image screen = Image.createImage(40, 20);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 20);
        return screen;
    }

    @Test
    public void glyphStripFontMeasuresAndDrawsClippedGlyphs() throws Exception {
        // Strip: 'A' red at 0..5, 'B' green at 6..11, the rest blue
        Bitmap strip = new Bitmap(16, 8);
        Graphics s = strip.image.getGraphics();
        s.setColor(0x0000ff);
        s.fillRect(0, 0, 16, 8);
        s.setColor(0xff0000);
        s.fillRect(0, 0, 6, 8);
        s.setColor(0x00ff00);
        s.fillRect(6, 0, 6, 8);

        DataReader w = DataReader.create();
        w.writeByte(0); // 3 glyphs, a short
        w.writeByte(3);
        w.writeByte(1); // spacing
        w.writeByte(8); // ascent
        w.writeByte(0); // descent
        w.writeByte(2); // a run of two glyphs from 'A'
        w.writeByte(0);
        w.writeByte('A');
        glyph(w, 0, 6);
        glyph(w, 6, 6);
        w.writeByte(1);
        w.writeByte(0);
        w.writeByte(' ');
        glyph(w, 12, 4);
        BitmapFont font = new BitmapFont(strip, new DataReader(w.toByteArray()), null, 0, -1);

        // Each character counts its advance plus the spacing of 1: A 6+1, B 6+1, space 4+1, A 6+1
        // gives 26. '?' has no glyph and falls back to the space, 4+1 = 5.
        assertEquals(26, font.getWidth("AB A"));
        assertEquals(5, font.getWidth("?")); // unknown characters take the space

        Image screen = blank();
        // A is drawn at x 2..7, and B follows after A's advance and the spacing at 9..14, on rows
        // 2..9. So (4,4) is red and (10,4) green. (4,11) lies below the glyphs. (16,4) stays black
        // because only B's own six columns of the strip are copied; copying further would bring
        // the strip's blue there.
        font.drawString(screen.getGraphics(), "AB", 2, 2, Graphics.TOP | Graphics.LEFT);
        assertEquals(0xff0000, SpriteTest.pixel(screen, 4, 4));
        assertEquals(0x00ff00, SpriteTest.pixel(screen, 10, 4));
        assertEquals(0, SpriteTest.pixel(screen, 16, 4));
        assertEquals(0, SpriteTest.pixel(screen, 4, 11));
    }

    @Test
    public void systemFontPathAddsTheOutline() throws Exception {
        Font system = Font.getDefaultFont();
        BitmapFont font = new BitmapFont(null, null, system, 0xffffff, 0x000000);
        assertEquals(system.stringWidth("Hi") + 2, font.getWidth("Hi"));

        Image screen = blank();
        font.drawString(screen.getGraphics(), "Hi", 2, 2, Graphics.TOP | Graphics.LEFT);
        boolean lit = false;
        for (int x = 0; x < 40 && !lit; x++) {
            for (int y = 0; y < 20 && !lit; y++) {
                lit = SpriteTest.pixel(screen, x, y) == 0xffffff;
            }
        }
        assertTrue(lit);
    }
}
