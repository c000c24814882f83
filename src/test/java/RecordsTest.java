/*
 * Checks that Records keeps the best of the GameData counters, writes them as five ints that load
 * reads back byte for byte, throws on a short record, and that its update returns 3 once after
 * either of two key presses. The @Before reset clears both Records and the counters, so each test
 * starts from zero.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.EOFException;

import org.junit.Before;
import org.junit.Test;

public class RecordsTest {
    @Before
    public void clear() {
        Records.reset();
        // The counters are zeroed too, because init takes its values from them and a count left by
        // another test would change the saved ints.
        GameData.kills = GameData.deaths = GameData.hits = GameData.combos = GameData.secrets = 0;
    }

    @Test
    public void bestCountersAreSavedAndLoadedBack() throws Exception {
        GameData.kills = 7;
        GameData.secrets = 2;
        Records.init();
        GameData.kills = 3; // a lower count later keeps the best
        DataReader out = DataReader.create();
        Records.save(out);
        byte[] saved = out.toByteArray();
        DataReader in = new DataReader(saved);
        int[] values = new int[5];
        for (int i = 0; i < 5; i++) {
            values[i] = in.readInt();
        }
        // Kills sits in slot 0 and secrets in slot 4. The 7 survives the later 3, and the
        // untouched counters save as 0.
        assertArrayEquals(new int[] { 7, 0, 0, 0, 2 }, values);

        // This wipes the records again, so the second save can only match if load restored them.
        clear();
        Records.load(new DataReader(saved));
        DataReader again = DataReader.create();
        Records.save(again);
        assertArrayEquals(saved, again.toByteArray());
    }

    @Test(expected = EOFException.class)
    public void shortRecordThrows() throws Exception {
        // Six bytes cannot hold five four-byte ints, so the read runs out and load passes the
        // EOFException on.
        Records.load(new DataReader(new byte[6]));
    }

    @Test
    public void fireOrBackLeavesOnce() {
        Records records = new Records();
        assertEquals(0, records.update());
        records.keyPressed(53, 0);
        assertEquals(3, records.update());
        assertEquals(0, records.update());
        records.keyPressed(1, 3);
        assertEquals(3, records.update());
    }
}
