/** An effect sprite placed on the map (object type 1): its frame id, kind id and top-left position. */
public class EffectDef {
    public Sprite sprite;
    /**
     * sprite stays null here: the constructor only records spriteId.
     */
    public int spriteId, id;
    public int[] position;

    public EffectDef(int spriteId, int id, int[] position) {
        this.spriteId = spriteId;
        this.id = id;
        this.position = position;
    }
}
