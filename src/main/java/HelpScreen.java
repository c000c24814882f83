/*
 * Shows a scrollable page of wrapped text, with all state held in static fields. `load` wraps
 * strings 96 to 100 into `lines` and works out how many fit. `update` reloads the page after
 * `unload` has cleared it, `keyEvent` moves `scroll`, and `paint` draws the box, the title, the
 * visible slice and the prompt. `textY`, `promptY` and `bottom` share the layout, so `load` and
 * `paint` agree on where text goes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** The help page shown over play: the controls and the goal, wrapped to the screen; 2 and 8 scroll it. */
public class HelpScreen {
    private static final int TITLE = 95, FIRST = 96, LAST = 100, PROMPT = 13, MARGIN = 8;
    private static String[] lines;
    private static int scroll, visible;

    /** Wraps the page's strings to the screen width. */
    public static void load() {
        BitmapFont font = GameScreen2.smallFont;
        Vector wrapped = new Vector();
        for (int id = FIRST; id <= LAST; id++) {
            String text = Renderer.getString(id);
            if (text != null) {
                // The box is inset MARGIN from each edge and the text starts 2 * MARGIN from the
                // left, so this width leaves the same gap on the right.
                String[] parts = TextWrapper.wrap(text, font, Renderer.getWidth() - 4 * MARGIN);
                for (int i = 0; i < parts.length; i++) {
                    wrapped.addElement(parts[i]);
                }
            }
        }
        lines = new String[wrapped.size()];
        wrapped.copyInto(lines);
        scroll = 0;
        // The count is the lines that fit between the text top and the prompt, kept at 1 or more:
        // a 100-pixel gap with a 15-pixel font gives 6.
        visible = Math.max(1, (promptY() - textY()) / font.getHeight());
    }

    public static void unload() {
        lines = null;
    }

    /** The page closes with unload but dialogs may open it again: it is loaded again then. */
    public void update() {
        if (lines == null) {
            load();
        }
    }

    public void keyEvent(int keyCode, int action) {
        // Only actions 0 and 2 scroll; any other action, or a page that is not loaded, is ignored.
        if (lines == null || action != 0 && action != 2) {
            return;
        }
        int key = Renderer.getKeyChar(keyCode);
        if (key == 50 && scroll > 0) {
            scroll--;
        } else if (key == 56 && scroll < lines.length - visible) {
            scroll++;
        }
    }

    public static void paint(Graphics g) {
        if (lines == null) {
            return;
        }
        BitmapFont font = GameScreen2.smallFont;
        BitmapFont titleFont = GameScreen2.textRenderer;
        int w = Renderer.getWidth();
        g.setClip(0, 0, w, Renderer.getHeight());
        // The box starts at MARGIN, so a height of `bottom() - MARGIN` makes it end exactly at
        // `bottom()`.
        TextWrapper.drawBox(g, MARGIN, MARGIN, w - 2 * MARGIN, bottom() - MARGIN);
        String title = Renderer.getString(TITLE);
        if (title != null) {
            titleFont.drawString(g, title, w >> 1, 2 * MARGIN, Graphics.TOP | Graphics.HCENTER);
        }
        int y = textY();
        for (int i = scroll; i < lines.length && i < scroll + visible; i++) {
            font.drawString(g, lines[i], 2 * MARGIN, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
        }
        String prompt = Renderer.getString(PROMPT);
        if (prompt != null) {
            font.drawString(g, prompt, w >> 1, promptY(), Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** The bottom of the page's box, above the soft keys. */
    private static int bottom() {
        return Renderer.getHeight() - Renderer.getSoftKeyHeight() - MARGIN;
    }

    private static int textY() {
        // The text starts below the title (drawn at 2 * MARGIN), one title-font height plus half a
        // margin lower.
        return 2 * MARGIN + GameScreen2.textRenderer.getHeight() + (MARGIN >> 1);
    }

    private static int promptY() {
        return bottom() - MARGIN - GameScreen2.smallFont.getHeight();
    }
}
