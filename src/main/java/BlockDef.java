/** A solid block (object type 11): its id (800 = the stage exit) and rect {x, y, width, height} in pixels. */
public class BlockDef {
    /**
     * Read as x, y, width, height in that order.
     */
    public int[] rect;
    public int id;

    public BlockDef(int id, int[] rect) {
        this.id = id;
        this.rect = rect;
    }
}
