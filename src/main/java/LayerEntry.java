/** One layer of a level: type 1 with a TileLayer, type 2 with an ObjectLayer. */
public class LayerEntry {
    public int type;
    public Object data;

    public LayerEntry(int type, Object data) {
        this.type = type;
        this.data = data;
    }
}
