/**
 * An enemy: chases the player (target) cell by cell through the free cells (GameScreen.freeCells), strikes it
 * when in reach, and on death plays its death once, then leaves the game and counts as a kill.
 * Its sprite holds one sequence per action: 0 idle, 1 walk, 2 attack, 3 hurt, 4 death, 5 special.
 * Kinds: 0..3 ordinary, 4 boss, 5 special.
 */
public final class Enemy extends Actor {
    public static Actor target;
    /** The kind of the enemy fighting the player: a boss only takes the player's hits while it is 4. */
    public static int activeKind;
    /** Every enemy's health after a retry: the ordinary enemies' health. */
    public static int baseHealth = 30;
    /** Set by a retry: the cells the enemies held are stale. */
    public static boolean restarted;

    public int kind, hitDamage, specialDamage, direction, offsetX, offsetY, cellX, cellY, nextCellX, nextCellY,
            moveMode, moveTimer, distance;
    public boolean alerted, chasing, frozen, stunned, shaken, targeted, inFront;

    /**
     * A cell is 32 px, and a walk covers 64 px per second. Stamina refills in 10 × 150 ms = 1.5 s,
     * and a strike needs it full. BOSS_LEVEL is compared against GameScreen.levelId.
     */
    private static final int TILE = 32, SPEED = 64, MAX_ENERGY = 10, ENERGY_MS = 150, BOSS_LEVEL = 3145744;
    // Per kind; the boss gives no points: its fall starts the last scene, which a new rank would cover
    private static final int[] ATTACKS = { 4, 5, 5, 6, 9, 7 }, DEFENSES = { 1, 2, 1, 2, 4, 3 },
            POINTS = { 1, 1, 1, 1, 0, 2 };
    private static int[] queue, parent;

    private final int attack, defense;
    private int radius = 28, action = -1, spawnX, spawnY, goalX, goalY, lastHealth, energyTime;
    private boolean hasGoal, destroyed, ready;

    /** An enemy with its kind's attack and defense. */
    public Enemy(int x, int y, int health, int type, Sprite sprite) {
        // type must be 0..5, the length of the per-kind tables.
        this(x, y, health, ATTACKS[type], DEFENSES[type], type, sprite);
    }

    public Enemy(int x, int y, int health, int attack, int defense, int type, Sprite sprite) {
        super(x, y, sprite == null ? null : sprite.copy());
        kind = type;
        this.attack = attack;
        this.defense = defense;
        stats = new Stats();
        stats.maxHealth = health;
        stats.health = health;
        stats.energy = MAX_ENERGY;
        lastHealth = health;
        // baseHealth follows the most recently made ordinary enemy.
        if (type <= 3) {
            baseHealth = health;
        }
        // Damages depend on GameData.rank, so update computes them again every frame.
        damages();
    }

    public void setRadius(int r) {
        radius = r;
    }

    public int getRadius() {
        return radius;
    }

    /** Sets up the spawn once (the boss stage inits every enemy again whenever it adds some). */
    public void init() {
        if (!ready) {
            ready = true;
            spawnX = posX;
            spawnY = posY;
            // Integer division picks the cell: posX 100 is cell 3.
            cellX = nextCellX = posX / TILE;
            cellY = nextCellY = posY / TILE;
            setAction(0);
        }
    }

    /** Plays action a: idle, walk and special loop, the others play once. A death is never interrupted. */
    public void setAction(int a) {
        // Death is final. A looping action asked for again keeps playing, while attack and hurt
        // restart.
        if (action == 4 || a == action && (a <= 1 || a == 5)) {
            return;
        }
        action = a;
        state = a;
        if (sprite != null) {
            sprite.setFrame(Math.min(a, sprite.getFrameCount() - 1), a <= 1 || a == 5 ? -1 : 1, false);
        }
    }

    /** Marks the enemy for removal, which its next update does. */
    public void destroy() {
        destroyed = true;
    }

    /** 1 while it steps from one cell to the next. */
    public int getMoveState() {
        return moveMode == 1 ? 1 : 0;
    }

    /** Sets where the chase goes. */
    public void moveToward(int x, int y) {
        goalX = x;
        goalY = y;
        hasGoal = true;
    }

    public void setDistance(int d) {
        distance = d;
    }

    /** A special hit staggers it: it cannot strike back until its stamina returns. */
    public void onSpecialHit() {
        stats.energy = 0;
    }

