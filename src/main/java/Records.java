import java.io.EOFException;

import javax.microedition.lcdui.Graphics;

/** The records screen (state 33): the saved counters of the game in progress beside the best each ever reached. */
public class Records {
    // String ids: the title, the two column heads, a label per counter
    private static final int TITLE = 57, NOW = 64, BEST = 65;
    private static final int[] LABELS = { 58, 59, 60, 61, 62 };

    private static int[] best = new int[LABELS.length];
    private boolean leaving;

    private static int[] counters() {
        return new int[] { GameData.kills, GameData.deaths, GameData.hits, GameData.combos, GameData.secrets };
    }

    private static void keepBest() {
        int[] now = counters();
        for (int i = 0; i < best.length; i++) {
            best[i] = Math.max(best[i], now[i]);
        }
    }

    /** Returns 3 once the user asked to leave, else 0. */
    public int update() {
        if (leaving) {
            leaving = false;
            return 3;
        }
        return 0;
    }

    public void keyPressed(int keyCode, int action) {
        if (action == 0 && Renderer.getKeyChar(keyCode) == 53 || action == 3 && keyCode == 1) {
            leaving = true;
        }
    }

    public static void render(Graphics g) {
        int w = Renderer.getWidth();
        BitmapFont font = GameScreen2.smallFont;
        g.setColor(0);
        g.fillRect(0, 0, w, Renderer.getHeight());
        int y = Renderer.getHeight() / 10;
        GameScreen2.textRenderer.drawString(g, text(TITLE), w >> 1, y, Graphics.TOP | Graphics.HCENTER);
        y += GameScreen2.textRenderer.getHeight() << 1;
        int margin = w / 12;
        int bestX = w - margin;
        // the heads are right-aligned: the Now column ends a margin left of the Best head
        int nowX = bestX - font.getWidth(text(BEST)) - margin;
        int right = Graphics.TOP | Graphics.RIGHT;
        font.drawString(g, text(NOW), nowX, y, right);
        font.drawString(g, text(BEST), bestX, y, right);
        int[] now = counters();
        for (int i = 0; i < LABELS.length; i++) {
            y += font.getHeight() + 4;
            font.drawString(g, text(LABELS[i]), margin, y, Graphics.TOP | Graphics.LEFT);
            font.drawString(g, Integer.toString(now[i]), nowX, y, right);
            font.drawString(g, Integer.toString(best[i]), bestX, y, right);
        }
    }

    private static String text(int id) {
        String s = Renderer.getString(id);
        return s == null ? "" : s;
    }

    /** Takes in the counters of the game in progress before the screen shows. */
    public static void init() {
        keepBest();
    }

    public static void load(DataReader data) throws EOFException {
        int[] read = new int[best.length];
        for (int i = 0; i < read.length; i++) {
            read[i] = data.readInt();
        }
        best = read;
    }

    public static void save(DataReader data) {
        keepBest();
        for (int i = 0; i < best.length; i++) {
            data.writeInt(best[i]);
        }
    }

    public static void reset() {
        best = new int[LABELS.length];
    }
}
