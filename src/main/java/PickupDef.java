/** A solid prop placed on the map (object type 2): its frame id and top-left position. */
public class PickupDef {
    public Sprite sprite;
    public int spriteId;
    public int[] position;

    public PickupDef(int spriteId, int[] position) {
        this.spriteId = spriteId;
        this.position = position;
    }
}
