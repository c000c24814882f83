import javax.microedition.lcdui.Image;

/**
 * STAND-IN for the try-and-buy licence manager, an outside service this project does not hold. It always answers
 * unpaid: mode 4, the demo mode in which GameScreen2 saves no progress. Only a test's own call to setMode changes
 * that. Its purchase screen closes at once, still unpaid; it has no timed trial and no other option.
 */
public final class Panel {
    public boolean busy;
    public boolean visible;
    public TextWrapper menu;
    private int mode = 4;

    /** For tests only: the licence state a paid copy would report. */
    void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /** Licence options (timed trial and the like): the stand-in offers none. */
    public boolean checkOption(int option) {
        return false;
    }

    /** The title's purchase item, shown while unpaid. */
    public String getMenuLabel() {
        return mode == 4 ? Renderer.getString(21) : null;
    }

    /** Opens the purchase screen. */
    public void start() {
        menu = new TextWrapper();
        menu.setFonts(GameScreen2.textRenderer, GameScreen2.smallFont, GameScreen2.buttonFont, GameScreen2.smallFont);
        menu.setLayout(1, 1, 3);
        menu.setItem(0, 1, Renderer.getString(27), (Image[]) null, -1);
        menu.setBounds(0, 0, Renderer.getWidth(), Renderer.getHeight());
        visible = true;
    }

    /** 0 while the purchase screen is open; once closed, the licence mode. It closes at once. */
    public int update(int elapsed) {
        if (!visible) {
            return 0;
        }
        visible = false;
        menu = null;
        return mode;
    }
}
