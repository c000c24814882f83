import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** Dialog scenes as the play screen drives them: read, scrolled, skipped, and kept in the journal. */
public class DialogTest {
    /**
     * 53, 50, 56 and 54 are the keypad codes of 5, 2, 8 and 6. SKIP and BACK are command ids, sent
     * with action 3 as soft-key commands. Action 0 is a press and 1 a release.
     */
    private static final int FIRE = 53, UP = 50, DOWN = 56, RIGHT = 54, SKIP = 14, BACK = 1;
    private static GameScreen2 screens;
    private static GameScreen scene;

    @BeforeClass
    public static void boot() throws Exception {
        screens = Emulator.screens();
        GameScreen2.stageIndex = 0;
        // Runs every load step, 0 through 111, as the engine does. Only then are the stage and its
        // opening scene set up.
        for (int step = 0; step <= 111; step++) {
            screens.onResourceEvent(2, step);
        }
        Field sceneField = GameScreen2.class.getDeclaredField("scene");
        sceneField.setAccessible(true);
        scene = (GameScreen) sceneField.get(screens);
        // 24 is the play state, and every update is a 50 ms tick.
        screens.update(24, 50);
    }

    private static int field(String name) throws Exception {
        Field field = DialogScript.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(null);
    }

    private static void key(int key, int action) {
        screens.handleKeyAction(24, key, action);
        screens.update(24, 50);
    }

    /** Presses 5 until the scene ends; the number of presses. */
    private static int readToEnd() {
        int presses = 0;
        // Capped at 50 presses, so a scene that never ends fails the caller's assertion instead of
        // hanging.
        for (screens.update(24, 50); scene.isOverlayActive() && presses < 50; screens.update(24, 50)) {
            key(FIRE, 0);
            ++presses;
        }
        return presses;
    }

    @Test
    public void aSceneIsScrolledReadToItsEndAndKeptInTheJournal() throws Exception {
        // Stage 0 opens with scene 12: two lines, each longer than the box's three rows
        assertTrue(scene.isOverlayActive());
        assertEquals(12, DialogScript.getEventId());
        key(DOWN, 0);
        assertEquals(1, field("scrollOffset"));
        key(UP, 0);
        assertEquals(0, field("scrollOffset"));
        key(FIRE, 0);
        assertEquals("5 shows the next rows first", 0, field("pageIndex"));
        key(UP, 0);
        // A tap 2 pixels inside the box's top-left corner.
        screens.handlePointer(24, field("leftX") + 2, field("topY") + 2, 0);
        assertEquals("so does a tap on the box", 0, field("pageIndex"));
        assertEquals(1, field("scrollOffset"));
        assertTrue(readToEnd() > 1);
        // Greater than 0, not just found: the log holds earlier text before this line.
        assertTrue(DialogScript.getLogText().indexOf("Story line 116.") > 0);
        // The pause menu's journal item opens the journal over play; back closes it
        assertFalse(scene.isOverlayActive());
        screens.handleCommand(9);
        assertTrue(scene.isOverlayActive());
        Field journal = GameScreen.class.getDeclaredField("infoText");
        journal.setAccessible(true);
        assertTrue(((String) journal.get(null)).indexOf("Story line 115.") > 0);
        key(BACK, 3);
        assertFalse(scene.isOverlayActive());
    }

    @Test
    public void aTriggerStartsItsSceneWhichSkipGoesThrough() throws Exception {
        // Both tests share the static screens and JUnit does not fix their order, so the opening
        // scene may still be up.
        if (DialogScript.getEventId() == 12) {
            readToEnd();
        }
        // The hero walks right from the start into trigger 6
        key(RIGHT, 0);
        for (int i = 0; i < 40 && DialogScript.getEventId() != 6; ++i) {
            screens.update(24, 50);
        }
        // The camera as it stood on the tick before the trigger fires.
        int x = GameScreen.scrollX, y = GameScreen.scrollY;
        key(RIGHT, 1);
        assertEquals(6, DialogScript.getEventId());
        screens.update(24, 50);
        assertTrue(scene.isOverlayActive());
        // The camera moves a step a tick from where it was to centre the point between the hero and the trigger
        assertTrue(Math.abs(GameScreen.scrollX - x) <= 1 && Math.abs(GameScreen.scrollY - y) <= 1);
        assertTrue(GameScreen.scrollX != x || GameScreen.scrollY != y);
        // 100 ticks at a step a tick lets the camera settle.
        for (int i = 0; i < 100; ++i) {
            screens.update(24, 50);
        }
        // For example, with a 320-pixel-high screen, focusY 200 and textAreaHeight 80, scrollY =
        // 160 - 200 - 40 = -80. The point is centred on the screen and then raised by half the
        // text area.
        assertEquals(Renderer.getWidth() / 2 - field("focusX"), GameScreen.scrollX);
        assertEquals(Renderer.getHeight() / 2 - field("focusY") - (field("textAreaHeight") >> 1), GameScreen.scrollY);
        key(SKIP, 3);
        // After the skip the scene is over, so no press is needed.
        assertEquals(0, readToEnd());
        assertTrue("the scene's end opens the help", GameScreen.helpOpen);
    }
}
