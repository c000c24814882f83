import javax.microedition.lcdui.Image;

/** One map cell's tile: its image (null for a cell that only blocks, on the collision layer). */
public class Tile {
    /**
     * Null for a tile that only blocks, so it has nothing to draw.
     */
    public Image image;

    public Tile(Image image) {
        this.image = image;
    }
}
