import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** A stage's end: its exit turns the player back until the stage is cleared; the last stage's end ends the game. */
public class StageEndTest {
    /**
     * Action 0 is a press and action 1 a release, as the tests below pair them.
     */
    private static final int RIGHT = 54, FIRE = 53;
    private static GameScreen2 screens;

    @BeforeClass
    public static void boot() throws Exception {
        screens = Emulator.screens();
    }

    /** Loads stage index into the play screen as the engine does. */
    private static void load(int stage) {
        GameScreen2.stageIndex = stage;
        GameScreen2.inGame = false;
        // Resource steps 0 through 111 are each fed once, with inGame cleared first so the stage
        // loads as a fresh one.
        for (int step = 0; step <= 111; step++) {
            screens.onResourceEvent(2, step);
        }
    }

    private static void key(int key, int action) {
        screens.handleKeyAction(24, key, action);
    }

    /** One play frame of 50 ms: the play screen's result, -1 for none. */
    private static int frame() {
        return screens.update(24, 50);
    }

    private static Vector enemies() throws Exception {
        // The entity list is a private static field, so it is read by reflection with a null
        // owner.
        java.lang.reflect.Field field = GameScreen.class.getDeclaredField("entities");
        field.setAccessible(true);
        return (Vector) field.get(null);
    }

    @Test
    public void theExitTurnsThePlayerBackUntilTheStageIsCleared() throws Exception {
        load(2);
        // in front of the exit (cell 22, 13), facing it
        Actor player = GameScreen.player;
        // In 32-pixel cells, cell 22 starts at x 704, so the player stands at 662. The y value 13
        // * 32 + 16 = 432 is the middle of row 13.
        int x = 22 * 32 - 42;
        player.setPosition(x, 13 * 32 + 16);
        key(RIGHT, 0);
        // At most five frames (250 ms) are allowed for event 800. No frame may end the screen.
        for (int i = 0; i < 5 && DialogScript.getEventId() != 800; i++) {
            assertEquals(-1, frame());
        }
        key(RIGHT, 1);
        assertEquals(800, DialogScript.getEventId());
        // The exit blocks the player, so x has not changed.
        assertEquals(x, player.getX());
        // the 'not yet' line read, the player steps back
        for (int i = 0; i < 40 && player.getX() == x; i++) {
            assertEquals(-1, frame());
            key(FIRE, 0);
            key(FIRE, 1);
        }
        // The player is turned back 27 pixels, to 635.
        assertEquals(x - 27, player.getX());

        Vector enemies = enemies();
        for (int i = 0; i < enemies.size(); i++) {
            ((Enemy) enemies.elementAt(i)).destroy();
        }
        // Three frames let the destroyed enemies leave the list before the count is checked.
        for (int i = 0; i < 3; i++) {
            assertEquals(-1, frame());
        }
        assertEquals(0, GameScreen.entityCount());
        key(RIGHT, 0);
        int result = -1;
        for (int i = 0; i < 10 && result == -1; i++) {
            result = frame();
        }
        // the play screen's tick returned 5: on to the next stage
        assertEquals(3, result);
        assertEquals(3, GameScreen2.stageIndex);
        // the next stage starts afresh
        load(3);
        for (int i = 0; i < 5; i++) {
            assertEquals(-1, frame());
        }
    }

    @Test
    public void beatingTheBossEndsTheGameAndStartsOverAtTheFirstStage() throws Exception {
        load(6);
        // the fight begins: the chasers go, the boss comes
        GameScreen.bossActive = true;
        Vector enemies = enemies();
        for (int i = 0; i < 5 && enemies.size() != 1; i++) {
            assertEquals(-1, frame());
        }
        assertEquals(1, enemies.size());
        Enemy boss = (Enemy) enemies.elementAt(0);
        assertEquals(4, boss.kind);
        // it appears where the level's type 4 spawn stands
        assertEquals(11 * 32 + 16, boss.posX);
        // it falls with the hero a point short of the next rank: no new rank covers the last scene
        int health = GameScreen.player.getStats().maxHealth;
        // One point short of the next rank, so an unchanged maxHealth shows that no rank was
        // gained during the last scene.
        Experience.points = Experience.nextLevel - 1;
        boss.getStats().setHealth(0);
        int result = -1;
        for (int i = 0; i < 100 && result == -1; i++) {
            result = frame();
            key(FIRE, 0);
            key(FIRE, 1);
        }
        assertEquals(650, DialogScript.getEventId());
        assertEquals(health, GameScreen.player.getStats().maxHealth);
        assertEquals(7, result);
        // After the last stage the stage index starts over at 0.
        assertEquals(0, GameScreen2.stageIndex);
    }
}
