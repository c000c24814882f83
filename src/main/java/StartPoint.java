/** Where the player starts (object type 13): a centre in pixels. */
public class StartPoint {
    public int[] position;

    public StartPoint(int[] position) {
        this.position = position;
    }
}
