// SKELETON: placeholder bodies, to be written
public class Progress {
    private static Progress instance;
    public static Progress getInstance() { if (instance == null) instance = new Progress(); return instance; }
    public void load(DataReader data) throws java.io.EOFException {}
    public void save(DataReader data) {}
    public void reset() {}
    public boolean isUnlocked(int i) { return false; }
    public void setUnlocked(int i, boolean b) {}
    public void refresh() {}
    public void select(int i) {}
}
