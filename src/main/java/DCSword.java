// SKELETON: placeholder bodies, to be written
public final class DCSword extends javax.microedition.midlet.MIDlet {
    public void applyLanguage(int slot) {}
    protected void startApp() {}
    protected void pauseApp() {}
    protected void destroyApp(boolean unconditional) {}
}
