/** Where a stage starts: its story section and the experience points a game resumed there gets back. */
public class StageData {
    public static int checkpoint, section;

    /** Reads a GameData.stageStarts value: section << 8 | checkpoint. */
    public static void load(int start) {
        section = start >> 8;
        checkpoint = start & 0xff;
    }
}
