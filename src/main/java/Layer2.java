import javax.microedition.lcdui.Graphics;

// SKELETON: placeholder bodies, to be written
public final class Layer2 {
    public Graphics getGraphics() { return null; }
    public void setGraphics(Graphics g) {}
    public void setColor(int c) {}
    public void fillRect(int x, int y, int w, int h) {}
    public int getTint() { return 0xff808080; }
    public int getTranslateX() { return 0; }
    public void setTranslateX(int t) {}
    public int getScaleX() { return 1024; }
    public int getScaleY() { return 1024; }
    public void setScale(int x, int y) {}
    public int getMirrorX() { return 0; }
    public int getMirrorY() { return 0; }
    public int getRotation() { return 0; }
    public void beginBlock() {}
    public void endBlock() {}
    public void clearState() {}
    public int getTarget() { return 0; }
    public void setTarget(int t) {}
    public void beginBitmap(Bitmap b, int w, int h) {}
    public void setBitmapTarget(Bitmap b) {}
    public void setOffset(int x, int y) {}
    public int getOffsetX() { return 0; }
    public int getOffsetY() { return 0; }
    public void drawBitmap(Bitmap b, int x, int y, int flags, int anchor) {}
    public boolean tryDrawCached(Bitmap b) { return false; }
}
