/** The objects of a level, in the order its file lists them. */
public class ObjectLayer {
    public ObjectEntry[] objects;

    public ObjectLayer(ObjectEntry[] objects) {
        this.objects = objects;
    }
}
