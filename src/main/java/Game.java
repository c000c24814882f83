import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The engine: the game canvas, its frame loop and the table of states that GameScreen2's callbacks run through.
 * States 0..15 are menus (TextWrapper, painted by drawFrame), the others are screens (painted by paintScreen);
 * GameScreen2.update answers events that the tables below turn into the next state.
 */
public final class Game extends Canvas implements Runnable {
    public static Game engine;
    public static boolean busy;
    public static boolean redraw;
    public static int state = -1;
    public static final Input input = new Input();
    public boolean exitRequested;

    /**
     * BOOT is above 15, so it gets no menu. Only frame's special case moves on from it.
     */
    private static final int BOOT = 65536;
    /**
     * A next state of STAY keeps the menu open, as the volume sliders need.
     */
    private static final int STAY = -1;
    /**
     * The target is 40 ms a frame, that is 25 frames per second.
     */
    private static final int FRAME_MS = 40;

    // Menu items of each menu state: {item index, string id, command, next state, 1 for a volume slider}
    private static final int[][][] MENUS = new int[16][][];
    // Per menu state: title string id, menu type, state on back (-1 none), state after a language menu choice
    private static final int[] TITLES = new int[16];
    private static final int[] TYPES = new int[16];
    private static final int[] BACK = new int[16];
    private static final int[] CHOSEN = new int[16];
    // Screen events: {state, event, next state}
    private static final int[][] EVENTS = {
        { 16, -2, 17 }, { 17, -2, 0 }, { 20, -2, 0 }, { 20, -3, 0 }, { 23, -2, 0 }, { 23, -3, 0 },
        { 24, 4, 10 }, { 24, 3, 34 }, { 24, 7, 0 }, { 24, -2, 0 }, { 33, 16, 0 }, { 34, 15, 24 } };

    static {
        for (int i = 0; i < 16; ++i) {
            BACK[i] = -1;
            TITLES[i] = -1;
        }
        MENUS[0] = new int[][] { { 0, 21, 0, 23, 0 }, { 1, 8, 2, 20, 0 }, { 2, 2, 7, 24, 0 }, { 5, 3, 13, 24, 0 },
            { 6, 8, 2, 20, 0 }, { 8, 4, -1, 4, 0 }, { 9, 5, -1, 14, 0 }, { 11, 6, -1, 33, 0 }, { 12, 7, -1, 32, 0 } };
        MENUS[4] = new int[][] { { 1, 10, 18, STAY, 1 }, { 4, 11, -1, 9, 0 } };
        MENUS[7] = new int[][] { { 0, 19, 23, 16, 0 }, { 1, 20, 24, 16, 0 } };
        // Menus with no items, such as the language lists, go to CHOSEN on any choice.
        MENUS[8] = new int[0][];
        MENUS[9] = new int[0][];
        MENUS[10] = new int[][] { { 0, 12, 3, 24, 0 }, { 1, 15, 8, 24, 0 }, { 2, 16, 9, 24, 0 }, { 3, 17, 10, 0, 0 },
            { 5, 10, 17, STAY, 1 } };
        MENUS[14] = new int[0][];
        TITLES[4] = 4;
        TITLES[7] = 18;
        TITLES[8] = 22;
        TITLES[9] = 11;
        TITLES[10] = 26;
        TITLES[14] = 5;
        TYPES[7] = 4;
        BACK[4] = 0;
        BACK[9] = 4;
        BACK[10] = 24;
        BACK[14] = 0;
        CHOSEN[8] = 7;
        CHOSEN[9] = 4;
    }

    private final DCSword midlet;
    private GameScreen2 screens;
    private TextWrapper menu;
    private boolean loading;
    private long lastFrame;

    /** Queued key and pointer events, handed to the screens on the engine thread. */
    public static final class Input {
        /**
         * Canvas callbacks add events on the UI thread and the engine thread drains them, so every
         * access is synchronized.
         */
        private final Vector events = new Vector();

        synchronized void add(int kind, int a, int b, int action) {
            events.addElement(new int[] { kind, a, b, action });
        }

        synchronized int[] next() {
            if (events.isEmpty()) {
                return null;
            }
            // Events come out in arrival order.
            int[] event = (int[]) events.elementAt(0);
            events.removeElementAt(0);
            return event;
        }

        /** Drops the queued input. */
        public synchronized void reset() {
            events.removeAllElements();
        }
    }

    Game(DCSword midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        engine = this;
    }

    void start(GameScreen2 screens) {
        this.screens = screens;
        new Thread(this).start();
    }

    /** Asks the platform to open a link; true when it took the request. */
    public static boolean openUrl(String url) {
        try {
            engine.midlet.platformRequest(url);
            return true;
        }
        catch (ConnectionNotFoundException ex) {
            return false;
        }
    }

    /** Restarts the frame clock, so time spent away is not played. */
    public void resume() {
        lastFrame = System.currentTimeMillis();
    }

