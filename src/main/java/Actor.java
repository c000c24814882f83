import javax.microedition.lcdui.Graphics;

// SKELETON: placeholder bodies, to be written
public class Actor implements ScriptEvent {
    public static boolean meleeHit, specialHit;
    public static int facing;
    public int posX, posY;
    public Sprite sprite;
    public Stats stats;
    public boolean behindPlayer;
    public Actor(int x, int y, int[] frames, int type) {}
    public Actor(int x, int y, Sprite sprite) {}
    public Actor(int x, int y) {}
    public Actor(int x, int y, int w, int h) {}
    public static int getDirection() { return 0; }
    public static void setNextLevel(int levelId) {}
    public int getId() { return 0; }
    public void setId(int id) {}
    public void init() {}
    public Stats getStats() { return stats; }
    public void setSpeed(int speed) {}
    public void setPosition(int x, int y) {}
    public void setType(int type) {}
    public int getType() { return 0; }
    public int getKind() { return 0; }
    public void activate() {}
    public void deactivate() {}
    public boolean isLocked() { return false; }
    public int getX() { return posX; }
    public int getY() { return posY; }
    public void setX(int x) {}
    public void setY(int y) {}
    public int getWidth() { return 0; }
    public int getHeight() { return 0; }
    public Sprite getSprite() { return sprite; }
    public int getState() { return 0; }
    public void setState(int state) {}
    public void update(int elapsed) {}
    public void paint(Graphics g, int x, int y) {}
    public void paintOverlay(Graphics g, int x, int y) {}
    public void handleKey(boolean pressed, int action) {}
    public int[] getHitOffset(int i) { return new int[2]; }
    public boolean collides(int x, int y, int radius) { return false; }
    public void respawn() {}
    public int getFootOffset() { return 0; }
}
