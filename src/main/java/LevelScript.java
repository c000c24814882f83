import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A level read from its text resource. The file holds a map (the lines between "map" and "end", one character a
 * cell, each a tile of the Archive) and one object a line, placed on cells (x = column, y = row, from 0):
 * <pre>
 * start X Y                      where the player starts (cell centre)
 * trigger ID X Y                 a dialog trigger (cell centre)
 * item ID X Y                    an item (cell centre)
 * block ID X Y W H               a solid block over W x H cells; id 800 is the stage exit
 * region X Y W H                 a region of W x H cells
 * kind TYPE HEALTH ATTACK DEFENSE RADIUS IDLE WALK HIT HURT DEATH SPECIAL   an enemy kind and its six frame ids
 * enemy TYPE X Y                 an enemy of that kind (cell centre)
 * prop SPRITE X Y                a solid prop sprite (its box's top left at the cell's)
 * effect SPRITE ID X Y           an effect sprite (as a prop)
 * </pre>
 * Lines starting with '#' are comments. Layers, from the last: the floor tiles, the detail tiles, the collision
 * map (walls) and the objects.
 */
public class LevelScript {
    /** Size of a placed item, in pixels a side. */
    private static final int ITEM_SIZE = 24;

    /** The object keywords, the object type each makes (0: an enemy kind, no object) and how many numbers follow. */
    private static final String[] KEYWORDS = { "kind", "effect", "prop", "enemy", "region", "item", "trigger",
            "block", "start" };
    /**
     * Indexed like KEYWORDS, so all three arrays keep the same length and order: "block" at index
     * 7 makes type 11 and takes 5 numbers (ID X Y W H).
     */
    private static final int[] TYPES = { 0, 1, 2, 3, 4, 8, 10, 11, 13 };
    private static final int[] COUNTS = { 11, 4, 3, 3, 4, 3, 3, 5, 2 };

    public LayerEntry[] layers;

    public LevelScript(int levelId, Loader loader, Archive archive) throws IOException {
        String[] lines = loader.readLines(levelId);
        Vector map = new Vector();
        Vector objects = new Vector();
        Hashtable kinds = new Hashtable();
        boolean inMap = false;
        for (int n = 0; n < lines.length; n++) {
            String line = lines[n].trim();
            try {
                // Map rows are kept as trimmed, so '#' and blank lines inside map ... end count as
                // rows, and a blank one then fails the width check.
                if (inMap) {
                    if (line.equals("end")) {
                        inMap = false;
                    }
                    else {
                        map.addElement(line);
                    }
                }
                else if (line.equals("map")) {
                    inMap = true;
                }
                else if (line.length() > 0 && line.charAt(0) != '#') {
                    readObject(Loader.words(line), objects, kinds);
                }
            }
            catch (RuntimeException ex) {
                // Any runtime failure on a line, such as an unknown keyword, a wrong count or a
                // bad number, is reported with its 1-based line number.
                throw new IOException("level " + levelId + " line " + (n + 1) + ": " + lines[n]);
            }
        }
        // A file that ends inside the map is rejected like one without a map.
        if (map.size() == 0 || inMap) {
            throw new IOException("level " + levelId + ": no map ... end");
        }
        // The first row fixes the width, and every other row must match it.
        int cols = ((String) map.elementAt(0)).length();
        int rows = map.size();
        TileLayer walls = new TileLayer(true, cols, rows, Archive.SIZE);
        TileLayer details = new TileLayer(false, cols, rows, Archive.SIZE);
        TileLayer floor = new TileLayer(false, cols, rows, Archive.SIZE);
        for (int y = 0; y < rows; y++) {
            String row = (String) map.elementAt(y);
            if (row.length() != cols) {
                throw new IOException("level " + levelId + ": map row " + y + " is not " + cols + " cells wide");
            }
            for (int x = 0; x < cols; x++) {
                char c = row.charAt(x);
                Tile tile = archive.tile(c);
                if (tile == null) {
                    throw new IOException("level " + levelId + ": no tile '" + c + "' (map row " + y + ")");
                }
                boolean edge = x == 0 || y == 0 || x == cols - 1 || y == rows - 1;
                // nothing bounds the player but walls
                if (edge && !archive.isWall(c)) {
                    throw new IOException("level " + levelId + ": map cell " + x + "," + y + " on the edge is no wall");
                }
                // Row-major: with 10 columns, cell 3,2 is index 23.
                int i = y * cols + x;
                if (archive.isWall(c)) {
                    walls.tiles[i] = tile;
                }
                // A wall cell is kept in walls and also drawn, as a detail over the archive floor
                // or on the floor layer itself.
                if (archive.isDetail(c)) {
                    details.tiles[i] = tile;
                    floor.tiles[i] = archive.floor;
                }
                else {
                    floor.tiles[i] = tile;
                }
            }
        }
        ObjectEntry[] list = new ObjectEntry[objects.size()];
        objects.copyInto(list);
        // GameScreen takes layers from the last: the collision map before the objects that need its size
        layers = new LayerEntry[] {
                new LayerEntry(2, new ObjectLayer(list)),
                new LayerEntry(1, walls),
                new LayerEntry(1, details),
                new LayerEntry(1, floor) };
    }