    public void run() {
        changeState(BOOT);
        resume();
        while (!exitRequested) {
            long now = System.currentTimeMillis();
            int elapsed = (int) (now - lastFrame);
            lastFrame = now;
            frame(elapsed);
            if (busy) {
                // Loading or saving took this frame's time: do not count it as play
                resume();
                busy = false;
            }
            // Sleep for what is left of the 40 ms, never under 5 ms, so the UI thread can deliver
            // input and paint. A 12 ms frame sleeps 28.
            int rest = FRAME_MS - (int) (System.currentTimeMillis() - now);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            }
            catch (InterruptedException ex) {
                // An interrupt ends the loop, and the midlet exits.
                exitRequested = true;
            }
        }
        midlet.exit();
    }

    /** One frame: input, the current state's update, the move it asks for, and the picture. */
    void frame(int elapsed) {
        int[] event;
        while ((event = input.next()) != null) {
            // Kind 0 is a key and 1 a pointer. The last value is 0 press, 1 release, 2 repeat or 3
            // soft-key command.
            if (event[0] == 0) {
                if (menu != null) {
                    // The menu sees the key before the screens do.
                    menu.keyPressed(event[1], event[3]);
                }
                screens.handleKeyAction(state, event[1], event[3]);
                if (state == 8) {
                    // The language list switches the language under the highlight: its title follows
                    GameScreen2.setMenuTitle(menu, Renderer.getString(TITLES[8]), null, Graphics.TOP | Graphics.HCENTER);
                }
            }
            else {
                if (menu != null) {
                    menu.pointerPressed(event[1], event[2], event[3]);
                }
                screens.handlePointer(state, event[1], event[2], event[3]);
            }
        }
        // Screens update every frame, with or without a menu.
        int result = screens.update(state, elapsed);
        if (menu != null) {
            int[] chosen = menu.update(elapsed);
            if (chosen != null) {
                choose(chosen[0], chosen[1]);
            }
        }
        else if (state == BOOT && result == -2) {
            // After boot the first-run language list appears only when feature 35 is on. Otherwise
            // menu 7 follows.
            changeState(screens.isFeatureEnabled(35) ? 8 : 7);
        }
        else {
            for (int i = 0; i < EVENTS.length; ++i) {
                if (EVENTS[i][0] == state && EVENTS[i][1] == result) {
                    changeState(EVENTS[i][2]);
                    break;
                }
            }
        }
        // Screens repaint every frame. Menus repaint only when redraw is set.
        if (redraw || menu == null) {
            redraw = false;
            repaint();
            serviceRepaints();
        }
    }

    /** A menu item was chosen (item -1 is back). */
    private void choose(int item, int command) {
        int next = STAY;
        if (item < 0) {
            if (BACK[state] == -1) {
                return;
            }
            if (state == 10) {
                // Back from the pause menu is continue
                command = 3;
            }
            next = BACK[state];
        }
        else if (MENUS[state].length == 0) {
            next = CHOSEN[state];
        }
        else {
            for (int i = 0; i < MENUS[state].length; ++i) {
                // There is no break: the last item with that index wins, and an unlisted index
                // stays.
                if (MENUS[state][i][0] == item) {
                    next = MENUS[state][i][3];
                }
            }
        }
        // The command is handled before the state changes, even when staying or when the command
        // is -1.
        screens.handleCommand(command);
        if (next != STAY) {
            changeState(next);
        }
    }

    /** Leaves the current state for t: releases what t does not use, loads what it needs behind the loading screen. */
    void changeState(int t) {
        int old = state;
        // While loading is set, paint shows the loading screen for every step below.
        loading = true;
        if (old != t) {
            // Images are released only when the state really changes.
            screens.releaseImages(old);
        }
        int oldGroup = group(old);
        int newGroup = group(t);
        // Resources stay loaded between states of the same group: pause (10) and play (24) share
        // group 2.
        if (oldGroup != newGroup) {
            if (oldGroup != -1) {
                screens.releaseResources(oldGroup);
            }
            for (int step = 0, steps = screens.getGroupLoadSteps(newGroup); newGroup != -1 && step < steps; ++step) {
                screens.onResourceEvent(newGroup, step);
                showLoading();
            }
        }
        for (int step = 0, steps = GameScreen2.getLoadSteps(t); step < steps; ++step) {
            screens.onStateLoadStep(t, step);
            showLoading();
        }
        state = t;
        // Only states below 16 get a menu.
        menu = t < 16 ? buildMenu(t) : null;
        Renderer.clearSoftKeys();
        if (menu != null || t == 20 || t == 23) {
            Renderer.setSoftKey(0, 0);
        }
        if ((menu != null && BACK[t] != -1) || t == 20 || t == 23 || t == 33) {
            Renderer.setSoftKey(1, 1);
        }
        if (t == 34) {
            Renderer.setSoftKey(14, 0);
        }
        if (t == 24) {
            // Play starts with Pause; GameScreen changes it as its overlays open and close
            Renderer.setSoftKey(9, 0);
        }
        screens.onStateChange(old, t, menu);
        screens.skipNextUpdate();
        loading = false;
        redraw = true;
        // The time spent loading is not counted as play.
        resume();
    }

    /** The group of states that share loaded resources (GameScreen2.onResourceEvent / releaseResources), or -1. */
    private static int group(int t) {
        switch (t) {
            case 16:
            case 17:
                return 4;
            case 0:
            case 4:
            case 9:
            case 14:
            case 20:
            case 33:
                return 0;
            case 10:
            case 24:
                return 2;
            case 23:
                return 3;
            default:
                return -1;
        }
    }

    private TextWrapper buildMenu(int t) {
        int[][] items = MENUS[t];
        TextWrapper m = new TextWrapper();
        m.setFonts(GameScreen2.textRenderer, GameScreen2.smallFont, GameScreen2.buttonFont, GameScreen2.smallFont);
        int rows = 0;
        for (int i = 0; i < items.length; ++i) {
            // Rows run up to the highest item index: menu 0 ends at index 12, so it has 13 rows.
            rows = Math.max(rows, items[i][0] + 1);
        }
        screens.setMenuLayout(t, m, 1, rows, 3);
        screens.applyMenuItem(t, m, 1);
        if (TITLES[t] != -1) {
            GameScreen2.setMenuTitle(m, Renderer.getString(TITLES[t]), null, Graphics.TOP | Graphics.HCENTER);
        }
        for (int i = 0; i < items.length; ++i) {
            int[] item = items[i];
            int text = item[1];
            if (t == 0 && item[0] == 2 && GameScreen2.stageIndex > 0) {
                // Play goes on from the saved stage
                text = 12;
            }
            String label = screens.getLabel(t, text, item[0]);
            // An item without a label is left out, but its row still counts.
            if (label == null) {
                continue;
            }
            if (item[4] == 1) {
                screens.addMenuSlider(t, m, item[0], label, null, null, 0, 5, item[2]);
            }
            else {
                screens.addMenuText(t, m, item[0], 0, label, null, null, item[2]);
            }
        }
        GameScreen2.setMenuType(m, TYPES[t]);
        screens.applyMenuItem(t, m, 2);
        screens.layoutMenu(m);
        return m;
    }

    private void showLoading() {
        repaint();
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        Renderer.getPainter().setGraphics(g);
        if (screens == null) {
            return;
        }
        if (loading) {
            screens.paintLoading(g);
            return;
        }
        if (menu != null) {
            // drawFrame paints no background behind the first-run language list
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            screens.drawFrame(state, g, menu);
        }
        else {
            screens.paintScreen(state, g);
        }
        paintSoftKeys(g);
    }

    /** The soft-key bar: the label of each soft key's command at the bottom corners. */
    private void paintSoftKeys(Graphics g) {
        int left = Renderer.getSoftKey(0);
        int right = Renderer.getSoftKey(1);
        if (left == -1 && right == -1) {
            return;
        }
        int height = Renderer.getSoftKeyHeight();
        int y = getHeight() - height;
        // The clip is reset, so the bar is drawn across the full width whatever clip the screen
        // left.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0x202020);
        g.fillRect(0, y, getWidth(), height);
        g.setColor(0xffffff);
        g.setFont(Renderer.softKeyFont);
        if (left != -1) {
            g.drawString(Renderer.getString(left), 2, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        if (right != -1) {
            g.drawString(Renderer.getString(right), getWidth() - 2, y + 1, Graphics.TOP | Graphics.RIGHT);
        }
    }

    protected void keyPressed(int keyCode) {
        // -6 goes to the left soft-key slot and -7 to the right. A slot with no command drops the
        // key.
        int position = keyCode == -6 ? 0 : keyCode == -7 ? 1 : -1;
        if (position != -1) {
            int command = Renderer.getSoftKey(position);
            if (command != -1) {
                // The soft key's command goes in place of the key code, marked with action 3.
                input.add(0, command, 0, 3);
            }
            return;
        }
        input.add(0, keyCode, 0, 0);
    }

    /** Fire counts on its press alone: its release or repeat would close what the press has just opened. */
    protected void keyReleased(int keyCode) {
        // Soft keys never send releases or repeats.
        if (keyCode != -6 && keyCode != -7 && Renderer.getKeyChar(keyCode) != 53) {
            input.add(0, keyCode, 0, 1);
        }
    }

    protected void keyRepeated(int keyCode) {
        if (keyCode != -6 && keyCode != -7 && Renderer.getKeyChar(keyCode) != 53) {
            input.add(0, keyCode, 0, 2);
        }
    }

    protected void pointerPressed(int x, int y) {
        input.add(1, x, y, 0);
    }

    protected void pointerReleased(int x, int y) {
        input.add(1, x, y, 1);
    }

    protected void pointerDragged(int x, int y) {
        input.add(1, x, y, 2);
    }

    protected void hideNotify() {
        if (screens != null) {
            // Leaving the screen pauses the game. Coming back unpauses it in showNotify.
            screens.setPaused(true);
        }
    }

    protected void showNotify() {
        if (screens != null) {
            screens.armReset();
            screens.setPaused(false);
        }
    }
}
