/*
 * Parses hand-written level texts and the real stage files through LevelScript with one shared
 * tile Archive. It checks the layer stack and each object line's type and pixel geometry. It
 * checks that malformed files fail with a message naming the level. It checks that each stage's
 * triggers, items, start, exit and enemy count agree with GameData. The hand-written texts come
 * from a Loader stub that returns the same lines for any id.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level files read into their layers and objects; every stage holds what its dialogs and its end need. */
public class LevelScriptTest {
    private static Archive tiles;

    @BeforeClass
    public static void boot() throws IOException {
        Emulator.boot();
        // Loaded once and passed to every LevelScript and Archive built in these tests.
        tiles = new Archive(3145750, new Loader());
    }

    /** A Loader that hands out this text as any resource. */
    private static Loader file(final String text) {
        return new Loader() {
            public String[] readLines(int id) {
                // A limit of -1 keeps trailing empty strings, so a text ending in a newline yields
                // a final empty line that the parser has to accept.
                return text.split("\n", -1);
            }
        };
    }

    private static ObjectEntry[] objects(LevelScript level) {
        return ((ObjectLayer) level.layers[0].data).objects;
    }

    @Test
    public void readsTheMapIntoTileLayersAndEachLineIntoAnObject() throws IOException {
        LevelScript level = new LevelScript(1, file("# a test level\nmap\n#####\n#.,E#\n#...#\n#####\nend\n"
                + "start 1 2\ntrigger 6 2 2\nitem 13 3 2\nblock 800 3 1 1 1\nregion 1 1 3 2\n"
                + "kind 4 150 9 4 36 1 2 3 4 5 0x50045\nenemy 4 2 1\nprop 7 1 1\n\neffect 8 30 3 2\n"), tiles);
        // GameScreen reads layers[length - 1 - idx] for idx 0 to 3 and keeps the collision map, then the objects
        // and draws the tile layers from the last: floor, then details
        assertEquals(4, level.layers.length);
        assertEquals(2, level.layers[0].type);
        TileLayer walls = (TileLayer) level.layers[1].data;
        TileLayer details = (TileLayer) level.layers[2].data;
        TileLayer floor = (TileLayer) level.layers[3].data;
        assertTrue(walls.collision);
        assertFalse(details.collision || floor.collision);
        // The map block is 5 columns by 4 rows and cells are 32 pixels. Index 5 is row 1, column
        // 0, a '#' wall; 6 and 7 are the '.' and ',' beside it.
        assertEquals(5, floor.cols);
        assertEquals(4, floor.rows);
        assertEquals(32, walls.tileHeight);
        assertNotNull(walls.tiles[5]);
        assertNull(walls.tiles[6]);
        assertNull(details.tiles[6]);
        assertNotNull(details.tiles[7].image);
        // '.' and ',' share one floor tile, and ',' also puts a tile on the details layer. Every
        // cell, walls included, gets a floor image.
        assertSame(floor.tiles[6], floor.tiles[7]);
        for (int i = 0; i < 20; i++) {
            assertNotNull(floor.tiles[i].image);
        }
        ObjectEntry[] o = objects(level);
        int[] types = new int[o.length];
        for (int i = 0; i < o.length; i++) {
            types[i] = o[i].type;
        }
        // Nine object lines give eight entries. The kind line makes none and only defines kind 4
        // for the enemy line, and the blank line is skipped.
        assertArrayEquals(new int[] { 13, 10, 8, 11, 4, 3, 2, 1 }, types);
        // Point objects take their cell's centre: start 1 2 becomes (1*32+16, 2*32+16) = (48, 80).
        assertArrayEquals(new int[] { 48, 80 }, ((StartPoint) o[0].data).position);
        assertEquals(6, ((TriggerDef) o[1].data).id);
        assertArrayEquals(new int[] { 80, 80 }, ((TriggerDef) o[1].data).position);
        ItemDef item = (ItemDef) o[2].data;
        assertEquals(13, item.id);
        assertArrayEquals(new int[] { 112, 80 }, item.position);
        assertEquals(800, ((BlockDef) o[3].data).id);
        // Rectangles are cell numbers times 32: block 3 1 1 1 becomes x 96, y 32, 32 wide and 32
        // high.
        assertArrayEquals(new int[] { 96, 32, 32, 32 }, ((BlockDef) o[3].data).rect);
        assertArrayEquals(new int[] { 32, 32, 96, 64 }, ((RegionDef) o[4].data).bounds);
        SpawnDef boss = (SpawnDef) o[5].data;
        // The kind line's first five numbers are type, health, attack, defense and radius. The
        // position comes from the enemy line: cell (2, 1) centred gives (80, 48).
        assertArrayEquals(new int[] { 4, 150, 9, 4, 36 },
                new int[] { boss.type, boss.health, boss.attack, boss.defense, boss.radius });
        assertArrayEquals(new int[] { 80, 48 }, boss.position);
        // Each number after those five is a one-entry frame list; of these the idle, death and
        // special lists are checked.
        assertArrayEquals(new int[] { 1 }, boss.idleFrames);
        assertArrayEquals(new int[] { 5 }, boss.deathFrames);
        assertArrayEquals(new int[] { 0x50045 }, boss.specialFrames);
        // sprites: their box's top left at the cell's
        assertArrayEquals(new int[] { 32, 32 }, ((PickupDef) o[6].data).position);
        EffectDef effect = (EffectDef) o[7].data;
        assertEquals(8, effect.spriteId);
        assertEquals(30, effect.id);
        assertArrayEquals(new int[] { 96, 64 }, effect.position);
    }

