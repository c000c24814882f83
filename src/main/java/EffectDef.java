// SKELETON: placeholder bodies, to be written
public class EffectDef {
    public Sprite sprite;
    public int spriteId, id;
    public int[] position;
}
