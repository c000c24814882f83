/*
 * Runs the screens of a game shell that is driven by integer state ids. For each state it advances
 * animations, paints, routes key and pointer input, picks music, loads and frees resources in
 * numbered steps, and builds menu contents. The host calls update each frame with the state and
 * the elapsed milliseconds, and acts on the returned code. onStateChange records the new state,
 * and the load and release callbacks bracket each state's resources. Game progress lives in static
 * fields shared with GameData, StageData, GameScreen and Progress. It is read from the "gamedata"
 * record in the constructor and written back by saveGameData, in the same field order. The link
 * carousel keeps its state in static AdCarousel fields, which onStateLoadStep fills and
 * updateCarousel clears.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance serves every state, so per-screen data lives in fields that stay set across
 * transitions. Sprites that several screens draw are static, so setters and lazy loaders can fill
 * them before any instance needs them.
 */
public final class GameScreen2 {
    // Hidden key sequence 7-4-2-3-6-9 on the title screen
    private static final int[] keySequence = {55, 52, 50, 51, 54, 57};

    /**
     * The menu handed over by the latest onStateChange. handleKeyAction and handleCommand read its
     * highlighted item and slider values.
     */
    private TextWrapper menu;
    /**
     * Handles everything for play state 24: ticking, rendering, input, stage loading steps and
     * cleanup.
     */
    private GameScreen scene;
    /**
     * Splash animation for state 16. It is created at step 0 of resource group 4 and released when
     * group 0 or 4 is released.
     */
    private Sprite background;
    /**
     * Title animation drawn behind menu state 0. It stays null until resource group 0 loads it or
     * setTitleImage sets it, so update checks it before advancing.
     */
    private static Sprite titleImage;
    /**
     * Backdrop drawn by drawHintBackground. It must be loaded before any carousel, panel or
     * general menu screen is painted, which is why several load steps call ensureHintImage.
     */
    private static Sprite hintImage;
    /**
     * Bar animated by paintLoading. setProgressBar must supply it before the second loading frame,
     * because paintLoading uses it without a null check.
     */
    private static Sprite progressBar;
    /**
     * One icon per achievement, filled by load steps 1 to 4 of state 14. applyMenuItem indexes it
     * by achievement number, so there can be at most four achievements.
     */
    private Sprite[] achievementIcons = new Sprite[4];
    /**
     * Icon shown on achievement pages that are not yet unlocked.
     */
    private Sprite lockedIcon;
    /**
     * Sprite shown centred on black during timed state 17.
     */
    private Sprite overlay;
    /**
     * Font handed to the menus for states 7 and 8 and copied into moreGamesFont. The constructor
     * sets it to the small font.
     */
    private BitmapFont defaultFont;
    /**
     * Font for item 1 of the main menu. It is non-null only while menu resources are loaded.
     */
    private BitmapFont moreGamesFont;
    private Records records;

    /**
     * Milliseconds left in state 17. It starts at 5000, and a confirm key or a tap sets it to 0 so
     * the next update leaves the state.
     */
    private int countdown;
    /**
     * Milliseconds the cheat notice stays up. update counts it down and disposes hintMenu when it
     * reaches zero.
     */
    private int hintTimer;
    /**
     * True when the last carousel exit opened a URL. onStateChange then leaves the music alone on
     * transitions into or out of state 20.
     */
    private boolean linkOpened;
    /**
     * One-shot flag set by skipNextUpdate. The next update clears it and returns 0 before doing
     * any state work.
     */
    private boolean eventSkip;
    /**
     * Set by input during splash state 16 so that the next update ends the splash.
     */
    private boolean splashSkipped;

    private int previousState;
    /**
     * Id of the track that is playing, or -1 for none. onStateChange compares against it so it
     * does not restart the same track.
     */
    private int currentMusic;
    /**
     * Main-menu item to re-select on return to state 0, or -1 when there is nothing to restore.
     */
    private int lastMenuSelection;
    /**
     * Copy of the remembered selection that handleCommand uses when play cannot be resumed.
     */
    private int savedSelection;

    /**
     * Persisted in the settings record. It chooses whether main-menu item 1 or item 6 is shown.
     */
    private boolean moreGamesVisited;
    /**
     * True once resource group 0 has run its step 0. getGroupLoadSteps then reports that no
     * further steps are needed.
     */
    private boolean menuResourcesLoaded;
    /**
     * True when config entry 5, the carousel link list, exists. It gates main-menu items 1 and 6.
     */
    private boolean linksAvailable;
    /**
     * True only while in play state 24. In every other state, update forces Game.redraw each
     * frame.
     */
    private boolean inPlay;
    /**
     * Mirrors panel mode 4. The constructor sets it, panel updates refresh it, and getLabel reads
     * it.
     */
    private boolean secondaryMode;
    /**
     * Panel option 2, read once at construction. It decides whether the panel starts on resource
     * group 3.
     */
    private boolean hasTimer;
    /**
     * Makes the first paintLoading call only clear the screen and start the frame clock.
     */
    private static boolean firstFrame = true;
    /**
     * Time of the last loading repaint. paintLoading uses it to throttle repaints and size the
     * progress step.
     */
    private static long lastFrameTime;
    /**
     * Set by armReset. It is consumed on the next update, which returns 4 if that update is in
     * state 24 with no scene overlay active.
     */
    private boolean pendingReset;
    /**
     * Once set, saveGameData stops writing progress. This class never clears it.
     */
    private boolean cheatsEnabled;
    private Panel panel;
    private DCSword sword;
    /**
     * Index of the current stage into GameData.stageStarts and GameData.stages. It is saved, and
     * it selects the music track in state 24.
     */
    public static int stageIndex;
    /**
     * Checkpoint of the current stage, taken from StageData.checkpoint when a stage starts. It is
     * saved with the other progress fields.
     */
    public static int stageProgress;
    /**
     * Ring buffer of recent title-screen key codes. It is created on the first key and sized to
     * keySequence.
     */
    private int[] keyHistory;
    /**
     * Count of keys recorded so far. keyIndex modulo the sequence length is the slot the newest
     * key goes into.
     */
    private int keyIndex;
    /**
     * Chosen language index, or -1 when none has been chosen. isFeatureEnabled(35) reports true
     * while it is -1.
     */
    private int selectedSlot;
    /**
     * Static fonts are written through the constructor. paintLoading and the achievement pages
     * read them without an instance.
     */
    public static BitmapFont textRenderer;
    public static BitmapFont buttonFont;
    public static BitmapFont smallFont;
    /**
     * True once a stage has been entered. Stage resources then load in state 24 steps rather than
     * in resource group 2 steps.
     */
    public static boolean inGame;
    /**
     * Small dialog shown over the title after the key sequence is entered. drawFrame paints it
     * only in state 0.
     */
    private TextWrapper hintMenu;
    /**
     * Latest state id, written by both update and onStateChange.
     */
    public static int currentState;

