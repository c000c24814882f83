import javax.microedition.lcdui.Graphics;

// SKELETON: placeholder bodies, to be written
public class HelpScreen {
    public static void load() {}
    public static void unload() {}
    public void update() {}
    public void keyEvent(int keyCode, int action) {}
    public static void paint(Graphics g) {}
}
