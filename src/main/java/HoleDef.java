// SKELETON: placeholder bodies, to be written
public class HoleDef {
    public int[] position;
    public int width, height, id;
}
