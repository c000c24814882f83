import org.microemu.app.Headless;

/** Boots MicroEmulator's headless device once per test run, so lcdui images, fonts and RMS work in tests. */
final class Emulator {
    private static boolean booted;

    static synchronized void boot() {
        if (!booted) {
            Headless.main(new String[0]);
            booted = true;
        }
    }
}
