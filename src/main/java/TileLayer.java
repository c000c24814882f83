/** A grid of tiles, row by row (null = empty cell); the collision layer's tiles are its walls. */
public class TileLayer {
    public boolean collision;
    public Tile[] tiles;
    public int cols, rows, tileWidth, tileHeight;

    public TileLayer(boolean collision, int cols, int rows, int tileSize) {
        this.collision = collision;
        this.cols = cols;
        this.rows = rows;
        tileWidth = tileSize;
        tileHeight = tileSize;
        tiles = new Tile[cols * rows];
    }
}
