import java.io.EOFException;

/**
 * The skills the player has learned (freeze, shake, shot, stun: stage numbers 1..4 give skills 0..3) and the
 * current one. Saved with the game and shown on the achievements menu.
 */
public class Progress {
    private static Progress instance;
    private final boolean[] unlocked = new boolean[4];
    private int current = -1;

    public static Progress getInstance() {
        if (instance == null) {
            instance = new Progress();
        }
        return instance;
    }

    /** Reads what save wrote; a short record throws EOFException. */
    public void load(DataReader data) throws EOFException {
        for (int i = 0; i < unlocked.length; i++) {
            unlocked[i] = data.readBoolean();
        }
        current = data.readByte();
    }

    public void save(DataReader data) {
        for (int i = 0; i < unlocked.length; i++) {
            data.writeBoolean(unlocked[i]);
        }
        data.writeByte(current);
    }

    /** A new game: no skill learned, and the hero back at the first rank. */
    public void reset() {
        for (int i = 0; i < unlocked.length; i++) {
            unlocked[i] = false;
        }
        current = -1;
        GameData.rank = GameData.healthIndex = GameData.shurikenIndex = GameData.bulletIndex = GameData.bombIndex = 0;
        Experience.points = Experience.nextLevel = 0;
    }

    public boolean isUnlocked(int i) {
        return unlocked[i];
    }

    public void setUnlocked(int i, boolean b) {
        unlocked[i] = b;
    }

    /** Skills are learned in order: the current one and every one before it are unlocked. */
    public void refresh() {
        for (int i = 0; i <= current; i++) {
            unlocked[i] = true;
        }
    }

    /** The skill of stage number n (1..4) becomes unlocked and current; other numbers have no skill. */
    public void select(int n) {
        if (n >= 1 && n <= unlocked.length) {
            current = n - 1;
            unlocked[current] = true;
        }
    }
}
