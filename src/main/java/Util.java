// SKELETON: placeholder bodies, to be written
public class Util {
    public static void release(Sprite s) {}
    public static void collectGarbage() {}
    public static int distance(int dx, int dy) { return 0; }
    public static int approxDistance(int dx, int dy) { return 0; }
    public static int sqrt(int n) { return 0; }
}
