/** Small helpers of play: releasing sprites, garbage collection and integer distances. */
public class Util {
    /** Releases a sprite's frames; null is accepted. */
    public static void release(Sprite s) {
        if (s != null) {
            s.release();
        }
    }

    public static void collectGarbage() {
        System.gc();
    }

    /** The exact length of (dx, dy), rounded down. */
    public static int distance(int dx, int dy) {
        return sqrt(dx * dx + dy * dy);
    }

    /** A quick estimate of the length of (dx, dy): the longer side plus half the shorter (at most 12% over). */
    public static int approxDistance(int dx, int dy) {
        dx = Math.abs(dx);
        dy = Math.abs(dy);
        return dx > dy ? dx + (dy >> 1) : dy + (dx >> 1);
    }

    /** The integer square root of n (0 for n <= 0). */
    public static int sqrt(int n) {
        if (n <= 0) {
            return 0;
        }
        int root = 0;
        int bit = 1 << 30;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }
}
