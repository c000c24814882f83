// SKELETON: placeholder bodies, to be written
public class LevelScript {
    public LayerEntry[] layers;
    public LevelScript(int levelId, Loader loader, Archive archive) throws java.io.IOException {}
}