    @Test
    public void brokenFilesFailWithIOException() throws IOException {
        String map = "map\n###\n#.#\n###\nend\n";
        // Each text breaks one rule. From the second on: a row longer than the others, an unknown
        // map character, a map without end, objects without a map, an unknown keyword, a missing
        // coordinate, a non-numeric coordinate, and an enemy of an undefined kind.
        String[] broken = { "map\n###\n#..\n###\nend\n", "map\n###\n#.##\n###\nend\n", "map\n###\n#?#\n###\nend\n",
                "map\n###\n#.#\n", "start 1 1\n", map + "door 1 1\n", map + "start 1\n", map + "start 1 x\n",
                map + "enemy 2 1 1\n" };
        for (int i = 0; i < broken.length; i++) {
            try {
                new LevelScript(1, file(broken[i]), tiles);
                fail(broken[i]);
            }
            catch (IOException expected) {
                // each names the level
                assertTrue(expected.getMessage(), expected.getMessage().indexOf("level 1") >= 0);
            }
        }
        try {
            // The default Loader has no resource for id 42, and that must also surface as an
            // IOException.
            new LevelScript(42, new Loader(), tiles);
            fail("no resource");
        }
        catch (IOException expected) {
        }
        try {
            // A tile line naming a layer the archive doesn't know must fail as well.
            new Archive(1, file("tile . 0x00ff00 ground\n"));
            fail("no such layer");
        }
        catch (IOException expected) {
        }
    }

    @Test
    public void everyStageHoldsWhatItsDialogsAndItsEndNeed() throws IOException {
        // The expected trigger and item ids for each stage are listed sorted, because add sorts as
        // it collects.
        int[][] triggers = { { 6, 11 }, { 13 }, { 13, 19 }, { 12, 13, 19 }, { 6 }, { 12, 13, 17, 21 }, { 22 } };
        int[][] items = { { 8 }, { 10, 10, 10, 10, 10 }, { 13 }, { 13 }, {}, { 13 }, {} };
        for (int stage = 0; stage < 7; stage++) {
            LevelScript level = new LevelScript(GameData.levelIds[stage], new Loader(), tiles);
            TileLayer walls = (TileLayer) level.layers[1].data;
            ObjectEntry[] o = objects(level);
            int starts = 0, exits = 0, regions = 0, enemies = 0, spawnTypes = 0;
            int[] t = new int[0], it = new int[0];
            for (int i = 0; i < o.length; i++) {
                int[] at = null;
                switch (o[i].type) {
                    case 3:
                        enemies++;
                        spawnTypes |= 1 << ((SpawnDef) o[i].data).type;
                        at = ((SpawnDef) o[i].data).position;
                        break;
                    case 4:
                        regions++;
                        break;
                    case 8:
                        it = add(it, ((ItemDef) o[i].data).id);
                        at = ((ItemDef) o[i].data).position;
                        break;
                    case 10:
                        t = add(t, ((TriggerDef) o[i].data).id);
                        at = ((TriggerDef) o[i].data).position;
                        break;
                    case 11:
                        exits += ((BlockDef) o[i].data).id == 800 ? 1 : 0;
                        at = ((BlockDef) o[i].data).rect;
                        break;
                    case 13:
                        starts++;
                        at = ((StartPoint) o[i].data).position;
                        break;
                }
                if (at != null) {
                    // Each object's position, or a block's top-left corner, must fall on a cell
                    // with no wall tile. For example, (48, 80) is row 2, column 1, index 2*cols +
                    // 1.
                    assertNull("stage " + stage + " object " + i + " in a wall", walls.tiles[at[1] / 32 * walls.cols + at[0] / 32]);
                }
            }
            assertEquals(1, starts);
            assertArrayEquals("stage " + stage, triggers[stage], t);
            assertArrayEquals("stage " + stage, items[stage], it);
            if (stage < 6) {
                assertEquals(1, exits);
                assertEquals(GameData.killTargets[stage], enemies);
            }
            else {
                // chasers of types 1 and 3 and the boss; each region's pair of chasers, then the boss, to beat
                assertEquals(0, exits);
                // Kinds 1, 3 and 4 give the mask 2 + 8 + 16 = 26, so no other kind may appear.
                assertEquals((1 << 1) | (1 << 3) | (1 << 4), spawnTypes);
                assertEquals(GameData.killTargets[stage], regions * 2 + 1);
            }
        }
    }

    /**
     * Returns a new sorted copy with the value appended, so the order of objects in the file
     * doesn't matter.
     */
    private static int[] add(int[] list, int value) {
        int[] more = new int[list.length + 1];
        System.arraycopy(list, 0, more, 0, list.length);
        more[list.length] = value;
        Arrays.sort(more);
        return more;
    }
}
