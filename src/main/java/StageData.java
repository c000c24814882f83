// SKELETON: placeholder bodies, to be written
public class StageData {
    public static int checkpoint, section;
    public static void load(int start) {}
}
