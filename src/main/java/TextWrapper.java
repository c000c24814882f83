import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// SKELETON: placeholder bodies, to be written
public final class TextWrapper {
    public static Sprite[] softKeySprites = new Sprite[2];
    public static String[] wrap(String text, BitmapFont font, int width) { return new String[] { text }; }
    public static void drawBox(Graphics g, int x, int y, int w, int h) {}
    public void setLayout(int columns, int rows, int style) {}
    public void setType(int type) {}
    public int getType() { return 0; }
    public void setFonts(BitmapFont title, BitmapFont item, BitmapFont selected, BitmapFont disabled) {}
    public void setItem(int index, int kind, String text, Image[] images, int command) {}
    public void setSpriteItem(int index, int kind, String text, Sprite sprite, int command) {}
    public void setSlider(int index, String text, Sprite sprite, int min, int max, int command) {}
    public void setImageSlider(int index, String text, Image[] images, int min, int max, int command) {}
    public void setChoice(int index, String text, Sprite sprite, String[] choices, Sprite sprite2, int command) {}
    public void setImageChoice(int index, String text, Image[] images, String[] choices, Image[] images2, int command) {}
    public void setTitle(String text, Sprite sprite, int anchor) {}
    public void setTitleImage(String text, Image image, int anchor) {}
    public void setAnimation(int index, int[] times) {}
    public void setItemFont(int index, BitmapFont font) {}
    public void setPage(int index, TextWrapper page) {}
    public void addRow(int index, int[] commands, int[] anchors, String[] texts) {}
    public void setPosition(int x, int y) {}
    public void setSize(int w, int h) {}
    public void setBounds(int x, int y, int w, int h) {}
    public int preferredWidth(int max) { return max; }
    public int preferredHeight(int w, int max) { return max; }
    public void layout() {}
    public int getWidth() { return 0; }
    public int getHeight() { return 0; }
    public void select(int index) {}
    public int getSelected() { return 0; }
    public void setValue(int index, int value) {}
    public int getValue(int index) { return 0; }
    public int[] update(int elapsed) { return null; }
    public void activate() {}
    public void dispose() {}
    public void keyPressed(int keyCode, int action) {}
    public void pointerPressed(int x, int y, int action) {}
    public void paint(Graphics g) {}
    public void paintAt(Graphics g, int x, int y) {}
}
