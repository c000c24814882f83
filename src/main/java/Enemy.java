// SKELETON: placeholder bodies, to be written
public final class Enemy extends Actor {
    public static Actor target;
    public static int activeKind, baseHealth;
    public static boolean restarted;
    public int kind, hitDamage, specialDamage, direction, offsetX, offsetY, cellX, cellY, nextCellX, nextCellY, moveMode, moveTimer, distance;
    public boolean alerted, chasing, frozen, stunned, shaken, targeted, inFront;
    public Enemy(int x, int y, int health, int type, Sprite sprite) { super(x, y, sprite); }
    public Enemy(int x, int y, int health, int attack, int defense, int type, Sprite sprite) { super(x, y, sprite); }
    public void setRadius(int r) {}
    public int getRadius() { return 0; }
    public void setAction(int a) {}
    public void destroy() {}
    public int getMoveState() { return 0; }
    public void moveToward(int x, int y) {}
    public void setDistance(int d) {}
    public void onSpecialHit() {}
    public void reset() {}
}
