import javax.microedition.lcdui.Graphics;

/**
 * A thing in play, at world pixel coordinates: the player (type 0), a sprite prop or effect (1), a dialog
 * trigger (30, a 50x50 box centred on it), a solid block (40, a rectangle from its top-left corner) or an item
 * lying on the map (60, centred on it). Enemies extend it.
 */
public class Actor implements ScriptEvent {
    /** The player's strike will land on the enemy it is engaged with (GameScreen applies it at the strike's end). */
    public static boolean meleeHit;
    /** A strike that followed another quickly: GameScreen adds the enemy's specialDamage. */
    public static boolean specialHit;
    /** The direction the player faces its enemy (set by GameScreen on contact). */
    public static int facing;

    // The player's sprite sequences: each group has one per direction (0 +x, 1 +y, 2 -x, 3 -y), except the
    // engaged stances 15..23, which GameScreen picks itself (16 + one of eight directions, 15 = none yet).
    private static final int IDLE = 0, WALK = 4, ATTACK = 8, STANCE = 16, HURT = 24, DEATH = 28;
    /**
     * A thing of radius r collides within r + BODY + STEP + REACH pixels: an enemy of radius 28
     * counts from 28 + 28 + 18 + 12 = 86 pixels away.
     */
    private static final int BODY = 28, REACH = 12, STEP = 18;
    /**
     * Energy refills one point every 300 ms, so an empty bar is full again after 3 s. A full bar
     * pays for three strikes in a row at 3 each.
     */
    private static final int MAX_ENERGY = 10, ATTACK_COST = 3, ENERGY_MS = 300;
    /**
     * A herb restores 20 health and gives 5 s of free strikes. Two landed strikes within 1 s of
     * each other make a combo.
     */
    private static final int HERB_HEAL = 20, BOOST_MS = 5000, COMBO_MS = 1000;

    private static int heading = 1;
    private static int nextLevel;

    public int posX, posY;
    public Sprite sprite;
    public Stats stats;
    public boolean behindPlayer;
    int state;
    private final int type;
    private int id, width, height;
    private boolean locked;

    // The player only
    private int startX, startY, speed, held = -1, stepTime, energyTime, boostTime, sinceHit = COMBO_MS, lastHealth;
    private boolean engaged, striking, strikeEnded, dying;

    /** The player (type 0; frames: its 32 sequences) or an item (type 60; frames: {width, height}). */
    public Actor(int x, int y, int[] frames, int type) {
        this.type = type;
        posX = startX = x;
        posY = startY = y;
        if (type == 60) {
            width = frames[0];
            height = frames[1];
        } else {
            sprite = new Sprite(frames);
            stats = new Stats();
        }
    }

    /** A prop or effect drawn with a sprite. */
    public Actor(int x, int y, Sprite sprite) {
        type = 1;
        posX = x;
        posY = y;
        this.sprite = sprite;
    }

    /** A dialog trigger centred on (x, y). */
    public Actor(int x, int y) {
        type = 30;
        posX = x;
        posY = y;
        width = 50;
        height = 50;
    }

    /** A solid block, from its top-left corner. */
    public Actor(int x, int y, int w, int h) {
        type = 40;
        posX = x;
        posY = y;
        width = w;
        height = h;
    }

    /** The player's direction: 0 +x, 1 +y, 2 -x, 3 -y. */
    public static int getDirection() {
        return heading;
    }