    /**
     * Sets the defaults first, then loads saved progress, then settles the language, which a saved
     * settings record can override. currentMusic starts at -1 so the first music-bearing state
     * always starts its track.
     */
    public GameScreen2(DCSword sword, BitmapFont textRenderer, BitmapFont buttonFont, BitmapFont smallFont) {
        this.currentMusic = -1;
        this.countdown = 5000;
        this.lastMenuSelection = -1;
        this.selectedSlot = -1;
        this.secondaryMode = false;
        this.sword = sword;
        this.records = new Records();
        this.textRenderer = textRenderer;
        this.buttonFont = buttonFont;
        this.smallFont = smallFont;
        this.scene = new GameScreen();
        this.defaultFont = smallFont;
        this.linksAvailable = Renderer.getConfig(5) != null;
        this.panel = Renderer.getPanel();
        this.secondaryMode = (this.panel.getMode() == 4);
        this.hasTimer = this.panel.checkOption(2);
        // Builds a font from a system monospace font and does not keep it. Any IOException is
        // ignored.
        try {
            new BitmapFont(null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        }
        catch (IOException ex) {}
        Game.busy = true;
        final DataReader savedGame;
        // A missing record leaves every progress field at its current value. A present record is
        // read field by field in the order saveGameData writes them.
        if ((savedGame = Renderer.loadRecord("gamedata")) != null) {
            try {
                // Skips the leading byte, which saveGameData writes as 0.
                savedGame.readByte();
                GameScreen2.stageIndex = savedGame.readInt();
                GameData.kills = savedGame.readInt();
                GameData.deaths = savedGame.readInt();
                GameData.hits = savedGame.readInt();
                GameData.combos = savedGame.readInt();
                StageData.checkpoint = savedGame.readInt();
                StageData.section = savedGame.readInt();
                GameData.secrets = savedGame.readInt();
                GameScreen.score = savedGame.readInt();
                GameScreen.bonus = savedGame.readInt();
                GameScreen2.stageProgress = savedGame.readInt();
                // Progress and Records read their own blocks after the eleven ints, so they must
                // come last to match saveGameData.
                Progress.getInstance().load(savedGame);
                Records.load(savedGame);
            }
            catch (EOFException ex) {
                this.resetGameData();
            }
        }
        this.currentMusic = -1;
        Game.busy = true;
        // Config entry 7 picks the platform default language. Otherwise a single available
        // language is chosen automatically, and with several languages selectedSlot stays -1 until
        // the user picks one.
        if (Renderer.getConfig(7) != null) {
            this.selectedSlot = Renderer.getDefaultLanguage();
        }
        else if (Renderer.getLanguages().length == 1) {
            this.selectedSlot = 0;
        }
        final DataReader settings;
        // The settings record holds a language byte, a volume byte and the visited flag, in the
        // order saveSettings writes them.
        if ((settings = Renderer.loadRecord("settings")) != null) {
            try {
                this.selectedSlot = settings.readByte();
                // An out-of-range stored language falls back to 0. For example, a stored 5 with
                // three languages becomes 0.
                if (this.selectedSlot < 0 || this.selectedSlot >= Renderer.getLanguages().length) {
                    this.selectedSlot = 0;
                }
                this.sword.applyLanguage(this.selectedSlot);
                Renderer.setVolume(settings.readByte());
                this.moreGamesVisited = settings.readBoolean();
            }
            catch (EOFException ex2) {}
        }
        // Fetches string 49, the text paintLoading draws under the progress bar, after the
        // language has been settled.
        Renderer.getString(49);
    }
    
    /**
     * Clearing currentMusic here means the next onStateChange restarts music even if the track id
     * is unchanged.
     */
    public final void armReset() {
        this.pendingReset = true;
        this.currentMusic = -1;
    }
    
    /**
     * n is the state id and n2 the elapsed milliseconds. The result is -1 to stay in the state, 0
     * for a skipped frame, and -2, -3 or a positive code to ask the host for a transition.
     */
    public final int update(final int n, final int n2) {
        currentState = n;
        if (!this.inPlay) {
            Game.redraw = true;
        }
        // The skip is checked before pendingReset, so a skipped frame leaves a pending reset for
        // the next call.
        if (this.eventSkip) {
            this.eventSkip = false;
            return 0;
        }
        // The flag is consumed in every state but acts only in state 24. If the scene overlay is
        // active, the reset is dropped.
        if (this.pendingReset) {
            this.pendingReset = false;
            if (n == 24 && !this.scene.isOverlayActive()) {
                return 4;
            }
        }
        switch (n) {
            case 17: {
                this.overlay.advance(n2);
                // Starting from 5000 with 100 ms frames, the countdown reaches exactly 0 after 50
                // frames and goes negative on the 51st, which returns -2.
                if ((this.countdown -= n2) < 0) {
                    return -2;
                }
                break;
            }
            case 16: {
                // The flag is cleared on exit so that a later splash starts unskipped.
                if (this.splashSkipped || this.background.isFinished()) {
                    this.splashSkipped = false;
                    return -2;
                }
                this.background.advance(n2);
                break;
            }
            case 0: {
                // The title sprite can still be unloaded here, so this state tolerates null.
                if (GameScreen2.titleImage == null) {
                    break;
                }
                GameScreen2.titleImage.advance(n2);
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
            case 12: {
                if (GameScreen2.hintImage != null) {
                    GameScreen2.hintImage.advance(n2);
                    break;
                }
                break;
            }
            case 18:
            case 19:
            case 20:
            case 25:
            case 28: {
                // updateCarousel returns 0 while browsing, 1 after opening a URL and 2 to leave.
                // Either non-zero result maps to -3, and linkOpened remembers which of the two it
                // was.
                final int c = this.updateCarousel(n2);
                if (GameScreen2.hintImage != null) {
                    GameScreen2.hintImage.advance(n2);
                }
                if (c != 0) {
                    this.linkOpened = (c == 1);
                    return -3;
                }
                break;
            }
            case 24: {
                // Scene tick codes map as follows: 1 becomes 4, 5 finishes a stage, 7 retries and
                // returns 6, and 2 becomes -2. Any other code stays in play.
                final int tick = this.scene.tick(n2);
                if (tick == 1) {
                    return 4;
                }
                if (tick == 5) {
                    // The index moves on before loading, so StageData.load reads the next stage's
                    // start. stageProgress then takes the checkpoint that load produced.
                    GameScreen2.stageIndex++;
                    StageData.load(GameData.stageStarts[GameScreen2.stageIndex]);
                    GameScreen2.stageProgress = StageData.checkpoint;
                    // Progress is saved while the new stage's fields are still set, before scene
                    // cleanup.
                    this.saveGameData();
                    GameScreen2.inGame = true;
                    GameScreen.resumable = false;
                    this.scene.cleanup();
                    // Finishing the last stage zeroes every progress field that saveGameData
                    // writes, saves that fresh state and returns 7. Otherwise 3 moves on to the
                    // next stage.
                    if (GameScreen2.stageIndex == GameData.stages.length) {
                        GameScreen2.inGame = false;
                        GameScreen2.stageIndex = 0;
                        GameData.kills = 0;
                        GameData.deaths = 0;
                        GameData.hits = 0;
                        GameData.combos = 0;
                        StageData.checkpoint = 0;
                        StageData.section = 0;
                        GameScreen2.stageProgress = 0;
                        GameData.secrets = 0;
                        GameScreen.bonus = 0;
                        Progress.getInstance().reset();
                        Records.reset();
                        GameScreen.score = 0;
                        this.saveGameData();
                        return 7;
                    }
                    return 3;
                }
                else {
                    if (tick == 7) {
                        this.scene.retry();
                        return 6;
                    }
                    if (tick == 2) {
                        return -2;
                    }
                    break;
                }
            }
            case 33: {
                // A records result of 3 ends the records screen with code 16.
                if (this.records.update() == 3) {
                    return 16;
                }
                break;
            }
            case 34: {
                // A dialog-script result of -2 ends the script and frees its sprites. While the
                // script runs, this returns -1 at once, so the hint timer below does not count
                // down in this state.
                if (DialogScript.update(n2) == -2) {
                    DialogScript.releaseSprites();
                    return 15;
                }
                return -1;
            }
            case 65536: {
                return -2;
            }
            case 21:
            case 22:
            case 23:
            case 26:
            case 27: {
                // A non-zero panel result ends the panel screen. Result 4 also switches
                // secondaryMode on, state 23 returns -3, and the other panel states return -2.
                final int state = this.panel.update(n2);
                if (state != 0) {
                    this.secondaryMode = (state == 4);
                    if (n == 23) {
                        return -3;
                    }
                    return -2;
                }
                break;
            }
        }
        // With 2000 ms set and 100 ms frames, the cheat notice is disposed on the 20th frame. It
        // is checked only in states that reach this point.
        if (this.hintTimer > 0) {
            if ((this.hintTimer -= n2) <= 0 && this.hintMenu != null) {
                this.hintMenu.dispose();
                this.hintMenu = null;
            }
        }
        return -1;
    }
    
    /**
     * selectedIndex names the wanted page: an index of at least 0 is a link page, -1 the confirm
     * page and -2 the no-link page. shownIndex and currentPage describe what is on screen. A
     * change of selection activates the new page on this call, and that page is updated from the
     * next call on.
     */
    private int updateCarousel(final int elapsed) {
        Game.redraw = true;
        int result = 0;
        AdCarousel.elapsed += elapsed;
        // With no links the carousel leaves at once and skips the cleanup below.
        if (AdCarousel.links.length == 0) {
            return 2;
        }
        TextWrapper page = null;
        if (AdCarousel.selectedIndex >= 0) {
            page = AdCarousel.pages[AdCarousel.selectedIndex];
        }
        else if (AdCarousel.selectedIndex == -1) {
            page = AdCarousel.confirmPage;
        }
        else if (AdCarousel.selectedIndex == -2) {
            page = AdCarousel.noLinkPage;
        }
        if (AdCarousel.currentPage != null && AdCarousel.currentPage == page) {
            final int[] command;
            // A non-null command means the page has finished with that command. A null command
            // keeps browsing.
            if ((command = AdCarousel.currentPage.update(elapsed)) != null) {
                // On the no-link page, any command returns to the link page that held "nolink". On
                // the confirm page, any command leaves the carousel.
                if (AdCarousel.shownIndex < 0) {
                    if (AdCarousel.shownIndex == -2) {
                        AdCarousel.selectedIndex = AdCarousel.returnIndex;
                    }
                    else {
                        result = 2;
                    }
                }
                else if (command[1] == AdCarousel.selectCommand) {
                    // A "nolink" entry switches to the no-link page and remembers where to come
                    // back to. Any other entry is handed to Game.openUrl.
                    if ((AdCarousel.currentLink = AdCarousel.links[AdCarousel.shownIndex]).equals("nolink")) {
                        AdCarousel.returnIndex = AdCarousel.shownIndex;
                        AdCarousel.selectedIndex = -2;
                    }
                    else if (Game.openUrl(AdCarousel.currentLink)) {
                        result = 1;
                    }
                    else {
                        // A URL that fails to open brings up the confirm page instead of leaving.
                        AdCarousel.selectedIndex = -1;
                    }
                }
                else {
                    result = 2;
                }
            }
        }
        else {
            // For example, pressing right moves selectedIndex from 0 to 1. On the next call
            // currentPage, which is page 0, differs from pages[1], so page 1 is activated and
            // shownIndex becomes 1.
            AdCarousel.shownIndex = AdCarousel.selectedIndex;
            AdCarousel.currentPage = page;
            page.activate();
        }
        // Leaving resets both indices to 0 and drops every page and arrow, so AdCarousel.setup in
        // onStateLoadStep must run again before the carousel is reused.
        if (result != 0) {
            AdCarousel.shownIndex = 0;
            AdCarousel.selectedIndex = 0;
            Renderer.flushResources();
            AdCarousel.currentPage = null;
            AdCarousel.pages = null;
            AdCarousel.confirmPage = null;
            AdCarousel.noLinkPage = null;
            AdCarousel.leftArrow = null;
            AdCarousel.rightArrow = null;
        }
        return result;
    }
    
    /**
     * Paints the non-menu states. States without a case here, including 65536, paint nothing.
     */
    public final void paintScreen(final int n, final Graphics graphics) {
        final Painter painter;
        (painter = Renderer.getPainter()).setGraphics(graphics);
        switch (n) {
            case 29:
            case 30:
            case 31:
            case 32: {
                // States 29 to 32 only clear to black. The records screen handles their input.
                painter.setColor(0);
                painter.fillRect(0, 0, Renderer.getWidth(), Renderer.getHeight());
                break;
            }
            case 17: {
                final Painter blackPainter;
                (blackPainter = Renderer.getPainter()).setColor(0);
                blackPainter.fillRect(0, 0, Renderer.getWidth(), Renderer.getHeight());
                this.overlay.draw(Renderer.getWidth() >> 1, Renderer.getHeight() >> 1);
                break;
            }
            case 34: {
                DialogScript.render(graphics);
                break;
            }
            case 18:
            case 19:
            case 20:
            case 25:
            case 28: {
                drawHintBackground(graphics);
                this.paintCarousel(graphics);
                break;
            }
            case 21:
            case 22:
            case 23:
            case 26:
            case 27: {
                drawHintBackground(graphics);
                if (this.panel.visible && this.panel.menu != null) {
                    this.panel.menu.paintAt(graphics, 0, 0);
                }
                break;
            }
            case 16: {
                // 16777215 is 0xFFFFFF in the MIDP RGB colour format, so the splash sits on white.
                painter.setColor(16777215);
                painter.fillRect(0, 0, Renderer.getWidth(), Renderer.getHeight());
                this.background.draw(Renderer.getWidth() >> 1, Renderer.getHeight() >> 1);
                break;
            }
            case 24: {
                this.scene.render(graphics);
                break;
            }
            case 33: {
                Records.render(graphics);
                break;
            }
            case 65536: {
                break;
            }
        }
    }
    
    /**
     * The confirm and no-link pages fill the screen from the origin and never show arrows. A link
     * page is shifted right by the arrow width plus 5 when there is more than one page, which
     * leaves room for the left arrow.
     */
    private void paintCarousel(final Graphics graphics) {
        if (AdCarousel.shownIndex < 0) {
            if (AdCarousel.shownIndex == -1) {
                AdCarousel.confirmPage.paintAt(graphics, 0, 0);
            }
            if (AdCarousel.shownIndex == -2) {
                AdCarousel.noLinkPage.paintAt(graphics, 0, 0);
            }
            return;
        }
        if (AdCarousel.currentPage != null) {
            int x = 0;
            if (AdCarousel.pageCount > 1) {
                x = AdCarousel.rightArrow.getWidth() + 5;
            }
            AdCarousel.currentPage.paintAt(graphics, x, 0);
            if (AdCarousel.shownIndex > -1 && AdCarousel.pageCount > 1) {
                // Arrows sway sideways in 120 ms steps
                final int offset = AdCarousel.elapsed / 120 % 5;
                // At elapsed 1450 ms, 1450 / 120 = 12 and 12 % 5 = 2, so the left arrow sits at x
                // 3 and the right arrow at width minus 3. The anchors 6 and 10 are LEFT|VCENTER
                // and RIGHT|VCENTER.
                graphics.drawImage(AdCarousel.leftArrow, 5 - offset, Renderer.getHeight() / 2, 6);
                graphics.drawImage(AdCarousel.rightArrow, Renderer.getWidth() - 5 + offset, Renderer.getHeight() / 2, 10);
            }
        }
    }
    
    /**
     * n is the state being left, n2 the state being entered, and menu the new state's menu. The
     * first switch updates play and selection flags, and the second part picks the music for n2.
     */
    public final void onStateChange(final int n, final int n2, final TextWrapper menu) {
        switch (n2) {
            case 0: {
                this.inPlay = false;
                // Coming back from state 20 selects main-menu item 6. Otherwise a selection
                // remembered by handleCommand is restored once and then forgotten.
                if (n == 20) {
                    menu.select(6);
                    break;
                }
                if (this.lastMenuSelection != -1) {
                    menu.select(this.lastMenuSelection);
                    this.lastMenuSelection = -1;
                    break;
                }
                break;
            }
            case 4:
            case 10: {
                this.inPlay = false;
                break;
            }
            case 32: {
                Game.engine.exitRequested = true;
                break;
            }
            case 24: {
                this.inPlay = true;
                break;
            }
        }
        // Leaving state 4 saves the settings, so volume and language changes persist.
        if (n == 4) {
            this.saveSettings();
        }
        // previousState now equals n, so the test below leaves the music unchanged whenever a link
        // was opened and either n or n2 is state 20.
        this.previousState = n;
        if (!this.linkOpened || n != 20) {
            if (!this.linkOpened || n2 != 20 && this.previousState != 20) {
                int music = -1;
                switch (n2) {
                    case 24: {
                        // Stages 0, 1, 3 and 5 share one track, stages 2, 4 and 6 another, and
                        // stages 7 to 10 a third. Any other stage leaves music at -1, which stops
                        // sound. For example, entering state 24 on stage 4 plays 65550.
                        if (GameScreen2.stageIndex != 0 && GameScreen2.stageIndex != 1 && GameScreen2.stageIndex != 3 && GameScreen2.stageIndex != 5) {
                            if (GameScreen2.stageIndex != 2 && GameScreen2.stageIndex != 4 && GameScreen2.stageIndex != 6) {
                                if (GameScreen2.stageIndex >= 7 && GameScreen2.stageIndex <= 10) {
                                    music = 65551;
                                }
                                break;
                            }
                            music = 65550;
                            break;
                        }
                        else {
                            music = 65549;
                            break;
                        }
                    }
                    // The menu states share one track, so moving between them never restarts it.
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 5: {
                        music = 65547;
                        break;
                    }
                    case 14: {
                        music = 65547;
                        break;
                    }
                }
                // An unchanged track id keeps the current playback running. Switching to a
                // different id starts the new track looped.
                if (music == -1) {
                    Renderer.stopSound();
                }
                else if (music != this.currentMusic) {
                    Renderer.playSound(music, -1);
                }
                this.currentMusic = music;
            }
        }
        this.menu = menu;
        GameScreen2.currentState = n2;
    }
    
    /**
     * Loads the hint backdrop once. Later calls keep the existing sprite.
     */
    private static void ensureHintImage() {
        if (GameScreen2.hintImage == null) {
            GameScreen2.hintImage = new Sprite(FrameFactory.load(196699), false);
        }
    }
    
    /**
     * n is the state, n2 the key code and n3 the event type. b5 is the confirm test: type 0 with
     * character code 53, or type 3 whose key maps to game action 0.
     */
    public final void handleKeyAction(final int n, final int n2, final int n3) {
        final int keyChar = Renderer.getKeyChar(n2);
        final boolean b5 = (n3 == 0 && keyChar == 53) || (n3 == 3 && Renderer.getKeyAction(n2) == 0);
        switch (n) {
            case 16: {
                if (b5) {
                    this.splashSkipped = true;
                    break;
                }
                break;
            }
            case 17: {
                if (n != 17) {
                    break;
                }
                if (b5) {
                    this.countdown = 0;
                    break;
                }
                break;
            }
            case 18:
            case 19:
            case 20:
            case 25:
            case 28: {
                this.handleCarouselKey(n3, n2);
                break;
            }
            case 21:
            case 22:
            case 23:
            case 26:
            case 27: {
                // Panel menus take keys only while the panel is visible and not busy.
                if (this.panel.visible && !this.panel.busy) {
                    if (this.panel.menu != null) {
                        this.panel.menu.keyPressed(n2, n3);
                    }
                }
                break;
            }
            case 24: {
                this.scene.onKey(n2, n3);
                break;
            }
            case 29:
            case 30:
            case 31:
            case 33: {
                this.records.keyPressed(n2, n3);
                break;
            }
            case 34: {
                DialogScript.handleKey(n2, n3);
                break;
            }
            case 8: {
                if (n3 != 0) {
                    break;
                }
                // Either of the two character codes applies the highlighted language immediately.
                // Column 1 of the language table is what Renderer.setLanguage receives.
                if (keyChar == 50 || keyChar == 56) {
                    Renderer.setLanguage(Renderer.getLanguages()[this.menu.getSelected()][1]);
                    break;
                }
                break;
            }
            case 0: {
                if (n3 != 0) {
                    break;
                }
                // The key sequence is checked only when config entry 16 exists.
                if (Renderer.getConfig(16) == null) {
                    break;
                }
                if (this.keyHistory == null) {
                    this.keyHistory = new int[GameScreen2.keySequence.length];
                }
                // The newest key goes into slot keyIndex mod 6. Reading from slot keyIndex+1
                // onward walks oldest to newest. For example, after six keys keyIndex is 5, and i
                // = 0 reads slot 0, the first key. Unfilled slots hold 0, so fewer than six keys
                // cannot match.
                this.keyHistory[this.keyIndex % GameScreen2.keySequence.length] = keyChar;
                boolean b6 = false;
                for (int i = 0; i < GameScreen2.keySequence.length; ++i) {
                    if (!b6 && this.keyHistory[(this.keyIndex + i + 1) % GameScreen2.keySequence.length] != GameScreen2.keySequence[i]) {
                        b6 = true;
                    }
                }
                if (!b6) {
                    // Besides the scene's cheats, this stops all further progress saves through
                    // cheatsEnabled.
                    this.cheatsEnabled = true;
                    this.scene.enableCheats();
                    // The notice box is three quarters of the width and three quarters of the
                    // height less the soft-key bar, centred. On 240 by 320 with 20 px soft keys,
                    // the box is 180 by 220 at x 30, y 50.
                    final int n4 = Renderer.getWidth() - (Renderer.getWidth() >> 2);
                    final int n5 = Renderer.getHeight() - (Renderer.getHeight() >> 2) - Renderer.getSoftKeyHeight();
                    final int n6 = Renderer.getWidth() - n4 >> 1;
                    final int n7 = Renderer.getHeight() - n5 >> 1;
                    this.hintTimer = 2000;
                    (this.hintMenu = new TextWrapper()).setLayout(1, 2, 3);
                    this.hintMenu.setItem(0, 1, Renderer.getString(23), null, -1);
                    this.hintMenu.setItem(1, 1, Renderer.getString(24), null, -1);
                    this.hintMenu.setPosition(1, 0);
                    this.hintMenu.setType(4);
                    this.hintMenu.setBounds(n6, n7, n4, n5);
                }
                // The counter advances on every recorded key, matching or not, so the buffer keeps
                // sliding.
                ++this.keyIndex;
                break;
            }
        }
    }
    
    /**
     * n is the state, n2 and n3 the pointer position, and n4 the event type. Most cases act only
     * on type 0.
     */
    public final void handlePointer(final int n, final int n2, final int n3, final int n4) {
        switch (n) {
            case 16: {
                if (n4 != 0) {
                    break;
                }
                this.splashSkipped = true;
                break;
            }
            case 17: {
                if (n4 != 0) {
                    break;
                }
                this.countdown = 0;
                break;
            }
            case 18:
            case 19:
            case 20:
            case 25:
            case 28: {
                this.handleCarouselPointer(n2, n3, n4);
                break;
            }
            case 24: {
                this.scene.onPointer(n2, n3, n4);
                break;
            }
            // Unlike the key path, any type-0 tap in state 8 applies the highlighted language.
            case 8: {
                if (n4 != 0) {
                    break;
                }
                Renderer.setLanguage(Renderer.getLanguages()[this.menu.getSelected()][1]);
                break;
            }
            case 21:
            case 22:
            case 23:
            case 26:
            case 27: {
                if (this.panel.visible && !this.panel.busy) {
                    if (this.panel.menu != null) {
                        this.panel.menu.pointerPressed(n2, n3, n4);
                    }
                    break;
                }
                break;
            }
            case 33: {
                break;
            }
            case 34: {
                DialogScript.handlePointer(n2, n3, n4);
                break;
            }
        }
    }
    
    /**
     * Answers the host's feature queries by id. Id 35 is true until a language has been chosen,
     * and ids not listed return false.
     */
    public final boolean isFeatureEnabled(final int n) {
        switch (n) {
            case 35: {
                return this.selectedSlot == -1;
            }
            case 36: {
                return this.hasTimer;
            }
            case 37: {
                return true;
            }
            case 38: {
                return false;
            }
            case 39: {
                return this.panel.checkOption(3);
            }
            case 40: {
                return this.panel.checkOption(5);
            }
            case 42: {
                return false;
            }
            case 41: {
                return false;
            }
        }
        return false;
    }
    
    /**
     * Writes the three fields in the order the constructor reads them back. Keep the two in step.
     */
    private void saveSettings() {
        Game.busy = true;
        final DataReader settings;
        (settings = DataReader.create()).writeByte(this.selectedSlot);
        settings.writeByte(Renderer.getVolume());
        settings.writeBoolean(this.moreGamesVisited);
        Renderer.saveRecord("settings", settings, 1);
    }
    
    /**
     * Turning sound on keeps any non-zero volume and lifts 0 to 3. For example, volume 2 stays 2
     * and volume 0 becomes 3. Turning it off sets 0.
     */
    private static void setSoundEnabled(final boolean enabled) {
        int volume = Renderer.getVolume();
        if (enabled) {
            if (volume == 0) {
                volume = 3;
            }
        }
        else {
            volume = 0;
        }
        Renderer.setVolume(volume);
    }
    
    /**
     * Clears the stored record by saving null data. It then zeroes the same fields saveGameData
     * writes and cleans up the scene.
     */
    private void resetGameData() {
        Renderer.saveRecord("gamedata", null, 1);
        GameScreen2.stageIndex = 0;
        GameData.kills = 0;
        GameData.deaths = 0;
        GameData.hits = 0;
        GameData.combos = 0;
        StageData.checkpoint = 0;
        StageData.section = 0;
        GameData.secrets = 0;
        GameScreen.bonus = 0;
        GameScreen2.stageProgress = 0;
        Progress.getInstance().reset();
        Records.reset();
        GameScreen.score = 0;
        this.scene.cleanup();
    }
    
    /**
     * Nothing is saved in panel mode 4 or after cheats are enabled. The write order must match the
     * constructor's reads.
     */
    private void saveGameData() {
        if (Renderer.getPanel().getMode() == 4) {
            return;
        }
        if (this.cheatsEnabled) {
            return;
        }
        Game.busy = true;
        final DataReader data = DataReader.create();
        data.writeByte(0);
        data.writeInt(GameScreen2.stageIndex);
        data.writeInt(GameData.kills);
        data.writeInt(GameData.deaths);
        data.writeInt(GameData.hits);
        data.writeInt(GameData.combos);
        data.writeInt(StageData.checkpoint);
        data.writeInt(StageData.section);
        data.writeInt(GameData.secrets);
        data.writeInt(GameScreen.score);
        data.writeInt(GameScreen.bonus);
        data.writeInt(GameScreen2.stageProgress);
        Progress.getInstance().save(data);
        Records.save(data);
        Renderer.saveRecord("gamedata", data, 0);
    }
    
    public final void skipNextUpdate() {
        this.eventSkip = true;
    }
    
    /**
     * n and n2 are the tap position and n3 the event type. The arrow zones apply only to type-0
     * taps, only off the confirm page, and only with more than one link. Everything else goes to
     * the page.
     */
    private void handleCarouselPointer(final int n, final int n2, final int n3) {
        if (AdCarousel.currentPage == null) {
            return;
        }
        // Shift binds looser than subtraction, so the band is (H - h) / 2 to (H + h) / 2. With H
        // 320 and arrow height 20, taps at y 150 to 170 count.
        if (n3 == 0 && AdCarousel.shownIndex != -1 && AdCarousel.links.length > 1 && n2 >= Renderer.getHeight() - AdCarousel.leftArrow.getHeight() >> 1 && n2 <= Renderer.getHeight() + AdCarousel.leftArrow.getHeight() >> 1) {
            if (n <= AdCarousel.leftArrow.getWidth() + 5) {
                // Both arrows wrap around. For example, with 3 pages, stepping left from 0 goes to
                // 2.
                if (--AdCarousel.selectedIndex < 0) {
                    AdCarousel.selectedIndex = AdCarousel.pages.length - 1;
                }
                return;
            }
            if (n >= Renderer.getWidth() - AdCarousel.rightArrow.getWidth() - 5) {
                if (++AdCarousel.selectedIndex > AdCarousel.pages.length - 1) {
                    AdCarousel.selectedIndex = 0;
                }
                return;
            }
        }
        AdCarousel.currentPage.pointerPressed(n, n2, n3);
    }
    
    /**
     * n is the event type and n2 the key code. Only type-0 events yield a character, and only link
     * pages react to the two paging codes. The key is still forwarded to the page afterwards.
     */
    private void handleCarouselKey(final int n, final int n2) {
        if (AdCarousel.currentPage == null) {
            return;
        }
        if (AdCarousel.pages != null) {
            int n3 = 0;
            if (n == 0) {
                n3 = Renderer.getKeyChar(n2);
            }
            if (AdCarousel.shownIndex >= 0) {
                if (n3 == 52) {
                    if (--AdCarousel.selectedIndex < 0) {
                        AdCarousel.selectedIndex = AdCarousel.pages.length - 1;
                    }
                }
                else if (n3 == 54 && ++AdCarousel.selectedIndex > AdCarousel.pages.length - 1) {
                    AdCarousel.selectedIndex = 0;
                }
            }
        }
        AdCarousel.currentPage.keyPressed(n2, n);
    }
    
    /**
     * Paints the background for a menu state, then the menu itself. Dialog-type menus sit on
     * white, state 0 on the title art over black, state 15 on plain black, state 8 on nothing, and
     * all other states on the hint backdrop.
     */
    public final void drawFrame(final int n, final Graphics graphics, final TextWrapper textWrapper) {
        if (isDialog(textWrapper)) {
            final Painter painter;
            (painter = Renderer.getPainter()).setColor(16777215);
            painter.fillRect(0, 0, Renderer.getWidth(), Renderer.getHeight());
        }
        else if (n == 0) {
            graphics.setClip(0, 0, Renderer.getWidth(), Renderer.getHeight());
            graphics.setColor(0);
            graphics.fillRect(0, 0, Renderer.getWidth(), Renderer.getHeight());
            GameScreen2.titleImage.render(graphics, Renderer.getWidth() >> 1, Renderer.getHeight() >> 1);
        }
        else {
            if (n == 15) {
                graphics.setColor(0);
                graphics.setClip(0, 0, Renderer.getWidth(), Renderer.getHeight());
                graphics.setColor(0);
                graphics.fillRect(0, 0, Renderer.getWidth(), Renderer.getHeight());
            }
            else if (n != 8) {
                drawHintBackground(graphics);
            }
            // Dialog menus and the title menu leave GameScreen.visible as it was.
            GameScreen.visible = false;
        }
        textWrapper.paint(graphics);
        // The cheat notice is drawn only over the title menu, on top of it.
        if (n == 0 && this.hintMenu != null) {
            this.hintMenu.paint(graphics);
        }
    }
    
    /**
     * Types 4 and 5 are treated as dialogs: they get a white background and a centred, preferred
     * size.
     */
    private static boolean isDialog(final TextWrapper textWrapper) {
        return textWrapper.getType() == 4 || textWrapper.getType() == 5;
    }
    
    /**
     * The clip is reset first so a clip left by the previous paint cannot crop the backdrop.
     */
    private static void drawHintBackground(final Graphics graphics) {
        graphics.setClip(0, 0, Renderer.getWidth(), Renderer.getHeight());
        graphics.setColor(0);
        graphics.fillRect(0, 0, Renderer.getWidth(), Renderer.getHeight());
        GameScreen2.hintImage.render(graphics, Renderer.getWidth() >> 1, Renderer.getHeight() >> 1);
    }
    
    /**
     * Commands that switch the language, set the volume or reset progress save their result
     * straight away. Command 7 does nothing.
     */
    public final void handleCommand(final int n) {
        switch (n) {
            case 7: {
                break;
            }
            case 2: {
                // Marking the links as visited makes the main menu show item 6 instead of item 1
                // from its next build.
                this.moreGamesVisited = true;
                break;
            }
            case 23: {
                setSoundEnabled(true);
                break;
            }
            case 24: {
                setSoundEnabled(false);
                break;
            }
            case 21: {
                // Command 21 applies and saves the language only when it differs from the platform
                // default. Command 25 always does.
                this.selectedSlot = this.menu.getSelected();
                if (this.selectedSlot != Renderer.getDefaultLanguage()) {
                    this.sword.applyLanguage(this.selectedSlot);
                    Renderer.getString(49);
                    this.saveSettings();
                    break;
                }
                break;
            }
            case 25: {
                this.selectedSlot = this.menu.getSelected();
                this.sword.applyLanguage(this.selectedSlot);
                Renderer.getString(49);
                this.saveSettings();
                break;
            }
            case 14:
            case 13:
            case 19:
            case 20:
            case 22: {
                this.resetGameData();
                break;
            }
            case 18:
            case 17:
            case 12:
            case 11: {
                // Command 18 reads slider item 1 and the others read item 5, matching the items
                // applyMenuItem fills. A sample sound then plays once at the new volume.
                Renderer.setVolume(this.menu.getValue((n == 18) ? 1 : 5));
                Renderer.playSound(65548, 1);
                this.saveSettings();
                break;
            }
            case 3: {
                // Remembers the main-menu item chosen before play so onStateChange can re-select
                // it on return. If the remembered value already equals savedSelection, it is kept
                // as it is.
                if (this.savedSelection != this.lastMenuSelection) {
                    this.lastMenuSelection = this.menu.getSelected();
                    this.savedSelection = this.lastMenuSelection;
                }
                if (!GameScreen.resumable) {
                    this.lastMenuSelection = this.savedSelection;
                }
                this.scene.resume();
                break;
            }
            case 8: {
                this.scene.retry();
                break;
            }
            case 9: {
                this.scene.openInfoMenu();
                break;
            }
            case 10: {
                this.scene.returnToPlay();
                break;
            }
        }
    }
    
    /**
     * n is the menu, n2 the string id and n3 the item. An empty string comes back as null, so
     * callers can treat it as no label.
     */
    public final String getLabel(final int n, int n2, final int n3) {
        String b = null;
        if (n == 3) {
            // In panel mode 4, item 0 of menu 3 shows string 21 instead of its own.
            if (n3 == 0 && this.secondaryMode) {
                n2 = 21;
            }
        }
        else if (n == 0 && n3 == 0) {
            return this.panel.getMenuLabel();
        }
        if ((b = Renderer.getString(n2)) != null && b.length() == 0) {
            b = null;
        }
        return b;
    }
    
    /**
     * n is the menu and n2 the phase. Phase 1 sets fonts and phase 2 fills in content, while phase
     * 0 does nothing.
     */
    public final void applyMenuItem(final int n, final TextWrapper textWrapper, final int n2) {
        if (n2 == 0) {
            return;
        }
        if (n2 == 1) {
            switch (n) {
                case 8: {
                    textWrapper.setFonts(null, this.defaultFont, this.defaultFont, this.defaultFont);
                    break;
                }
                case 7: {
                    textWrapper.setFonts(null, this.defaultFont, this.defaultFont, this.defaultFont);
                    break;
                }
            }
        }
        else if (n2 == 2) {
            final int volume = Renderer.getVolume();
            switch (n) {
                case 14: {
                    // Builds one page per achievement. An unlocked page shows its icon and
                    // description. A locked page shows an empty row, the lock icon and string 63.
                    final TextWrapper[] array = new TextWrapper[GameData.achievements.length];
                    final Progress progress = Progress.getInstance();
                    for (int i = 0; i < GameData.achievements.length; ++i) {
                        (array[i] = new TextWrapper()).setLayout(1, 6, 3);
                        array[i].setFonts(GameScreen2.textRenderer, GameScreen2.smallFont, GameScreen2.smallFont, GameScreen2.smallFont);
                        array[i].setItem(0, 1, Renderer.getString(GameData.achievements[i][0]), null, -1);
                        if (progress.isUnlocked(i)) {
                            array[i].setSpriteItem(2, 1, null, this.achievementIcons[i], -1);
                        }
                        else {
                            array[i].setItem(1, 1, "", null, -1);
                            array[i].setSpriteItem(2, 1, null, this.lockedIcon, -1);
                        }
                        if (progress.isUnlocked(i)) {
                            array[i].setItem(4, 1, Renderer.getString(GameData.achievements[i][1]), null, -1);
                        }
                        else {
                            array[i].setItem(4, 1, Renderer.getString(63), null, -1);
                        }
                        array[i].setPosition(5, 1);
                        // Each page is three quarters of the screen width and half its height. The
                        // containing menu fills the screen.
                        array[i].setSize(Renderer.getWidth() - (Renderer.getWidth() >> 2), Renderer.getHeight() / 2);
                        textWrapper.setPage(i, array[i]);
                    }
                    textWrapper.select(0);
                    textWrapper.setSize(Renderer.getWidth(), Renderer.getHeight());
                    break;
                }
                case 4: {
                    // The volume sliders are item 1 of menu 4 and item 5 of menu 10, matching the
                    // items handleCommand reads back.
                    textWrapper.setValue(1, volume);
                    break;
                }
                case 10: {
                    textWrapper.setValue(5, volume);
                    break;
                }
            }
        }
    }
    
    /**
     * Number of load steps each resource group needs. Group 0 needs one step until its resources
     * are loaded and none afterwards. Group 2 matches the 111 steps of state 24, and the two share
     * scene.loadStep depending on inGame.
     */
    public final int getGroupLoadSteps(final int n) {
        switch (n) {
            case 4: {
                return 20;
            }
            case 2: {
                return 111;
            }
            case 3: {
                return 3;
            }
            case 5: {
                return 0;
            }
            case 0: {
                return this.menuResourcesLoaded ? 0 : 1;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * n is the resource group and n2 the step. Group 0 builds the title and menu fonts, group 4
     * the splash sprites, group 3 starts the panel, and group 2 loads stage data before the game
     * has started.
     */
    public final void onResourceEvent(final int n, final int n2) {
        Game.busy = true;
        switch (n) {
            case 0: {
                if (GameScreen2.titleImage == null) {
                    // Frame 0 is set right after creation so that the first paint has a valid
                    // frame.
                    GameScreen2.titleImage = new Sprite(FrameFactory.load(196697), false);
                    GameScreen2.titleImage.setFrame(0, -1, true);
                }
                if (n2 == 0 && !this.menuResourcesLoaded) {
                    this.moreGamesFont = this.defaultFont;
                    this.menuResourcesLoaded = true;
                    break;
                }
                break;
            }
            case 4: {
                if (n2 == 0) {
                    // Step 0 must run before state 16 paints and step 1 before state 17, because
                    // those paths draw these sprites without null checks.
                    this.background = new Sprite(131076);
                }
                else if (n2 == 1) {
                    this.overlay = new Sprite(131077);
                }
                return;
            }
            case 3: {
                if (n2 == 0 && this.hasTimer) {
                    this.panel.start();
                }
                return;
            }
            case 2: {
                if (!GameScreen2.inGame) {
                    this.scene.loadStep(n2);
                    return;
                }
                return;
            }
        }
    }
    
    /**
     * Frees the achievement screen's images when leaving state 14. Its icons are released in
     * place.
     */
    public final void releaseImages(final int n) {
        switch (n) {
            case 33: {
                return;
            }
            case 14: {
                if (this.lockedIcon != null) {
                    this.lockedIcon.release();
                    this.lockedIcon = null;
                }
                if (this.achievementIcons != null) {
                    for (int i = 0; i < this.achievementIcons.length; ++i) {
                        if (this.achievementIcons[i] != null) {
                            this.achievementIcons[i].release();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Releasing group 0 resets menuResourcesLoaded, so getGroupLoadSteps(0) asks for one step
     * again. Group 4 assumes the background was loaded.
     */
    public final void releaseResources(final int n) {
        switch (n) {
            case 2: {
                this.scene.cleanup();
                break;
            }
            case 0: {
                this.moreGamesFont = null;
                this.menuResourcesLoaded = false;
                if (GameScreen2.titleImage != null) {
                    GameScreen2.titleImage.release();
                    GameScreen2.titleImage = null;
                }
                if (this.background != null) {
                    this.background.release();
                    this.background = null;
                }
                if (this.overlay != null) {
                    this.overlay.release();
                    this.overlay = null;
                }
                if (this.lockedIcon != null) {
                    this.lockedIcon.release();
                    this.lockedIcon = null;
                    break;
                }
                break;
            }
            case 4: {
                this.background.release();
                this.background = null;
                if (this.overlay != null) {
                    this.overlay.release();
                    this.overlay = null;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * States 7, 8, 16 and 17 report false. Every other state reports true.
     */
    public static boolean isFocusable(final int n) {
        switch (n) {
            case 7:
            case 8:
            case 16:
            case 17: {
                return false;
            }
            default: {
                return true;
            }
        }
    }
    
    /**
     * Menu items that are not listed default to visible. On the main menu, items 1 and 6 are never
     * both visible, since moreGamesVisited picks one of them.
     */
    private boolean isItemVisible(final int menuId, final int n) {
        switch (menuId) {
            case 0: {
                if (n == 7) {
                    return false;
                }
                if (n == 1) {
                    return this.linksAvailable && !this.moreGamesVisited;
                }
                if (n == 6) {
                    return this.linksAvailable && this.moreGamesVisited;
                }
                if (n == 3) {
                    return false;
                }
                if (n == 0) {
                    return this.panel.getMenuLabel() != null;
                }
                if (n == 10) {
                    return false;
                }
                if (n == 4) {
                    return false;
                }
                break;
            }
            case 10: {
                if (n == 4) {
                    return false;
                }
                if (n == 5) {
                    return true;
                }
                if (n == 6) {
                    return false;
                }
                if (n == 7) {
                    return false;
                }
                break;
            }
            case 4: {
                if (n == 0) {
                    return false;
                }
                if (n == 1) {
                    return true;
                }
                if (n == 2) {
                    return false;
                }
                if (n == 4) {
                    return Renderer.getLanguages().length > 1;
                }
                if (n == 3) {
                    return false;
                }
                break;
            }
            case 2: {
                if (n == 2) {
                    return true;
                }
                break;
            }
        }
        return true;
    }
    
    /**
     * Number of load steps the host runs for each state. State 34's 30 steps cover the dialog
     * steps 1, 5, 10, 15 and 25 handled in onStateLoadStep.
     */
    public static int getLoadSteps(final int n) {
        switch (n) {
            case 15:
            case 14:
            case 10: {
                return 10;
            }
            case 34: {
                return 30;
            }
            case 33: {
                return 1;
            }
            case 31:
            case 23:
            case 20:
            case 19:
            case 18: {
                return 100;
            }
            case 24: {
                return 111;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Pausing stops sound and forgets the track, so the next onStateChange starts music again.
     */
    public final void setPaused(final boolean b) {
        if (b) {
            Renderer.stopSound();
            this.currentMusic = -1;
        }
        else {
            Game.engine.resume();
        }
    }
    
    /**
     * n is the state and n2 the load step. Each state does its work on particular steps.
     */
    public final void onStateLoadStep(final int n, final int n2) {
        Game.busy = true;
        switch (n) {
            case 19:
            case 20: {
                if (n2 == 1) {
                    ensureHintImage();
                    // The resource holds a count byte c followed by c records of four ints. They
                    // are stored transposed, so positions[j][i] is field j of record i. With c = 2
                    // the data is 1 + 2 × 16 = 33 bytes.
                    final byte[] data = Renderer.loadResource(65554);
                    final ByteArrayInputStream in = new ByteArrayInputStream(data);
                    final DataInputStream dataInputStream = new DataInputStream(in);
                    try {
                        final byte byte1;
                        AdCarousel.positions = new int[4][byte1 = dataInputStream.readByte()];
                        for (int i = 0; i < byte1; ++i) {
                            for (int j = 0; j < 4; ++j) {
                                AdCarousel.positions[j][i] = dataInputStream.readInt();
                            }
                        }
                        dataInputStream.close();
                        in.close();
                    }
                    catch (IOException ex) {}
                    Renderer.loadStrings(34, 227, 0);
                    String[] array = null;
                    String s;
                    if ((s = Renderer.getConfig(5)) != null) {
                        // Links are separated by "!.!"
                        int n3 = 0;
                        // Counts the segments. "a!.!b" gives 2, while "a!.!" gives 1 because the
                        // loop stops at the end, and an empty string gives 0.
                        int separator;
                        for (int k = 0; k < s.length(); k = separator + "!.!".length()) {
                            ++n3;
                            if ((separator = s.indexOf("!.!", k)) == -1) {
                                break;
                            }
                        }
                        final String[] array2 = new String[n3];
                        int n4 = 0;
                        final String b = Renderer.getString(228);
                        // A "none" segment becomes null, and "nolink" or an empty segment becomes
                        // "nolink". Any other segment is a URL that gets any missing aid, clk, car
                        // and lng query keys appended.
                        for (int l = 0; l < n3; ++l) {
                            int n5;
                            if ((n5 = s.indexOf("!.!", n4)) == -1) {
                                n5 = s.length();
                            }
                            if (n4 < n5) {
                                final String str = s.substring(n4, n5);
                                if ("none".equals(str)) {
                                    array2[l] = null;
                                }
                                else if ("nolink".equals(str)) {
                                    array2[l] = "nolink";
                                }
                                else {
                                    String str2 = str;
                                    if (str2.indexOf("aid=") == -1) {
                                        // A segment with none of the keys gains
                                        // "&aid=4&clk=0&car=", then config entry 2, then "&lng="
                                        // and string 228.
                                        str2 = str2 + "&aid=" + 4;
                                    }
                                    if (str2.indexOf("clk=") == -1) {
                                        str2 = str2 + "&clk=" + 0;
                                    }
                                    if (str2.indexOf("car=") == -1) {
                                        str2 = str2 + "&car=" + Renderer.getConfig(2);
                                    }
                                    if (str2.indexOf("lng") == -1) {
                                        str2 = str2 + "&lng=" + b;
                                    }
                                    array2[l] = str2;
                                }
                            }
                            else {
                                array2[l] = "nolink";
                            }
                            final String property;
                            // A non-empty application property for the same index replaces the
                            // segment. After trimming, "none" or a value equal to config entry 25
                            // becomes null.
                            if ((property = Renderer.getAppProperty("DCHOC-GMG-" + l)) != null && !property.equals("")) {
                                String trim;
                                if ((trim = property.trim()).equals("none") || trim.equals(Renderer.getConfig(25))) {
                                    trim = null;
                                }
                                array2[l] = trim;
                            }
                            // Moves past the separator. After the last segment this overshoots,
                            // which is harmless because the loop ends.
                            n4 = n5 + "!.!".length();
                        }
                        array = array2;
                    }
                    else {
                        // Without config entry 5 the carousel gets a single "none" entry.
                        array = new String[] { "none" };
                    }
                    AdCarousel.setup(AdCarousel.positions[1], AdCarousel.positions[3], AdCarousel.positions[0], AdCarousel.positions[2], array, 34, 5);
                    break;
                }
                // Step 2 of states 19 and 20 saves the settings.
                if (n2 == 2) {
                    this.saveSettings();
                    break;
                }
                break;
            }
            case 10: {
                ensureHintImage();
                break;
            }
            case 18:
            case 23: {
                if (n2 == 1) {
                    this.panel.checkOption(4);
                    this.panel.start();
                    break;
                }
                break;
            }
            case 24: {
                // Stage data loads here only once inGame is set. Before that, resource group 2
                // loads it through onResourceEvent.
                if (GameScreen2.inGame) {
                    this.scene.loadStep(n2);
                    break;
                }
                break;
            }
            case 15: {
                ensureHintImage();
                break;
            }
            case 31:
            case 33: {
                Records.init();
                break;
            }
            case 34: {
                // The dialog screen runs in order: scene cleanup at step 1, stage sprites at 5,
                // script preparation at 10, sprite loading at 15 and event 500 at 25.
                if (n2 == 1) {
                    this.scene.cleanup();
                    break;
                }
                if (n2 == 5) {
                    DialogScript.createStageSprites();
                    break;
                }
                if (n2 == 10) {
                    DialogScript.prepare();
                    break;
                }
                if (n2 == 15) {
                    DialogScript.loadSprites(true);
                    break;
                }
                if (n2 == 25) {
                    DialogScript.triggerEvent(500);
                    break;
                }
                break;
            }
            case 14: {
                // Step 0 loads the lock icon and steps 1 to 4 the icon for achievements 0 to 3,
                // matching how applyMenuItem indexes them.
                if (n2 == 0) {
                    this.lockedIcon = new Sprite(FrameFactory.load(196870), true);
                }
                else if (n2 == 1) {
                    this.achievementIcons[0] = new Sprite(FrameFactory.load(196694), true);
                }
                else if (n2 == 2) {
                    this.achievementIcons[1] = new Sprite(FrameFactory.load(196688), true);
                }
                else if (n2 == 3) {
                    this.achievementIcons[2] = new Sprite(FrameFactory.load(196690), true);
                }
                else if (n2 == 4) {
                    this.achievementIcons[3] = new Sprite(FrameFactory.load(196693), true);
                }
                break;
            }
        }
    }
    
    /**
     * Language menus 8 and 9 list one item per language by its name. Items in menu 8 issue command
     * 25, which always applies, and items in menu 9 issue command 21, which applies only if the
     * language differs from the default.
     */
    public final void setMenuLayout(final int n, final TextWrapper wrapper, int length, final int n2, final int n3) {
        switch (n) {
            case 8:
            case 9: {
                final String[][] languages = Renderer.getLanguages();
                wrapper.setLayout(length, languages.length, n3);
                final int n4 = (n == 8) ? 25 : 21;
                for (int i = 0; i < languages.length; ++i) {
                    wrapper.setItem(i, 0, languages[i][0], null, n4);
                }
                break;
            }
            case 14: {
                // The achievement menu is given one more row than there are achievements.
                wrapper.setLayout(3, GameData.achievements.length + 1, n3);
                break;
            }
            default: {
                wrapper.setLayout(length, n2, n3);
                break;
            }
        }
    }
    
    /**
     * A sprite title replaces the text, so the string is passed only when no sprite is given.
     */
    public static void setMenuTitle(final TextWrapper textWrapper, final String s, final Sprite sprite, final int n) {
        textWrapper.setTitle((sprite == null) ? s : null, sprite, n);
    }
    
    /**
     * An image title replaces the text in the same way.
     */
    public static void setMenuTitleImage(final TextWrapper textWrapper, final String s, final Image image, final int n) {
        textWrapper.setTitleImage((image == null) ? s : null, image, n);
    }
    
    public static void setPosition(final TextWrapper textWrapper, final int n, final int n2) {
        textWrapper.setPosition(n, n2);
    }
    
    /**
     * Items that isItemVisible hides are skipped. A sprite-based slider is used when a sprite is
     * given and an image-based one otherwise.
     */
    public final void addMenuSlider(final int n, final TextWrapper textWrapper, final int n2, final String s, final Sprite sprite, final Image[] array, final int n3, final int n4, final int n5) {
        if (!this.isItemVisible(n, n2)) {
            return;
        }
        if (sprite != null) {
            textWrapper.setSlider(n2, s, sprite, n3, n4, n5);
        }
        else {
            textWrapper.setImageSlider(n2, s, array, n3, n4, n5);
        }
    }
    
    /**
     * A sprite in either position selects the sprite-based choice. Otherwise the image arrays are
     * used.
     */
    public final void addMenuChoice(final int n, final TextWrapper textWrapper, final int n2, final String s, final Sprite sprite, final Image[] array, final String[] array2, final Sprite sprite2, final Image[] array3, final int n3) {
        if (!this.isItemVisible(n, n2)) {
            return;
        }
        if (sprite != null || sprite2 != null) {
            textWrapper.setChoice(n2, s, sprite, array2, sprite2, n3);
        }
        else {
            textWrapper.setImageChoice(n2, s, array, array2, array3, n3);
        }
    }
    
    /**
     * Hidden items are skipped. Main-menu item 1 also gets six timing values and moreGamesFont,
     * which requires resource group 0 to have been loaded.
     */
    public final void addMenuText(final int n, final TextWrapper textWrapper, final int n2, final int n3, final String s, final Sprite sprite, final Image[] array, final int n4) {
        if (!this.isItemVisible(n, n2)) {
            return;
        }
        if (sprite != null) {
            textWrapper.setSpriteItem(n2, n3, s, sprite, n4);
        }
        else {
            textWrapper.setItem(n2, n3, s, array, n4);
        }
        if (n == 0) {
            boolean b = false;
            if (n2 == 1) {
                b = true;
            }
            if (b) {
                textWrapper.setAnimation(n2, new int[] { 300, 300, 300, 300, 1000, 300 });
                textWrapper.setItemFont(n2, this.moreGamesFont);
            }
        }
    }

    public static void setMenuType(final TextWrapper textWrapper, final int n) {
        textWrapper.setType(n);
    }

    public static void setProgressBar(final Sprite progressBar) {
        GameScreen2.progressBar = progressBar;
    }

    public static void setTitleImage(final Sprite titleImage) {
        GameScreen2.titleImage = titleImage;
    }

    public static void setHintImage(final Sprite hintImage) {
        GameScreen2.hintImage = hintImage;
    }

    /**
     * Does the same as ensureHintImage, but callers outside this class can use it.
     */
    public static void loadHintImage() {
        if (GameScreen2.hintImage == null) {
            GameScreen2.hintImage = new Sprite(FrameFactory.load(196699), false);
        }
    }
    
    /**
     * Non-dialog menus fill the screen. Dialogs take their preferred size and are centred above
     * the soft keys. For example, a 200 px wide dialog on a 240 px screen gets x = 20.
     */
    public final void layoutMenu(final TextWrapper textWrapper) {
        int width = Renderer.getWidth();
        int height = Renderer.getHeight();
        int x = 0;
        int y = 0;
        if (isDialog(textWrapper)) {
            final int screenWidth = Renderer.getWidth();
            final int availableHeight = Renderer.getHeight() - Renderer.getSoftKeyHeight();
            width = textWrapper.preferredWidth(screenWidth);
            height = textWrapper.preferredHeight(width, availableHeight);
            x = screenWidth - width >> 1;
            y = availableHeight - height >> 1;
        }
        textWrapper.setBounds(x, y, width, height);
    }
    
    /**
     * The first call only clears the screen and starts the clock. Later calls repaint only when
     * more than 33 ms have passed, and advance the bar by the elapsed time capped at 100 ms.
     */
    public final void paintLoading(final Graphics graphics) {
        Renderer.getWidth();
        Renderer.getHeight();
        final Graphics graphics2 = graphics;
        final int width = Renderer.getWidth();
        final int height = Renderer.getHeight();
        final int n = width >> 1;
        if (GameScreen2.firstFrame) {
            GameScreen2.firstFrame = false;
            GameScreen2.lastFrameTime = System.currentTimeMillis();
            graphics2.setColor(0);
            graphics2.fillRect(0, 0, width, height);
            return;
        }
        int n2;
        // A zero or negative interval, such as after the clock moves back, is treated as 100 ms.
        if ((n2 = (int)(System.currentTimeMillis() - GameScreen2.lastFrameTime)) <= 0) {
            n2 = 100;
        }
        if (n2 > 33) {
            GameScreen2.progressBar.advance(Math.min(n2, 100));
            graphics2.setColor(0);
            graphics2.fillRect(0, 0, width, height);
            GameScreen2.progressBar.render(graphics2, n, height >> 1);
            // The text sits at H - H/4 - H/16, which is 220 for H 320. Anchor 17 is HCENTER|TOP.
            GameScreen2.textRenderer.drawString(graphics2, Renderer.getString(49), n, height - (height >> 2) + -(height >> 4), 17);
            GameScreen2.lastFrameTime = System.currentTimeMillis();
        }
    }
    
    /**
     * State 9 shows no hint when only one language exists. Every other state shows it.
     */
    public static boolean showHint(final int n) {
        switch (n) {
            case 9: {
                if (Renderer.getLanguages().length == 1) {
                    return false;
                }
                break;
            }
        }
        return true;
    }
    
    /**
     * Returns true when either argument equals 1.
     */
    public static boolean isDirectionPair(final int n, final int n2) {
        return n2 == 1 || n == 1;
    }
}
