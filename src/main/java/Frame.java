// SKELETON: placeholder bodies, to be written
public final class Frame {
    public int getWidth() { return 1; }
    public int getHeight() { return 1; }
    public int frameOffset(int i) { return 0; }
    public int frameDuration(int i) { return 1; }
    public FrameSlot getSlot(int i) { return new FrameSlot(); }
    public boolean isReverseFrame() { return false; }
    public boolean hasAnchors() { return false; }
    public int anchorValue(int channel, int time, boolean repeat) { return 0; }
    public int getOriginX() { return 0; }
    public int getOriginY() { return 0; }
    public int getBufferWidth() { return 1; }
    public int getBufferHeight() { return 1; }
    public boolean isCacheable() { return false; }
    public int getMinX() { return 0; }
    public int getMinY() { return 0; }
    public int getMaxX() { return 0; }
    public int getMaxY() { return 0; }
    public void draw(int x, int y, int time) {}
    public void dispose() {}
}
