// SKELETON: placeholder bodies, to be written
public final class Game {
    public static Game engine;
    public static boolean busy, redraw;
    public static int state;
    public static Game input;
    public boolean exitRequested;
    public static boolean openUrl(String url) { return false; }
    public void reset() {}
    public void resume() {}
}
