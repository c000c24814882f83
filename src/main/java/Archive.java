import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A tile set: one placeholder tile (a plain coloured square) for each map character its resource lists. */
public class Archive {
    /** Tiles are square, this many pixels a side. */
    static final int SIZE = 32;

    private String chars = "";
    private String details = "";
    private String walls = "";
    private final Vector tiles = new Vector();
    /** The floor drawn under detail tiles: the set's first floor tile. */
    Tile floor;

    /**
     * Reads tile set id: lines "tile CHAR COLOUR floor|detail [wall]". Floor tiles go on the floor layer, detail
     * tiles on the detail layer (over the floor tile); wall tiles block.
     */
    public Archive(int id, Loader loader) throws IOException {
        String[] lines = loader.readLines(id);
        for (int n = 0; n < lines.length; n++) {
            String[] w = Loader.words(lines[n]);
            if (w.length == 0 || w[0].charAt(0) == '#') {
                continue;
            }
            if (w.length < 4 || !w[0].equals("tile") || w[1].length() != 1
                    || !(w[3].equals("floor") || w[3].equals("detail"))) {
                throw new IOException("tile set " + id + " line " + (n + 1) + ": " + lines[n]);
            }
            int colour = Loader.number(w[2]);
            Image image = Image.createImage(SIZE, SIZE);
            Graphics g = image.getGraphics();
            g.setColor(colour);
            g.fillRect(0, 0, SIZE, SIZE);
            char c = w[1].charAt(0);
            Tile tile = new Tile(image);
            if (w[3].equals("detail")) {
                // a darker rim sets details apart from the floor
                g.setColor((colour >> 1) & 0x7f7f7f);
                g.drawRect(0, 0, SIZE - 1, SIZE - 1);
                details += c;
            }
            else if (floor == null) {
                floor = tile;
            }
            if (w.length > 4 && w[4].equals("wall")) {
                walls += c;
            }
            chars += c;
            tiles.addElement(tile);
        }
        if (floor == null) {
            throw new IOException("tile set " + id + " has no floor tile");
        }
    }

    /** The tile drawn for map character c, or null when the set has none. */
    Tile tile(char c) {
        int i = chars.indexOf(c);
        return i < 0 ? null : (Tile) tiles.elementAt(i);
    }

    /** Whether map character c is drawn on the detail layer. */
    boolean isDetail(char c) {
        return details.indexOf(c) >= 0;
    }

    /** Whether map character c blocks. */
    boolean isWall(char c) {
        return walls.indexOf(c) >= 0;
    }
}
