import javax.microedition.lcdui.Image;

// SKELETON: placeholder bodies, to be written
public class Tile {
    public Image image;
}
