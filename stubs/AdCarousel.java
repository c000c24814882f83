import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * STAND-IN for 'get more games', an outside cross-promotion ad service. It keeps the links it is handed and shows
 * one plain page for each, an 'Open' item on it, and the two pages GameScreen2 falls back on (a link that could not
 * be opened, a game with no link). Opening goes through the MIDlet's platformRequest (Game.openUrl).
 */
public final class AdCarousel {
    public static String[] links = new String[0];
    public static TextWrapper[] pages;
    public static TextWrapper confirmPage;
    public static TextWrapper noLinkPage;
    public static TextWrapper currentPage;
    public static int selectedIndex;
    public static int shownIndex;
    public static int returnIndex;
    public static int pageCount;
    public static int elapsed;
    public static int selectCommand;
    public static String currentLink;
    public static Image leftArrow;
    public static Image rightArrow;
    public static int[][] positions;

    /**
     * Keeps the links (null ones are dropped) and builds their pages: each page's text box is at xs[i], ys[i],
     * widths[i], heights[i] (the last box serves the pages past it) and shows string firstString + i (the last such
     * string serves the pages past it).
     */
    public static void setup(int[] ys, int[] heights, int[] xs, int[] widths, String[] given, int firstString,
            int command) {
        int count = 0;
        for (int i = 0; i < given.length; ++i) {
            if (given[i] != null) {
                ++count;
            }
        }
        links = new String[count];
        for (int i = 0, n = 0; i < given.length; ++i) {
            if (given[i] != null) {
                links[n++] = given[i];
            }
        }
        selectCommand = command;
        pageCount = count;
        pages = new TextWrapper[count];
        for (int i = 0; i < count; ++i) {
            int box = Math.min(i, xs.length - 1);
            String text = null;
            for (int id = firstString + i; text == null && id >= firstString; --id) {
                text = Renderer.getString(id);
            }
            pages[i] = page(text, xs[box], ys[box], widths[box], heights[box], command);
        }
        confirmPage = page(Renderer.getString(30), xs[0], ys[0], widths[0], heights[0], command);
        noLinkPage = page(Renderer.getString(29), xs[0], ys[0], widths[0], heights[0], command);
        leftArrow = arrow(true);
        rightArrow = arrow(false);
    }

    private static TextWrapper page(String text, int x, int y, int width, int height, int command) {
        TextWrapper page = new TextWrapper();
        page.setFonts(GameScreen2.textRenderer, GameScreen2.smallFont, GameScreen2.buttonFont, GameScreen2.smallFont);
        page.setLayout(1, 2, 3);
        page.setTitle(Renderer.getString(28), null, Graphics.TOP | Graphics.HCENTER);
        page.setItem(0, 1, text, null, -1);
        page.setItem(1, 0, Renderer.getString(31), null, command);
        page.setBounds(x, y, width, height);
        return page;
    }

    /** A small white triangle pointing left or right. */
    private static Image arrow(boolean left) {
        Image image = Image.createImage(8, 12);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 8, 12);
        g.setColor(0xffffff);
        if (left) {
            g.fillTriangle(0, 6, 7, 0, 7, 11);
        }
        else {
            g.fillTriangle(7, 6, 0, 0, 0, 11);
        }
        return image;
    }
}
