/*
 * Runs one level of a tile-based game. loadStep builds the level in numbered stages from a
 * LevelScript: the collision map, enemies, pickups, items, effects, regions and HUD sprites. tick
 * advances the simulation, render draws it, and onKey and onPointer turn input into player and
 * menu actions. Much of the state is static and outlives any one level, so cleanup puts most of it
 * back to its starting values between levels. Screen-state changes wait in pendingState until the
 * start of the next tick: state 5 plays DialogScript, state 8 shows the stage intro slider and
 * state 7 stops updates. A charged skill chosen by stageNumber is armed by a key or a gauge touch,
 * then carried out by tick over several frames.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Instance fields hold per-screen input, timing and menu state. Static fields hold the level
 * itself and many of them are public, which is why cleanup resets them one by one.
 */
public final class GameScreen {

    // ---- Levels ----
    private static final int          LVL_SUB1    = 3080223;

    private static final int          LVL_SUB2    = 3080229;

    private static final int          LVL_SUB3    = 3080235;

    private static final int          LVL_SUB4    = 3145738;

    /**
     * On this level enemies appear in pairs as the player enters regions. Once bossActive is set,
     * they are all replaced by a single boss built from the type-4 spawn.
     */
    private static final int          LVL_BOSS    = 3145744;

    /**
     * Compared both with the raw keyCode and with the value Renderer.getKeyChar maps it to. It
     * closes open menus and fires the charged skill.
     */
    private static final int          KEY_FIRE    = 53;

    /**
     * Single help panel reused across levels. Its content is loaded in loadStep and unloaded when
     * the player closes it.
     */
    private static HelpScreen         helpScreen      = new HelpScreen();

    /**
     * While true, tick only updates helpScreen, render paints it last, and onKey sends keys to it
     * instead of to the player.
     */
    public static boolean             helpOpen        = false;

    /**
     * When true, tick resets the scroll offsets and returns 5 without updating anything else. move
     * clears it whenever a step overlaps no pickup; the boss win and a cheat key set it.
     */
    public static boolean             levelComplete;

    public static int                 score;

    public static int                 bonus;

    public static boolean             resumable;

    public static boolean             visible;

    /**
     * Frame sets for enemy spawn types. Each is built once from the first spawn of its type and
     * shared by that type's Enemy sprites. pathsC is type 0, pathsB type 1, pathsA type 2, pathsE
     * type 3, pathsD type 4 (or the boss on LVL_BOSS) and pathsF type 5.
     */
    private static Frame[]            pathsA          = null;

    private static Frame[]            pathsB          = null;

    private static Frame[]            pathsC          = null;

    private static Frame[]            pathsD          = null;

    private static Frame[]            pathsE          = null;

    private static Frame[]            pathsF          = null;

    /**
     * Set by the stun skill when it damages a kind-4 enemy; nothing in this class clears it.
     */
    public static boolean             specialKill     = false;

    /**
     * Sprite most recently made for a spawn object. loadStep passes it to the Enemy built right
     * after, and cleanup releases it.
     */
    private static Sprite             activeSprite    = null;

    /**
     * Boss sprite over pathsD. It is built when the boss spawn is read on LVL_BOSS and handed to
     * the boss Enemy once bossActive is set.
     */
    private static Sprite             activeSpriteB   = null;

    /**
     * Boss spawn position, copied from the type-4 spawn on LVL_BOSS.
     */
    private static int                spawnX;

    private static int                spawnY;

    /**
     * Key code stored by onKey when action is 3, and read once by the next tick that gets past the
     * overlay checks. -1 means none; a stored 9 makes tick return 1.
     */
    private int                       pendingKey      = -1;

    // ==================== STATE FIELDS ====================
    private int                       screenState;

    /**
     * Queued screen state, with -1 meaning nothing is queued. It starts at 0, so the first tick
     * copies 0 into screenState and spends that frame doing so. Each application resets
     * elapsedTicks and pendingKey, refreshes the soft keys and returns 0.
     */
    private int                       pendingState;

    /**
     * Milliseconds accumulated since the last simulation step. tick steps only once this reaches
     * 16, then clears it.
     */
    private int                       frameTimer;

    /**
     * Sum of step durations since the last queued state was applied.
     */
    private int                       elapsedTicks;

    /**
     * Stage intro panel for state 8. tick drops it and queues state 0 once getRemaining reports 0.
     */
    private SlidePanel                slider;

    private boolean                   cheatsEnabled;

    /**
     * Asks the next tick to rebuild the soft keys once, after a menu or overlay opens or closes.
     */
    private boolean                   needsRedraw;

    /**
     * The player actor, created in loadStep step 20. Nearly every method dereferences it, so none
     * of them can run before that step or after cleanup has nulled it.
     */
    public static Actor               player;

    // ---- Spawn data ----
    private static SpawnDef           currentSpawn;

    /**
     * Type-1 spawn kept on LVL_BOSS as the template for chaser pairs in tiers 1 and 3.
     */
    private SpawnDef                  bSpawn;

    /**
     * Type-3 spawn kept on LVL_BOSS as the template for chaser pairs in tier 2.
     */
    private SpawnDef                  cSpawn;

    /**
     * Type-4 spawn on LVL_BOSS. Its health, type and radius are used when the boss Enemy is
     * created.
     */
    private static SpawnDef           defaultSpawn;

    public static int                 resetCount      = 0;

    public static boolean             gameWon         = false;

    /**
     * Set on LVL_BOSS when a type-30 pickup fires. After the boss spawns, it makes each visible
     * enemy alerted every frame.
     */
    private static boolean            bonusFlag       = false;

    /**
     * Not set to true in this class. On LVL_BOSS it stops region spawning and makes the next tick
     * replace the regular enemies with the boss.
     */
    public static boolean             bossActive      = false;

    private static boolean            bossSpawned     = false;

    /**
     * On LVL_SUB4 a pickup with id 17 fires only once collectedCount reaches requiredCount.
     */
    public static int                 collectedCount  = 0;

    /**
     * Set in loadStep on LVL_SUB4 to the enemy list size after each spawn. It therefore ends as
     * the enemy count after the last spawn object.
     */
    public static int                 requiredCount   = 0;

    /**
     * When set, the next render starts dialog 700 on level -1 or 600 elsewhere, queues state 5 and
     * clears the flag.
     */
    public static boolean             gameOverPending = false;

    /**
     * On level -1 a pickup with id 17 does not fire unless this is true; cleanup clears it.
     */
    public static boolean             hasKey          = false;

    private LevelScript               script;

    /**
     * Level being played, copied from GameData.levelIds for the current stage in runCommand. It
     * and the LVL_ constants select level-specific rules in almost every method.
     */
    public static int                 levelId;

    /**
     * Walkability per collision cell in row-major order (index row * mapCols + col). A cell is
     * false when it holds a wall, or when an enemy occupies it or is moving into it.
     */
    public static boolean[]           freeCells;

    /**
     * Slot 1 is the health track animation, 2 the points icon, 3 the kills icon and 4 the skill
     * charge gauge. Slot 0 is not assigned here, and cleanup releases from slot 1 upward.
     */
    private static Sprite[]           hudSprites;

    /**
     * Reused for the HUD health text on every render, so no new buffer is made per frame.
     */
    private StringBuffer              countText       = new StringBuffer();

    private StringBuffer              pointsText      = new StringBuffer();

    private StringBuffer              killsText       = new StringBuffer();

    /**
     * Kills counted through addKill, shown against GameData.killTargets for the stage.
     */
    private static int                killCount;

    /**
     * Number of removeEnemy calls since the last cleanup.
     */
    private static int                removedCount;

    /**
     * Items with id 10 picked up since the last reward. Reaching 5 adds one experience point and
     * restarts the count.
     */
    private static int                pickupCount     = 0;

    /**
     * Whether render draws the charge gauge. Step 102 turns it on from stage index 2 onward; on
     * stage 1 it appears once the timer dialog has run and the dialog gets input.
     */
    private static boolean            gaugeShown;

    /**
     * Animation for skill 2, drawn at the player while the skill runs. It is created only for
     * levels from LVL_SUB2 to LVL_SUB3.
     */
    private static Sprite             shakeSprite;

    /**
     * While true, centerCamera stops following the player and nudges the scroll back and forth
     * instead; render calls centerCamera every frame meanwhile.
     */
    private static boolean            shaking         = false;

    /**
     * Projectile for skill 3, drawn at anchorX and anchorY as it travels to the target.
     */
    private static Sprite             shotSprite;

    /**
     * Drawn under each stunned enemy by both render passes.
     */
    private static Sprite             markerSprite;

    /**
     * Drawn with the slider in state 8; chosen per level in loadStep step 99.
     */
    private static Sprite             overlaySprite;

    /**
     * Animated in tick and drawn at the screen centre on level -1 and LVL_SUB3.
     */
    private static Sprite             statusSprite;

    /**
     * Actors from type-1 objects. They are updated and drawn, but move does not test them.
     */
    private static Vector             effects         = new Vector();

    /**
     * Enemy list. targetIndex and shotTarget are indexes into it, so removing an element shifts
     * the meaning of any stored index.
     */
    private static Vector             entities        = new Vector();

    /**
     * Actors from type-2, 10 and 11 objects. move tests the player's next position against them,
     * and they receive key events.
     */
    private static Vector             pickups         = new Vector();

    /**
     * Region rectangles in world pixels: columns 0 to 3 hold x, y, width and height. Rows are
     * filled in load order, and findRegionIndex reports a row number.
     */
    private static int[][]            regions         = new int[20][8];

    /**
     * Rows of regions in use, reset by cleanup.
     */
    private static int                regionCount     = 0;

    public static int                 bossRegionCount = 0;

    /**
     * Indexed by 1-based region number, with slot 0 meaning outside every region. Counts chasers
     * spawned there.
     */
    public static int[]               regionHits      = new int[8];

    /**
     * Indexed by 1-based region number. Column 1 counts chasers spawned there, and no pair spawns
     * while it equals 4.
     */
    private static int[][]            regionState     = new int[8][2];

    /**
     * Actors from type-8 objects. move collects those within 42 pixels of the player's next
     * position.
     */
    private static Vector             items           = new Vector();

    // ---- Collision map ----
    public static Tile[]              tiles;

    /**
     * Collision map size in tiles, taken from the collision layer. centerCamera multiplies it by
     * the tile size, and the grid lookups index with it.
     */
    public static int                 mapCols;

    public static int                 mapRows;

    /**
     * Tile size in pixels, used to turn positions into grid cells. It has to be nonzero before any
     * of those lookups run.
     */
    protected static int              tileW;

    protected static int              tileH;

    // ---- Screen / camera ----
    public static int                 screenW         = Renderer.getWidth();

    /**
     * Screen size read once when the class loads; render and isInView use it for culling.
     */
    public static int                 screenH         = Renderer.getHeight();

    /**
     * Start position for the player until a start point object moves it.
     */
    private int                       centerX         = Renderer.getWidth() / 2;

    private int                       centerY         = Renderer.getHeight() / 2;

    /**
     * Milliseconds the points readout has been shown; render hides the readout once this reaches
     * 7000.
     */
    public static int                 pointsShownTicks;

    /**
     * Milliseconds the kills readout has been shown. move sets it to -1 on an id-10 pickup so the
     * readout restarts, and render hides it at 7000.
     */
    private static int                flashTimer;

    private static boolean            itemTaken       = false;

    public static boolean             pointsShown     = false;

    /**
     * Health track animation mode, taken from player stats: 1 when boosted, 2 when energy is above
     * 3, otherwise 3.
     */
    private int                       trackMode;

    private boolean                   trackChanged;

    /**
     * Sprite offset up to which hudSprites[1] keeps advancing in the current mode.
     */
    private int                       trackThreshold;

    /**
     * When set, tick starts dialog event 800 and queues state 5. When that dialog ends, tick moves
     * the player 27 pixels against its facing.
     */
    public static boolean             loadRequested;

    // ---- Flow flags ----
    public static boolean             endgameShown    = false;

    /**
     * Set when an enemy becomes alerted on level 3080218 before the tutorial dialog has shown;
     * render then plays dialog 999 once.
     */
    private static boolean            pendingTutorial = false;

    /**
     * Set when the player touches an item on LVL_SUB1; render then plays dialog 88 once. Each of
     * these trigger flags has a matching done flag, and cleanup clears both.
     */
    private static boolean            secretFound     = false;

    /**
     * Set when the slider is closed on stage 1 of LVL_SUB1. render then plays dialog 888 once and
     * sets timerTriggered.
     */
    private static boolean            timerDone       = false;

    private static boolean            endgameDone     = false;

    private static boolean            tutorialDone    = false;

    private static boolean            secretDone      = false;

    private static boolean            timerTriggered  = false;

    /**
     * Key code synthesized by the last touch zone, so a pointer release can release the same key.
     */
    private int                       touchCode;

    /**
     * Size of the charge gauge sprite, updated by each HUD render. A press inside this box fires
     * the skill, and the top touch zone starts to its right.
     */
    private int                       hudW;

    private int                       hudH;

    /**
     * Camera offset added to world positions to get screen positions. centerCamera keeps it at 0
     * or below while following.
     */
    public static int                 scrollX         = 0;

    public static int                 scrollY         = 0;

    /**
     * Last tile layer that render looked at. cleanup drops its tile images through this reference.
     */
    private TileLayer                 layoutCache;

    // ---- Misc sprites ----
    private static Sprite             reserveSprite;

    /**
     * Frame time passed to the most recent tick; render also uses it for HUD timers.
     */
    public static int                 deltaTime;

    /**
     * Player health captured at the start of every tick. resetLevelState carries it into the next
     * stage, and even-rank level-ups restore it.
     */
    public static int                 carriedHealth;

    // ---- Animation state ----
    private int                       lockCount;

    /**
     * Millisecond counter. render adds to it per drawn tile and refreshes one cell's walkability
     * once it passes 1000; tick resets it past 3000.
     */
    private int                       idleTicks       = -1;

    /**
     * Milliseconds the current skill has run. -1 means the skill still has to pick its targets.
     */
    private int                       actionTicks     = -1;

    /**
     * Index into entities of the skill-3 target, or -1.
     */
    private int                       shotTarget      = -1;

    /**
     * Results of markTargets for skills 2, 1 and 4 respectively; -1 means nothing was marked.
     */
    private int                       shakeResult     = -1;

    private int                       freezeResult    = -1;

    private int                       stunResult      = -1;

    /**
     * Counter that centerCamera advances while shaking. Multiples of 4 apply the outward offset.
     */
    private int                       shakeStep       = 2;

    /**
     * These two flags let each shake offset be applied once per phase, so the scroll moves out and
     * back instead of drifting.
     */
    private boolean                   shakeBackArmed  = true;

    private boolean                   shakeOutArmed   = true;

    /**
     * Cleared by a wall bump so the next tick in state 1 skips one camera recentre; it is then set
     * again.
     */
    private boolean                   cameraFirst     = true;

    /**
     * Player attack frame direction, the opposite of the touched enemy's direction.
     */
    public static int                 lastDirection   = -1;

    /**
     * Whether the last move found the player touching an enemy; such contact stops the step.
     */
    private boolean                   collidingFlag;

    /**
     * Index into entities of the enemy the player is fighting, or -1. removeEnemy clears it
     * because indexes shift.
     */
    public static int                 targetIndex;

