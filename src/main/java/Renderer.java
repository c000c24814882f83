import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The static toolkit the screens share: screen size, soft keys, key mapping, the painter, strings in the chosen
 * language, config, records, sound state and data resources.
 */
public final class Renderer {
    private static MIDlet midlet;
    private static Canvas canvas;
    private static final Painter painter = new Painter();
    static final Font softKeyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static final int[] softKeys = { -1, -1 };
    /**
     * Empty until init replaces it with the table read from /config.txt.
     */
    static Hashtable config = new Hashtable();
    private static final Hashtable strings = new Hashtable();
    private static final Hashtable resources = new Hashtable();
    private static String[][] languages;
    private static String language;
    private static Panel panel;
    private static int volume = 3;
    /**
     * A value of -1 means no sound is playing.
     */
    private static int sound = -1;
    private static int soundLoops;

    /** Binds the toolkit to the MIDlet and its canvas, and reads the config, the languages and the strings. */
    static void init(MIDlet owner, Canvas screen) {
        midlet = owner;
        canvas = screen;
        config = readTable("/config.txt");
        Hashtable names = readTable("/languages.txt");
        // Ids in languages.txt must run 0, 1, 2 and so on without gaps, and each text needs a
        // space. For example, "xx Name" is stored as {"Name", "xx"}.
        languages = new String[names.size()][];
        for (int i = 0; i < languages.length; ++i) {
            String entry = (String) names.get(new Integer(i));
            int space = entry.indexOf(' ');
            languages[i] = new String[] { entry.substring(space + 1), entry.substring(0, space) };
        }
        // Config id 7 holds the starting language code. Without it the first listed language is
        // used, so at least one must be listed.
        String start = getConfig(7);
        setLanguage(start != null ? start : languages[0][1]);
    }

    public static int getWidth() {
        return canvas.getWidth();
    }

    public static int getHeight() {
        return canvas.getHeight();
    }

    /** Height of the soft-key bar drawn at the bottom of the screen. */
    public static int getSoftKeyHeight() {
        return softKeyFont.getHeight() + 2;
    }

    /** The string with this id in the current language, or null when there is none. */
    public static String getString(int id) {
        return (String) strings.get(new Integer(id));
    }

