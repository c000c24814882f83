/*
 * Drives the whole game through Emulator stops and restarts to check what the two records keep.
 * Volume and language survive a restart. The default licence mode saves no game progress, while a
 * copy set to mode 0 saves a cleared stage and resumes at it. A short game record is dropped for a
 * fresh start. clearFirstStage is the shared path from the title to stage index 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The two records (settings, gamedata) through restarts of the MIDlet, a broken record, and the demo mode. */
public class SavedGameTest {
    /** From the title: play, skip the opening scenes, and the stage is cleared (as its exit does it). */
    private static void clearFirstStage(int playRow) throws InterruptedException {
        GameTest.chooseTitleItem(playRow);
        assertTrue(Emulator.waitFor(24));
        for (int i = 0; i < 10 && Game.state == 24; ++i) {
            // Each pass sends command 14, raises levelComplete and sleeps so the game thread can
            // act, for up to ten tries while the state stays 24.
            Emulator.command(14);
            GameScreen.levelComplete = true;
            Thread.sleep(200);
        }
        assertTrue(Emulator.waitFor(34));
        // The flag is static, so it is reset by hand or it would carry into the next test.
        GameScreen.levelComplete = false;
        assertEquals(1, GameScreen2.stageIndex);
    }

    @Test
    public void volumeAndLanguageOutliveARestart() throws Exception {
        GameTest.toTitle(true);
        GameTest.chooseTitleItem(3);
        assertTrue(Emulator.waitFor(4));
        Emulator.press(GameTest.RIGHT);
        // Settings changed after the stop must not win: the restart reloads the saved record, so
        // volume reads the 4 set on the menu rather than 3, and the string is the saved
        // language's, not English.
        Emulator.stopGame();
        Renderer.setVolume(3);
        Renderer.setLanguage("en");
        Emulator.restartGame();
        assertTrue(Emulator.waitFor(7));
        assertEquals(4, Renderer.getVolume());
        assertEquals("Spielen", Renderer.getString(2));
    }

    @Test
    public void theDemoSavesNoProgress() throws Exception {
        GameTest.toTitle(false);
        clearFirstStage(1);
        // Panel keeps its default mode 4 here, so clearing the stage leaves no gamedata record.
        assertNull(Renderer.loadRecord("gamedata"));
    }

    @Test
    public void aPaidCopySavesAClearedStageAndContinuesItAfterARestart() throws Exception {
        Emulator.startGame();
        ((Panel) Renderer.getPanel()).setMode(0);
        assertTrue(Emulator.waitFor(8));
        Emulator.press(GameTest.FIRE);
        GameTest.soundAndSplashes();
        clearFirstStage(0);
        assertNotNull(Renderer.loadRecord("gamedata"));
        Emulator.stopGame();
        // Zeroed before the restart so that the 1 read afterwards can only come from the loaded
        // record.
        GameScreen2.stageIndex = 0;
        Emulator.restartGame();
        ((Panel) Renderer.getPanel()).setMode(0);
        GameTest.soundAndSplashes();
        assertEquals(1, GameScreen2.stageIndex);
        GameTest.chooseTitleItem(0);
        assertTrue(Emulator.waitFor(24));
        // Continuing starts at levelIds[1], the stage the record kept.
        assertEquals(GameData.levelIds[1], GameScreen.levelId);
    }

    @Test
    public void aShortGameRecordStartsANewGame() throws Exception {
        Emulator.startGame();
        Emulator.stopGame();
        DataReader broken = DataReader.create();
        // One byte and one int make a record too short to load, so the load must fail.
        broken.writeByte(0);
        broken.writeInt(3);
        Renderer.saveRecord("gamedata", broken, 0);
        GameScreen2.stageIndex = 5;
        Emulator.restartGame();
        assertTrue(Emulator.waitFor(8));
        // The failed load leaves the stage at 0 instead of the 5 set before, and the broken record
        // is gone.
        assertEquals(0, GameScreen2.stageIndex);
        assertNull(Renderer.loadRecord("gamedata"));
    }
}