    /** Back at its spawn point, alive and unaware of the player. */
    public void reset() {
        // Both cells are freed before moving back, so the chase does not keep them blocked.
        free(cellX, cellY);
        free(nextCellX, nextCellY);
        posX = spawnX;
        posY = spawnY;
        cellX = nextCellX = posX / TILE;
        cellY = nextCellY = posY / TILE;
        moveMode = 0;
        moveTimer = 0;
        alerted = false;
        chasing = false;
        frozen = false;
        shaken = false;
        hasGoal = false;
        lastHealth = stats.health;
        stats.energy = MAX_ENERGY;
        // Clearing action lets setAction(0) run even out of a death that had begun.
        action = -1;
        setAction(0);
    }

    public void update(int elapsed) {
        offsetX = GameScreen.scrollX;
        offsetY = GameScreen.scrollY;
        if (restarted) {
            restarted = false;
            boolean[] cells = GameScreen.freeCells;
            // Only the first enemy updated after a retry rebuilds freeCells from the walls,
            // because it clears the flag.
            for (int i = 0; cells != null && i < cells.length; i++) {
                cells[i] = GameScreen.tiles[i] == null;
            }
        }
        if (destroyed) {
            leave();
            return;
        }
        // A frozen enemy holds its pose, except for a death, which still plays out.
        if (sprite != null && (!frozen || action == 4)) {
            sprite.advance(elapsed);
        }
        // Any loss of health makes it chase even when not alerted.
        if (stats.health < lastHealth) {
            chasing = true;
        }
        lastHealth = stats.health;
        if (action == 4) {
            if (sprite == null || sprite.isFinished()) {
                leave();
                GameScreen.addKill();
                GameData.kills++;
                Experience.add(POINTS[kind]);
                if (GameScreen.levelId == BOSS_LEVEL && kind != 4) {
                    countRegionKill();
                }
            }
            return;
        }
        if (stats.health <= 0) {
            // Settling first means the cells match where it fell before leave frees them.
            settle();
            setAction(4);
            return;
        }
        damages();
        if (shaken) {
            // The shake skill's quake
            shaken = false;
            stats.hurt(specialDamage);
            setAction(3);
            return;
        }
        for (energyTime += elapsed; energyTime >= ENERGY_MS; energyTime -= ENERGY_MS) {
            if (stats.energy < MAX_ENERGY) {
                stats.energy++;
            }
        }
        if (action == 2 || action == 3) {
            if (sprite != null && !sprite.isFinished()) {
                return;
            }
            // The player must still be in reach when the attack animation ends, otherwise nothing
            // lands.
            if (action == 2 && target != null && inReach()) {
                // The strike lands at the end of the attack
                target.stats.hurt(attack);
            }
            setAction(0);
        }
        if (frozen || stunned || target == null) {
            setAction(0);
            return;
        }
        int dx = target.posX - posX;
        int dy = target.posY - posY;
        // A player with no health is no longer attacked.
        if (target.stats.health > 0 && inReach()) {
            face(dx, dy);
            settle();
            moveMode = 2;
            activeKind = kind;
            // It only strikes with full stamina. Otherwise it waits, facing the player.
            if (stats.energy >= MAX_ENERGY) {
                stats.energy = 0;
                setAction(2);
            } else {
                setAction(0);
            }
            return;
        }
        if (moveMode == 2) {
            moveMode = 0;
        }
        if ((alerted || chasing) && hasGoal) {
            walk(elapsed);
        } else {
            setAction(0);
        }
    }

    /** What the player's sword (8, and 2 more each rank, less the defense) and specials (twice that) take. */
    private void damages() {
        // For example, rank 2 and defense 2 give 8 + 4 - 2 = 10, so a special does 20. The hit
        // never drops below 1.
        hitDamage = Math.max(1, 8 + 2 * GameData.rank - defense);
        specialDamage = hitDamage << 1;
    }

    private boolean inReach() {
        // Reach is twice the radius: 56 px for the default 28.
        return Util.distance(target.posX - posX, target.posY - posY) < radius << 1;
    }

    /** Steps toward the centre of the next cell on the way to the goal. */
    private void walk(int elapsed) {
        if (moveMode != 1) {
            int next = nextCell(goalX / TILE, goalY / TILE);
            if (next < 0) {
                setAction(0);
                return;
            }
            nextCellX = next % GameScreen.mapCols;
            nextCellY = next / GameScreen.mapCols;
            moveMode = 1;
        }
        setAction(1);
        moveTimer += elapsed;
        // Whole pixels earned so far: 40 ms at 64 px/s gives 2 px. Those cost 2000 / 64 = 31 ms,
        // so 9 ms carry over.
        int px = moveTimer * SPEED / 1000;
        moveTimer -= px * 1000 / SPEED;
        int dx = nextCellX * TILE + (TILE >> 1) - posX;
        int dy = nextCellY * TILE + (TILE >> 1) - posY;
        face(dx, dy);
        // x is spent first and y gets what remains, so one update never moves more than px in
        // total.
        int mx = Math.max(-px, Math.min(px, dx));
        px -= Math.abs(mx);
        posX += mx;
        posY += Math.max(-px, Math.min(px, dy));
        // The old cell is given back only on arriving at the centre of the new one.
        if (posX == nextCellX * TILE + (TILE >> 1) && posY == nextCellY * TILE + (TILE >> 1)) {
            free(cellX, cellY);
            cellX = nextCellX;
            cellY = nextCellY;
            moveMode = 0;
        }
    }