    /** The level that follows the stage just cleared. */
    public static void setNextLevel(int levelId) {
        nextLevel = levelId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** Sets the id, as setId does (GameScreen hands trigger, block and item ids through it); the type stays. */
    public void setType(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public int getKind() {
        return id;
    }

    public void init() {
        locked = false;
        if (type == 0) {
            state = 0;
            held = -1;
            engaged = false;
            stats.energy = MAX_ENERGY;
            show(IDLE + heading, -1);
        } else if (sprite != null) {
            sprite.setFrame(0, -2, false);
        }
    }

    public Stats getStats() {
        return stats;
    }

    /** Milliseconds between two steps while a direction is held. */
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    /** Places the actor; for the player this is also where it respawns. */
    public void setPosition(int x, int y) {
        posX = startX = x;
        posY = startY = y;
    }

    /** Trigger: starts its dialog. Block 800 (the exit): ends a cleared stage. Item: herb heals, scroll counts. */
    public void activate() {
        if (type == 30) {
            DialogScript.dispatchEvent(this);
        } else if (type == 40 && id == 800) {
            // The exit only ends the stage once no entities remain. On the last stage nextLevel is
            // left as it was.
            if (GameScreen.noEntities()) {
                int next = GameScreen2.stageIndex + 1;
                if (next < GameData.levelIds.length) {
                    setNextLevel(GameData.levelIds[next]);
                }
                GameScreen.levelComplete = true;
            } else {
                // GameScreen shows the stage's 'not yet' line and pushes the player back
                GameScreen.loadRequested = true;
            }
        } else if (type == 60) {
            if (id == 13) {
                Actor player = GameScreen.player;
                player.stats.heal(HERB_HEAL);
                player.stats.boosted = true;
                player.boostTime = BOOST_MS;
            } else if (id == 8) {
                GameData.secrets++;
            }
        }
    }

    /** A used trigger stays locked. */
    public void deactivate() {
        locked = true;
    }

    public boolean isLocked() {
        return locked;
    }

    public int getX() {
        return posX;
    }

    public int getY() {
        return posY;
    }

    public void setX(int x) {
        if (x != posX) {
            engaged = false;
        }
        posX = x;
    }

    public void setY(int y) {
        if (y != posY) {
            engaged = false;
        }
        posY = y;
    }

    public int getWidth() {
        // Triggers, blocks and items have a fixed box. Sprite actors measure their sprite's
        // current bounds.
        if (type >= 30) {
            return width;
        }
        return sprite == null ? 0 : sprite.getMaxX() - sprite.getMinX();
    }

    public int getHeight() {
        if (type >= 30) {
            return height;
        }
        return sprite == null ? 0 : sprite.getMaxY() - sprite.getMinY();
    }

    public Sprite getSprite() {
        return sprite;
    }

    /** Player states: 0 idle, 1 a step is due, 6 striking, 8 engaged with an enemy, 9 dead. */
    public int getState() {
        return state;
    }

    public void setState(int s) {
        if (type != 0) {
            state = s;
            return;
        }
        if (dying) {
            return;
        }
        // Leaving a strike records whether it was aimed at an engaged enemy. The next update
        // counts it, after GameScreen has had the chance to apply it.
        if (state == 6 && s != 6) {
            strikeEnded = striking;
            striking = false;
        } else if (s == 0) {
            // Stopped from outside (a wall, a dialog, a menu): a key let go meanwhile was not seen
            held = -1;
        }
        // Being engaged lasts until the player's position changes through setX or setY, or until
        // the enemy is gone.
        if (s == 8) {
            engaged = true;
        }
        state = s;
    }

    public void update(int elapsed) {
        if (sprite != null) {
            sprite.advance(elapsed);
        }
        // Other actors only animate. A dead player stays frozen in state 9 until respawn.
        if (type != 0 || state == 9) {
            return;
        }
        // The death animation starts once, on the first update with no health left. State 9 and
        // the death count follow only when that animation has finished.
        if (stats.health <= 0) {
            if (!dying) {
                dying = true;
                state = 0;
                held = -1;
                meleeHit = false;
                show(DEATH + heading, 1);
            } else if (sprite.isFinished()) {
                state = 9;
                GameData.deaths++;
            }
            return;
        }
        // Catches up whole periods: energyTime 0 and elapsed 700 give 2 points, with 100 ms
        // carried over.
        for (energyTime += elapsed; energyTime >= ENERGY_MS; energyTime -= ENERGY_MS) {
            if (stats.energy < MAX_ENERGY) {
                stats.energy++;
            }
        }
        // boostTime only runs down while boosted.
        if (stats.boosted && (boostTime -= elapsed) <= 0) {
            stats.boosted = false;
        }
        // sinceHit stops growing once it reaches COMBO_MS, so it cannot overflow during a long
        // pause.
        if (sinceHit < COMBO_MS) {
            sinceHit += elapsed;
        }
        if (strikeEnded) {
            strikeEnded = false;
            // GameScreen clears meleeHit when it applies the strike to a living enemy
            if (!meleeHit) {
                GameData.hits++;
                if (sinceHit < COMBO_MS) {
                    GameData.combos++;
                    specialHit = true;
                }
                sinceHit = 0;
            }
            meleeHit = false;
        }
        if (GameScreen.targetIndex < 0) {
            // The enemy it was engaged with is gone
            engaged = false;
            if (state == 8) {
                state = 0;
            }
        }
        // While a direction is held, a step falls due every speed milliseconds. State 1 lasts a
        // single update.
        if (held >= 0 && state != 6) {
            stepTime += elapsed;
            if (stepTime >= speed) {
                // A frame late by under one period keeps the remainder: speed 100 and 150 ms give
                // 50. Two periods or more reset to 0 rather than owing steps.
                stepTime = stepTime >= speed << 1 ? 0 : stepTime - speed;
                state = 1;
            } else if (state == 1) {
                state = 0;
            }
        } else if (state == 1) {
            state = 0;
        }
        // Being hurt is detected by comparing with last update's health. It is read before the
        // early returns below, so a strike that is still playing does not hide it later.
        boolean hurt = stats.health < lastHealth;
        lastHealth = stats.health;
        int current = sprite.getFrameIndex();
        if (state == 6 || state == 8 || state == 1 && engaged) {
            // A strike plays out; an engaged player keeps the stance GameScreen set
            return;
        }
        if (hurt && !engaged) {
            show(HURT + heading, 1);
        } else if (current >= HURT && current < HURT + 4 && !sprite.isFinished()) {
            return;
        } else if (held >= 0) {
            show(WALK + heading, -1);
        } else if (engaged) {
            show(STANCE + GameScreen.lastDirection, -2);
        } else {
            show(IDLE + heading, -1);
        }
    }

    /** Draws the sprite at its place on screen (x, y: the camera offset). */
    public void paint(Graphics g, int x, int y) {
        if (sprite != null) {
            sprite.render(g, posX + x, posY + y);
        }
    }

    /** Items have no sprite: a small marker shows them (herb green, scroll blue, others gold); the exit is outlined. */
    public void paintOverlay(Graphics g, int x, int y) {
        if (type == 60) {
            int w = Math.min(Math.max(width, 8), 16);
            int h = Math.min(Math.max(height, 8), 16);
            g.setColor(id == 13 ? 0x40c040 : id == 8 ? 0x4080ff : 0xffd040);
            g.fillRect(posX + x - (w >> 1), posY + y - (h >> 1), w, h);
        } else if (type == 40 && id == 800) {
            g.setColor(0xffffff);
            g.drawRect(posX + x, posY + y, width - 1, height - 1);
        }
    }

    /**
     * The player's keys (Renderer.getKeyChar codes): 2 4 6 8 walk while held; 5 strikes the enemy it is engaged
     * with, or swings at nothing. A strike costs stamina (not while boosted). Other actors ignore keys.
     */
    public void handleKey(boolean pressed, int key) {
        if (type != 0 || dying || state == 9) {
            return;
        }
        // Renderer.getKeyChar codes are ASCII digits: 54 is '6', 56 '8', 52 '4', 50 '2', 53 '5'.
        int dir = key == 54 ? 0 : key == 56 ? 1 : key == 52 ? 2 : key == 50 ? 3 : -1;
        if (dir >= 0) {
            if (pressed) {
                held = dir;
                // During a strike a pressed direction is only remembered. Heading and stepping
                // wait for the strike to end.
                if (state != 6) {
                    heading = dir;
                    state = 1;
                    stepTime = 0;
                }
            } else if (held == dir) {
                held = -1;
            }
        } else if (key == 53 && pressed && state != 6) {
            // A boosted strike is free. Without 3 energy the key does nothing at all.
            if (!stats.boosted) {
                if (stats.energy < ATTACK_COST) {
                    return;
                }
                stats.energy -= ATTACK_COST;
            }
            // A swing with no enemy engaged sets neither flag, so it is never counted as a hit.
            meleeHit = engaged;
            striking = engaged;
            state = 6;
            show(ATTACK + (engaged ? facing : heading), 1);
        }
    }

    /** Hit point i relative to the actor: 0 its body, 1 its sword, REACH pixels ahead in its direction. */
    public int[] getHitOffset(int i) {
        // For example, i = 1 facing -x gives {-12, 0}; i = 0 always gives {0, 0}.
        int reach = REACH * i;
        return new int[] { heading == 0 ? reach : heading == 2 ? -reach : 0,
                heading == 1 ? reach : heading == 3 ? -reach : 0 };
    }

    /** Whether something of this radius at (x, y) is within a step and a sword's reach of the actor. */
    public boolean collides(int x, int y, int radius) {
        return Util.distance(x - posX, y - posY) < radius + BODY + STEP + REACH;
    }

    /** The player comes back at its start point, alive, standing. */
    public void respawn() {
        posX = startX;
        posY = startY;
        dying = false;
        engaged = false;
        striking = false;
        strikeEnded = false;
        meleeHit = false;
        specialHit = false;
        held = -1;
        state = 0;
        stats.setHealth(stats.maxHealth);
        // GameScreen then sets the health a retry starts with: that is no hurt
        lastHealth = 0;
        stats.energy = MAX_ENERGY;
        stats.boosted = false;
        show(IDLE + heading, -1);
    }

    /** How far below its position the actor's feet are (for drawing order). */
    public int getFootOffset() {
        return sprite == null ? 0 : sprite.getMaxY();
    }

    /** Plays sequence seq of the sprite (repeat as Sprite.setFrame), unless it is already playing. */
    private void show(int seq, int repeat) {
        int count = sprite.getFrameCount();
        // A sequence past the sprite's last one falls back to its last sequence.
        if (seq >= count) {
            seq = count - 1;
        }
        // Asking for the sequence already playing keeps its place. A play-once request (repeat 1)
        // always restarts it.
        if (seq != sprite.getFrameIndex() || repeat == 1) {
            sprite.setFrame(seq, repeat, false);
        }
    }
}
