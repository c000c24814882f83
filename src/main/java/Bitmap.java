import javax.microedition.lcdui.Image;

// SKELETON: placeholder bodies, to be written
public final class Bitmap {
    public Image image;
    public Bitmap(int w, int h) {}
    public void configure(int mode, int w, int h) {}
    public int getWidth() { return 0; }
    public int getHeight() { return 0; }
}
