/*
 * Checks Sprite timing and drawing. It covers one-shot playback that freezes on its last offset,
 * repeat counts against endless looping, copies that keep frame index and repeat count, the gauge
 * offsets GameScreen seeks to, and the placeholder box drawn for released frames. The booted
 * Emulator supplies the images the render checks draw into.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
    @BeforeClass
    public static void boot() {
        Emulator.boot();
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB, so masking with 0xffffff drops alpha and a black pixel compares as 0.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void oneShotHoldsItsLastFrameOnceFinished() {
        Sprite splash = new Sprite(131076); // plays once, 4 x 500 ms
        splash.setFrame(0, -2, false); // false: a long step may cross several frames
        // At 1999 ms the last of four 500 ms frames still plays; the next millisecond ends it, yet
        // the offset stays pinned at 1999, one short of the 2000 ms total.
        splash.advance(1999);
        assertFalse(splash.isFinished());
        splash.advance(1);
        assertTrue(splash.isFinished());
        assertEquals(1999, splash.getOffset());
        splash.advance(700);
        assertEquals(1999, splash.getOffset());
        // Seeking far past the end is clamped to that same offset.
        splash.seek(99999);
        assertEquals(1999, splash.getOffset());
    }

    @Test
    public void repeatCountEndsAfterThatManyPlaysAndForeverNever() {
        Sprite arrow = new Sprite(131080); // 2 x 200 ms, loops
        arrow.setFrame(0, 2, false);
        // Two 200 ms frames make a 400 ms play. After one of two plays the offset wraps to 0 and
        // the sprite is not finished until the second play ends at 800 ms.
        arrow.advance(399);
        arrow.advance(1);
        assertFalse(arrow.isFinished());
        assertEquals(0, arrow.getOffset());
        arrow.advance(400);
        assertTrue(arrow.isFinished());

        arrow.setFrame(0, -2, false); // as the data says: loops
        // With -2 the loop is endless, so 4 × 400 + 250 wraps to 250.
        arrow.seek(4 * 400 + 250);
        assertEquals(250, arrow.getOffset());
        arrow.advance(100000);
        assertFalse(arrow.isFinished());
    }

    @Test
    public void aCopyPlaysTheSequenceAndRepeatsOfItsOriginal() {
        Sprite both = new Sprite(new int[] { 131076, 131080 });
        both.setFrame(1, 2, false); // the arrow, twice
        // The copy keeps frame index 1 and the repeat count 2, so it finishes only after two 400
        // ms plays.
        Sprite copy = both.copy();
        assertEquals(1, copy.getFrameIndex());
        copy.advance(400);
        assertFalse(copy.isFinished());
        copy.advance(400);
        assertTrue(copy.isFinished());
    }

    @Test
    public void hudTimingsGameScreenReliesOn() {
        int[] gauges = { 0x30080, 0x30082, 0x30085, 0x30086 };
        for (int i = 0; i < gauges.length; i++) {
            Sprite charge = new Sprite(gauges[i]);
            charge.setFrame(4, -2, false);
            charge.seek(5500);
            assertEquals(5500, charge.getOffset());
            // The seeked offset must stay more than 10 below the frame set's height.
            assertTrue(charge.getOffset() < charge.getFrameSet().getHeight() - 10);
            charge.advance(10000);
            assertTrue(charge.isFinished());
        }
        Sprite life = new Sprite(0x30094);
        life.setFrame(1, -2, false);
        life.seek(471);
        assertEquals(471, life.getOffset());
        life.setFrame(2, -2, false);
        life.seek(900);
        assertEquals(900, life.getOffset());
    }

    @Test
    public void drawsPlaceholderOverItsBoxAgainAfterRelease() {
        Image screen = Image.createImage(100, 100);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 100, 100);
        Frame[] frames = FrameFactory.createFrames(new int[] { 0x2013D }); // portrait box 0,0 - 32,40
        Sprite portrait = new Sprite(frames);
        // A new Sprite on released frames still draws. Box 0,0 - 32,40 placed at 10,20 covers x 10
        // to 41 and y 20 to 59, so pixels 9, 42 and y 60 stay black.
        portrait.release();
        portrait = new Sprite(frames);
        portrait.render(g, 10, 20);
        int fill = pixel(screen, 26, 40);
        assertTrue(fill != 0);
        assertTrue(pixel(screen, 10, 20) != fill); // darker border
        assertTrue(pixel(screen, 41, 59) != 0);
        assertEquals(0, pixel(screen, 9, 40));
        assertEquals(0, pixel(screen, 42, 40));
        assertEquals(0, pixel(screen, 26, 60));

        // This id's box starts at -16, so drawn at 70,70 it covers pixel 54,54 but not x 53.
        Sprite blank = new Sprite(FrameFactory.getFrameId(-1, false)); // unlisted: loops, box -16,-16 - 16,16
        blank.advance(1000);
        assertFalse(blank.isFinished());
        assertEquals(-16, blank.getMinX());
        blank.render(g, 70, 70);
        assertTrue(pixel(screen, 54, 54) != 0);
        assertEquals(0, pixel(screen, 53, 70));
    }
}
