import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.EOFException;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Play as the engine drives it (GameScreen's keys and 40 ms ticks): walking, fighting, dying, ranks, skills. */
public class PlayTest {
    /**
     * Keypad codes of 2, 4, 6, 8 and 5.
     */
    private static final int UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56, FIRE = 53;
    private GameScreen screen;

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.screens();
    }

    /** A new game's stage, loaded as the engine loads it; its opening dialog is read. */
    private Actor load(int stage) {
        // These statics outlive each test in the shared JVM, so they are reset as for a new game.
        Progress.getInstance().reset();
        GameData.kills = GameData.deaths = GameData.hits = GameData.combos = 0;
        Experience.chargeRate = 0;
        GameScreen2.stageIndex = stage;
        screen = new GameScreen();
        for (int step = 0; step <= 111; step++) {
            screen.loadStep(step);
        }
        // Then up to 50 more ticks read the opening dialog through.
        play(2);
        for (int i = 0; i < 50 && screen.isOverlayActive(); i++) {
            play(1);
        }
        return GameScreen.player;
    }

    @After
    public void unload() {
        if (screen != null) {
            screen.cleanup();
        }
    }

    private void key(int key, int action) {
        screen.onKey(key, action);
    }

    /** n ticks of 40 ms, reading any dialog or help page through; the last tick's result. */
    private int play(int n) {
        int result = 0;
        for (int i = 0; i < n; i++) {
            // a new rank's result is shown (and this cleared) by render, which these ticks skip
            Experience.leveledUp = false;
            result = screen.tick(40);
            // Result 4 or an open help page waits for 5, so it is pressed and released.
            if (result == 4 || GameScreen.helpOpen) {
                key(FIRE, 0);
                key(FIRE, 1);
            }
        }
        return result;
    }

    private static Enemy enemy(int i) throws Exception {
        java.lang.reflect.Field field = GameScreen.class.getDeclaredField("entities");
        field.setAccessible(true);
        // The enemies live in a static Vector.
        return (Enemy) ((Vector) field.get(null)).elementAt(i);
    }

    /** Stage 0: the player set three cells below the enemy (cell 17, 5), then a step down brings the camera along. */
    private Actor placeNearEnemy() {
        Actor player = load(0);
        // x is column 17's centre, 560. y 254 is 18 px short of row 8's centre, 272, which is
        // three rows below the enemy, and the step down lands there.
        player.setPosition(17 * 32 + 16, 254);
        key(DOWN, 0);
        key(DOWN, 1);
        play(1);
        return player;
    }

    @Test
    public void thePlayerStepsAtTheStagePaceAndAWallStopsIt() {
        Actor player = load(0);
        // The start cell (2, row) puts the centre at 80. Each step moves 18 px.
        assertEquals(2 * 32 + 16, player.getX());
        key(LEFT, 0);
        play(1);
        assertEquals(62, player.getX());
        // 130 ms a step on stage 0
        play(3);
        assertEquals(62, player.getX());
        play(1);
        assertEquals(44, player.getX());
        // the next step enters the wall: pushed back, the walk ends though the key is still down
        play(4);
        assertEquals(98, player.getX());
        assertEquals(0, player.getState());
        play(10);
        assertEquals(98, player.getX());
        key(LEFT, 1);
        key(RIGHT, 0);
        key(RIGHT, 1);
        play(10);
        // A press and release gives a single step: 98 + 18.
        assertEquals(116, player.getX());
    }

    @Test
    public void anEnemyChasesStrikesAndFallsToTheSwordAndIsCounted() throws Exception {
        Actor player = placeNearEnemy();
        Enemy enemy = enemy(0);
        // The player starts with 50 health, and the enemy's strike takes 4.
        for (int i = 0; i < 60 && player.getStats().getHealth() == 50; i++) {
            play(1);
        }
        assertEquals(50 - 4, player.getStats().getHealth());
        // a swing before contact lands nothing
        key(FIRE, 0);
        assertEquals(6, player.getState());
        play(10);
        assertEquals(30, enemy.getStats().getHealth());
        key(UP, 0);
        key(UP, 1);
        play(1);
        assertEquals(8, player.getState());
        key(FIRE, 0);
        play(10);
        // A sword hit takes 7 of the enemy's 30.
        assertEquals(30 - 7, enemy.getStats().getHealth());
        assertEquals(1, GameData.hits);
        // a strike that follows quickly is a combo: it adds the special damage
        key(FIRE, 0);
        play(10);
        // 23 - 7 - 14 = 2, so one more hit kills it.
        assertEquals(23 - 7 - 14, enemy.getStats().getHealth());
        assertEquals(1, GameData.combos);
        for (int i = 0; i < 100 && GameScreen.entityCount() > 0; i++) {
            key(FIRE, 0);
            play(10);
        }
        assertEquals(0, GameScreen.entityCount());
        assertEquals(1, GameData.kills);
        assertEquals(1, Experience.points);
        // the HUD shows the points gained
        assertTrue(GameScreen.pointsShown);
    }

    @Test
    public void aFallenPlayerIsRetriedAtItsStartWithHalfItsHealth() throws Exception {
        Actor player = placeNearEnemy();
        // Health 4 means a single enemy strike fells the player.
        player.getStats().setHealth(4);
        int result = 0;
        // Result 7 means the player has fallen.
        for (int i = 0; i < 200 && result != 7; i++) {
            result = play(1);
        }
        assertEquals(7, result);
        assertEquals(9, player.getState());
        assertEquals(1, GameData.deaths);
        screen.retry();
        assertEquals(254, player.getY());
        // Half of 50.
        assertEquals(25, player.getStats().getHealth());
        Enemy enemy = enemy(0);
        // The enemy is back at the centre of row 5 (176) and calm again.
        assertEquals(5 * 32 + 16, enemy.getY());
        assertFalse(enemy.alerted);
        assertEquals(0, play(1));
        key(DOWN, 0);
        play(1);
        // The step down lands on 272, the centre of row 8.
        assertEquals(254 + 18, player.getY());
    }

    @Test
    public void pointsRaiseTheRankButNotPastTheLast() {
        Actor player = load(0);
        screen.enableCheats();
        // With cheats on, key 35 (#) adds points.
        key(35, 0);
        play(1);
        assertEquals(1, GameData.rank);
        // 50 + 5 for rank 1.
        assertEquals(55, player.getStats().getHealth());
        assertEquals(GameData.rankThresholds[1], Experience.nextLevel);

        // Every index is set to 15, one rank short of the last.
        GameData.rank = GameData.healthIndex = GameData.shurikenIndex = GameData.bulletIndex = GameData.bombIndex = 15;
        Experience.nextLevel = GameData.rankThresholds[15];
        for (int i = 0; i < 20; i++) {
            key(35, 0);
            play(1);
        }
        // Twenty more cheat presses only reach rank 16, and points never meet the next threshold.
        assertEquals(16, GameData.rank);
        assertTrue(Experience.points < Experience.nextLevel);
        assertEquals(130, player.getStats().maxHealth);
    }

    @Test
    public void theSkillFreezesEnemiesInViewAndMustChargeAgain() throws Exception {
        Actor player = load(1);
        // 1000 health keeps enemy strikes from ending the test.
        player.getStats().setMaxHealth(1000);
        player.getStats().setHealth(1000);
        // the stage's trigger 13 teaches the freeze, whose gauge starts full
        key(RIGHT, 0);
        for (int i = 0; i < 40 && !Progress.getInstance().isUnlocked(0); i++) {
            play(1);
        }
        key(RIGHT, 1);
        // its dialog, then the new-skill panel
        for (int i = 0; i < 60 && screen.isOverlayActive(); i++) {
            play(1);
            key(FIRE, 0);
            key(FIRE, 1);
        }
        assertFalse(screen.isOverlayActive());
        Enemy enemy = enemy(1);
        // no enemy in view: nothing is frozen, and the charge is kept
        key(FIRE, 0);
        play(5);
        assertFalse(enemy.frozen);
        // 100 px left of column 12's centre, 400, in row 6's centre. The RIGHT press turns the
        // player toward it.
        player.setPosition(12 * 32 + 16 - 100, 6 * 32 + 16);
        key(RIGHT, 0);
        key(RIGHT, 1);
        play(1);
        key(FIRE, 0);
        play(1);
        assertTrue(enemy.frozen);
        int x = enemy.posX;
        int y = enemy.posY;
        // 120 ticks (4.8 s) frozen and still. By 130 ticks (5.2 s) the freeze has ended.
        play(120);
        assertEquals(x, enemy.posX);
        assertEquals(y, enemy.posY);
        play(10);
        assertFalse(enemy.frozen);
        // used: the gauge charges again (about 12 s at rank 0)
        key(FIRE, 0);
        play(1);
        assertFalse(enemy.frozen);
        // About 13 s (131 + 1 + 200 ticks of 40 ms) have passed since the use.
        play(200);
        key(FIRE, 0);
        play(1);
        assertTrue(enemy.frozen);
    }

    @Test
    public void stagesTwoThreeAndFiveTeachTheirSkillOnTheWayFromTheirStart() throws Exception {
        // stage, the way from its start; the skill learned is stage number 2, 3, 4: shake, shot, stun
        int[][] stages = { { 2, DOWN }, { 3, RIGHT }, { 5, RIGHT } };
        Actor player = null;
        for (int s = 0; s < stages.length; s++) {
            if (s > 0) {
                // The earlier stage is cleaned up here, since @After cleans only the last.
                screen.cleanup();
            }
            player = load(stages[s][0]);
            key(stages[s][1], 0);
            for (int i = 0; i < 40 && !Progress.getInstance().isUnlocked(s + 1); i++) {
                play(1);
            }
            key(stages[s][1], 1);
            // the new-skill panel opens, then it (and its help) is read
            play(1);
            for (int i = 0; i < 60 && (screen.isOverlayActive() || GameScreen.helpOpen); i++) {
                play(1);
                key(FIRE, 0);
                key(FIRE, 1);
            }
            assertFalse(screen.isOverlayActive());
            assertTrue(Progress.getInstance().isUnlocked(s + 1));
            assertEquals(s + 2, GameData.activeSkill);
        }
        // stage 5's stun, charged, holds the enemy in view
        Enemy enemy = enemy(0);
        // 100 px right of the enemy. The LEFT press faces it.
        player.setPosition(enemy.posX + 100, enemy.posY);
        key(LEFT, 0);
        key(LEFT, 1);
        play(1);
        key(FIRE, 0);
        play(1);
        assertTrue(enemy.stunned);
    }

    /** Walks left from two cells right of an item's cell onto it. */
    private void walkIntoItem(Actor player, int cellX, int cellY) {
        // +64 is two cells right of the item's centre.
        player.setPosition(cellX * 32 + 16 + 64, cellY * 32 + 16);
        key(LEFT, 0);
        play(10);
        key(LEFT, 1);
    }

    @Test
    public void everyFifthCharmGivesAPointAndAHerbHeals() throws Exception {
        Actor player = load(1);
        // Without enemies nothing interrupts the walks.
        enemy(0).destroy();
        enemy(1).destroy();
        play(20);
        int[][] charms = { { 3, 4 }, { 11, 7 }, { 16, 3 }, { 9, 15 }, { 20, 11 } };
        for (int i = 0; i < charms.length; i++) {
            // Points stay 0 until the fifth charm.
            assertEquals(0, Experience.points);
            walkIntoItem(player, charms[i][0], charms[i][1]);
        }
        assertEquals(1, Experience.points);
        screen.cleanup();
        player = load(2);
        player.getStats().setHealth(10);
        walkIntoItem(player, 15, 1);
        // The herb heals 20: 10 to 30.
        assertEquals(30, player.getStats().getHealth());
    }

    @Test
    public void aUsedTriggerIsWalkedOver() {
        Actor player = load(0);
        key(RIGHT, 0);
        for (int i = 0; i < 30 && DialogScript.getEventId() != 6; i++) {
            play(1);
        }
        // trigger 6 (cell 5, 12) started its dialog, which stopped the walk
        assertEquals(6, DialogScript.getEventId());
        // 20 ticks let play read the dialog through. The walk stopped even though RIGHT is still
        // down.
        play(20);
        int x = player.getX();
        play(5);
        assertEquals(x, player.getX());
        key(RIGHT, 0);
        for (int i = 0; i < 20; i++) {
            // A used trigger no longer fires, so every tick returns 0.
            assertEquals(0, play(1));
        }
        assertTrue(player.getX() > 5 * 32 + 16 + 25);
    }

    @Test
    public void theBossComesOnceEachRoomHasLostTwoChasers() throws Exception {
        Actor player = load(6);
        // a pair of chasers comes in each room; leaving the room sends them away, uncounted
        player.setPosition(11 * 32 + 16, 18 * 32 + 16);
        play(1);
        assertEquals(2, GameScreen.entityCount());
        player.setPosition(11 * 32 + 16, 23 * 32 + 16);
        play(2);
        assertEquals(0, GameScreen.entityCount());
        assertEquals(0, GameData.kills);
        int[] rooms = { 18, 13, 8 };
        for (int r = 0; r < rooms.length; r++) {
            assertFalse(GameScreen.bossActive);
            player.setPosition(11 * 32 + 16, rooms[r] * 32 + 16);
            play(1);
            assertEquals(2, GameScreen.entityCount());
            // Chasers killed in their room count as kills: 3 rooms × 2 = 6.
            enemy(0).getStats().setHealth(0);
            enemy(1).getStats().setHealth(0);
            play(10);
        }
        assertEquals(6, GameData.kills);
        assertTrue(GameScreen.bossActive);
        assertEquals(1, GameScreen.entityCount());
        // Kind 4 is the boss.
        assertEquals(4, enemy(0).kind);
    }

    @Test
    public void learnedSkillsAreSavedAndAShortRecordFailsToLoad() throws Exception {
        Progress progress = Progress.getInstance();
        progress.reset();
        // After select(2) and refresh, skills 0 and 1 count as learned and 2 does not, and the
        // save must keep that.
        progress.select(2);
        progress.refresh();
        DataReader data = DataReader.create();
        progress.save(data);
        progress.reset();
        progress.load(new DataReader(data.toByteArray()));
        assertTrue(progress.isUnlocked(0) && progress.isUnlocked(1));
        assertFalse(progress.isUnlocked(2));
        try {
            // Two bytes are shorter than a save, so load ends in EOFException.
            progress.load(new DataReader(new byte[] { 1, 1 }));
            assertTrue(false);
        } catch (EOFException expected) {
        }
    }
}
