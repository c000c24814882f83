/** An item lying on the map (object type 8): its id (10 collectible, 13 herb, 8 secret scroll), centre and size. */
public class HoleDef {
    public int[] position;
    public int width, height, id;

    public HoleDef(int id, int[] position, int width, int height) {
        this.id = id;
        this.position = position;
        this.width = width;
        this.height = height;
    }
}
