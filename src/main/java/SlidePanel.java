import javax.microedition.lcdui.Graphics;

// SKELETON: placeholder bodies, to be written
public class SlidePanel {
    public SlidePanel(int width, int height, int y, int time, int labelId) {}
    public void update(int elapsed) {}
    public int getRemaining() { return 0; }
    public void keyEvent(int keyCode, int action) {}
    public void pointerEvent(int x, int y, int action) {}
    public void close() {}
    public void paint(Graphics g) {}
}
