// SKELETON: placeholder bodies, to be written
public class ObjectEntry {
    public int type;
    public Object data;
}
