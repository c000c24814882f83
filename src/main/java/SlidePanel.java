import javax.microedition.lcdui.Graphics;

/** The new-skill panel: slides up from the bottom of the screen with a title and a label, and slides out on close. */
public class SlidePanel {
    private static final int SLIDE_MS = 300;
    private final int width, height, y, titleId, labelId;
    /** How far the panel has slid in, 0..SLIDE_MS. */
    private int time;
    private boolean closing;

    /** A panel of this size resting at y, showing strings titleId and labelId. */
    public SlidePanel(int width, int height, int y, int titleId, int labelId) {
        this.width = width;
        this.height = height;
        this.y = y;
        this.titleId = titleId;
        this.labelId = labelId;
    }

    public void update(int elapsed) {
        time = closing ? Math.max(0, time - elapsed) : Math.min(SLIDE_MS, time + elapsed);
    }

    /** Milliseconds of sliding before the panel is gone; 0 once it has slid out. */
    public int getRemaining() {
        return closing ? time : 2 * SLIDE_MS - time;
    }

    /** A key while it slides in shows it at once. */
    public void keyEvent(int keyCode, int action) {
        if (action == 0 && !closing) {
            time = SLIDE_MS;
        }
    }

    /** A tap on the panel closes it. */
    public void pointerEvent(int x, int y, int action) {
        int left = Renderer.getWidth() - width >> 1;
        int top = currentY();
        if (action == 0 && x >= left && x < left + width && y >= top && y < top + height) {
            close();
        }
    }

    public void close() {
        closing = true;
    }

    public void paint(Graphics g) {
        int left = Renderer.getWidth() - width >> 1;
        int top = currentY();
        g.setClip(0, 0, Renderer.getWidth(), Renderer.getHeight());
        TextWrapper.drawBox(g, left, top, width, height);
        BitmapFont font = GameScreen2.smallFont;
        int cx = Renderer.getWidth() >> 1;
        int line = font.getHeight();
        String title = Renderer.getString(titleId);
        if (title != null) {
            font.drawString(g, title, cx, top + (height >> 1) - line, Graphics.TOP | Graphics.HCENTER);
        }
        String label = Renderer.getString(labelId);
        if (label != null) {
            font.drawString(g, label, cx, top + (height >> 1), Graphics.TOP | Graphics.HCENTER);
        }
    }

    private int currentY() {
        return y + (Renderer.getHeight() - y) * (SLIDE_MS - time) / SLIDE_MS;
    }
}
