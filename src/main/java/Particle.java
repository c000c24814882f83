// SKELETON: placeholder bodies, to be written
public final class Particle {
    public boolean active;
    public Sprite sprite;
    public int x, y, age, duration, gravityX, gravityY, clampMin, clampMax, scale, fadeRate, dirX, dirY;
    public void setActive(boolean a) { active = a; }
}
