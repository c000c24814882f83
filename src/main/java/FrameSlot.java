// SKELETON: placeholder bodies, to be written
public final class FrameSlot {
    public int[][] getLayerData() { return new int[0][]; }
    public Layer[] getLayers() { return new Layer[0]; }
    public Layer getLayer(int i) { return null; }
    public void markUsed() {}
    public Bitmap getBuffer() { return null; }
    public boolean isDirty() { return true; }
}