    /** Digits, '*' and '#' as their characters; arrows as '2', '4', '6', '8' and fire as '5'. */
    public static int getKeyChar(int keyCode) {
        // MIDP key codes for digits, '*' and '#' equal their character codes, so these pass
        // through unchanged.
        if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == Canvas.KEY_STAR
                || keyCode == Canvas.KEY_POUND) {
            return keyCode;
        }
        int action;
        try {
            action = canvas.getGameAction(keyCode);
        }
        catch (IllegalArgumentException ex) {
            return keyCode;
        }
        switch (action) {
            case Canvas.UP:
                return Canvas.KEY_NUM2;
            case Canvas.LEFT:
                return Canvas.KEY_NUM4;
            case Canvas.RIGHT:
                return Canvas.KEY_NUM6;
            case Canvas.DOWN:
                return Canvas.KEY_NUM8;
            case Canvas.FIRE:
                return Canvas.KEY_NUM5;
            default:
                return keyCode;
        }
    }

    /** The soft key (0 left, 1 right) that carries this command, or -1. */
    public static int getKeyAction(int command) {
        for (int i = 0; i < softKeys.length; ++i) {
            if (softKeys[i] == command) {
                return i;
            }
        }
        return -1;
    }

    /** The command on a soft key (0 left, 1 right), or -1. */
    static int getSoftKey(int position) {
        return softKeys[position];
    }

    public static Painter getPainter() {
        return painter;
    }

    /** Shows a command on the left (0) or right (1) soft key; its label is the string of the same id. */
    public static void setSoftKey(int command, int position) {
        // Position must be 0 or 1; any other index throws.
        softKeys[position] = command;
    }

    public static void clearSoftKeys() {
        softKeys[0] = -1;
        softKeys[1] = -1;
    }

    public static String getConfig(int id) {
        return (String) config.get(new Integer(id));
    }

    public static String getAppProperty(String name) {
        return midlet.getAppProperty(name);
    }

    /** The licence manager. */
    public static Panel getPanel() {
        // One Panel is made on first use and shared after that.
        if (panel == null) {
            panel = new Panel();
        }
        return panel;
    }

    /** The record of this name, or null when it was never saved. */
    public static DataReader loadRecord(String name) {
        try {
            // A missing store throws a RecordStoreException and reads as null, as does a store
            // with no record 1.
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return new DataReader(store.getRecord(1));
            }
            finally {
                store.closeRecordStore();
            }
        }
        catch (RecordStoreException ex) {
            return null;
        }
    }

    /** Saves a record; null data deletes it. The mode is not needed by record stores. */
    public static void saveRecord(String name, DataReader data, int mode) {
        try {
            if (data == null) {
                // Deleting a store that does not exist throws into the catch below, so nothing
                // happens.
                RecordStore.deleteRecordStore(name);
                return;
            }
            byte[] bytes = data.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // The first save adds record 1 and later saves overwrite it, so the store holds a
                // single record.
                if (store.getNumRecords() == 0) {
                    store.addRecord(bytes, 0, bytes.length);
                }
                else {
                    store.setRecord(1, bytes, 0, bytes.length);
                }
            }
            finally {
                store.closeRecordStore();
            }
        }
        catch (RecordStoreException ex) {
            // Nothing saved: the game goes on from memory
        }
    }

    /** Each language as {name, code}. */
    public static String[][] getLanguages() {
        return languages;
    }

    /** The index of the language in use. */
    public static int getDefaultLanguage() {
        for (int i = 0; i < languages.length; ++i) {
            if (languages[i][1].equals(language)) {
                return i;
            }
        }
        // An unknown language code falls back to index 0.
        return 0;
    }

    public static void setLanguage(String code) {
        language = code;
        strings.clear();
        // This reloads every non-negative id. Without a strings file the table stays empty and
        // getString returns null.
        loadStrings(0, Integer.MAX_VALUE, 0);
    }

    public static int getVolume() {
        return volume;
    }

    /** Volume 0 (off) to 5. */
    public static void setVolume(int v) {
        volume = v;
        if (volume == 0) {
            // Volume 0 also clears the sound state, and playSound records nothing until the volume
            // is raised.
            stopSound();
        }
    }

    /** Sounds are missing art: the state is kept and nothing is heard. */
    public static void playSound(int id, int loops) {
        if (volume > 0) {
            sound = id;
            soundLoops = loops;
        }
    }

    public static void stopSound() {
        sound = -1;
        soundLoops = 0;
    }

    /** The bytes of data resource id (file /id.bin). */
    public static byte[] loadResource(int id) {
        Integer key = new Integer(id);
        byte[] data = (byte[]) resources.get(key);
        // Results are cached per id, including empty arrays for missing files, so no file is
        // looked up again until flushResources.
        if (data == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = Renderer.class.getResourceAsStream("/" + id + ".bin");
            try {
                for (int b; in != null && (b = in.read()) != -1;) {
                    out.write(b);
                }
                if (in != null) {
                    in.close();
                }
            }
            catch (IOException ex) {
                // An unreadable resource reads as far as it goes; a missing one as empty
            }
            // Whatever was read before a failure is kept and cached.
            data = out.toByteArray();
            resources.put(key, data);
        }
        return data;
    }

    /** Reads the strings with ids from..to of the current language into the table. */
    public static void loadStrings(int from, int to, int n) {
        // The whole file is read again on every call and filtered by id.
        Hashtable table = readTable("/strings." + language);
        for (Enumeration ids = table.keys(); ids.hasMoreElements();) {
            Integer id = (Integer) ids.nextElement();
            if (id.intValue() >= from && id.intValue() <= to) {
                strings.put(id, table.get(id));
            }
        }
    }

    /** Drops the cached data resources. */
    public static void flushResources() {
        resources.clear();
    }

    /** Reads a file of lines "id text" into a table of Integer to String; '#' starts a comment line. */
    private static Hashtable readTable(String name) {
        Hashtable table = new Hashtable();
        try {
            String[] lines = Loader.lines(name);
            for (int i = 0; i < lines.length; ++i) {
                String text = lines[i].trim();
                int space = text.indexOf(' ');
                // Lines without text after the id are skipped. A later line with the same id
                // replaces the earlier one, and a non-numeric id throws NumberFormatException out
                // of here.
                if (space > 0 && text.charAt(0) != '#') {
                    table.put(Integer.valueOf(text.substring(0, space)), text.substring(space + 1).trim());
                }
            }
        }
        catch (IOException ex) {
            // A missing file reads as empty
        }
        return table;
    }
}