    /**
     * Set by the fire key or a gauge touch when the charge is full. tick runs the active skill
     * while it stays true.
     */
    private static boolean            actionActive;

    /**
     * Player direction at the moment an enemy contact was found.
     */
    public static int                 lastSide        = -1;

    /**
     * Stage number 1 to 4, set by beginStage or loadStep step 97. It picks the skill, the gauge
     * sprite and the slider label; 0 or less disables skills.
     */
    public static int                 stageNumber;

    /**
     * Set by beginStage. The intro slider (state 8) opens after the next dialog ends, or at once
     * on LVL_SUB2 to LVL_SUB4.
     */
    private static boolean            startPending;

    /**
     * Copy of pickupCount used for the every-fifth-item test.
     */
    private int                       comboCount;

    // ---- Chase/pathing state ----
    public static boolean             warnShown       = false;

    /**
     * Per-frame projectile step for skill 3, about 10 pixels long.
     */
    private int                       stepX           = 0;

    private int                       stepY           = 0;

    /**
     * Remaining projectile distance after the current step. -1 means no projectile is in flight.
     */
    private int                       stepRemain      = -1;

    /**
     * Projectile position in world pixels, starting at the player when the skill is fired.
     */
    private int                       anchorX;

    private int                       anchorY;

    /**
     * Set when health reads 0 while drawing the HUD. The HUD is skipped until health is above 0
     * again.
     */
    public static boolean             outOfLives;

    /**
     * Charge gauge states. Spent restarts the gauge, filling advances it with the charge rate, and
     * full loops the ready animation and lets the skill fire. The values are only compared with
     * each other.
     */
    private static int                chargeSpent     = 222;

    private static int                chargeFilling   = 111;

    private static int                chargeFull      = 333;

    private static int                chargeState     = chargeFilling;

    /**
     * Milliseconds spent filling; cleared when the gauge becomes full.
     */
    private int                       chargeTicks;

    /**
     * Set by retry so that resetLevelState gives the player half of max health once.
     */
    private static boolean            resetPending;

    /**
     * Stats menu, rebuilt by openPauseMenu each time it opens.
     */
    private TextWrapper                      pauseMenu;

    private boolean                   pauseOpen;

    /**
     * Set when a level-up opens the stats menu. It changes the experience row and keeps
     * isOverlayActive true until the menu closes.
     */
    private boolean                   resultShown;

    /**
     * Top-left corner of whichever menu is open, centred on screen.
     */
    private int                       menuX;

    private int                       menuY;

    /**
     * Log menu, rebuilt by openInfoMenu.
     */
    private TextWrapper                      infoMenu;

    private boolean                   infoOpen;

    private static String             infoText;

    /**
     * Per 1-based region number on LVL_BOSS: whether entering it spawns a chaser pair. A spawn
     * clears it, and leaving the region sets it again.
     */
    public static boolean[]           regionOpen      = new boolean[] {
            true, true, true, true, true, true, true, true };

    /**
     * Value of regionState[r][1] before the latest spawn in region r. It is restored on leaving,
     * so the region can spawn again.
     */
    private int                       regionTimer     = 0;

    /**
     * Chaser tier, cycling 1, 2, 3, 1. Tiers 1 and 3 use bSpawn with pathsB; tier 2 uses cSpawn
     * with pathsE.
     */
    private static int                chaseTier       = 1;

    /**
     * 1-based region the player is in on LVL_BOSS, or 0 when outside every region.
     */
    public static int                 currentRegion   = 0;

    /**
     * Read when the player leaves a region: below 4, the region's spawn count is rolled back.
     */
    public static int[]               regionCounts    = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Level -1 zones the player has entered, indexed by zone 0 to 4.
     */
    private static boolean[]          hitFlags        = new boolean[] {
            false, false, false, false, false };

    /**
     * Level -1 zones whose alarm can still go off. Each goes false after its alarm has run for
     * 1500 ms.
     */
    private static boolean[]          armedFlags      = new boolean[] {
            true, true, true, true, true };

    private int                       hoverIndex      = -1;

    /**
     * Milliseconds the current alarm has run, starting from -1.
     */
    private static int                alertMs         = -1;

    /**
     * On level -1, makes move put the player into state 6 instead of stepping. It also makes
     * render update and paint every enemy.
     */
    private static boolean            alarmOn         = false;

