// SKELETON: placeholder bodies, to be written
public final class FrameFactory {
    public static Frame[] createFrames(int id) { return new Frame[] { new Frame() }; }
    public static Frame[] createFrames(int[] ids) { return new Frame[] { new Frame() }; }
    public static Frame load(int id) { return new Frame(); }
    public static void retain(Frame f, int n) {}
    public static Bitmap loadBitmap(int id) { return new Bitmap(1, 1); }
    public static void flushBuffers() {}
    public static int getFrameId(int id, boolean b) { return id; }
}
