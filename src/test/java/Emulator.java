import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.microemu.app.Headless;

/**
 * Boots MicroEmulator's headless device once per test JVM (each test class has a JVM of its own), so lcdui
 * images, fonts and RMS work in tests; startGame also starts the MIDlet on it as a player would, with its record
 * store in files under a home folder of this JVM's own, so that records outlive a restart of the MIDlet.
 */
final class Emulator {
    private static boolean booted;

    static {
        try {
            // Runs on class load, before boot, so MicroEmulator finds this JVM's own home and
            // keeps its .microemulator records there.
            File home = Files.createTempDirectory("dcsword").toFile();
            home.deleteOnExit();
            System.setProperty("user.home", home.getPath());
        }
        catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Synchronized with the flag, so Headless.main boots the device only once even if test threads
     * race.
     */
    static synchronized void boot() {
        if (!booted) {
            Headless.main(new String[0]);
            booted = true;
        }
    }

    /** The screens with the fonts and soft-key sprites DCSword gives them, on a bare full-screen canvas, no engine. */
    static GameScreen2 screens() throws IOException {
        boot();
        Canvas canvas = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        canvas.setFullScreenMode(true);
        Renderer.init(null, canvas);
        BitmapFont font = new BitmapFont(null, null, Font.getDefaultFont(), 0xffffff, 0);
        TextWrapper.softKeySprites = new Sprite[] { new Sprite(131078), new Sprite(131079) };
        return new GameScreen2(null, font, font, font);
    }

    /** Starts DCSword for the first time: an empty record store, and no stage reached as in a new VM. */
    static void startGame() throws InterruptedException {
        // Removing the folder empties the record store, as on a phone that has never run the game.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        GameScreen2.stageIndex = 0;
        restartGame();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a plain or missing file. Children go first because File.delete
        // fails on a folder that is not empty.
        for (int i = 0; children != null && i < children.length; ++i) {
            delete(children[i]);
        }
        file.delete();
    }

    /** Starts DCSword in this JVM with the records it left, and waits until its engine runs (statics as in a new VM). */
    static void restartGame() throws InterruptedException {
        boot();
        // A running engine is stopped first so two MIDlets never share the input queue.
        if (Game.engine != null) {
            stopGame();
        }
        // Cleared so the wait below sees only the new engine, and so waitFor never matches a stale
        // state.
        Game.engine = null;
        Game.state = -1;
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "DCSword" });
        // Up to 5 s (100 × 50 ms). If the engine never starts this returns anyway, and the
        // caller's waitFor then fails.
        for (int i = 0; i < 100 && Game.engine == null; ++i) {
            Thread.sleep(50);
        }
    }

    /** Ends the MIDlet as the phone would (destroyApp) and waits for its engine to stop. */
    static void stopGame() throws InterruptedException {
        Game.engine.exitRequested = true;
        // A fixed 300 ms wait: nothing checks that the engine has actually stopped.
        Thread.sleep(300);
    }

    /** Waits until the engine is in state t; false after ten seconds. */
    static boolean waitFor(int t) throws InterruptedException {
        // 200 × 50 ms = 10 s.
        for (int i = 0; i < 200 && Game.state != t; ++i) {
            Thread.sleep(50);
        }
        return Game.state == t;
    }

    /** Presses and releases a key as the canvas would queue it. */
    static void press(int keyCode) throws InterruptedException {
        Game.input.add(0, keyCode, 0, 0);
        Game.input.add(0, keyCode, 0, 1);
        // The sleep gives the engine thread time to take both events before the next key.
        Thread.sleep(150);
    }

    /** A soft-key command. */
    static void command(int command) throws InterruptedException {
        Game.input.add(0, command, 0, 3);
        Thread.sleep(150);
    }
}
