/** An actor's health (kept within 0..maxHealth), its stamina (energy) and whether a herb boosts it. */
public class Stats {
    public int health, maxHealth, energy;
    public boolean boosted;

    public int getHealth() {
        return health;
    }

    public void setHealth(int h) {
        health = h < 0 ? 0 : h > maxHealth ? maxHealth : h;
    }

    /** Sets the maximum; a health above it is lowered to it. */
    public void setMaxHealth(int m) {
        maxHealth = m < 0 ? 0 : m;
        setHealth(health);
    }

    public void hurt(int n) {
        setHealth(health - n);
    }

    public void heal(int n) {
        setHealth(health + n);
    }
}
