// SKELETON: placeholder bodies, to be written
public class Archive {
    public Archive(int id, Loader loader) throws java.io.IOException {}
}
