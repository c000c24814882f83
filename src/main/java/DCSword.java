import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: builds the toolkit, the engine canvas, the fonts and the screens, then runs the engine. */
public final class DCSword extends MIDlet {
    private static final int PROGRESS_BAR = 196698;
    private static final int HINT_IMAGE = 196699;
    private static final int SOFT_KEY_LEFT = 131078;
    private static final int SOFT_KEY_RIGHT = 131079;

    private Game game;

    protected void startApp() {
        if (game != null) {
            return;
        }
        game = new Game(this);
        Renderer.init(this, game);
        try {
            BitmapFont text = new BitmapFont(null, null,
                    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xffffff, 0x000000);
            BitmapFont button = new BitmapFont(null, null,
                    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xffffff, 0x000000);
            BitmapFont small = new BitmapFont(null, null,
                    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xffffff, 0x000000);
            TextWrapper.softKeySprites = new Sprite[] { new Sprite(SOFT_KEY_LEFT), new Sprite(SOFT_KEY_RIGHT) };
            GameScreen2 screens = new GameScreen2(this, text, button, small);
            Sprite progressBar = new Sprite(PROGRESS_BAR);
            progressBar.setFrame(0, -1, true);
            GameScreen2.setProgressBar(progressBar);
            GameScreen2.setHintImage(new Sprite(FrameFactory.load(HINT_IMAGE), false));
            Display.getDisplay(this).setCurrent(game);
            game.start(screens);
        }
        catch (IOException ex) {
            // System fonts read no data: nothing to fail
        }
    }

    /** Switches the strings to the language in this slot of Renderer.getLanguages(). */
    public void applyLanguage(int slot) {
        Renderer.setLanguage(Renderer.getLanguages()[slot][1]);
    }

    /** Called by the engine when the player leaves the game. */
    void exit() {
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.exitRequested = true;
        }
    }
}
