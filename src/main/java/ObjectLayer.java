// SKELETON: placeholder bodies, to be written
public class ObjectLayer {
    public ObjectEntry[] objects;
}