    /**
     * The first cell of a shortest path of free cells from this enemy's cell to (gx, gy), or -1 when there is
     * none. Searches from the goal, so the parent of the enemy's cell is its next step.
     */
    private int nextCell(int gx, int gy) {
        boolean[] free = GameScreen.freeCells;
        int cols = GameScreen.mapCols;
        int rows = GameScreen.mapRows;
        int start = cellY * cols + cellX;
        int goal = gy * cols + gx;
        // Being already in the goal cell, or having a goal off the map, means no step.
        if (free == null || start == goal || gx < 0 || gy < 0 || gx >= cols || gy >= rows) {
            return -1;
        }
        // The buffers are shared by every enemy. They are made again only when the map size
        // changes.
        if (queue == null || queue.length != free.length) {
            queue = new int[free.length];
            parent = new int[free.length];
        }
        for (int i = 0; i < parent.length; i++) {
            parent[i] = -1;
        }
        // A parent of the cell itself marks the goal as visited.
        parent[goal] = goal;
        queue[0] = goal;
        for (int head = 0, tail = 1; head < tail; head++) {
            int c = queue[head];
            int x = c % cols;
            for (int d = 0; d < 4; d++) {
                // Left and right check the column so a step does not wrap to the next row. Up and
                // down off the map are caught by the range check below.
                int n = d == 0 ? (x + 1 < cols ? c + 1 : -1) : d == 1 ? (x > 0 ? c - 1 : -1)
                        : d == 2 ? c + cols : c - cols;
                // The start is tested before being free, so the enemy's own cell, and a goal next
                // to it, need not be free.
                if (n == start) {
                    return c;
                }
                if (n >= 0 && n < free.length && parent[n] == -1 && free[n]) {
                    parent[n] = c;
                    queue[tail++] = n;
                }
            }
        }
        return -1;
    }

    /** Faces along (dx, dy), in eighths of a turn: 0 +x, 2 +y, 4 -x, 6 -y. */
    private void face(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ax == 0 && ay == 0) {
            return;
        }
        // A direction counts as straight when one side is over twice the other: (10, 4) faces +x,
        // while (10, 6) faces diagonally at 1.
        if (ax > ay << 1) {
            direction = dx > 0 ? 0 : 4;
        } else if (ay > ax << 1) {
            direction = dy > 0 ? 2 : 6;
        } else if (dy > 0) {
            direction = dx > 0 ? 1 : 3;
        } else {
            direction = dx > 0 ? 7 : 5;
        }
    }

    /** Stops where it stands: its cell becomes the one it is in. */
    private void settle() {
        int cx = posX / TILE;
        int cy = posY / TILE;
        if (cx != cellX || cy != cellY) {
            free(cellX, cellY);
        }
        cellX = nextCellX = cx;
        cellY = nextCellY = cy;
        moveMode = 0;
        moveTimer = 0;
    }

    /** Gives a cell back to the chase, unless it is a wall. */
    private static void free(int x, int y) {
        int c = y * GameScreen.mapCols + x;
        if (GameScreen.freeCells != null && c >= 0 && c < GameScreen.freeCells.length) {
            // A cell becomes free again only if the map has no tile there.
            GameScreen.freeCells[c] = GameScreen.tiles[c] == null;
        }
    }

    /** Leaves the game: frees its cells and takes itself off GameScreen's list. */
    private void leave() {
        free(cellX, cellY);
        free(nextCellX, nextCellY);
        moveMode = 0;
        GameScreen.removeEnemy(this);
    }

    /** Boss stage: a chaser of the player's region fell; when each region has lost two, the boss comes. */
    private static void countRegionKill() {
        GameScreen.regionCounts[GameScreen.currentRegion]++;
        // Regions are counted from 1 to bossRegionCount; index 0 is never checked.
        for (int r = 1; r <= GameScreen.bossRegionCount; r++) {
            if (GameScreen.regionCounts[r] < 2) {
                return;
            }
        }
        GameScreen.bossActive = true;
    }
}
