import javax.microedition.lcdui.Graphics;

// SKELETON: placeholder bodies, to be written
public class Records {
    public int update() { return 0; }
    public void keyPressed(int keyCode, int action) {}
    public static void render(Graphics g) {}
    public static void init() {}
    public static void load(DataReader data) throws java.io.EOFException {}
    public static void save(DataReader data) {}
    public static void reset() {}
}
