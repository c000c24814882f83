// SKELETON: placeholder bodies, to be written
public class LayerEntry {
    public int type;
    public Object data;
}
