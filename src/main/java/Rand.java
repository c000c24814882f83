// SKELETON: placeholder bodies, to be written
public final class Rand {
    public static int nextInt(int n) { return 0; }
    public static int sin(int a) { return 0; }
    public static int cos(int a) { return 0; }
}
