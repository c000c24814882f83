import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet started as a player starts it: first-run questions, splashes, the title menu and its screens. */
public class GameTest {
    /**
     * Keypad codes of 5, 2, 8 and 6. BACK is a command id.
     */
    static final int FIRE = 53, UP = 50, DOWN = 56, RIGHT = 54, BACK = 1;

    /** From a first start (empty record store) to the title menu, answering the language and sound questions. */
    static void toTitle(boolean german) throws Exception {
        Emulator.startGame();
        // State 8 is the language question, which only a first start with an empty record store
        // asks.
        assertTrue(Emulator.waitFor(8));
        if (german) {
            // DOWN moves the highlight from the first language to German.
            Emulator.press(DOWN);
            // the list's title follows the language under the highlight
            assertEquals(Renderer.getString(22), field(field(Game.engine, "menu"), "title"));
        }
        Emulator.press(FIRE);
        soundAndSplashes();
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, not its superclasses.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Yes to sound, then both splash screens skipped with 5, to the title. */
    static void soundAndSplashes() throws InterruptedException {
        // States 7, 16, 17 and 0 are the sound question, the two splashes and the title, in the
        // order the game shows them.
        assertTrue(Emulator.waitFor(7));
        Emulator.press(FIRE);
        assertTrue(Emulator.waitFor(16));
        Emulator.press(FIRE);
        assertTrue(Emulator.waitFor(17));
        Emulator.press(FIRE);
        assertTrue(Emulator.waitFor(0));
    }

    /** Chooses the title item that is n rows below the first. */
    static void chooseTitleItem(int n) throws InterruptedException {
        for (int i = 0; i < n; ++i) {
            Emulator.press(DOWN);
        }
        Emulator.press(FIRE);
    }

    @Test
    public void firstStartAsksLanguageAndSoundThenReachesTheTitle() throws Exception {
        toTitle(true);
        assertEquals("Spielen", Renderer.getString(2));
        DataReader settings = Renderer.loadRecord("settings");
        assertNotNull(settings);
        // The settings record starts with 1 after German, the second row, was chosen.
        assertEquals(1, settings.readByte());
    }

    @Test
    public void theJournalChosenWithFireStaysOpenWhileFireIsHeldAndReleased() throws Exception {
        toTitle(false);
        chooseTitleItem(1);
        assertTrue(Emulator.waitFor(24));
        GameScreen scene = (GameScreen) field(field(Game.engine, "screens"), "scene");
        // Up to 40 presses read the opening scene through.
        for (int i = 0; i < 40 && scene.isOverlayActive(); ++i) {
            Emulator.press(FIRE);
        }
        // Pause, down to the journal, chosen with 5 held: repeats, then the release
        Emulator.command(9);
        assertTrue(Emulator.waitFor(10));
        Emulator.press(DOWN);
        Emulator.press(DOWN);
        // Calls the canvas key methods directly, without press's release and sleep, to hold 5
        // down. The repeats and the release that follow must not close the journal the press
        // opened.
        Game.engine.keyPressed(FIRE);
        assertTrue(Emulator.waitFor(24));
        Game.engine.keyRepeated(FIRE);
        Game.engine.keyRepeated(FIRE);
        Game.engine.keyReleased(FIRE);
        // Gives the engine thread time to handle the queued repeats and the release.
        Thread.sleep(300);
        assertTrue(scene.isOverlayActive());
        Emulator.press(FIRE);
        assertFalse(scene.isOverlayActive());
    }

    @Test
    public void titleMenuLeadsToItsScreensAndBackThenExits() throws Exception {
        toTitle(false);
        // Rows 3 to 6 lead to options (4), achievements (14), records (33) and exit (32).
        chooseTitleItem(3);
        assertTrue("options", Emulator.waitFor(4));
        Emulator.press(RIGHT);
        assertEquals(4, Renderer.getVolume());
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        assertTrue("language", Emulator.waitFor(9));
        // BACK leaves one screen at a time: language to options, then options to the title.
        Emulator.command(BACK);
        assertTrue(Emulator.waitFor(4));
        Emulator.command(BACK);
        assertTrue(Emulator.waitFor(0));
        chooseTitleItem(4);
        assertTrue("achievements", Emulator.waitFor(14));
        Emulator.command(BACK);
        assertTrue(Emulator.waitFor(0));
        chooseTitleItem(5);
        assertTrue("records", Emulator.waitFor(33));
        Emulator.command(BACK);
        assertTrue(Emulator.waitFor(0));
        Game engine = Game.engine;
        chooseTitleItem(6);
        assertTrue(Emulator.waitFor(32));
        assertTrue(engine.exitRequested);
        // After exit the engine never returns to the title, so this wait runs its full 10 s.
        assertFalse(Emulator.waitFor(0));
    }
}