    /**
     * Command 0 prepares dialogs with the button font. Command 1 opens the archive and parses the
     * LevelScript for the current stage into script. If reading throws IOException, nothing is
     * assigned to script, so loadStep's layer steps act on whatever script already holds, or do
     * nothing if it is null.
     */
    private void runCommand(int command) {
        switch (command) {
            case 0:
                DialogScript.init(GameScreen2.buttonFont);
                return;
            case 1:
                try {
                    Loader loader = new Loader();
                    Archive archive = new Archive(3145750, loader);
                    levelId = GameData.levelIds[GameScreen2.stageIndex];
                    script = new LevelScript(GameData.levelIds[GameScreen2.stageIndex], loader, archive);
                    return;
                } catch (IOException e) {
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Performs one loading stage per command code. 20 creates the player, 40 and 41 go to
     * runCommand, 50 to 95 each read one script layer, and 96 to 102 finish setup; other codes do
     * nothing. Later stages read what earlier ones built: layer steps need the script from 41 and
     * the player from 20, step 98 needs the collision map, and beginStage needs the HUD sprites
     * from step 97.
     */
    public final void loadStep(int command) {
        switch (command) {
            case 0:
                return;
            case 20: {
                // The player starts at the screen centre; a StartPoint object read in a later
                // layer step moves it.
                player = new Actor(centerX, centerY,
                        new int[] { 131091, 131088, 196635, 131167, 131100, 131105, 131099, 131103, 131112, 196710,
                                131113, 196711, 131119, 196715, 131111, 196780, 131130, 196771, 131133, 196770,
                                131131, 196768, 131136, 196769, 131124, 131120, 131121, 131129, 131283, 131311,
                                131222, 131149 }, 0);
                player.init();
                // Help content is loaded for every level except LVL_BOSS.
                if (GameData.levelIds[GameScreen2.stageIndex] != LVL_BOSS) {
                    HelpScreen.load();
                }
                // On a later stage with health carried over, resetLevelState keeps that health. On
                // the first stage, or with none left, the player starts at full health from
                // healthTable.
                if (GameScreen2.stageIndex != 0 && carriedHealth > 0) {
                    resetLevelState();
                } else {
                    GameData.maxHealth = GameData.healthTable[GameData.healthIndex];
                    player.getStats().setMaxHealth(GameData.maxHealth);
                    player.getStats().setHealth(player.getStats().maxHealth);
                }
                // Speed comes from a per-stage table indexed the same way as levelIds.
                player.setSpeed(GameData.stageSpeeds[GameScreen2.stageIndex]);
                return;
            }
            case 40:
            case 41:
                runCommand(command - 40);
                return;
            case 45:
                runCommand(command - 40);
                return;
            case 50:
            case 55:
            case 60:
            case 65:
            case 70:
            case 75:
            case 80:
            case 85:
            case 90:
            case 95: {
                // Maps 50, 55 and so on up to 95 to indexes 0 to 9, so at most ten layers are
                // read.
                int idx = (command - 50) / 5;
                if (script != null) {
                    LayerEntry[] steps = script.layers;
                    if (idx < steps.length) {
                        // Layers are taken from the end of the array. With four layers, 50 reads
                        // layers[3] and 65 reads layers[0]; 70 and above find idx >= length and do
                        // nothing.
                        LayerEntry step = steps[steps.length - idx - 1];
                        switch (step.type) {
                            case 1: {
                                TileLayer layer = (TileLayer) step.data;
                                // Only the layer flagged as collision becomes the map: its
                                // non-null tiles are walls, and freeCells is sized to match. Other
                                // tile layers are left for render.
                                if (layer.collision) {
                                    tiles = layer.tiles;
                                    mapCols = layer.cols;
                                    mapRows = layer.rows;
                                    tileW = layer.tileWidth;
                                    tileH = layer.tileHeight;
                                    freeCells = new boolean[mapCols * mapRows];
                                    return;
                                }
                                break;
                            }
                            case 2: {
                                ObjectEntry[] objects = ((ObjectLayer) step.data).objects;
                                // Objects are read last to first, so enemies and regions are
                                // appended in reverse of their order in the layer.
                                for (int k = objects.length - 1; k >= 0; k--) {
                                    switch (objects[k].type) {
                                        case 1: {
                                            EffectDef fx = (EffectDef) objects[k].data;
                                            // The sprite is cached on the definition, so a later
                                            // load of the same definition reuses it.
                                            if (fx.sprite == null) {
                                                fx.sprite = new Sprite(FrameFactory.load(fx.spriteId));
                                            }
                                            // The actor is placed at the object's position plus
                                            // the sprite's offset.
                                            Actor obj = new Actor(fx.position[0] + fx.sprite.getOffsetX(),
                                                    fx.position[1] + fx.sprite.getOffsetY(), fx.sprite);
                                            effects.addElement(obj);
                                            obj.setId(fx.id);
                                            break;
                                        }
                                        case 2: {
                                            PickupDef pd = (PickupDef) objects[k].data;
                                            if (pd.sprite == null) {
                                                pd.sprite = new Sprite(FrameFactory.load(pd.spriteId));
                                            }
                                            Actor obj = new Actor(pd.position[0] + pd.sprite.getOffsetX(),
                                                    pd.position[1] + pd.sprite.getOffsetY(), pd.sprite);
                                            pickups.addElement(obj);
                                            break;
                                        }
                                        case 3: {
                                            SpawnDef spawn = (SpawnDef) objects[k].data;
                                            // On LVL_BOSS the type-4 spawn becomes the boss
                                            // template. Its six frame groups go into pathsD and
                                            // activeSpriteB, and no Enemy is created for it
                                            // further down.
                                            if (levelId == LVL_BOSS && spawn.type == 4) {
                                                defaultSpawn = spawn;
                                                spawnX = spawn.position[0];
                                                spawnY = spawn.position[1];
                                                int[][] bossData = {
                                                        defaultSpawn.idleFrames,
                                                        defaultSpawn.walkFrames,
                                                        defaultSpawn.attackFrames,
                                                        defaultSpawn.hurtFrames,
                                                        defaultSpawn.deathFrames,
                                                        defaultSpawn.specialFrames };
                                                // Flattening appends each group after the previous
                                                // one. With 3 idle and 4 walk frames, the walk
                                                // frames land at positions 3 to 6.
                                                int[] flatBoss = new int[defaultSpawn.idleFrames.length
                                                        + defaultSpawn.walkFrames.length
                                                        + defaultSpawn.attackFrames.length
                                                        + defaultSpawn.hurtFrames.length
                                                        + defaultSpawn.deathFrames.length
                                                        + defaultSpawn.specialFrames.length];
                                                int pos = 0;
                                                for (int pi = 0; pi < bossData.length; pi++) {
                                                    for (int pj = 0; pj < bossData[pi].length; pj++) {
                                                        flatBoss[pos + pj] = bossData[pi][pj];
                                                    }
                                                    pos += bossData[pi].length;
                                                }
                                                pathsD = FrameFactory.createFrames(flatBoss);
                                                activeSpriteB = new Sprite(pathsD);
                                            }
                                            int[][] data;
                                            int[] flatData;
                                            // five frame groups, or six when the special frames are used
                                            if (levelId != LVL_SUB1 && levelId != -1 && levelId != -1
                                                    && levelId != LVL_SUB2 && spawn.type != 4) {
                                                // Five frame groups are used except on LVL_SUB1,
                                                // LVL_SUB2 and level -1, and for type-4 spawns;
                                                // those also take the special frames.
                                                data = new int[][] {
                                                        spawn.idleFrames,
                                                        spawn.walkFrames,
                                                        spawn.attackFrames,
                                                        spawn.hurtFrames,
                                                        spawn.deathFrames };
                                                flatData = new int[spawn.idleFrames.length
                                                        + spawn.walkFrames.length
                                                        + spawn.attackFrames.length
                                                        + spawn.hurtFrames.length
                                                        + spawn.deathFrames.length];
                                            } else {
                                                data = new int[][] {
                                                        spawn.idleFrames,
                                                        spawn.walkFrames,
                                                        spawn.attackFrames,
                                                        spawn.hurtFrames,
                                                        spawn.deathFrames,
                                                        spawn.specialFrames };
                                                flatData = new int[spawn.idleFrames.length
                                                        + spawn.walkFrames.length
                                                        + spawn.attackFrames.length
                                                        + spawn.hurtFrames.length
                                                        + spawn.deathFrames.length
                                                        + spawn.specialFrames.length];
                                            }
                                            int pos = 0;
                                            for (int pi = 0; pi < data.length; pi++) {
                                                for (int pj = 0; pj < data[pi].length; pj++) {
                                                    flatData[pos + pj] = data[pi][pj];
                                                }
                                                pos += data[pi].length;
                                            }
                                            // A frame set is built only from the first spawn of
                                            // its type, and later spawns of that type reuse it.
                                            // Each spawn still gets its own Sprite over the shared
                                            // frames.
                                            switch (spawn.type) {
                                                case 0:
                                                    if (pathsC == null) {
                                                        pathsC = FrameFactory.createFrames(flatData);
                                                    }
                                                    activeSprite = new Sprite(pathsC);
                                                    break;
                                                case 1:
                                                    if (pathsB == null) {
                                                        pathsB = FrameFactory.createFrames(flatData);
                                                    }
                                                    if (levelId == LVL_BOSS) {
                                                        bSpawn = spawn;
                                                    }
                                                    activeSprite = new Sprite(pathsB);
                                                    break;
                                                case 2:
                                                    if (pathsA == null) {
                                                        pathsA = FrameFactory.createFrames(flatData);
                                                    }
                                                    activeSprite = new Sprite(pathsA);
                                                    break;
                                                case 3:
                                                    if (pathsE == null) {
                                                        pathsE = FrameFactory.createFrames(flatData);
                                                    }
                                                    if (levelId == LVL_BOSS) {
                                                        cSpawn = spawn;
                                                    }
                                                    activeSprite = new Sprite(pathsE);
                                                    break;
                                                case 4:
                                                    // Outside LVL_BOSS a type-4 spawn builds pathsD. On
                                                    // LVL_BOSS, pathsD already holds the boss frames and
                                                    // activeSprite keeps its previous value.
                                                    if (levelId != LVL_BOSS) {
                                                        if (pathsD == null) {
                                                            pathsD = FrameFactory.createFrames(flatData);
                                                        }
                                                        activeSprite = new Sprite(pathsD);
                                                    }
                                                    break;
                                                case 5:
                                                    if (pathsF == null) {
                                                        pathsF = FrameFactory.createFrames(flatData);
                                                    }
                                                    activeSprite = new Sprite(pathsF);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // Each spawn adds one enemy with collision radius 28,
                                            // except type 4 on LVL_BOSS, which adds none. Level -1
                                            // falls through to the loop below.
                                            if (levelId != -1) {
                                                if (levelId != LVL_BOSS) {
                                                    Enemy en = new Enemy(spawn.position[0], spawn.position[1],
                                                            spawn.health, spawn.type, activeSprite);
                                                    en.init();
                                                    entities.addElement(en);
                                                    en.setRadius(28);
                                                    if (levelId == LVL_SUB4) {
                                                        requiredCount = entities.size();
                                                    }
                                                    break;
                                                }
                                                if (spawn.type != 4) {
                                                    Enemy en = new Enemy(spawn.position[0], spawn.position[1],
                                                            spawn.health, spawn.type, activeSprite);
                                                    en.init();
                                                    entities.addElement(en);
                                                    en.setRadius(28);
                                                }
                                                break;
                                            }
                                            // On level -1 each spawn adds four enemies at the same
                                            // point; tick later spreads the first four around the
                                            // player.
                                            for (int n = 0; n <= 3; n++) {
                                                Enemy en = new Enemy(spawn.position[0], spawn.position[1],
                                                        spawn.health, spawn.type, activeSprite);
                                                en.init();
                                                entities.addElement(en);
                                                en.setRadius(28);
                                            }
                                            break;
                                        }
                                        case 4: {
                                            // The region is appended as the next row of regions;
                                            // its row is later used, plus one, as a region number.
                                            int[] rect = ((RegionDef) objects[k].data).bounds;
                                            regions[regionCount][0] = rect[0];
                                            regions[regionCount][1] = rect[1];
                                            regions[regionCount][2] = rect[2];
                                            regions[regionCount][3] = rect[3];
                                            regionCount++;
                                            // Kept equal to regionCount while loading LVL_BOSS.
                                            if (levelId == LVL_BOSS) {
                                                bossRegionCount = regionCount;
                                            }
                                            break;
                                        }
                                        case 8: {
                                            ItemDef hz = (ItemDef) objects[k].data;
                                            int[] pos6 = hz.position;
                                            int[] sz = { hz.width, hz.height };
                                            // Items carry a width and height; move picks them up
                                            // when the player's next position comes within 42
                                            // pixels.
                                            Actor ht = new Actor(pos6[0], pos6[1], sz, 60);
                                            ht.setType(hz.id);
                                            items.addElement(ht);
                                            break;
                                        }
                                        case 10: {
                                            TriggerDef trigger = (TriggerDef) objects[k].data;
                                            int[] pos3 = trigger.position;
                                            // Trigger and block objects go into pickups, where
                                            // move tests them against the player's next position.
                                            Actor tm = new Actor(pos3[0], pos3[1]);
                                            pickups.addElement(tm);
                                            tm.setType(trigger.id);
                                            break;
                                        }
                                        case 11: {
                                            BlockDef block = (BlockDef) objects[k].data;
                                            int[] pos5 = block.rect;
                                            Actor tm = new Actor(pos5[0], pos5[1], pos5[2], pos5[3]);
                                            tm.setType(block.id);
                                            pickups.addElement(tm);
                                            break;
                                        }
                                        case 13: {
                                            // The start point moves the player and centres the
                                            // camera. The clamp uses the collision map size, which
                                            // is zero if no collision layer has been read yet.
                                            int[] pos7 = ((StartPoint) objects[k].data).position;
                                            player.setPosition(pos7[0], pos7[1]);
                                            centerCamera();
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                return;
            }
            case 96:
                // Enemies chase this player. The dialog log is rebuilt with one event text for
                // each earlier stage.
                Enemy.target = player;
                DialogScript.clearLog();
                for (int stageIdx = 0; stageIdx < GameScreen2.stageIndex; stageIdx++) {
                    DialogScript.appendEventText(stageIdx);
                }
                break;
            case 97:
                // A new array is made each time step 97 runs, so slot 4 starts empty and is filled
                // below from stageNumber.
                hudSprites = new Sprite[5];
                hudSprites[1] = new Sprite(196756);
                hudSprites[1].setFrame(0, -1, false);
                hudSprites[2] = new Sprite(196758);
                hudSprites[2].setFrame(0, -1, false);
                hudSprites[3] = new Sprite(196754);
                hudSprites[3].setFrame(0, -1, false);
                // With a stage chosen, the stage number and unlocked slots follow from the level.
                // LVL_SUB2 gives stage 1 with slot 0 unlocked, LVL_SUB3 stage 2 with slots 0 and
                // 1, and LVL_SUB4 or 3145732 stage 3 with slots 0 to 2. LVL_SUB1 or 3080218 gives
                // stage 0 with none; other levels keep their stage number.
                if (stageNumber > 0) {
                    System.out.println("levelid engine  :: " + levelId);
                    if (levelId != LVL_SUB1 && levelId != 3080218) {
                        if (levelId == LVL_SUB2) {
                            stageNumber = 1;
                            for (int stageIdx = 0; stageIdx < 4; stageIdx++) {
                                if (stageIdx == 0) {
                                    Progress.getInstance().setUnlocked(0, true);
                                } else {
                                    Progress.getInstance().setUnlocked(stageIdx, false);
                                }
                            }
                        } else if (levelId == LVL_SUB3) {
                            stageNumber = 2;
                            for (int stageIdx = 0; stageIdx < 4; stageIdx++) {
                                if (stageIdx < 2) {
                                    Progress.getInstance().setUnlocked(stageIdx, true);
                                } else {
                                    Progress.getInstance().setUnlocked(stageIdx, false);
                                }
                            }
                        } else if (levelId == 3145732 || levelId == LVL_SUB4) {
                            stageNumber = 3;
                            for (int stageIdx = 0; stageIdx < 4; stageIdx++) {
                                if (stageIdx == 3) {
                                    Progress.getInstance().setUnlocked(3, false);
                                } else {
                                    Progress.getInstance().setUnlocked(stageIdx, true);
                                }
                            }
                        }
                    } else {
                        stageNumber = 0;
                        for (int stageIdx = 0; stageIdx < 4; stageIdx++) {
                            Progress.getInstance().setUnlocked(stageIdx, false);
                        }
                    }
                }
                // The gauge sprite depends on stageNumber, and stage 0 leaves it null; render
                // reads it only when stageNumber is above 0.
                if (hudSprites[4] == null) {
                    if (stageNumber == 1) {
                        hudSprites[4] = new Sprite(196741);
                    } else if (stageNumber == 2) {
                        hudSprites[4] = new Sprite(196742);
                    } else if (stageNumber == 3) {
                        hudSprites[4] = new Sprite(196738);
                    } else if (stageNumber == 4) {
                        hudSprites[4] = new Sprite(196736);
                    }
                }
                // A new gauge starts full, at the position where its ready loop begins.
                if (hudSprites[4] != null) {
                    chargeState = chargeFull;
                    hudSprites[4].setFrame(4, -2, false);
                    hudSprites[4].seek(5500);
                }
                Experience.attach(player);
                return;
            case 98: {
                // The skill follows the stage number. Each skill sprite is created only on the
                // levels where that skill applies, by comparing levelId with the ordered
                // constants.
                GameData.activeSkill = stageNumber;
                if (levelId != 3080218) {
                    for (int stageIdx = 1; stageIdx <= 4; stageIdx++) {
                        switch (stageIdx) {
                            case 2:
                                if (levelId >= LVL_SUB2 && levelId <= LVL_SUB3) {
                                    shakeSprite = new Sprite(196760);
                                }
                                break;
                            case 3:
                                if (levelId >= LVL_SUB3 && levelId <= LVL_SUB4) {
                                    shotSprite = new Sprite(131362);
                                }
                                break;
                            case 4:
                                if (levelId < LVL_SUB4 || levelId > LVL_BOSS) {
                                    break;
                                }
                                markerSprite = new Sprite(131264);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Needs tiles and freeCells from the collision layer step.
                rebuildCollision();
                Util.collectGarbage();
                return;
            }
            case 99:
                // Both checks can match: LVL_SUB3 gets the status sprite and then its overlay
                // sprite.
                if (levelId == -1 || levelId == LVL_SUB3) {
                    statusSprite = new Sprite(196819);
                }
                if (levelId == LVL_SUB1) {
                    overlaySprite = new Sprite(196856);
                    return;
                }
                if (levelId == LVL_SUB2) {
                    overlaySprite = new Sprite(196857);
                    return;
                }
                if (levelId == LVL_SUB3) {
                    overlaySprite = new Sprite(196859);
                    return;
                }
                if (levelId == LVL_SUB4) {
                    overlaySprite = new Sprite(196858);
                    return;
                }
                break;
            case 100:
                // Pickups are initialised only after every layer step has run.
                for (int ix = 0; ix < pickups.size(); ix++) {
                    ((Actor) pickups.elementAt(ix)).init();
                }
                break;
            case 101:
                for (int ix = 0; ix < items.size(); ix++) {
                    ((Actor) items.elementAt(ix)).init();
                }
                for (int ix = 0; ix < effects.size(); ix++) {
                    ((Actor) effects.elementAt(ix)).init();
                }
                break;
            case 102:
                // The reserve gauge sprite is moved into hudSprites[4] by beginStage.
                if (levelId == LVL_SUB1) {
                    reserveSprite = new Sprite(196741);
                } else if (levelId == LVL_SUB2) {
                    reserveSprite = new Sprite(196742);
                } else if (levelId == LVL_SUB3) {
                    reserveSprite = new Sprite(196738);
                } else if (levelId == LVL_SUB4) {
                    reserveSprite = new Sprite(196736);
                }
                Experience.attach(player);
                // When inGame is set it is consumed here. Otherwise experience points are restored
                // from the saved stage progress.
                if (GameScreen2.inGame) {
                    GameScreen2.inGame = false;
                } else {
                    Experience.points = GameScreen2.stageProgress;
                }
                player.setSpeed(GameData.stageSpeeds[GameScreen2.stageIndex]);
                // On 3080218 the opening dialog (event 12) starts straight away. Pickups with id
                // 12 are deactivated so they cannot start it again, and state 5 is queued.
                if (levelId == 3080218) {
                    centerCamera();
                    DialogScript.prepare();
                    DialogScript.syncCamera();
                    DialogScript.setFocus(0, 0);
                    DialogScript.triggerEvent(12);
                    for (int ix = 0; ix < pickups.size(); ix++) {
                        if (((Actor) pickups.elementAt(ix)).getId() == 12) {
                            ((Actor) pickups.elementAt(ix)).deactivate();
                        }
                    }
                    pendingState = 5;
                }
                // The gauge is shown from stage index 2 onward.
                if (GameScreen2.stageIndex > 1) {
                    gaugeShown = true;
                    return;
                }
                gaugeShown = false;
                break;
            default:
                break;
        }
    }

    /**
     * Advances the level by one call and returns a code to the caller: 0 in normal play, 1 when a
     * stored key 9 is read, 4 during dialog, 5 when the level is complete, and 7 in state 7.
     * States and overlays are checked first, and each can end the call early. Only then does the
     * fixed-step simulation run enemies, actors, HUD animations, the charge gauge and any active
     * skill. Any exception is printed and the call returns 0, skipping the rest of that frame.
     */
    public final int tick(int dt) {
        deltaTime = dt;
        try {
            // Captured every call so that resetLevelState and the even-rank level-up branch can
            // restore it.
            carriedHealth = player.getStats().getHealth();
            // Applying a queued state uses up the whole call; nothing else runs this frame.
            if (pendingState != -1) {
                switch (pendingState) {
                    case 0:
                        break;
                    case 5:
                        DialogScript.prepare();
                        break;
                    case 8: {
                        Progress.getInstance().refresh();
                        // The slider takes 80% of the screen width ((w << 3) / 10, so 240 becomes
                        // 192) and four small-font lines of height. It sits above the soft keys
                        // and the soft-key sprite, and its label lookup needs stageNumber to be at
                        // least 1.
                        int sliderWidth = (Renderer.getWidth() << 3) / 10;
                        int sliderHeight = GameScreen2.smallFont.getHeight() << 2;
                        int sliderY = screenH - sliderHeight - Renderer.getSoftKeyHeight()
                                - TextWrapper.softKeySprites[0].getBounds().height;
                        int sliderLabel = GameData.sliderLabels[stageNumber - 1][0];
                        slider = new SlidePanel(sliderWidth, sliderHeight, sliderY, 72, sliderLabel);
                        updateSoftKeys();
                        break;
                    }
                    default:
                        break;
                }
                screenState = pendingState;
                pendingState = -1;
                elapsedTicks = 0;
                pendingKey = -1;
                updateSoftKeys();
                return 0;
            }
            if (needsRedraw) {
                updateSoftKeys();
                needsRedraw = false;
            }
            // State 5 runs the dialog every call and returns 4. When the dialog finishes, the
            // stage intro opens if a stage start is pending; otherwise play resumes.
            if (screenState == 5) {
                Game.busy = true;
                if (Experience.leveledUp) {
                    Experience.leveledUp = false;
                }
                int result = DialogScript.update(dt);
                if (result != -1) {
                    if (stageNumber >= 1 && stageNumber <= 4 && startPending) {
                        pendingState = 8;
                        startPending = false;
                    } else {
                        pendingState = 0;
                    }
                    DialogScript.waitingForInput = false;
                    // After the load dialog (event 800) the player steps back against its facing.
                    if (DialogScript.getEventId() == 800) {
                        move(-27);
                        return 4;
                    }
                }
                return 4;
            }
            if (screenState == 7) {
                return 7;
            }
            // State 8 holds the player idle while the slider runs; play resumes once getRemaining
            // reaches 0.
            if (screenState == 8) {
                Game.busy = true;
                player.setState(0);
                overlaySprite.advance(dt);
                if (slider != null) {
                    slider.update(dt);
                    if (slider.getRemaining() == 0) {
                        slider = null;
                        pendingState = 0;
                        updateSoftKeys();
                        return 0;
                    }
                }
                return 0;
            }
            // A level-up or Game.state 10 freezes the simulation for as long as it holds.
            if (Game.state == 10 || Experience.leveledUp) {
                return 0;
            }
            // Open menus update on their own and stop the simulation. The load request is checked
            // between them, so it is handled even while the info menu is open.
            if (pauseOpen) {
                Game.busy = true;
                player.setState(0);
                if (pauseMenu != null) {
                    pauseMenu.update(dt);
                }
                return 0;
            }
            if (loadRequested) {
                loadRequested = false;
                player.setState(0);
                DialogScript.prepare();
                DialogScript.triggerEvent(800);
                pendingState = 5;
            }
            if (infoOpen) {
                Game.busy = true;
                if (infoMenu != null) {
                    infoMenu.update(dt);
                }
                return 0;
            }
            if (helpOpen) {
                Game.busy = true;
                helpScreen.update();
                return 0;
            }
            // The stored key is read once: 9 ends the call with 1, and any other key is dropped.
            if (pendingKey != -1) {
                int key = pendingKey;
                pendingKey = -1;
                if (key == 9) {
                    return 1;
                }
            }
            // The simulation steps only once at least 16 ms have built up, and one step is capped
            // at 333 ms. Two 10 ms calls give one 20 ms step, and a 500 ms hitch counts as 333.
            frameTimer += dt;
            if (frameTimer < 16) {
                return 0;
            }
            int step = frameTimer;
            if (step > 333) {
                step = 333;
            }
            frameTimer = 0;
            elapsedTicks += step;
            // In state 1 the player moves 18 pixels along its facing per step and the camera
            // follows, except right after a wall bump, which skips one recentre.
            if (player.getState() == 1) {
                move(18);
                if (!cameraFirst) {
                    cameraFirst = true;
                } else {
                    centerCamera();
                }
            } else if (player.getState() == 6
                    && player.getSprite().getOffset() > player.getSprite().getFrameSet().getHeight() - 50) {
                // In state 6, once the sprite offset is within 50 of its frame set height, the hit
                // is resolved on the targetIndex enemy when meleeHit is set. A kind-4 enemy is
                // hurt only while Enemy.activeKind is 4.
                player.setState(0);
                Enemy enemy;
                if (targetIndex >= 0 && (enemy = (Enemy) entities.elementAt(targetIndex)) != null
                        && enemy.getStats().getHealth() > 0) {
                    if (Actor.meleeHit) {
                        if (enemy.kind == 4) {
                            if (Enemy.activeKind == 4) {
                                enemy.setAction(3);
                                enemy.stats.hurt(enemy.hitDamage);
                            }
                        } else {
                            enemy.setAction(3);
                            enemy.stats.hurt(enemy.hitDamage);
                        }
                    }
                    Actor.meleeHit = false;
                }
                centerCamera();
            }
            // A special hit works the same way with specialDamage, but kind-5 enemies ignore it.
            if (Actor.specialHit) {
                Enemy enemy;
                if (targetIndex >= 0 && (enemy = (Enemy) entities.elementAt(targetIndex)) != null
                        && enemy.getStats().getHealth() > 0) {
                    if (enemy.kind == 4) {
                        if (Enemy.activeKind == 4) {
                            enemy.setAction(3);
                            enemy.stats.hurt(enemy.specialDamage);
                            enemy.onSpecialHit();
                        }
                    } else if (enemy.kind != 5) {
                        enemy.setAction(3);
                        enemy.stats.hurt(enemy.specialDamage);
                        enemy.onSpecialHit();
                    }
                }
                Actor.specialHit = false;
            }
            // On LVL_SUB2 to LVL_SUB4 the intro slider opens without waiting for a dialog.
            if (startPending && (levelId == LVL_SUB2 || levelId == LVL_SUB3 || levelId == LVL_SUB4)) {
                pendingState = 8;
                startPending = false;
            }
            // State 9 sends the screen to state 7, which stops further updates.
            if (player.getState() == 9) {
                pendingState = 7;
                return 0;
            }
            // Reaching the next threshold raises the rank and each equipment index by one. The
            // charge rate index is read before the points are reset.
            if (Experience.points >= Experience.nextLevel) {
                int rateIndex = Experience.tracker.getIndex() + 1;
                Experience.points = 0;
                GameData.rank++;
                GameData.healthIndex++;
                GameData.shurikenIndex++;
                GameData.bulletIndex++;
                GameData.bombIndex++;
                Experience.leveledUp = true;
                // On ranks 2, 4, 6, 8, 10 and 12 the maximum rises, but health stays at the value
                // captured at the start of this tick. On any other rank the player is healed to
                // the new maximum.
                if (GameData.rank != 2 && GameData.rank != 4 && GameData.rank != 6 && GameData.rank != 8
                        && GameData.rank != 10 && GameData.rank != 12) {
                    GameData.maxHealth = GameData.healthTable[GameData.healthIndex];
                    player.getStats().setMaxHealth(GameData.maxHealth);
                    player.getStats().setHealth(player.getStats().maxHealth);
                } else {
                    GameData.maxHealth = GameData.healthTable[GameData.healthIndex];
                    player.getStats().setMaxHealth(GameData.maxHealth);
                    player.getStats().setHealth(carriedHealth);
                }
                // Thresholds are indexed by the new rank, so rankThresholds needs an entry for
                // every rank the player can reach.
                Experience.nextLevel = GameData.rankThresholds[GameData.rank];
                Experience.previousLevel = GameData.rankThresholds[GameData.rank - 1];
                Experience.chargeRate = GameData.chargeRates[rateIndex];
            }
            if (levelComplete) {
                scrollX = 0;
                scrollY = 0;
                return 5;
            }
            // On LVL_BOSS, until the boss is active, the region under the player drives chaser
            // spawns.
            if (levelId == LVL_BOSS) {
                boolean inRegion;
                if (bossActive) {
                    inRegion = false;
                } else {
                    int region = findRegionIndex(player.getX(), player.getY());
                    // Leaving every region destroys all enemies. When regionCounts is below 4, the
                    // region's spawn count rolls back to its value before the last spawn, and the
                    // region reopens.
                    if (region == -1) {
                        for (int n = 0; n < entities.size(); n++) {
                            ((Enemy) entities.elementAt(n)).destroy();
                        }
                        if (regionCounts[currentRegion] < 4) {
                            regionState[currentRegion][1] = regionTimer;
                        }
                        regionOpen[currentRegion] = true;
                        regionHits[currentRegion] = 0;
                        currentRegion = 0;
                        inRegion = false;
                    } else {
                        // Stored 1-based so that 0 can mean outside any region; region row 0
                        // becomes number 1.
                        region++;
                        currentRegion = region;
                        inRegion = true;
                    }
                }
                // entering a region spawns a pair of chasers there
                if (inRegion && !bossActive) {
                    // The template follows the tier: 1 becomes 2 with bSpawn, 2 becomes 3 with
                    // cSpawn, and 3 returns to 1 with bSpawn. Successive pairs therefore use
                    // pathsB, pathsE, pathsB, pathsB, pathsE and so on.
                    if (regionOpen[currentRegion] && regionState[currentRegion][1] != 4) {
                        Sprite bSpawnSprite;
                        Sprite cSpawnSprite;
                        if (chaseTier == 1) {
                            chaseTier = 2;
                            currentSpawn = bSpawn;
                            bSpawnSprite = new Sprite(pathsB);
                            cSpawnSprite = new Sprite(pathsB);
                        } else if (chaseTier == 2) {
                            chaseTier = 3;
                            currentSpawn = cSpawn;
                            bSpawnSprite = new Sprite(pathsE);
                            cSpawnSprite = new Sprite(pathsE);
                        } else {
                            chaseTier = 1;
                            currentSpawn = bSpawn;
                            bSpawnSprite = new Sprite(pathsB);
                            cSpawnSprite = new Sprite(pathsB);
                        }
                        // The region row is currentRegion - 1 because currentRegion is 1-based.
                        int rx0 = regions[currentRegion - 1][0];
                        int ry0 = regions[currentRegion - 1][1];
                        int rw = regions[currentRegion - 1][2];
                        int rh = regions[currentRegion - 1][3];
                        regionTimer = regionState[currentRegion][1];
                        // The first chaser goes 20 pixels above the region centre, the second 20
                        // below and 10 to the left. Each one adds 1 to regionHits and regionState
                        // for the region, so a pair adds 2.
                        for (int spawnIdx = 1; spawnIdx <= 2; spawnIdx++) {
                            if (spawnIdx == 1) {
                                Enemy en1 = new Enemy(rx0 + rw / 2, ry0 + rh / 2 - 20, currentSpawn.health,
                                        currentSpawn.attack, currentSpawn.defense, currentSpawn.type, bSpawnSprite);
                                entities.addElement(en1);
                                en1.setRadius(currentSpawn.radius);
                            } else {
                                Enemy en1 = new Enemy(rx0 + rw / 2 - 10, ry0 + rh / 2 + 20, currentSpawn.health,
                                        currentSpawn.attack, currentSpawn.defense, currentSpawn.type, cSpawnSprite);
                                entities.addElement(en1);
                                en1.setRadius(currentSpawn.radius);
                            }
                            regionHits[currentRegion]++;
                            regionState[currentRegion][1]++;
                            regionOpen[currentRegion] = false;
                        }
                        // Every enemy is re-initialised, including those already in the list
                        // before this spawn.
                        for (int initIdx = 0; initIdx < entities.size(); initIdx++) {
                            ((Enemy) entities.elementAt(initIdx)).init();
                        }
                    }
                }
            }
            // Level -1 uses the regions as alarm zones. Any x from 1020 to 1040 counts as zone 4,
            // even outside the region rectangles.
            if (levelId == -1) {
                hoverIndex = findRegionIndex(player.getX(), player.getY());
                if (player.getX() >= 1020 && player.getX() <= 1040) {
                    hoverIndex = 4;
                }
                boolean inZone;
                if (hoverIndex == -1) {
                    inZone = false;
                } else {
                    hitFlags[hoverIndex] = true;
                    inZone = true;
                }
                if (inZone) {
                    // Indexes above 3 match no case and keep the last offsets, so a fifth enemy
                    // lands on the fourth one's spot.
                    int dx = 0;
                    int dy = 0;
                    // surround the player with the first four enemies
                    for (int idx = 0; idx < entities.size(); idx++) {
                        switch (idx) {
                            case 0:
                                dx = -tileW;
                                dy = 0;
                                ((Enemy) entities.elementAt(idx)).direction = 0;
                                break;
                            case 1:
                                dx = tileW;
                                dy = 0;
                                ((Enemy) entities.elementAt(idx)).direction = 4;
                                break;
                            case 2:
                                dx = 0;
                                dy = tileH;
                                ((Enemy) entities.elementAt(idx)).direction = 6;
                                break;
                            case 3:
                                dx = 0;
                                dy = -tileH;
                                ((Enemy) entities.elementAt(idx)).direction = 2;
                                break;
                            default:
                                break;
                        }
                        ((Enemy) entities.elementAt(idx)).posX = player.getX() + dx;
                        ((Enemy) entities.elementAt(idx)).posY = player.getY() + dy;
                    }
                    // The zone's alarm runs for 1500 ms of summed frame time, then disarms that
                    // zone for the rest of the level.
                    if (entities.size() > 0) {
                        if (hitFlags[hoverIndex] && armedFlags[hoverIndex]) {
                            if ((alertMs += deltaTime) < 1500) {
                                alarmOn = true;
                            } else {
                                alertMs = 0;
                                alarmOn = false;
                                armedFlags[hoverIndex] = false;
                            }
                        }
                    }
                }
            }
            // Once bossActive is set, every enemy sprite is released and every frame set but
            // pathsF is dropped. A single boss is then created at the stored spawn point.
            if (levelId == LVL_BOSS && bossActive && !bossSpawned) {
                for (int n = 0; n < entities.size(); n++) {
                    Enemy enemy = (Enemy) entities.elementAt(n);
                    Util.release(enemy.sprite);
                    enemy.destroy();
                }
                pathsA = null;
                pathsB = null;
                pathsC = null;
                pathsD = null;
                pathsE = null;
                Enemy bossEnt = new Enemy(spawnX, spawnY, defaultSpawn.health, defaultSpawn.type, activeSpriteB);
                bossEnt.init();
                entities.addElement(bossEnt);
                bossEnt.setRadius(defaultSpawn.radius);
                bossSpawned = true;
            }
            // The boss level is won when the boss has spawned and no enemies remain. Setting
            // levelComplete keeps dialog 650 from starting twice.
            if (levelId == LVL_BOSS && bossActive && bossSpawned && !levelComplete && entities.size() == 0) {
                DialogScript.prepare();
                DialogScript.triggerEvent(650);
                pendingState = 5;
                player.setState(0);
                gameWon = true;
                levelComplete = true;
            }
            if (levelId != -1) {
                for (int i = 0; i < entities.size(); i++) {
                    Enemy ent = (Enemy) entities.elementAt(i);
                    if (ent != null) {
                        ent.update(step);
                        int ex = ent.posX;
                        int ey = ent.posY;
                        boolean playerInRegion = false;
                        int rawRegion;
                        // Outside LVL_BOSS, an enemy inside a region sees the player if the player
                        // is in the same region, compared in tiles after adding the scroll to both
                        // positions.
                        if (levelId != LVL_BOSS && (rawRegion = findRegionIndex(ent.posX, ent.posY)) != -1) {
                            int pRegionX = (player.getX() + scrollX) / tileW;
                            int pRegionY = (player.getY() + scrollY) / tileH;
                            int rx = regions[rawRegion][0] + scrollX;
                            int ry = regions[rawRegion][1] + scrollY;
                            int rw = regions[rawRegion][2];
                            int rh = regions[rawRegion][3];
                            playerInRegion = pRegionX >= rx / tileW && pRegionX <= (rx + rw) / tileW
                                    && pRegionY >= ry / tileH && pRegionY <= (ry + rh) / tileH;
                        }
                        // Distance in tiles: a player at tile (5,5) and an enemy at (7,7) are √8
                        // apart, within 3, so a visible enemy there becomes alerted.
                        int dist = distance(player.getX() / tileW, player.getY() / tileH, ex / tileW, ey / tileH);
                        if ((playerInRegion || dist <= 3) && isInView(ent)) {
                            if (levelId == 3080218 && !tutorialDone) {
                                pendingTutorial = true;
                            }
                            ent.alerted = true;
                        }
                        // Living enemies in move modes 0 and 1 head for the player once alerted or
                        // chasing.
                        if ((ent.moveMode == 1 || ent.moveMode == 0) && ent.getStats().getHealth() > 0
                                && (ent.alerted || ent.chasing)) {
                            ent.moveToward(player.getX(), player.getY());
                        }
                        // Mode 2 enemies hold both their current and next cells in freeCells.
                        if (ent.moveMode == 2) {
                            occupyCells(ent);
                        }
                        // A moving enemy that overlaps another, with centres less than two radii
                        // apart, reserves its cells. The scan stops at the first overlap found.
                        if (ent.getMoveState() == 1) {
                            int hitRad = ent.getRadius();
                            int count = entities.size();
                            Enemy myEnt = (Enemy) entities.elementAt(i);
                            for (int j = 0; j < count; j++) {
                                if (i != j) {
                                    Enemy otherEnt = (Enemy) entities.elementAt(j);
                                    int dx = myEnt.posX + myEnt.offsetX - hitRad;
                                    int dy = myEnt.posY + myEnt.offsetY - hitRad;
                                    if (Util.distance(dx - (otherEnt.posX + otherEnt.offsetX - hitRad),
                                            dy - (otherEnt.posY + otherEnt.offsetY - hitRad)) < hitRad << 1) {
                                        occupyCells(myEnt);
                                        break;
                                    }
                                }
                            }
                        }
                        // After the boss spawns and a boss-level trigger has fired, visible
                        // enemies are alerted every frame.
                        if (levelId == LVL_BOSS && bossActive && bossSpawned && isInView(ent) && bonusFlag) {
                            ent.alerted = true;
                        }
                        // render skips enemies whose stored distance is 20 tiles or more.
                        ent.setDistance(dist);
                    }
                }
            }
            for (int i = 0; i < pickups.size(); i++) {
                ((Actor) pickups.elementAt(i)).update(step);
            }
            for (int i = 0; i < effects.size(); i++) {
                ((Actor) effects.elementAt(i)).update(step);
            }
            for (int i = 0; i < items.size(); i++) {
                if (items.elementAt(i) != null) {
                    ((Actor) items.elementAt(i)).update(step);
                }
            }
            if ((levelId == -1 || levelId == LVL_SUB3) && statusSprite != null) {
                statusSprite.advance(step);
            }
            player.update(step);
            Stats stats = player.getStats();
            int mode = stats.boosted ? 1 : stats.energy > 3 ? 2 : 3;
            if (trackMode != mode) {
                trackMode = mode;
                trackChanged = true;
            }
            // A mode change jumps the health track to that mode's start and sets how far it may
            // play: from 501 up to 900 when boosted, 0 with no advance at energy above 3, and from
            // 101 up to 500 otherwise.
            if (trackChanged) {
                switch (trackMode) {
                    case 1:
                        hudSprites[1].setFrame(2, -2, false);
                        hudSprites[1].seek(501);
                        trackThreshold = 900;
                        break;
                    case 2:
                        hudSprites[1].setFrame(0, -2, false);
                        hudSprites[1].seek(0);
                        trackThreshold = 0;
                        break;
                    case 3:
                        hudSprites[1].setFrame(1, -2, false);
                        hudSprites[1].seek(101);
                        trackThreshold = 500;
                        break;
                    default:
                        break;
                }
                trackChanged = false;
            }
            // In mode 3 the track loops back to 101 after passing 470.
            if (trackMode == 3 && hudSprites[1].getOffset() > 470) {
                hudSprites[1].seek(101);
            }
            if (hudSprites[1].getOffset() < trackThreshold) {
                hudSprites[1].advance(step);
            }
            // Outside level -1 the counter restarts at -1 once it passes 3000.
            idleTicks += step;
            if (idleTicks > 3000 && levelId != -1) {
                idleTicks = -1;
            }
            // Stage 0 or less has no gauge and no skills.
            if (stageNumber <= 0) {
                return 0;
            }
            Sprite charge = hudSprites[4];
            // A spent gauge restarts from 0 and begins filling.
            if (chargeState == chargeSpent) {
                charge.advance(step);
                charge.seek(0);
                chargeState = chargeFilling;
            } else if (chargeState == chargeFull) {
                // While full, the gauge loops its ready section, jumping back to 5500 near the end
                // or whenever it is below 2400.
                charge.advance(step);
                if (charge.getOffset() >= charge.getFrameSet().getHeight() - 10 || charge.getOffset() < 2400) {
                    charge.seek(5500);
                }
            } else if (chargeState == chargeFilling) {
                // Filling advances by step × chargeRate / 100, but at least 1 per step. A 16 ms
                // step adds 8 at rate 50 and 1 at rate 5. The gauge counts as full at 2390.
                chargeTicks += step;
                if (chargeTicks == 0) {
                    chargeTicks = 1;
                }
                // A charge rate of 0 is replaced by 5 so the gauge can still fill.
                if (Experience.chargeRate == 0) {
                    Experience.chargeRate = 5;
                }
                int prog;
                if ((prog = step * Experience.chargeRate / 100) < 1) {
                    prog = 1;
                }
                charge.advance(prog);
                if (charge.getOffset() >= 2390) {
                    chargeTicks = 0;
                    chargeState = chargeFull;
                }
            }
            // Skills run only after the fire key or a gauge touch has armed them.
            if (!actionActive) {
                return 0;
            }
            // The skill animation advances with the step before the skill logic runs.
            switch (GameData.activeSkill) {
                case 2:
                    if (shakeSprite != null) {
                        shakeSprite.advance(step);
                    }
                    break;
                case 3:
                    if (shotSprite != null) {
                        shotSprite.advance(step);
                    }
                    break;
                case 4:
                    if (markerSprite != null) {
                        markerSprite.advance(step);
                    }
                    break;
                default:
                    break;
            }
            switch (GameData.activeSkill) {
                case 1:
                    // Skill 1 freezes visible enemies other than kind 4 for 5000 ms. With none
                    // visible it cancels without spending the charge.
                    if (actionTicks == -1) {
                        freezeResult = markTargets(1);
                        if (freezeResult == -1) {
                            actionActive = false;
                            return 0;
                        }
                        actionTicks = 0;
                        chargeState = chargeSpent;
                    }
                    actionTicks += step;
                    if (actionTicks > 5000) {
                        actionActive = false;
                        actionTicks = -1;
                        freezeResult = -1;
                        lockCount = 0;
                        for (int j4 = 0; j4 < entities.size(); j4++) {
                            Enemy ent = (Enemy) entities.elementAt(j4);
                            if (ent.frozen) {
                                try {
                                    ent.frozen = false;
                                } catch (Exception invalidTarget) {
                                }
                            }
                        }
                    }
                    return 0;
                // Skill 2 shakes visible enemies and the camera for 700 ms, then resets the shake
                // pattern so the next use starts again from step 2.
                case 2:
                    if (actionTicks == -1) {
                        shakeResult = markTargets(2);
                        if (shakeResult == -1) {
                            actionActive = false;
                            return 0;
                        }
                        actionTicks = 0;
                        chargeState = chargeSpent;
                    }
                    if (shakeResult != -1) {
                        shaking = true;
                    } else {
                        shaking = false;
                    }
                    actionTicks += step;
                    if (actionTicks > 700) {
                        lockCount = 0;
                        shaking = false;
                        shakeStep = 2;
                        shakeBackArmed = true;
                        shakeOutArmed = true;
                        actionActive = false;
                        shakeResult = -1;
                        actionTicks = -1;
                    }
                    return 0;
                case 3: {
                    // Targets are chosen once. Distance is Manhattan in tiles, between the enemy's
                    // position less its radius and the player's view corner, both shifted by the
                    // scroll.
                    if (actionTicks == -1) {
                        // pick the visible enemy closest to the player
                        int best = Integer.MAX_VALUE;
                        int idx = -1;
                        for (int ii = 0; ii < entities.size(); ii++) {
                            Enemy ent = (Enemy) entities.elementAt(ii);
                            int radius = ent.getRadius();
                            boolean visible = isInView(ent);
                            int worldX = (ent.getX() + scrollX - radius) / tileW;
                            int worldY = (ent.getY() + scrollY - radius) / tileH;
                            int playerX = getViewX() / tileW;
                            int playerY = getViewY() / tileH;
                            int dist = Math.abs(worldX - playerX) + Math.abs(worldY - playerY);
                            if (dist < best && visible) {
                                best = dist;
                                idx = ii;
                            }
                        }
                        shotTarget = idx;
                        if (shotTarget == -1) {
                            actionActive = false;
                            return 0;
                        }
                        actionTicks = 0;
                        chargeState = chargeSpent;
                        // stepRemain 0 lets the first frame through the chase block; -1 would mean
                        // no projectile is in flight.
                        stepRemain = 0;
                        ((Enemy) entities.elementAt(shotTarget)).targeted = true;
                    }
                    Enemy ent = (Enemy) entities.elementAt(shotTarget);
                    // move the projectile from the anchor towards the target
                    chase: {
                        // A target that is already dead skips straight to ending the skill.
                        if (ent.getStats().getHealth() > 0) {
                            if (stepRemain == -1) {
                                break chase;
                            }
                            // Each frame the step is rebuilt toward the target's current position
                            // with a length of about 10. A target 50 pixels away gives stepX 10
                            // and leaves 40. Distances under 10 divide by 10, so at 5 pixels the
                            // step is 5, and the next frame finds distance 0 and hits.
                            stepX = ent.getX() - anchorX;
                            stepY = ent.getY() - anchorY;
                            stepRemain = Util.approxDistance(stepX, stepY);
                            int totalDistance;
                            if ((totalDistance = stepRemain) < 10) {
                                totalDistance = 10;
                            }
                            stepX = stepX * 10 / totalDistance;
                            stepY = stepY * 10 / totalDistance;
                            if (stepRemain > 0) {
                                stepRemain -= 10;
                                // A hit also lands when exactly 9 pixels remained before this
                                // step.
                                if (stepRemain == -1) {
                                    if (ent.kind != 0 && ent.kind != 4) {
                                        ent.getStats().setHealth(0);
                                        ent.setAction(4);
                                    } else {
                                        ent.setAction(3);
                                        ent.stats.hurt(ent.hitDamage);
                                    }
                                    actionActive = false;
                                    shotTarget = -1;
                                    actionTicks = -1;
                                }
                                anchorX += stepX;
                                anchorY += stepY;
                                break chase;
                            }
                            // With no distance left, kinds 0 and 4 take hitDamage, and any other
                            // kind is killed outright.
                            if (ent.kind != 0 && ent.kind != 4) {
                                ent.getStats().setHealth(0);
                                ent.setAction(4);
                            } else {
                                ent.setAction(3);
                                ent.stats.hurt(ent.hitDamage);
                            }
                        }
                        // A dead target or a finished shot ends the skill here.
                        actionActive = false;
                        shotTarget = -1;
                        actionTicks = -1;
                        stepRemain = -1;
                    }
                    actionTicks += step;
                    // The shot gives up after 4000 ms.
                    if (actionTicks > 4000) {
                        lockCount = 0;
                        actionActive = false;
                        shotTarget = -1;
                        actionTicks = -1;
                    }
                    return 0;
                }
                // Skill 4 stuns visible enemies for 1000 ms, holding them in place each step. It
                // then hurts those of kind 4 and drains the energy of the others.
                case 4:
                    if (actionTicks == -1) {
                        stunResult = markTargets(4);
                        if (stunResult == -1) {
                            actionActive = false;
                            break;
                        }
                        actionTicks = 0;
                        chargeState = chargeSpent;
                    }
                    for (int idx = 0; idx < entities.size(); idx++) {
                        Enemy ent = (Enemy) entities.elementAt(idx);
                        if (ent.stunned) {
                            ent.moveTimer = 0;
                            ent.moveMode = 0;
                        }
                    }
                    actionTicks += step;
                    if (actionTicks > 1000) {
                        for (int idx = 0; idx < entities.size(); idx++) {
                            Enemy ent = (Enemy) entities.elementAt(idx);
                            if (ent.stunned) {
                                if (ent.kind == 4) {
                                    if (ent != null && ent.getStats().getHealth() > 0) {
                                        ent.setAction(3);
                                        specialKill = true;
                                        ent.stats.hurt(ent.hitDamage);
                                        ent.stunned = false;
                                    }
                                } else {
                                    ent.stats.energy = 0;
                                    ent.setAction(3);
                                    ent.stunned = false;
                                }
                            }
                        }
                        lockCount = 0;
                        actionActive = false;
                        actionTicks = -1;
                        stunResult = -1;
                    }
                    return 0;
                default:
                    return 0;
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Marks each visible enemy for skill 1 (frozen, kind 4 excluded), 2 (shaken) or 4 (stunned)
     * and counts them in lockCount. Returns 1 if lockCount is nonzero and -1 otherwise. lockCount
     * is set back to 0 by the skill code when a skill ends, not here.
     */
    private int markTargets(int mode) {
        for (int i = 0; i < entities.size(); i++) {
            Enemy ent = (Enemy) entities.elementAt(i);
            if (isInView(ent)) {
                if (mode == 1 && ent.kind != 4) {
                    lockCount++;
                    ent.frozen = true;
                    ent.targeted = true;
                } else if (mode == 4) {
                    lockCount++;
                    ((Enemy) entities.elementAt(i)).stunned = true;
                    ent.targeted = true;
                } else if (mode == 2) {
                    lockCount++;
                    ((Enemy) entities.elementAt(i)).shaken = true;
                    ent.targeted = true;
                }
            }
        }
        if (lockCount != 0) {
            return 1;
        }
        return -1;
    }

    /**
     * Centres the view on the player while keeping it inside the map. While shaking, it applies an
     * alternating offset instead. Example with a 240-pixel screen and an 800-pixel map: player x
     * 100 gives scrollX 0, x 500 gives -380, and x 750, past 680, gives -560.
     */
    private void centerCamera() {
        // Centers game camera on player
        int viewCenterX = Renderer.getWidth() / 2;
        int viewCenterY = Renderer.getHeight() / 2;

        // Total size of map in pixels
        int mapPixelWidth = mapCols * tileW;
        int mapPixelHeight = mapRows * tileH;

        // Normal mode: follow player
        if (!shaking) {

            // --- Horizontal follow ---
            if (player.getX() < viewCenterX) {
                scrollX = 0;
            } else if (player.getX() > mapPixelWidth - viewCenterX) {
                scrollX = -(mapPixelWidth - (viewCenterX << 1));
            } else {
                scrollX = -(player.getX() - viewCenterX);
            }

            // --- Vertical follow ---
            if (player.getY() < viewCenterY) {
                scrollY = 0;
            } else if (player.getY() > mapPixelHeight - viewCenterY) {
                scrollY = -(mapPixelHeight - (viewCenterY << 1));
            } else {
                scrollY = -(player.getY() - viewCenterY);
            }

            // Following ends here; shaking never recomputes the follow position until it stops.
            return;
        }

        // Special scroll pattern
        if (shakeStep % 4 == 0) {
            shakeBackArmed = true;

            if (shakeOutArmed) {
                shakeOutArmed = false;
                scrollX += mapCols / 6;
                scrollY -= mapRows / 6;
            }
        } else {
            shakeOutArmed = true;

            if (shakeBackArmed) {
                shakeBackArmed = false;
                scrollX -= mapCols / 6;
                scrollY += mapRows / 6;
            }
        }

        // From the start value of 2, the first call moves the scroll back by mapCols / 6 and
        // mapRows / 6. After that, each multiple of 4 moves it out and the next call moves it
        // back. The offsets are derived from tile counts, not pixels.
        shakeStep++;
    }

    private void move(int param) {
        // The next position is param pixels along the facing: directions 0 to 3 add to x, add to
        // y, subtract from x and subtract from y. A negative param steps backwards. Pickups, items
        // and enemies are tested in that order, and only the first overlap of each kind counts;
        // walls are checked last.
        int newX = player.getX();
        int newY = player.getY();

        // Step player in facing direction
        switch (Actor.getDirection()) {
            case 0:
                newX += param;
                break;
            case 1:
                newY += param;
                break;
            case 2:
                newX -= param;
                break;
            case 3:
                newY -= param;
                break;
            default:
                break;
        }

        // Pickups either block the step or trigger when touched
        int moveBlocked;
        int i = 0;
        while (true) {
            if (i >= pickups.size()) {
                levelComplete = false;
                moveBlocked = 0;
                break;
            }
            Actor pickup = (Actor) pickups.elementAt(i);
            int px;
            int py;
            int pw;
            int ph;
            // Type 40 uses the actor's own rectangle, type 30 a 50 × 50 box centred on it, and any
            // other type its sprite bounds.
            if (pickup.getType() == 40) {
                px = pickup.getX();
                py = pickup.getY();
                pw = pickup.getWidth();
                ph = pickup.getHeight();
            } else if (pickup.getType() == 30) {
                px = pickup.getX() - 25;
                py = pickup.getY() - 25;
                pw = 50;
                ph = 50;
            } else {
                Sprite sprite = pickup.getSprite();
                Rect bounds = sprite.getBounds();
                px = bounds.x + pickup.getX();
                py = sprite.getBounds().y + pickup.getY();
                pw = sprite.getBounds().width;
                ph = sprite.getBounds().height;
            }
            // The player counts as a 56 × 56 box centred on the next position; a pickup it does
            // not overlap is skipped.
            if (newX + 28 <= px || newX - 28 >= px + pw || newY + 28 <= py || newY - 28 >= py + ph) {
                i++;
                continue;
            }
            // A type-30 trigger is walked over without firing while locked, while id 17 lacks its
            // condition (enough collected on LVL_SUB4, or the key on level -1), or on LVL_BOSS
            // before the boss spawns.
            if (pickup.getType() == 30) {
                if (pickup.isLocked()) {
                    moveBlocked = 0;
                    break;
                }
                if (pickup.getId() == 17 && collectedCount < requiredCount && levelId == LVL_SUB4) {
                    moveBlocked = 0;
                    break;
                }
                if (pickup.getId() == 17 && levelId == LVL_SUB4) {
                    warnShown = true;
                }
                if (pickup.getId() == 17 && !hasKey && levelId == -1) {
                    moveBlocked = 0;
                    break;
                }
                if (levelId == LVL_BOSS && !bossSpawned) {
                    moveBlocked = 0;
                    break;
                }
                // Firing focuses the dialog halfway between the trigger and the player. It then
                // activates and deactivates the pickup, queues state 5 and idles the player.
                DialogScript.syncCamera();
                DialogScript.setFocus(px + newX >> 1, py + newY >> 1);
                pickup.activate();
                pickup.deactivate();
                pendingState = 5;
                player.setState(0);
                if (levelId == LVL_BOSS) {
                    bonusFlag = true;
                }
            } else if (pickup.getType() == 40) {
                pickup.activate();
            }
            // A fired trigger, or any other overlapping pickup, blocks this step.
            moveBlocked = 1;
            break;
        }
        if (moveBlocked == 0) {
            boolean itemHit = false;
            for (int j = 0; j < items.size(); j++) {
                Actor item = (Actor) items.elementAt(j);
                // Touching an item drops the step; items of type 60 are also collected and
                // removed.
                if (Util.distance(newX - item.getX(), newY - item.getY()) < 42) {
                    if (item.getType() == 60) {
                        if (levelId == LVL_SUB1 && !secretDone) {
                            secretFound = true;
                        }
                        // Only id 10 counts toward the five-item reward.
                        if (item.getId() != 8 && item.getId() == 10) {
                            pickupCount++;
                            comboCount = pickupCount;
                            itemTaken = true;
                            // every fifth collected item grants a point
                            if (comboCount == 5) {
                                Experience.add(1);
                                comboCount = 0;
                                pickupCount = 0;
                            }
                            flashTimer = -1;
                        }
                        item.activate();
                        items.removeElement(item);
                    }
                    itemHit = true;
                    break;
                }
            }
            if (!itemHit) {
                // Contact compares the enemy's position plus offset minus radius with the next
                // position plus scroll and hit offset minus 28; they touch when closer than two
                // radii. Enemies in state 4 are skipped, and on level -1 the previous result is
                // kept.
                if (levelId != -1) {
                    boolean touching = false;
                    for (int e = 0; e < entities.size(); e++) {
                        Enemy ent = (Enemy) entities.elementAt(e);
                        if (e != -1 && ent.getState() != 4) {
                            int hb = ((Enemy) entities.elementAt(e)).getRadius();
                            int ux = ((Enemy) entities.elementAt(e)).posX + ((Enemy) entities.elementAt(e)).offsetX - hb;
                            int uy = ((Enemy) entities.elementAt(e)).posY + ((Enemy) entities.elementAt(e)).offsetY - hb;
                            int[] off = player.getHitOffset(1);
                            if (Util.distance(ux - (newX + scrollX - 28 + off[0]),
                                    uy - (newY + scrollY - 28 + off[1])) < hb << 1) {
                                touching = true;
                                break;
                            }
                        }
                    }
                    collidingFlag = touching;
                }
                // The fight target is the first enemy the player collides with. If there is none,
                // the contact flag is dropped and the step goes ahead.
                if (collidingFlag) {
                    targetIndex = -1;
                    lastSide = Actor.getDirection();
                    boolean found = false;
                    for (int e = 0; e < entities.size(); e++) {
                        Enemy ent = (Enemy) entities.elementAt(e);
                        int entX = ((Enemy) entities.elementAt(e)).posX;
                        int entY = ((Enemy) entities.elementAt(e)).posY;
                        if (player.collides(entX, entY, ent.getRadius())) {
                            // The player turns to face the enemy: enemy direction d gives (d + 4)
                            // mod 8, and the sprite frame is that value plus 16, so direction 2
                            // gives 6 and frame 22. A frozen enemy leaves the facing unchanged.
                            if (!ent.frozen) {
                                int dir = -1;
                                switch (ent.direction) {
                                    case 0:
                                        dir = 4;
                                        Actor.facing = 2;
                                        break;
                                    case 1:
                                        dir = 5;
                                        Actor.facing = 2;
                                        break;
                                    case 2:
                                        dir = 6;
                                        Actor.facing = 3;
                                        break;
                                    case 3:
                                        dir = 7;
                                        Actor.facing = 3;
                                        break;
                                    case 4:
                                        dir = 0;
                                        Actor.facing = 0;
                                        break;
                                    case 5:
                                        dir = 1;
                                        Actor.facing = 0;
                                        break;
                                    case 6:
                                        dir = 2;
                                        Actor.facing = 1;
                                        break;
                                    case 7:
                                        dir = 3;
                                        Actor.facing = 1;
                                        break;
                                    default:
                                        break;
                                }
                                lastDirection = dir;
                                player.sprite.setFrame(lastDirection + 16, -2, false);
                            }
                            targetIndex = e;
                            player.setState(8);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        collidingFlag = false;
                    }
                }
                // During a level -1 alarm the player goes to state 6 instead of moving.
                if (levelId == -1 && alarmOn) {
                    player.setState(6);
                } else if (!collidingFlag) {
                    player.setX(newX);
                    player.setY(newY);
                }
            }
        }
        // Walls push the player back
        if (isWall(newX, newY)) {
            // The wall test uses the intended position even when a pickup or enemy stopped the
            // step. A bump pushes back four steps against the facing, 72 pixels for param 18, only
            // if that spot is free, and the player stops.
            switch (Actor.getDirection()) {
                case 0:
                    newX -= param << 2;
                    break;
                case 1:
                    newY -= param << 2;
                    break;
                case 2:
                    newX += param << 2;
                    break;
                case 3:
                    newY += param << 2;
                    break;
                default:
                    break;
            }
            if (!isWall(newX, newY)) {
                player.setX(newX);
                player.setY(newY);
            }
            cameraFirst = false;
            player.setState(0);
        }
    }

    /**
     * Euclidean distance through Util.sqrt. Callers pass tile coordinates, so the result is in
     * tiles.
     */
    private static int distance(int x1, int y1, int x2, int y2) {
        return Util.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /**
     * A wall is any non-null tile in the collision map. The position must map inside the map;
     * integer division truncates toward zero, so small negative coordinates fall into column or
     * row 0.
     */
    private static boolean isWall(int x, int y) {
        int cx = x / tileW;
        int cy = y / tileH;
        if (tiles[mapCols * cy + cx] != null) {
            return true;
        }
        return false;
    }

    /**
     * Sets every cell of freeCells from the collision map alone, true where there is no tile,
     * which drops any cells enemies had reserved.
     */
    private static void rebuildCollision() {
        int row = 0;
        while (row < mapRows) {
            int col = 0;
            while (col < mapCols) {
                boolean wall = tiles[mapCols * row + col] != null;
                freeCells[row * mapCols + col] = !wall;
                col++;
            }
            row++;
        }
    }

    /**
     * Draws one frame: it clears the back buffer and draws the non-collision tile layers. Actors
     * follow in two passes split by depth against the player, with the player in between, then the
     * HUD or current overlay, and menus last. It also does work of its own: refreshing walkability
     * cells, opening the stats menu on a level-up, updating enemies during a level -1 alarm,
     * advancing the camera shake, and starting queued one-shot dialogs through pendingState.
     */
    public final void render(Graphics g) {
        int scrW = Renderer.getWidth();
        int scrH = Renderer.getHeight();
        // The painter's buffer is cleared to colour 0, and HUD text is drawn into its graphics.
        Painter screenBuffer = Renderer.getPainter();
        screenBuffer.setColor(0);
        screenBuffer.fillRect(0, 0, scrW, scrH);

        if (script != null) {
            // These levels also clear the target graphics to black over the whole screen.
            if (levelId == 3145732 || levelId == LVL_SUB4 || levelId == LVL_SUB2) {
                g.setColor(0x000000);
                g.setClip(0, 0, screenW, screenH);
                g.setColor(0x000000);
                g.fillRect(0, 0, screenW, screenH);
            }

            LayerEntry[] layers = script.layers;
            // Layers are drawn from the end of the array, the same order loadStep reads them in,
            // so the last layer lies underneath.
            for (int i = layers.length - 1; i >= 0; i--) {
                LayerEntry e = layers[i];
                switch (e.type) {
                    case 1:
                        layoutCache = (TileLayer) e.data;
                        if (!layoutCache.collision) {
                            Tile[] layerTiles = layoutCache.tiles;
                            int lw = layoutCache.cols;
                            int lh = layoutCache.rows;
                            int cellW = layoutCache.tileWidth;
                            int cellH = layoutCache.tileHeight;
                            int rx = scrollX;
                            int ry = scrollY;
                            for (int row = 0; row < lh; row++) {
                                for (int col = 0; col < lw; col++) {
                                    Tile tile = layerTiles[row * lw + col];
                                    if (tile != null && tile.image != null) {
                                        // The counter grows by deltaTime for each drawn tile, and
                                        // past 1000 one cell is rechecked. The cell is free only
                                        // if it holds no wall and no enemy is on it or moving into
                                        // it. Row and column index the collision map directly, so
                                        // this layer is expected to share its grid.
                                        idleTicks += deltaTime;
                                        // periodically refresh walkability of this cell
                                        if (idleTicks > 1000 && levelId != -1) {
                                            idleTicks = -1;
                                            boolean hasEntity = tiles[mapCols * row + col] != null;
                                            for (int n = 0; n < entities.size() && !hasEntity; n++) {
                                                Enemy ent2 = (Enemy) entities.elementAt(n);
                                                hasEntity = row == ent2.cellY && col == ent2.cellX
                                                        || row == ent2.nextCellY && col == ent2.nextCellX;
                                            }
                                            freeCells[row * mapCols + col] = !hasEntity;
                                        }
                                        // Tiles wholly off screen are skipped. Anchor 20 is
                                        // Graphics.TOP | Graphics.LEFT.
                                        if (rx > -cellW && rx < screenW && ry > -cellH && ry < screenH) {
                                            g.drawImage(tile.image, rx, ry, 20);
                                        }
                                    }
                                    rx += cellW;
                                }
                                rx = scrollX;
                                ry += cellH;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // === PASS 1: objects behind the player ===
        for (int i = 0; i < pickups.size(); i++) {
            Actor item = (Actor) pickups.elementAt(i);
            // Only actors within 20 tiles of the player are drawn; updateDepth decides which pass
            // draws each one.
            if (distance(player.getX() / tileW, player.getY() / tileH, item.posX / tileW, item.posY / tileH) < 20) {
                updateDepth(item);
                if (item.behindPlayer) {
                    ((Actor) pickups.elementAt(i)).paint(g, scrollX, scrollY);
                    ((Actor) pickups.elementAt(i)).paintOverlay(g, scrollX, scrollY);
                }
            }
        }

        for (int i = 0; i < effects.size(); i++) {
            Actor item = (Actor) effects.elementAt(i);
            if (distance(player.getX() / tileW, player.getY() / tileH, item.posX / tileW, item.posY / tileH) < 20) {
                // Effects of kinds 10, 20, 30 and 99 keep their depth flag unchanged. In this
                // pass, kind 30 is drawn only while the dialog waits for input.
                if (item.getKind() != 10 && item.getKind() != 20 && item.getKind() != 30 && item.getKind() != 99) {
                    updateDepth(item);
                }
                if (item.behindPlayer && (item.getKind() != 30 || DialogScript.waitingForInput)) {
                    item.paint(g, scrollX, scrollY);
                }
            }
        }

        for (int i = 0; i < items.size(); i++) {
            Actor hz = (Actor) items.elementAt(i);
            if (distance(player.getX() / tileW, player.getY() / tileH, hz.posX / tileW, hz.posY / tileH) < 20) {
                updateDepth(hz);
                if (hz.behindPlayer) {
                    ((Actor) items.elementAt(i)).paint(g, scrollX, scrollY);
                    ((Actor) items.elementAt(i)).paintOverlay(g, scrollX, scrollY);
                }
            }
        }

        for (int i = 0; i < entities.size(); i++) {
            Enemy ene;
            if (levelId != -1 && (ene = (Enemy) entities.elementAt(i)).distance < 20) {
                // An enemy is flagged inFront when the player's foot row is below its own. inFront
                // enemies are drawn in this first pass, under the player.
                int enemyTop = (ene.posY + ene.getFootOffset()) / tileH;
                int playerBottom = (player.getY() + player.getFootOffset()) / tileH;
                if (playerBottom <= enemyTop) {
                    ene.inFront = false;
                } else {
                    ene.inFront = true;
                }
                if (ene.inFront) {
                    ((Enemy) entities.elementAt(i)).paint(g, scrollX, scrollY);
                    if (ene.stunned && markerSprite != null) {
                        int mx = ((Enemy) entities.elementAt(i)).posX;
                        int my = ((Enemy) entities.elementAt(i)).posY;
                        markerSprite.render(g, mx + scrollX - 5, my + scrollY + 20);
                    }
                }
            }
        }

        // During a level -1 alarm, each enemy is also updated here with the frame time and drawn,
        // whatever its distance.
        if (levelId == -1) {
            for (int i = 0; i < entities.size(); i++) {
                if (alarmOn) {
                    ((Enemy) entities.elementAt(i)).update(deltaTime);
                    ((Enemy) entities.elementAt(i)).paint(g, scrollX, scrollY);
                }
            }
        }

        if ((shakeSprite != null || shotSprite != null) && actionActive) {
            switch (GameData.activeSkill) {
                case 2:
                    if (shakeSprite != null) {
                        shakeSprite.render(g, player.getX() + scrollX, player.getY() + scrollY);
                    }
                    break;
                case 3:
                    if (shotSprite != null) {
                        shotSprite.render(g, anchorX + scrollX, anchorY + scrollY);
                    }
                    break;
                default:
                    break;
            }
        }

        // A level-up opens the stats menu (except on stage 2) instead of drawing the player this
        // frame, and clears the level-up flag.
        if (Experience.leveledUp) {
            resultShown = true;
            if (stageNumber != 2) {
                openPauseMenu();
            }
            Experience.leveledUp = false;
        } else {
            player.paint(g, scrollX, scrollY);
        }

        if ((levelId == -1 || levelId == LVL_SUB3) && statusSprite != null) {
            statusSprite.render(g, scrW >> 1, Renderer.getHeight() >> 1);
        }

        // While shaking, the camera shake advances once per rendered frame here.
        if (shaking) {
            centerCamera();
        }

        // === PASS 2: objects in front of the player ===
        for (int i = 0; i < pickups.size(); i++) {
            Actor item = (Actor) pickups.elementAt(i);
            if (distance(player.getX() / tileW, player.getY() / tileH, item.posX / tileW, item.posY / tileH) < 20) {
                // Pickups not behind the player are painted here, and paintOverlay runs for every
                // nearby pickup.
                if (!item.behindPlayer) {
                    ((Actor) pickups.elementAt(i)).paint(g, scrollX, scrollY);
                }
                ((Actor) pickups.elementAt(i)).paintOverlay(g, scrollX, scrollY);
            }
        }

        for (int i = 0; i < effects.size(); i++) {
            Actor item = (Actor) effects.elementAt(i);
            if (distance(player.getX() / tileW, player.getY() / tileH, item.posX / tileW, item.posY / tileH) < 20
                    && !item.behindPlayer) {
                ((Actor) effects.elementAt(i)).paint(g, scrollX, scrollY);
            }
        }

        for (int i = 0; i < items.size(); i++) {
            Actor hz = (Actor) items.elementAt(i);
            if (distance(player.getX() / tileW, player.getY() / tileH, hz.posX / tileW, hz.posY / tileH) < 20
                    && !hz.behindPlayer) {
                ((Actor) items.elementAt(i)).paint(g, scrollX, scrollY);
                ((Actor) items.elementAt(i)).paintOverlay(g, scrollX, scrollY);
            }
        }

        for (int i = 0; i < entities.size(); i++) {
            Enemy ene;
            if (levelId != -1 && (ene = (Enemy) entities.elementAt(i)).distance < 20 && !ene.inFront) {
                ((Enemy) entities.elementAt(i)).paint(g, scrollX, scrollY);
                if (ene.stunned && markerSprite != null) {
                    int mx = ((Enemy) entities.elementAt(i)).posX;
                    int my = ((Enemy) entities.elementAt(i)).posY;
                    markerSprite.render(g, mx + scrollX - 5, my + scrollY + 20);
                }
            }
        }

        if (screenState == 5) {
            DialogScript.render(g);
        } else if (screenState == 8) {
            if (slider != null) {
                slider.paint(g);
                // Every slider frame on LVL_SUB1 sets the current bomb count to 1.
                if (levelId == LVL_SUB1) {
                    GameData.bombCounts[GameData.bombIndex] = 1;
                }
                overlaySprite.draw(scrW >> 1, Renderer.getHeight() >> 2);
            }
        } else {
            if (player.getStats().getHealth() > 0) {
                outOfLives = false;
            }
            if (!outOfLives) {
                Sprite hud = hudSprites[1];
                // The HUD sits at the right: infoX is the screen width minus the width of eight
                // zeros, minus half a zero. The health text is at y 28 with its icon to the left.
                int lifeGap = 0 - (GameScreen2.textRenderer.getWidth("0") >> 1);
                int infoX = screenW - GameScreen2.textRenderer.getWidth("00000000") + lifeGap;
                if (stageNumber > 0) {
                    hudW = hudSprites[4].getBounds().width;
                    hudH = hudSprites[4].getBounds().height;
                } else {
                    hudW = 0;
                    hudH = 0;
                }
                countText.delete(0, countText.length());
                countText.append(player.getStats().getHealth());
                countText.append("/");
                countText.append(player.getStats().maxHealth);
                if (player.getStats().getHealth() == 0) {
                    outOfLives = true;
                }
                GameScreen2.textRenderer.drawBuffer(screenBuffer.getGraphics(), countText, infoX, 28, 0);
                hud.draw(infoX - 20 - 15, -9);
                // The points readout shows for 7000 ms of frame time after pointsShown is set,
                // then hides itself.
                if (pointsShown) {
                    if ((pointsShownTicks += deltaTime) < 7000) {
                        pointsText.delete(0, pointsText.length());
                        pointsText.append(Experience.points);
                        pointsText.append("/");
                        pointsText.append(Experience.nextLevel);
                        GameScreen2.textRenderer.drawBuffer(screenBuffer.getGraphics(), pointsText, infoX, 63, 0);
                        hudSprites[2].draw(infoX + 20 - 15, 33);
                    } else {
                        pointsShown = false;
                    }
                }
                if (gaugeShown && stageNumber > 0) {
                    hudSprites[4].draw(hudSprites[4].getOffsetX() + 10, 25);
                }
                int panelX = infoX;
                int headerY;
                // The kills readout moves down when the points readout is showing.
                if (!pointsShown) {
                    headerY = 36;
                } else {
                    headerY = 71;
                }
                if (itemTaken) {
                    if ((flashTimer += deltaTime) < 7000) {
                        killsText.delete(0, killsText.length());
                        killsText.append(killCount);
                        killsText.append("/");
                        killsText.append(GameData.killTargets[GameScreen2.stageIndex]);
                        GameScreen2.textRenderer.drawBuffer(screenBuffer.getGraphics(), killsText, panelX, headerY + 35 - 8, 0);
                        hudSprites[3].draw(panelX - 15, headerY - 3);
                    } else {
                        itemTaken = false;
                    }
                }
            }
        }

        // Each dialog below starts at most once per level, because its done flag stays set until
        // cleanup.
        if (endgameShown && !endgameDone) {
            DialogScript.prepare();
            DialogScript.triggerEvent(99);
            player.setState(0);
            pendingState = 5;
            endgameDone = true;
        }

        if (pendingTutorial && !tutorialDone) {
            DialogScript.prepare();
            player.setState(0);
            DialogScript.triggerEvent(999);
            pendingState = 5;
            tutorialDone = true;
        }

        if (secretFound && !secretDone) {
            DialogScript.prepare();
            DialogScript.triggerEvent(88);
            pendingState = 5;
            secretDone = true;
        }

        if (timerDone && !timerTriggered) {
            DialogScript.prepare();
            player.setState(0);
            DialogScript.triggerEvent(888);
            pendingState = 5;
            timerTriggered = true;
        }

        // Game over takes effect on the next tick through pendingState, with a different event on
        // level -1.
        if (gameOverPending) {
            DialogScript.prepare();
            if (levelId == -1) {
                DialogScript.triggerEvent(700);
            } else {
                DialogScript.triggerEvent(600);
            }
            pendingState = 5;
            player.setState(0);
            gameOverPending = false;
        }

        if (pauseOpen && pauseMenu != null) {
            pauseMenu.paintAt(g, menuX, menuY);
        }

        if (infoOpen && infoMenu != null) {
            infoMenu.paintAt(g, menuX, menuY);
        }

        if (helpOpen) {
            HelpScreen.paint(g);
        }
    }

    /**
     * Sets max health from healthTable, then picks the current health. After retry it is half of
     * max once, so max 100 gives 50. Otherwise, on a later stage with no level-up pending, it is
     * the health carried from the last tick. On stage 0 without retry, current health is left as
     * it was.
     */
    private static void resetLevelState() {
        GameData.maxHealth = GameData.healthTable[GameData.healthIndex];
        player.getStats().setMaxHealth(GameData.maxHealth);

        if (resetPending) {
            Stats stats = player.getStats();
            int halfHealth = Math.abs(stats.maxHealth / 2);
            player.getStats().setHealth(halfHealth);
            resetPending = false;
            return;
        }
        if (GameScreen2.stageIndex > 0 && !Experience.leveledUp) {
            player.getStats().setHealth(carriedHealth);
        }
    }

    /**
     * Screen-space left edge of the player's 56-pixel box; skill 3 uses it as the player's
     * position when picking a target.
     */
    public static int getViewX() {
        return player.getX() + scrollX - 28;
    }

    public static int getViewY() {
        return player.getY() + scrollY - 28;
    }

    public static int getPlayerX() {
        return player.getX();
    }

    public static int getPlayerY() {
        return player.getY();
    }

    /**
     * Routes a key event by screen state. In play, an open pause, info or help menu takes the key
     * and closes on fire, or on keyCode 1 with action 3; otherwise fire starts the skill. In
     * dialog the key goes to DialogScript, and in the intro to the slider. If no branch returned,
     * action 0 presses and action 1 releases the key on the player and each pickup, action 3 is
     * stored for tick, and cheats apply.
     */
    public final void onKey(int keyCode, int action) {
        if (screenState == 7 || Experience.leveledUp) {
            return;
        }
        // Menus and the player get the mapped key; the closing tests also look at the raw key
        // code.
        int keyEvent = Renderer.getKeyChar(keyCode);
        switch (screenState) {
            case 0:
                if (pauseOpen) {
                    pauseMenu.keyPressed(keyCode, action);
                    if (action == 3 && keyCode == 1 || action == 0 && keyCode == KEY_FIRE || keyEvent == KEY_FIRE) {
                        if (resultShown) {
                            resultShown = false;
                        }
                        pauseOpen = false;
                        needsRedraw = true;
                    }
                    return;
                }
                if (infoOpen) {
                    infoMenu.keyPressed(keyCode, action);
                    if (action == 3 && keyCode == 1 || action == 0 && keyCode == KEY_FIRE || keyEvent == KEY_FIRE) {
                        infoOpen = false;
                        needsRedraw = true;
                    }
                    return;
                }
                if (helpOpen) {
                    helpScreen.keyEvent(keyCode, action);
                    if (action == 0 && Renderer.getKeyChar(keyCode) == KEY_FIRE || action == 3 && keyCode == 1) {
                        helpOpen = false;
                        HelpScreen.unload();
                        needsRedraw = true;
                    }
                    return;
                }
                // fire the charged skill
                if (action == 0 && (keyCode == KEY_FIRE || keyEvent == KEY_FIRE) && stageNumber >= 1
                        && levelId != -1 && chargeState == chargeFull) {
                    // The skill fires only with a full charge, stage 1 or above, and outside level
                    // -1. The projectile anchor starts at the player.
                    actionActive = true;
                    actionTicks = -1;
                    anchorX = player.getX();
                    anchorY = player.getY();
                }
                break;
            case 5:
                // Dialog takes only actions 3 and 0; any other action falls through to the player.
                if (action != 3 && action != 0) {
                    break;
                }
                DialogScript.handleKey(keyCode, action);
                // On stage 1 at stage index 1, the gauge appears once the timer dialog has played.
                if (stageNumber == 1 && GameScreen2.stageIndex == 1 && !gaugeShown && timerTriggered) {
                    gaugeShown = true;
                }
                return;
            case 8:
                if (slider != null) {
                    slider.keyEvent(keyCode, action);
                    if (action == 0 && Renderer.getKeyChar(keyCode) == KEY_FIRE || action == 3 && keyCode == 1) {
                        slider.close();
                        // Closing the slider on stage 1 of LVL_SUB1 queues the timer dialog; on
                        // LVL_SUB2 and LVL_SUB3 it opens help.
                        if (levelId == LVL_SUB1 && stageNumber == 1 && !timerTriggered) {
                            timerDone = true;
                        }
                        if (levelId != LVL_SUB2 && levelId != LVL_SUB3) {
                            break;
                        }
                        helpOpen = true;
                    }
                }
                break;
            default:
                break;
        }

        if (action == 0) {
            for (int i = 0; i < pickups.size(); i++) {
                ((Actor) pickups.elementAt(i)).handleKey(true, keyEvent);
            }
            player.handleKey(true, keyEvent);
        }

        if (action == 1) {
            for (int i = 0; i < pickups.size(); i++) {
                ((Actor) pickups.elementAt(i)).handleKey(false, keyEvent);
            }
            player.handleKey(false, keyEvent);
        } else if (action == 3) {
            pendingKey = keyCode;
        }
        // Cheat
        if (cheatsEnabled && action == 0) {
            // Key 55 ends the level after preparing the next level id, and 57 heals 50. 49 sets
            // the target's health to 4, and 42 hurts the player by 5. 35 adds 3 experience while
            // that stays within the threshold, and 48 fills the gauge.
            if (keyCode == 55) {
                if (GameScreen2.stageIndex < GameData.levelIds.length - 1) {
                    Actor.setNextLevel(GameData.levelIds[GameScreen2.stageIndex + 1]);
                }
                levelComplete = true;
            }
            if (keyCode == 57) {
                player.getStats().heal(50);
            }
            if (keyCode == 49 && targetIndex >= 0) {
                ((Enemy) entities.elementAt(targetIndex)).getStats().setHealth(4);
            }
            if (keyCode == 42 && player.getStats().getHealth() >= 0) {
                player.getStats().hurt(5);
            }
            if (keyCode == 35 && Experience.nextLevel - 3 >= Experience.points) {
                Experience.add(3);
            }
            if (keyCode == 48) {
                chargeState = chargeFull;
            }
        }
    }

    /**
     * Passes the touch to any open slider, menu or dialog, then turns a press into a virtual key
     * by screen zone and records it, so a release (action 1) lets go of the same key. A press
     * inside the gauge fires the skill under the fire key's conditions, but not during dialog or
     * the intro. If it cannot fire, that press makes no key.
     */
    public final void onPointer(int x, int y, int action) {
        if (slider != null) {
            slider.pointerEvent(x, y, action);
        }
        if (pauseOpen) {
            pauseMenu.pointerPressed(x, y, action);
        }
        if (infoOpen) {
            infoMenu.pointerPressed(x, y, action);
        }
        if (screenState == 5 && action == 0) {
            DialogScript.handlePointer(x, y, action);
            if (stageNumber == 1 && GameScreen2.stageIndex == 1 && !gaugeShown && timerTriggered) {
                gaugeShown = true;
            }
        }
        if (action == 0) {
            if (x > 0 && x < hudW && y > 0 && y < hudH) {
                if (screenState != 8 && screenState != 5 && stageNumber >= 1 && levelId != -1
                        && chargeState == chargeFull) {
                    // lock / shoot
                    actionActive = true;
                    actionTicks = -1;
                    anchorX = player.getX();
                    anchorY = player.getY();
                    return;
                }
            } else {
                // Side zones cover the middle band: the left fifth gives 52 and the right sixth
                // gives 54. On a 320-pixel-high screen the band runs from y 104 to 240, the top
                // zone lies above it right of the gauge, and the bottom zone runs from 240.
                if (x > 0 && x < Renderer.getWidth() / 5
                        && y > Renderer.getHeight() / 5 + Renderer.getHeight() / 8
                        && y < Renderer.getHeight() / 2 + Renderer.getHeight() / 4) {
                    for (int i = 0; i < pickups.size(); i++) {
                        ((Actor) pickups.elementAt(i)).handleKey(true, 52);
                    }
                    player.handleKey(true, 52);
                    touchCode = 52;
                    return;
                }
                if (x > Renderer.getWidth() - Renderer.getWidth() / 6 && x < Renderer.getWidth()
                        && y > Renderer.getHeight() / 5 + Renderer.getHeight() / 8
                        && y < Renderer.getHeight() / 2 + Renderer.getHeight() / 4) {
                    for (int i = 0; i < pickups.size(); i++) {
                        ((Actor) pickups.elementAt(i)).handleKey(true, 54);
                    }
                    player.handleKey(true, 54);
                    touchCode = 54;
                    return;
                }
                if (x > hudW && x < Renderer.getWidth() && y > 0
                        && y < Renderer.getHeight() / 5 + Renderer.getHeight() / 8) {
                    for (int i = 0; i < pickups.size(); i++) {
                        ((Actor) pickups.elementAt(i)).handleKey(true, 50);
                    }
                    player.handleKey(true, 50);
                    touchCode = 50;
                    return;
                }
                if (x > 0 && x < Renderer.getWidth()
                        && y > Renderer.getHeight() / 2 + Renderer.getHeight() / 4 && y < Renderer.getHeight()) {
                    for (int i = 0; i < pickups.size(); i++) {
                        ((Actor) pickups.elementAt(i)).handleKey(true, 56);
                    }
                    player.handleKey(true, 56);
                    touchCode = 56;
                    return;
                }
            }
        } else if (action == 1) {
            for (int i = 0; i < pickups.size(); i++) {
                ((Actor) pickups.elementAt(i)).handleKey(false, touchCode);
            }
            player.handleKey(false, touchCode);
        }
    }

    public final void enableCheats() {
        cheatsEnabled = true;
    }

    public final void resume() {
        pendingKey = -1;
        needsRedraw = true;
        player.setState(0);
        Game.input.reset();
    }

    public final void returnToPlay() {
        needsRedraw = true;
        pendingState = 0;
    }

    public static int getLevelId() {
        return levelId;
    }

    /**
     * Clears the soft keys and sets them for the current state: key 9 in play or states 1 to 3
     * with no overlay, and key 1 when a menu or help is open or the slider is up. State 4 idles
     * the player, and state 5 with no overlay calls DialogScript.cancel.
     */
    private void updateSoftKeys() {
        Renderer.clearSoftKeys();
        switch (screenState) {
            case 0:
                if (!pauseOpen && !infoOpen && !helpOpen) {
                    Renderer.setSoftKey(9, 0);
                    return;
                }
                Renderer.setSoftKey(1, 0);
                return;
            case 1:
            case 2:
            case 3:
                Renderer.setSoftKey(9, 0);
                return;
            case 4:
                player.setState(0);
                return;
            case 5:
                if (!pauseOpen && !infoOpen && !helpOpen) {
                    DialogScript.cancel();
                    return;
                }
                Renderer.setSoftKey(1, 0);
                return;
            case 8:
                if (slider != null) {
                    break;
                }
                return;
            default:
                if (!pauseOpen && !infoOpen && !helpOpen) {
                    return;
                }
                break;
        }
        Renderer.setSoftKey(1, 0);
    }

    /**
     * Counts a kill for the HUD and the stats menu.
     */
    public static void addKill() {
        killCount++;
    }

    /**
     * Releases level resources and resets much of the shared state before the next level. That
     * covers the sprites of effects, pickups and enemies, the skill and overlay sprites, the
     * cached layer's tile images, frame sets and spawn templates, and region, trigger and flag
     * state. The HUD sprites, the player and the dialog sprites are kept when GameScreen2.inGame
     * is set.
     */
    public final void cleanup() {
        for (int i = 0; i < effects.size(); i++) {
            Actor obj = (Actor) effects.elementAt(i);
            Util.release(obj.sprite);
        }
        effects.removeAllElements();
        for (int i = 0; i < pickups.size(); i++) {
            Actor obj = (Actor) pickups.elementAt(i);
            Util.release(obj.sprite);
        }
        pickups.removeAllElements();
        items.removeAllElements();
        for (int i = 0; i < entities.size(); i++) {
            Enemy ent = (Enemy) entities.elementAt(i);
            ent.targeted = false;
            Util.release(ent.sprite);
        }
        entities.removeAllElements();
        Util.release(shakeSprite);
        shakeSprite = null;
        Util.release(shotSprite);
        shotSprite = null;
        Util.release(null);
        Util.release(null);
        Util.release(null);
        Util.release(null);
        Util.release(markerSprite);
        markerSprite = null;
        Util.release(overlaySprite);
        overlaySprite = null;
        regionCount = 0;
        script = null;
        if (reserveSprite != null) {
            Util.release(reserveSprite);
        }
        reserveSprite = null;
        if (!GameScreen2.inGame) {
            if (hudSprites != null) {
                for (int i = 1; i < hudSprites.length; i++) {
                    if (hudSprites[i] != null) {
                        Util.release(hudSprites[i]);
                        hudSprites[i] = null;
                    }
                }
            }
            hudSprites = null;
            if (player != null) {
                Util.release(player.sprite);
                player.sprite = null;
                player = null;
            }
            DialogScript.releaseSprites();
        }
        // clear tiles
        tiles = null;
        // clear layout cache
        if (layoutCache != null) {
            // Tile images of the last layer render looked at are unlinked here, both from the
            // tiles and from the layer.
            Tile[] layerTiles = layoutCache.tiles;
            if (layerTiles != null) {
                for (int i = 0; i < layerTiles.length; i++) {
                    if (layerTiles[i] != null && layerTiles[i].image != null) {
                        layerTiles[i].image = null;
                        layerTiles[i] = null;
                    }
                }
            }
            layoutCache = null;
        }
        Enemy.target = null;
        pathsA = null;
        pathsF = null;
        pathsB = null;
        pathsC = null;
        pathsD = null;
        pathsE = null;
        Util.release(activeSprite);
        activeSprite = null;
        activeSpriteB = null;
        scrollX = 0;
        scrollY = 0;
        removedCount = 0;
        killCount = 0;
        regionCount = 0;
        warnShown = false;
        currentSpawn = null;
        bSpawn = null;
        cSpawn = null;
        defaultSpawn = null;
        collectedCount = 0;
        for (int i = 0; i < armedFlags.length; i++) {
            armedFlags[i] = true;
        }
        for (int i = 0; i < hitFlags.length; i++) {
            hitFlags[i] = false;
        }
        for (int i = 0; i < regionState.length; i++) {
            for (int j = 0; j < regionState[i].length; j++) {
                regionState[i][j] = 0;
            }
        }
        resetCount = 0;
        for (int i = 0; i < regionHits.length; i++) {
            regionHits[i] = 0;
        }
        for (int i = 0; i < regionCounts.length; i++) {
            regionCounts[i] = 0;
        }
        for (int i = 0; i < regionOpen.length; i++) {
            regionOpen[i] = true;
        }
        currentRegion = 0;
        bossRegionCount = 0;
        bossActive = false;
        bossSpawned = false;
        gameWon = false;
        levelComplete = false;
        if (statusSprite != null) {
            Util.release(statusSprite);
            statusSprite = null;
        }
        pauseOpen = false;
        infoOpen = false;
        resultShown = false;
        pauseMenu = null;
        infoMenu = null;
        endgameShown = false;
        endgameDone = false;
        pendingTutorial = false;
        tutorialDone = false;
        secretFound = false;
        secretDone = false;
        timerDone = false;
        timerTriggered = false;
        gaugeShown = false;
        gameOverPending = false;
        hasKey = false;
    }

    /**
     * Removes the enemy and clears targetIndex, since later enemies shift down by one index.
     */
    public static void removeEnemy(Enemy ent) {
        removedCount++;
        entities.removeElement(ent);
        targetIndex = -1;
    }

    /**
     * Returns the first region row whose tile span contains the given world point, or -1. Bounds
     * are in tiles and both ends are inclusive: with 16-pixel tiles and no scroll, a region at x
     * 32 and width 48 covers columns 2 to 5, so x 90 (column 5) is inside. Scroll is added to both
     * sides, so it matters only through rounding.
     */
    private static int findRegionIndex(int px, int py) {
        int cx = (px + scrollX) / tileW;
        int cy = (py + scrollY) / tileH;
        int hit = -1;
        int i = 0;
        while (i < regionCount) {
            int rx = regions[i][0] + scrollX;
            int ry = regions[i][1] + scrollY;
            int rw = regions[i][2];
            int rh = regions[i][3];
            if (cx >= rx / tileW && cx <= (rx + rw) / tileW
                    && cy >= ry / tileH && cy <= (ry + rh) / tileH) {
                hit = i;
                break;
            }
            i++;
        }
        return hit;
    }

    /**
     * Restarts after a failure: respawns the player with half health and resets each enemy to
     * Enemy.baseHealth. It also clears column 4 of each used region row, recentres the camera and
     * queues play state 0. While any enemy exists, Enemy.activeKind goes back to 1 and
     * Enemy.restarted is set.
     */
    public final void retry() {
        player.respawn();
        resetPending = true;
        resetLevelState();

        for (int index = 0; index < entities.size(); index++) {
            Enemy ent = (Enemy) entities.elementAt(index);
            if (ent != null) {
                ent.stunned = false;
                ent.getStats().setMaxHealth(Enemy.baseHealth);
                ent.getStats().setHealth(ent.getStats().maxHealth);
                ent.reset();
                Enemy.activeKind = 1;
                Enemy.restarted = true;
            }
        }

        try {
            for (int index = 0; index < regionCount; index++) {
                regions[index][4] = 0;
            }
        } catch (Exception e1) {
        }

        centerCamera();
        pendingState = 0;
    }

    /**
     * Starts the chosen stage: sets stageNumber from the level (other levels keep theirs), makes
     * it the active skill and installs the reserve gauge from step 102. It then fills the gauge
     * and tells Progress which stage is selected. hudSprites[4] must be non-null by the setFrame
     * call, and startPending makes tick open the intro slider.
     */
    public static void beginStage() {
        switch (levelId) {
            case LVL_SUB1:
                stageNumber = 1;
                break;
            case LVL_SUB2:
                stageNumber = 2;
                break;
            case LVL_SUB3:
                stageNumber = 3;
                break;
            case LVL_SUB4:
                stageNumber = 4;
                break;
            default:
                break;
        }

        GameData.activeSkill = stageNumber;
        startPending = true;
        if (reserveSprite != null) {
            hudSprites[4] = reserveSprite;
        }
        chargeState = chargeFull;
        reserveSprite = null;
        hudSprites[4].setFrame(4, -2, false);
        hudSprites[4].seek(2400);
        Progress.getInstance().select(stageNumber);
    }

    /**
     * Builds a fresh stats menu from current values each time it opens: experience, rank out of
     * 16, kills against the stage target, health, bombs, shurikens and bullets. It gets 90% of the
     * width and four fifths of the height above the soft keys, centred. With a 240 × 320 screen
     * and 40-pixel soft keys the size is 216 × 224.
     */
    public final void openPauseMenu() {
        pauseOpen = true;
        needsRedraw = true;

        // Reset previous menu instance
        pauseMenu = null;
        pauseMenu = new TextWrapper();

        pauseMenu.setLayout(1, 20, 3);
        pauseMenu.setFonts(GameScreen2.textRenderer, GameScreen2.smallFont, GameScreen2.smallFont, GameScreen2.smallFont);
        pauseMenu.setType(8);

        pauseMenu.setItem(1, 1, Renderer.getString(94), null, -1);
        pauseMenu.setItem(2, 1, "", null, -1);

        // Stats rows
        if (resultShown) {
            pauseMenu.addRow(3, new int[] { -1, -1 }, new int[] { 0, 4 },
                    new String[] { Renderer.getString(73),
                            "" + Experience.previousLevel + "" + "/" + Experience.previousLevel });
        } else {
            pauseMenu.addRow(3, new int[] { -1, -1 }, new int[] { 0, 4 },
                    new String[] { Renderer.getString(73),
                            "" + Experience.points + "" + "/" + Experience.nextLevel });
        }

        pauseMenu.addRow(4, new int[] { -1, -1 }, new int[] { 0, 4 },
                new String[] { Renderer.getString(74), "" + GameData.rank + "" + "/" + "" + 16 });

        pauseMenu.addRow(5, new int[] { -1, -1 }, new int[] { 0, 4 },
                new String[] { Renderer.getString(75),
                        "" + killCount + "" + "/" + "" + GameData.killTargets[GameScreen2.stageIndex] });

        Stats stats = player.getStats();
        String maxLives = Integer.toString(stats.maxHealth);
        String curLives = Integer.toString(player.getStats().getHealth());
        pauseMenu.addRow(6, new int[] { -1, -1 }, new int[] { 0, 4 },
                new String[] { Renderer.getString(76), "" + curLives + "" + "/" + "" + maxLives });

        String bombs = Integer.toString(GameData.bombCounts[GameData.bombIndex]);
        pauseMenu.addRow(7, new int[] { -1, -1 }, new int[] { 0, 4 },
                new String[] { Renderer.getString(77), "" + bombs + "" + "/" + "" + 5 });

        String shurikens = Integer.toString(GameData.shurikenCounts[GameData.shurikenIndex]);
        pauseMenu.addRow(8, new int[] { -1, -1 }, new int[] { 0, 4 },
                new String[] { Renderer.getString(78), "" + shurikens + "" + "/" + "" + 16 });

        String bullets = Integer.toString(GameData.bulletCounts[GameData.bulletIndex]);
        pauseMenu.addRow(9, new int[] { -1, -1 }, new int[] { 0, 4 },
                new String[] { Renderer.getString(80), "" + bullets + "" + "/" + "" + 4 });

        // Empty separator row
        pauseMenu.setItem(10, 1, "", null, -1);

        pauseMenu.setSize(Renderer.getWidth() * 9 / 10, (Renderer.getHeight() - Renderer.getSoftKeyHeight() << 2) / 5);
        pauseMenu.layout();

        // Center on screen
        menuX = Renderer.getWidth() - pauseMenu.getWidth() >> 1;
        // Shift binds looser than minus, so both lines compute (screen size - menu size) / 2.
        menuY = Renderer.getHeight() - pauseMenu.getHeight() >> 1;
    }

    /**
     * True while a menu, level-up result, pending stage start, dialog or intro slider is up.
     */
    public final boolean isOverlayActive() {
        if (!pauseOpen && !resultShown && !infoOpen && !startPending && screenState != 5 && screenState != 8) {
            return false;
        }
        return true;
    }

    /**
     * Builds a menu showing the dialog log text under a title, sized and centred like the stats
     * menu. infoOpen is set last, once the menu is complete.
     */
    public final void openInfoMenu() {
        // Reset previous menu
        infoMenu = null;
        infoMenu = new TextWrapper();

        infoMenu.setLayout(1, 10, 3);
        infoMenu.setFonts(GameScreen2.textRenderer, GameScreen2.smallFont, GameScreen2.smallFont, GameScreen2.smallFont);
        infoMenu.setType(8);

        // Title
        infoMenu.setItem(0, 1, Renderer.getString(93), null, -1);

        // Empty separator
        infoMenu.setItem(1, 1, " ", null, -1);

        // Info content
        infoText = DialogScript.getLogText();
        infoMenu.setItem(2, 1, infoText, null, -1);

        infoMenu.setSize(Renderer.getWidth() * 9 / 10, (Renderer.getHeight() - Renderer.getSoftKeyHeight() << 2) / 5);
        infoMenu.layout();

        // Center on screen
        menuX = Renderer.getWidth() - infoMenu.getWidth() >> 1;
        menuY = Renderer.getHeight() - infoMenu.getHeight() >> 1;
        infoOpen = true;
        needsRedraw = true;
    }

    /**
     * Marks the enemy's current cell and the cell it is moving into as blocked in freeCells; both
     * must lie inside the map.
     */
    private static void occupyCells(Enemy ent) {
        int sx = ent.cellX;
        int sy = ent.cellY;
        int ex = ent.nextCellX;
        int ey = ent.nextCellY;

        freeCells[sy * mapCols + sx] = false;
        freeCells[ey * mapCols + ex] = false;
    }

    public static boolean noEntities() {
        if (entities.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Flags an actor as behind the player when its tile row is above the player's. With 16-pixel
     * tiles and the player at y 100 (row 6), an actor at y 80 (row 5) is behind and drawn in the
     * first pass; one at y 96 (row 6) is not.
     */
    private static void updateDepth(Actor item) {
        int tiley = item.posY / tileH;
        if (player.getY() / tileH <= tiley) {
            item.behindPlayer = false;
            return;
        }
        item.behindPlayer = true;
    }

    public static int entityCount() {
        return entities.size();
    }

    /**
     * Tests whether an enemy's world position lies strictly inside the screen rectangle. scrollX
     * is 0 or negative while following, so its absolute value is the world x of the screen's left
     * edge. With scrollX -200 and a 240-wide screen, x 250 is inside, but 200 and 440 are not.
     */
    private static boolean isInView(Enemy ent) {
        int cx = scrollX;
        int cy = scrollY;
        int vw = screenW;
        int vh = screenH;
        int ex = ent.getX();
        int ey = ent.getY();
        if (ex < 0) {
            ex = -ex;
        }
        if (ey < 0) {
            ey = -ey;
        }
        if (cx < 0) {
            cx = -cx;
        }
        if (cy < 0) {
            cy = -cy;
        }
        if (ex > cx && ex < cx + vw && ey > cy && ey < cy + vh) {
            return true;
        }
        return false;
    }
}
