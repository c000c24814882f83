// SKELETON: placeholder bodies, to be written
public class TileLayer {
    public boolean collision;
    public Tile[] tiles;
    public int cols, rows, tileWidth, tileHeight;
}
