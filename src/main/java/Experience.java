// SKELETON: placeholder bodies, to be written
public class Experience {
    public static int points, nextLevel, previousLevel, chargeRate;
    public static boolean leveledUp;
    public static Experience tracker = new Experience();
    public int getIndex() { return 0; }
    public static void add(int n) {}
    public static void attach(Actor actor) {}
}
