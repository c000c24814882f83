// SKELETON: placeholder bodies, to be written
public class Stats {
    public int health, maxHealth, energy;
    public boolean boosted;
    public int getHealth() { return health; }
    public void setHealth(int h) {}
    public void setMaxHealth(int m) {}
    public void hurt(int n) {}
    public void heal(int n) {}
}