    private static void readObject(String[] w, Vector objects, Hashtable kinds) {
        int k = 0;
        // An unknown keyword runs k past the array's end; the caller reports the exception as a
        // bad line.
        while (!KEYWORDS[k].equals(w[0])) {
            k++;
        }
        // The count must match exactly: "start 1 2" passes, "start 1 2 3" does not.
        if (w.length != COUNTS[k] + 1) {
            throw new IllegalArgumentException(w[0]);
        }
        int[] v = new int[w.length - 1];
        for (int i = 1; i < w.length; i++) {
            v[i - 1] = Loader.number(w[i]);
        }
        Object def;
        switch (TYPES[k]) {
            case 0:
                // Keyed by TYPE, so a later kind line of the same type replaces the earlier one,
                // and an enemy line sees only kinds above it.
                kinds.put(new Integer(v[0]), v);
                return;
            case 1:
                def = new EffectDef(v[0], v[1], corner(v, 2));
                break;
            case 2:
                def = new PickupDef(v[0], corner(v, 1));
                break;
            case 3:
                // Gets null when no kind line of that type comes earlier in the file.
                def = new SpawnDef((int[]) kinds.get(new Integer(v[0])), centre(v, 1));
                break;
            case 4:
                def = new RegionDef(cells(v, 0));
                break;
            case 8:
                def = new ItemDef(v[0], centre(v, 1), ITEM_SIZE, ITEM_SIZE);
                break;
            case 10:
                def = new TriggerDef(v[0], centre(v, 1));
                break;
            case 11:
                def = new BlockDef(v[0], cells(v, 1));
                break;
            // Only "start" (type 13) reaches here, since every other type has its case.
            default:
                def = new StartPoint(centre(v, 0));
                break;
        }
        objects.addElement(new ObjectEntry(TYPES[k], def));
    }

    /**
     * Centre of a cell in pixels: cell 2,3 gives 2 * SIZE + SIZE / 2 and 3 * SIZE + SIZE / 2. An
     * odd SIZE rounds the half down.
     */
    private static int[] centre(int[] v, int at) {
        return new int[] { v[at] * Archive.SIZE + Archive.SIZE / 2, v[at + 1] * Archive.SIZE + Archive.SIZE / 2 };
    }

    /**
     * Top-left pixel of a cell, with no half-cell shift.
     */
    private static int[] corner(int[] v, int at) {
        return new int[] { v[at] * Archive.SIZE, v[at + 1] * Archive.SIZE };
    }

    /**
     * X, Y, W and H are all scaled from cells to pixels, so a 2 x 1 block spans 2 * SIZE by SIZE
     * pixels.
     */
    private static int[] cells(int[] v, int at) {
        return new int[] { v[at] * Archive.SIZE, v[at + 1] * Archive.SIZE, v[at + 2] * Archive.SIZE,
                v[at + 3] * Archive.SIZE };
    }
}
