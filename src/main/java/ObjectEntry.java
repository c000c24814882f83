/** One object of a level: its type (1 effect, 2 prop, 3 spawn, 4 region, 8 item, 10 trigger, 11 block, 13 start) and its def. */
public class ObjectEntry {
    public int type;
    public Object data;

    public ObjectEntry(int type, Object data) {
        this.type = type;
        this.data = data;
    }
}
