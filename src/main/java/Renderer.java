// SKELETON: placeholder bodies, to be written
public final class Renderer {
    public static int getWidth() { return 240; }
    public static int getHeight() { return 320; }
    public static int getSoftKeyHeight() { return 0; }
    public static String getString(int id) { return null; }
    public static int getKeyChar(int keyCode) { return keyCode; }
    public static int getKeyAction(int keyCode) { return -1; }
    public static Layer2 getLayer() { return null; }
    public static void setSoftKey(int command, int position) {}
    public static void clearSoftKeys() {}
    public static String getConfig(int id) { return null; }
    public static String getAppProperty(String name) { return null; }
    public static Panel getPanel() { return null; }
    public static DataReader loadRecord(String name) { return null; }
    public static void saveRecord(String name, DataReader data, int mode) {}
    public static String[][] getLanguages() { return new String[][] { { "English", "en" } }; }
    public static int getDefaultLanguage() { return 0; }
    public static void setLanguage(String code) {}
    public static int getVolume() { return 0; }
    public static void setVolume(int v) {}
    public static void playSound(int id, int loops) {}
    public static void stopSound() {}
    public static byte[] loadResource(int id) { return new byte[0]; }
    public static void loadStrings(int from, int to, int n) {}
    public static void flushResources() {}
}
