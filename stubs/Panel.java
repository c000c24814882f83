// SKELETON: placeholder bodies, to be written
public final class Panel {
    public boolean busy, visible;
    public TextWrapper menu;
    public int getMode() { return 4; }
    public boolean checkOption(int option) { return false; }
    public String getMenuLabel() { return null; }
    public void start() {}
    public int update(int elapsed) { return 0; }
}
