// SKELETON: placeholder bodies, to be written
public class StartPoint {
    public int[] position;
}
