// SKELETON: placeholder bodies, to be written
public class BlockDef {
    public int[] rect;
    public int id;
}
