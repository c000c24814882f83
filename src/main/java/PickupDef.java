// SKELETON: placeholder bodies, to be written
public class PickupDef {
    public Sprite sprite;
    public int spriteId;
    public int[] position;
}
