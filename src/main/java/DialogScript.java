/*
 * Runs scripted dialog scenes. triggerEvent picks lines by event id and current level, addLine
 * stores each with a speaker label and can copy it into a running log, and layoutText wraps every
 * line to the text box width and rewinds paging. update advances timers and pans the camera toward
 * a focus point; once the last line is passed it returns -2 and raises GameScreen flags. handleKey
 * and handlePointer scroll a line's wrapped rows and move to the next line. render draws the box,
 * visible rows, scroll arrows, a blinking hint and the speaker portrait, plus full-screen stage
 * art for event 500. All state is static and shared, so one dialog runs at a time; init and
 * prepare must set up sprites, font and screen size before events are dispatched.
 */
import javax.microedition.lcdui.Graphics;

public final class DialogScript {
    /**
     * Screen size cached by prepare and refreshed by layoutText; render, drawHint and
     * handlePointer read these copies.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Dialog phase: 1 while lines are shown, 3 once past the last line (update then returns -2), 6
     * after reaching a line with a positive delay (update advances a line on each call). render
     * draws text only in 1 and 6.
     */
    private static int state;
    /**
     * Accumulates update deltas; setState and a line advance by key or tap reset it to 0.
     */
    private static int stateTimer;
    private static boolean initialized = false;
    /**
     * Portrait slots chosen by line kind in render: slot 0 for kind 201, slot 1 for 202, 204 and
     * 205, slot 2 for 203 and 206 to 208. layoutText also sizes the icon column from slot 0.
     */
    private static Sprite[] spriteArray = new Sprite[3];
    private static BitmapFont font;
    /**
     * Index of the line currently shown, used in lines, pageLines, lineKinds and delays at once.
     */
    private static int pageIndex;
    /**
     * Lines queued since the last layoutText; it is the next free slot for addLine and layoutText
     * resets it to 0.
     */
    private static int lineCount = 0;
    private static String[] lines;
    /**
     * For each line, the rows produced by wrapping it to textWidth; render shows rows scrollOffset
     * to scrollOffset + 2.
     */
    private static String[][] pageLines;
    private static int[] lineKinds;
    /**
     * A positive value at a line makes advanceLine switch to state 6; layoutText zeroes every slot
     * from the new line count up.
     */
    private static int[] delays;
    private static boolean started = false;
    /**
     * Camera position, the negative of the view offset that moveCamera compares against its
     * target; copied into GameScreen scroll while panning.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Point the camera pans toward; 0 on either axis means the screen centre.
     */
    private static int focusX;
    private static int focusY;
    private static Sprite arrowUp;
    private static Sprite arrowDown;
    /**
     * Set by some dialogs in triggerEvent so update calls moveCamera every frame while they are
     * open.
     */
    private static boolean panCamera;
    /**
     * Raised by some scripted dialogs; init resets it to 0 on every call after the first.
     */
    public static int eventCount;
    private static int hintTimer = 300;
    /**
     * Which full-screen art sprite event 500 shows: set to 1 when that event starts and raised to
     * 2 and 3 as the reader passes lines.
     */
    private static int stage;
    private static String hintText;
    /**
     * Cleared for each non-negative event and set by some of the scripted dialogs.
     */
    public static boolean waitingForInput;
    /**
     * Transcript of dialog lines with speaker labels. The Java literal "\\n" puts the two
     * characters backslash and n between lines, not a newline character.
     */
    private static StringBuffer log = new StringBuffer();
    /**
     * First wrapped row of the current line on screen; kept between 0 and the line's row count
     * minus 3.
     */
    private static int scrollOffset;
    private static int rowCount;
    /**
     * Box geometry computed by layoutText: left and right edges, top of the first text row, height
     * of the three rows, portrait position, and text start and wrap width.
     */
    private static int leftX;
    private static int topY;
    private static int rightX;
    private static int textAreaHeight;
    private static int iconX;
    private static int iconY;
    private static int textX;
    private static int textWidth;
    private static int entryCount;
    /**
     * Rows of {event id, times recorded} filled by recordEvent; entryCount is the number of rows
     * in use.
     */
    private static int[][] entryTable;
    private static int eventId;
    /**
     * Full-screen art for event 500, one per stage, created by createStageSprites and freed by
     * releaseSprites.
     */
    private static Sprite stageSprite1;
    private static Sprite stageSprite2;
    private static Sprite stageSprite3;

    /**
     * Loads portraits for the current level on every call. The first call creates the two scroll
     * arrow sprites, keeps the font and returns false; later calls only reset eventCount and
     * return true, so a font passed after the first call is ignored.
     */
    public static boolean init(BitmapFont bitmapFont) {
        loadSprites(false);
	if (started) {
            eventCount = 0;
            return true;
        } 
        arrowUp = new Sprite(131080);
        arrowDown = new Sprite(131082);
        font = bitmapFont;
        started = true;
        return false;
    }

    public static int getEventId() {
        return eventId;
    }

    public static void prepare() {
        // The hint text is refreshed from string 13 on each call, with "Press 5" when that string
        // is missing, but screen size and the starting state are set only on the first call.
        if ((hintText = Renderer.getString(13)) == null) {
            hintText = "Press 5";
        }
        if (initialized){
            return;
        }
        
        screenWidth = Renderer.getWidth();
        screenHeight = Renderer.getHeight();
        state = 1;
        pageIndex = 0;
        setState(1);
        initialized = true;
    }

    /**
     * Moves to the next line and decides the state. Running off the 70-slot array ends the dialog.
     * A null slot marks the end of the laid-out lines, because layoutText nulls the rest; in state
     * 1 the index steps back so pageIndex keeps pointing at the last real line. A positive delay
     * puts the dialog in state 6.
     */
    private static final void advanceLine() {
        pageIndex++;
        if (lines.length == pageIndex) {
            setState(3);
            return;
        }
        if (lines[pageIndex] == null && state == 1) {
            pageIndex--;
            setState(3);
            return;
        } 
        if (delays[pageIndex] > 0) {
            setState(6);
        }
    }

    /**
     * Every state change restarts stateTimer from 0.
     */
    private static void setState(int newState) {
        state = newState;
        stateTimer = 0;
    }

    public static void dispatchEvent(ScriptEvent event) {
        // Null events are ignored; otherwise the id is stored and handled exactly as triggerEvent.
        if (event != null) {
            triggerEvent(eventId = event.getId());
        }
    }

    /**
     * Creates each of the three stage sprites only when missing, so repeated calls keep existing
     * ones and their frames; only the first one gets a setFrame here.
     */
    public static void createStageSprites() {
        if (stageSprite1 == null) {
            stageSprite1 = new Sprite(FrameFactory.getFrameId(196749, false));
            stageSprite1.setFrame(0, -1, false);
        }
        if (stageSprite2 == null) {
            stageSprite2 = new Sprite(FrameFactory.getFrameId(196767, false));
        }
        if (stageSprite3 == null) {
            stageSprite3 = new Sprite(FrameFactory.getFrameId(-1, false));
        }
    }

    /**
     * Builds the dialog for an event id in the current level. Ids in the switch add logged lines
     * only when the level matches and lay out the text themselves; afterwards they reach the final
     * else, which just sets state 1 and returns. Event 500 and the single-purpose ids (99, 999,
     * 88, 888, 600, 700, 650, 800) are handled by the chain below, which adds lines and lays them
     * out once. Every non-negative id leaves the state at 1, and exceptions are printed rather
     * than thrown.
     */
    public static final void triggerEvent(int id) {
        eventId = id;    	
        // An id of -1 is reported on the console and leaves all dialog state untouched.
        if (eventId == -1) {
            System.out.println("Getting an eventID of -1, not handling it -> LevelScript");
        } else {
	try {
            if (eventId >= 0) {
                // Both flags start cleared so only the chosen dialog can set them.
                panCamera = false;
                waitingForInput = false;
                switch (eventId) {
                 	case 6:
                        // Each case compares against GameScreen.getLevelId(); a level with no
                        // branch adds no lines, and the event then only sets state 1.
                        if (GameScreen.getLevelId() == 3080218) {
                            recordEvent(eventId);
                            addLine(117, 201, true);
                            addLine(118, 202, true);
                            addLine(119, 202, true);
                            addLine(120, 201, true);
                            addLine(121, 202, true);
                            addLine(122, 201, true);
                            // A second backslash-n pair after the last line's own separator ends
                            // the event's block in the log with two separators in a row, as
                            // appendEventText does.
                            log.append("\\n");
                            // Wraps the queued lines into pageLines and rewinds to the first line;
                            // render and the input handlers read only pageLines, so without this
                            // the new lines would not appear.
                            layoutText();
                            panCamera = true;
                            eventCount++;
                            
                        } else if (GameScreen.getLevelId() == 3145732) {
                            recordEvent(eventId);
                            addLine(169, 202, true);
                            addLine(170, 201, true);
                            addLine(171, 201, true);
                            addLine(172, 202, true);
                            addLine(173, 201, true);
                            addLine(174, 201, true);
                            addLine(175, 202, true);
                            log.append("\\n");
                            layoutText();
                            eventCount++;
                            waitingForInput = true;
                        }
                            break;
                        
                   case 11:
                        if (GameScreen.getLevelId() == 3080218) {
                            recordEvent(eventId);
                            addLine(123, 201, true);
                            addLine(124, 203, true);
                            addLine(125, 201, true);
                            addLine(126, 201, true);
                            addLine(127, 203, true);
                            addLine(128, 201, true);
                            log.append("\\n");
                            layoutText();
                            panCamera = true;
                            eventCount++;
                        }
                            break;
                        
                   case 12:
                        if(GameScreen.getLevelId() == 3080218) {
                            recordEvent(eventId);
                            addLine(115, 201, true);
                            addLine(116, 201, true);
                            log.append("\\n");
                            layoutText();
                            panCamera = true;
                        } else if (GameScreen.getLevelId() == 3080235) {
                            recordEvent(eventId);
                            addLine(166, 201, true);
                            log.append("\\n");
                            layoutText();
                        } else if (GameScreen.getLevelId() == 3145738) {
                            recordEvent(eventId);
                            addLine(190, 201, true);
                            log.append("\\n");
                            layoutText();
                        }
                        break;
                        
                    case 13:
                        if (GameScreen.getLevelId() == 3080223) {
                            recordEvent(eventId);
                            addLine(130, 201, true);
                            addLine(131, 204, true);
                            addLine(132, 201, true);
                            addLine(133, 204, true);
                            addLine(135, 204, true);
                            addLine(136, 201, true);
                            log.append("\\n");
                            layoutText();
                            panCamera = true;
                            waitingForInput = true;
                        }
                        // beginStage and the counter run for event 13 whatever the level.
                        GameScreen.beginStage();
                        eventCount++;
                    
                        
                    case 14:
                        if (GameScreen.getLevelId() == -1) {
                            recordEvent(eventId);
                            addLine(139, 201, true);
                            log.append("\\n");
                            layoutText();
                        }
                            break;
                        
                    case 15:
                        if (GameScreen.getLevelId() == -1) {
                            recordEvent(eventId);
                            addLine(140, 201, true);
                            log.append("\\n");
                            layoutText();
                            waitingForInput = true;
                        }
                            break;
                        
                    case 16:
                        if (GameScreen.getLevelId() == -1) {
                            recordEvent(eventId);
                            addLine(141, 201, true);
                            log.append("\\n");
                            layoutText();
                        }
                        break;
                        
                    case 17:
                        if (GameScreen.getLevelId() == -1) {
                            recordEvent(eventId);
                            addLine(142, 205, true);
                            addLine(143, 201, true);
                            addLine(146, 205, true);
                            addLine(147, 201, true);
                            addLine(148, 205, true);
                            log.append("\\n");
                            layoutText();
                            eventCount++;
                            waitingForInput = true;
                        } else if (GameScreen.getLevelId() == 3145738) {
                            recordEvent(eventId);
                            addLine(183, 205, true);
                            addLine(184, 205, true);
                            addLine(186, 201, true);
                            addLine(187, 205, true);
                            addLine(189, 201, true);
                            log.append("\\n");
                            layoutText();
                            waitingForInput = true;
                        } else if (GameScreen.getLevelId() == -1) {
                            recordEvent(eventId);
                            addLine(201, 201, true);
                            addLine(202, 205, true);
                            addLine(203, 205, true);
                            addLine(204, 205, true);
                            addLine(205, 205, true);
                            log.append("\\n");
                            layoutText();
                            waitingForInput = true;
                        }
                        
                        break;
                        
                    case 19:
                        if (GameScreen.getLevelId() == 3080229) {
                            recordEvent(eventId);
                            addLine(150, 206, true);
                            addLine(151, 201, true);
                            addLine(152, 206, true);
                            log.append("\\n");
                            layoutText();
                        } else if (GameScreen.getLevelId() == 3080235) {
                            recordEvent(eventId);
                            addLine(161, 201, true);
                            addLine(162, 206, true);
                            addLine(163, 201, true);
                            log.append("\\n");
                            layoutText();                            
                        }
                        break;
                        
                    case 20:
                        if (GameScreen.getLevelId() == -1) {
                            recordEvent(eventId);
                            addLine(155, 205, true);
                            addLine(156, 201, true);
                            addLine(157, 205, true);
                            addLine(158, 201, true);
                            addLine(159, 205, true);
                            log.append("\\n");
                            layoutText();
                            eventCount++;
                            waitingForInput = true;
                        }
                            break;
                        
                    case 21:
                        if (GameScreen.getLevelId() == 3145738) {
                            recordEvent(eventId);
                            addLine(178, 206, true);
                            addLine(179, 206, true);
                            addLine(180, 201, true);
                            addLine(181, 206, true);
                            log.append("\\n");
                            layoutText();                            
                        }
                            break;
                        
                    case 22:
                        if (GameScreen.getLevelId() == -1) {
                            recordEvent(eventId);
                            addLine(192, 207, true);
                            addLine(193, 201, true);
                            addLine(194, 207, true);
                            addLine(195, 207, true);
                            log.append("\\n");
                            layoutText();
                            eventCount++;
                        } else if (GameScreen.getLevelId() == 3145744) {
                            recordEvent(eventId);
                            addLine(210, 207, true);
                            log.append("\\n");
                            layoutText();
                        }
                        break;
                                                
                }
                
                // Event 500's nine lines are added without logging, and the art sequence starts at
                // stage 1; the input handlers raise it to stage 2 at pageIndex 5 and stage 3 at
                // pageIndex 8.
                if (eventId == 500) {
                    recordEvent(eventId);
                    addLine(213, 201, false);
                    addLine(214, 201, false);
                    addLine(215, 204, false);
                    addLine(216, 204, false);
                    addLine(217, 201, false);
                    addLine(218, 208, false); 
                    addLine(219, 208, false);
                    addLine(220, 201, false);
                    addLine(221, 208, false);
                    layoutText();
                    stage = 1;
                    
                } else {
                    if (eventId == 99) {
                        recordEvent(eventId);
                        // Kind -1 matches no speaker label, so the line holds the bare string;
                        // layoutText also gives these four ids a fixed, narrower icon column.
                        addLine(107, -1, false);
                    } else if (eventId == 999) {
                        recordEvent(eventId);
                        addLine(110, -1, false);
                    } else if (eventId == 88) {
                        recordEvent(eventId);
                        addLine(108, -1, false);
                    } else if (eventId == 888) {
                        recordEvent(eventId);
                        addLine(112, -1, false);
                    } else if (eventId == 600) {
                        recordEvent(eventId);
                        addLine(164, 206, false);
                        addLine(165, 201, false);
                        addLine(166, 201, false);
                    } else if (eventId == 700) {
                        recordEvent(eventId);
                        addLine(197, 207, false);
                        addLine(198, 201, false);
                    } else if (eventId == 650) {
                        recordEvent(eventId);
                        addLine(212, 201, true);
                    } else if (eventId == 800) {
                        recordEvent(eventId);
                        // Event 800 picks its single line from GameScreen.levelId; for an unlisted
                        // level no line is added and layoutText returns early after rewinding page
                        // and scroll.
                        if (GameScreen.levelId == 3080218) {
                            addLine(129, 201, false);
                        } else if (GameScreen.levelId == 3080223) {
                            addLine(138, 201, false);
                        } else if (GameScreen.levelId == 3080229) {
                            addLine(153, 201, false);
                        } else if (GameScreen.levelId == 3080235) {
                            addLine(167, 201, false);
                        } else if (GameScreen.levelId == 3145732) {
                            addLine(177, 201, false);      
                        } else if (GameScreen.levelId == 3145738) {
                            addLine(191, 201, false);
                        } else if (GameScreen.levelId == 3145744) {
                            addLine(209, 201, false);
                        }
                    }
                    else {
                        // Ids with no entry in this chain, including every id handled by the
                        // switch, skip the layout step below.
                        setState(1);
                        return;
                    }
                    layoutText();
                }
        }

                // Returning to state 1 restarts the display even after a previous dialog ended in
                // state 3.
                setState(1);
                return;
        } catch (Exception e) {
                e.printStackTrace();
        }
        }
    }

    /**
     * Rebuilds a level's scripted dialog text in the log without triggering events, using the same
     * string ids and label strings as triggerEvent (113 for kind 201, 51 for 202, 50 for 203, 52
     * for 204, 54 for 206). Some pairs of strings are joined on one line, and each event block
     * ends with a double separator. index selects the level from GameData.levelIds; levels not
     * listed append nothing.
     */
    public static void appendEventText(int index) {
        if (GameData.levelIds[index] == 3080218) {
            log.append(Renderer.getString(113));
            log.append(":  ");
            log.append(Renderer.getString(115));
            log.append("\\n");
            log.append(Renderer.getString(116));
            log.append("\\n\\n");
            log.append(Renderer.getString(113));
            log.append(":  ");
            log.append(Renderer.getString(117));
            log.append("\\n");
            log.append(Renderer.getString(51));
            log.append(":  ");
            log.append(Renderer.getString(118));
            log.append(Renderer.getString(119));
            log.append("\\n");
            log.append(Renderer.getString(113));
            log.append(":  ");
            log.append(Renderer.getString(120));
            log.append("\\n");
            log.append(Renderer.getString(51));
            log.append(":  ");
            log.append(Renderer.getString(121));
            log.append("\\n");
            log.append(Renderer.getString(113));
            log.append(":  ");
            log.append(Renderer.getString(122));
            log.append("\\n\\n");
            log.append(Renderer.getString(113));
            log.append(":  ");
            log.append(Renderer.getString(123));
            log.append("\\n");
            log.append(Renderer.getString(50));
            log.append(":  ");
            log.append(Renderer.getString(124));
            log.append("\\n");
            log.append(Renderer.getString(113));
            log.append(":  ");
            log.append(Renderer.getString(125));
            log.append(Renderer.getString(126));
            log.append("\\n");
            log.append(Renderer.getString(50));
            log.append(":  ");
            log.append(Renderer.getString(127));
            log.append("\\n");
            log.append(Renderer.getString(113));
            log.append(":  ");
            log.append(Renderer.getString(128));
            log.append("\\n\\n");
        } else if (GameData.levelIds[index] == 3080223) {
            log.append(Renderer.getString(113));
            log.append(":  ");
            log.append(Renderer.getString(130));
            log.append("\\n");
            log.append(Renderer.getString(52));
            log.append(":  ");
            log.append(Renderer.getString(131));
            log.append("\\n");
            log.append(Renderer.getString(113));
            log.append(":  ");
            log.append(Renderer.getString(132));
            log.append("\\n");
            log.append(Renderer.getString(52));
            log.append(":  ");
            log.append(Renderer.getString(133));
            log.append(Renderer.getString(135));
            log.append("\\n");
            log.append(Renderer.getString(113));
            log.append(":  ");
            log.append(Renderer.getString(136));
            log.append("\\n\\n");
        } else if (GameData.levelIds[index] == 3080229) {
            log.append(Renderer.getString(54));
            log.append(":  ");
            log.append(Renderer.getString(150));
            log.append("\\n");
            log.append(Renderer.getString(113));
            log.append(":  ");
            log.append(Renderer.getString(151));
            log.append("\\n");
            log.append(Renderer.getString(54));
            log.append(":  ");
            log.append(Renderer.getString(152));
            log.append("\\n\\n");
        } else if (GameData.levelIds[index] == 3080235) {
            log.append(Renderer.getString(113));
            log.append(":  ");
            log.append(Renderer.getString(161));
            log.append("\\n");
            log.append(Renderer.getString(54));
            log.append(":  ");
            log.append(Renderer.getString(162));
            log.append("\\n");
            log.append(Renderer.getString(113));
            log.append(":  ");
            log.append(Renderer.getString(163));
            log.append("\\n\\n");
        } else if (GameData.levelIds[index] == 3145732) {
            log.append(Renderer.getString(51));
            log.append(":  ");
            log.append(Renderer.getString(169));
            log.append("\\n");
            log.append(Renderer.getString(113));
            log.append(":  ");
            log.append(Renderer.getString(170));
            log.append(Renderer.getString(171));
            log.append("\\n");
            log.append(Renderer.getString(51));
            log.append(":  ");
            log.append(Renderer.getString(172));
            log.append("\\n");
            log.append(Renderer.getString(113));
            log.append(":  ");
            log.append(Renderer.getString(173));
            log.append(Renderer.getString(174));
            log.append("\\n");
            log.append(Renderer.getString(51));
            log.append(":  ");
            log.append(Renderer.getString(175));
            log.append("\\n\\n");
        } else if (GameData.levelIds[index] == 3145738) {
            log.append(Renderer.getString(54));
            log.append(":  ");
            log.append(Renderer.getString(178));
            log.append(Renderer.getString(179));
            log.append("\\n");
            log.append(Renderer.getString(113));
            log.append(":  ");
            log.append(Renderer.getString(180));
            log.append("\\n");
            log.append(Renderer.getString(54));
            log.append(":  ");
            log.append(Renderer.getString(181));
            log.append("\\n\\n");
        }
    }

    /**
     * Called each frame with the elapsed time. Returns -2 while the dialog is finished, after
     * raising GameScreen flags for certain events and levels, and -1 otherwise. In state 6 each
     * call advances one line and nudges the camera once more, on top of any pan already done
     * above.
     */
    public static final int update(int delta) {
        stateTimer += delta;
        
        if (panCamera) {
            moveCamera();
        }
        switch (state) {
        	case 3:
                    // These flags are written on every update while the state stays 3, not only
                    // once.
                    if (GameScreen.levelId == 3080218) {
                        GameScreen.endgameShown = true;
                    }
                    // Event 6 opens help only in the two listed levels; events 16, 17, 20 and 888
                    // do so in any level.
                    if((eventId == 6 && (GameScreen.levelId == 3080218 || GameScreen.levelId == 3145732)) || (eventId == 16) || (eventId == 17) || (eventId == 20) || (eventId == 888)) {
                        GameScreen.helpOpen = true;
                    }
                    if(eventId == 650) {
                        GameScreen.levelComplete = true;
                    }
                    return -2;
        	case 6:
                    advanceLine();
                    moveCamera();
                    break;
        }
        
        // Only the sprite of the current stage is animated.
        if (eventId == 500) {
            if (stage == 1 && stageSprite1 != null) {
                stageSprite1.advance(delta);
            } else if (stage == 2 && stageSprite2 != null) {
                stageSprite2.advance(delta);
            } else if (stage == 3 && stageSprite3 != null) {
                stageSprite3.advance(delta);
            }  
        } return -1;
    }

    /**
     * Action 0 is a press. Key 53, matched raw or after mapping through Renderer.getKeyChar, pages
     * through the current line or moves to the next; 50 and 56 scroll one row up or down; action 3
     * with key 14 skips to the end. The paging branch needs pageLines, so input before the first
     * layoutText only reaches the scroll checks.
     */
    public static final void handleKey(int key, int action) {
        int mapped = Renderer.getKeyChar(key);
        if  ((pageLines != null) && (pageLines[pageIndex] != null))
        {
    		if (action == 0 && (mapped == 53 || key == 53)) {
                // Scroll by a page of three rows, clamped to the last full window. For a line
                // wrapped to 8 rows the last offset is 5: presses go 0 to 3, then 3 to 5 because
                // the remaining 2 is at most 3, and the next press moves to the following line.
                if (pageLines[pageIndex].length-3 >= 0 && scrollOffset < pageLines[pageIndex].length-3) {
                    if (pageLines[pageIndex].length-3 - scrollOffset <= 3) {
                        scrollOffset += pageLines[pageIndex].length-3 - scrollOffset;
                    } else {
                        scrollOffset += 3; 
                    }
                } else {
                	// Lines of three rows or fewer, or a window already at the end, move on to the
                	// next line.
                	stateTimer = 0;
                    advanceLine();
                	if (eventId == 500) {
                        // Stage 2 is tested first so one press raises the stage by at most one.
                        if ((pageIndex >= 8) && (stage == 2)) {
                            stage++;        
                            stageSprite3.setFrame (0, -2, false);
                        } else if ((pageIndex >= 5) && (stage == 1)) {
                            stage++;        
                            stageSprite2.setFrame (0, -2, false);
                        }
                    } else if (eventId == 800) {
                    	// Each line advance during event 800 clears GameScreen.loadRequested.
                    	GameScreen.loadRequested = false;
                    }
                	// Every new line starts at its first row.
                	scrollOffset = 0;
                }
            } else if (action == 3 && key == 14) { // skip ahead to the last line
                // Advances once and, if that did not finish the dialog, keeps advancing until
                // state 3. pageIndex then steps back two and forward one, ending one index below
                // where the loop stopped.
                advanceLine();
                if (state != 3) {
                    while (state != 3) {
                			advanceLine();
                    }
                    pageIndex -= 2;
                    advanceLine();
                }
            }
        }
        // CHECK FOR SCROLLUP
        if (action != 0 || (mapped != 50 && key!=50)) {
        } else if (scrollOffset > 0) {scrollOffset--;
        }
         // CHECK FOR SCROLL DOWN
        if (action != 0 || (mapped != 56 && key!=56)) {
        } else if ((pageLines != null) && (pageLines[pageIndex] != null)) {
                // Scrolls down only while rows remain below the three-row window; a line of three
                // rows or fewer never scrolls.
                if (scrollOffset < (pageLines[pageIndex].length-3)) {
                scrollOffset++;
            }
        }
    }

    /**
     * Handles presses (action 0) only. Three hit areas are tested in order, each with 10 pixels of
     * slack: a box around bottomY scrolls down a row, a box around topYPtr scrolls up a row, and
     * the text area pages forward like key 53 or moves to the next line.
     */
    public static void handlePointer(int x, int y, int action) {
        int centerX = screenWidth >> 1;
        // bottomY is one arrow height above the soft key bar at the screen bottom; topYPtr is one
        // arrow height above the first text row.
        int bottomY = screenHeight - arrowDown.getMaxY() - Renderer.getSoftKeyHeight();
        int topYPtr = topY - arrowUp.getMaxY();
        if (action == 0) { 
            if (x >= centerX - arrowUp.getMaxX() - 10 && x < centerX + arrowDown.getMaxX() + 10 && y >= bottomY - arrowUp.getMaxY() - 10 && y < bottomY + arrowDown.getMaxY() + 10) {
                if (pageLines != null && pageLines[pageIndex] != null && scrollOffset < pageLines[pageIndex].length - 3) {
                    scrollOffset++;
                    return;
                }
            } else if (x >= centerX - arrowUp.getMaxX() - 10 && x < centerX + arrowUp.getMaxX() + 10 && y >= topYPtr - arrowUp.getMaxY() - 10 && y < topYPtr + arrowUp.getMaxY() + 10) {
                if (scrollOffset > 0) {
                    scrollOffset--;
                    return;
                }
            } else if (x >= leftX && x <= rightX && y > topYPtr + arrowUp.getMaxY() && y < bottomY - arrowDown.getMaxY() + 15 && pageLines != null && pageLines[pageIndex] != null) {
                if (pageLines[pageIndex].length - 3 < 0 || scrollOffset >= pageLines[pageIndex].length - 3) {
                    stateTimer = 0;
                    advanceLine();
                    if (eventId == 500) {
                        if ((pageIndex >= 8) && (stage == 2)) {
                            stage++;
                            stageSprite3.setFrame(0, -2, false);
                        } else if ((pageIndex >= 5) && (stage == 1)) {
                            stage++;
                            stageSprite2.setFrame(0, -2, false);
                        }
                    } else if (eventId == 800) {
                        GameScreen.loadRequested = false;
                    }
                    scrollOffset = 0;
                } else {
                    // Same paging as key 53: adds three rows or the rows left to the last window,
                    // whichever is smaller; for 8 rows at offset 3 this adds min(3, 2) = 2.
                    scrollOffset += Math.min(3, pageLines[pageIndex].length - 3 - scrollOffset);
                }
            }
        }
    }

    /**
     * Queues one line at slot lineCount; once 70 are queued further calls are ignored. The arrays
     * are allocated on first use and reused afterwards. Kinds 201 to 208 prefix a speaker label
     * and two spaces, e.g. kind 202 gives string 51, then ":  ", then the text; any other kind
     * stores the text alone. The kind is kept so render can pick the portrait.
     */
    private static final void addLine(int textId, int kind, boolean appendLog) {
        if (lineCount == 70) {
            return;
        }
        if (lines== null) {
            lines = new String[70];
            pageLines = new String[70][];
            lineKinds = new int[70];
            delays = new int[70];
            lineCount = 0;
        }

        lineKinds[lineCount] = kind;
        String label = null;
        switch (kind) {
        	case 201:
            	 label = Renderer.getString(113);
                break;
        	case 202:
                label = Renderer.getString(51);
                break;
            case 203:
                 label = Renderer.getString(50);
                 break;
            case 204:
                 label = Renderer.getString(52);
                 break;
            case 205:
                 label = Renderer.getString(53);
                 break;
            case 206:
                 label = Renderer.getString(54);
                 break;
            case 207:
                 label = Renderer.getString(55);
                 break;
            case 208:
                 label = Renderer.getString(56);
                 break;
        }

        if (label != null) {
            lines[lineCount] = new StringBuffer().append(label).append(":  ").append(Renderer.getString(textId)).toString();
        } else {
            lines[lineCount] = Renderer.getString(textId);
        }

        // Only logged lines reach getLogText, each followed by the backslash-n pair.
        if (appendLog) {
            log.append(lines[lineCount]);
            log.append("\\n");
        }
        lineCount++;
    }

    /**
     * Counts how often each event id has been triggered. A known id has its count raised. A new id
     * is appended with count 0, and the recursive call then finds it and raises it to 1, so a
     * count equals the number of calls for that id.
     */
    private static final void recordEvent(int id) {
        if (entryTable == null) {
            entryTable = new int[100][2];
            entryCount = 0;
        }

        for (int i = 0; i < entryCount; i++) {
            if (entryTable[i][0] == id) {
                entryTable[i][1]++;
                return;
            }
        }

        entryCount++;
        // When the rows in use reach the table length, the table is replaced by one 100 rows
        // longer that holds the existing rows.
        if (entryTable.length == entryCount) {
            int[][] newTable = new int[entryTable.length + 100][];
            for (int i = 0; i < entryTable.length; i++) {
                newTable[i] = entryTable[i];
            }
            entryTable = newTable;
        }
        entryTable[entryCount - 1][0] = id;
        entryTable[entryCount - 1][1] = 0;
        recordEvent(id);
    }

    /**
     * Draws event 500's stage art first, then the dialog box only in states 1 and 6 and only once
     * layoutText has built pageLines.
     */
    public static final void render(Graphics graphics) {
    	
    	if (eventId == 500) {
            Painter layer = Renderer.getPainter();
            // The whole screen is filled with colour 0 behind the stage art, centred on screen.
            layer.setColor(0);
            layer.fillRect(0, 0, Renderer.getWidth(), Renderer.getHeight());

            if (stage == 1 && stageSprite1 != null) {
                stageSprite1.render(graphics, screenWidth >> 1, screenHeight >> 1);
            } else if (stage == 2 && stageSprite2 != null) {
                stageSprite2.render(graphics, screenWidth >> 1, screenHeight >> 1);
            } else if (stage == 3 && stageSprite3 != null) {
                // Stage 3 draws the second sprite underneath the third.
                stageSprite2.render(graphics, screenWidth >> 1, screenHeight >> 1);
                stageSprite3.render(graphics, screenWidth >> 1, screenHeight >> 1);
            }
      	}

        if (state != 1 && state != 6) {
            return;
        }
        if (pageLines == null)
        {
            return;
        }

        // Draw the text box
        TextWrapper.drawBox(graphics, leftX, topY - font.getHeight(), rightX, textAreaHeight + (font.getHeight() << 1));

        // Draw up to three visible lines of the current entry
        String[] lines;
        if ((lines = pageLines[pageIndex]) != null) {
            int y = topY;
            int end;
            // Shows at most three rows, fewer when the line ends inside the window.
            if ((end = scrollOffset + 3) >= lines.length) {
                end = lines.length;
            }

            for (int i = scrollOffset; i < end; i++) {
                // Each row is clipped to its own line height and the text width, and the caller's
                // clip is restored after drawing it.
                int prevClipX = graphics.getClipX();
                int prevClipY = graphics.getClipY();
                int prevClipWidth = graphics.getClipWidth();
                int prevClipHeight = graphics.getClipHeight();
                graphics.setClip(textX, y, textWidth, font.getHeight());
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so y is the top of the row.
                font.drawString(graphics, lines[i], textX, y, 20);
                graphics.setClip(prevClipX, prevClipY, prevClipWidth, prevClipHeight);
                y += font.getHeight();
            }
        }

        // A line of three rows or fewer shows only the hint; at offset 0 only the down arrow;
        // between both arrows; at the last window the up arrow and the hint, since the next press
        // moves on.
        if (pageLines[pageIndex] != null && pageLines[pageIndex].length <= 3) {
            drawHint(graphics);
        } else if (scrollOffset == 0) { // Down Arrow
            arrowDown.draw(screenWidth >> 1, topY + font.getHeight() * 3 + arrowDown.getMaxY());
            } else {
            if (scrollOffset < pageLines[pageIndex].length - 3) {
                arrowDown.draw(screenWidth >> 1, topY + font.getHeight() * 3 + arrowDown.getMaxY());
                arrowUp.draw(screenWidth >> 1, topY - arrowUp.getMaxY());
            } else {
                arrowUp.draw(screenWidth >> 1, topY - arrowUp.getMaxY());
                drawHint(graphics);
            }
        }
        if (spriteArray != null) {
            Sprite sprite = null;
            // The portrait follows the kind of the current line; kinds outside 201 to 208, such as
            // -1, draw none.
            switch (lineKinds[pageIndex]) {
            	case 201:
            		 sprite = spriteArray[0];
                    break;
                     	case 202:
                     	case 204:        
                     	case 205:
                     	 sprite = spriteArray[1];
                         break;
                     	case 203: 
                    	case 206:
                    	case 207:
                  	case 208:
                     	 sprite = spriteArray[2]; 
                         break;
            }
            if (sprite != null) {
                sprite.render(graphics, iconX, iconY);
            }
        }
    }

    /**
     * Blinks the hint by counting down 10 per call: starting at 300 it shows for 19 calls (290
     * down to 110) and hides for 12 (100 down to -10, where it resets), a 31-call cycle whose
     * speed depends on how often render runs.
     */
    private static void drawHint(Graphics graphics) {
        //		this call will provide the user with a visual hint on how to proceed.
        hintTimer -= 10;
        if (hintTimer > 100) {
            font.drawString(graphics, hintText, (screenWidth >> 1) - (font.getWidth(hintText) >> 1), topY + font.getHeight() * 3 - (font.getHeight() >> 2), 20);
        } else if (hintTimer < 0) {
            hintTimer = 300;
        }
    }

    /**
     * Computes box geometry from the current screen and font, then wraps every queued line. It
     * must run after the addLine calls of an event and before render, and it rewinds to the first
     * line and row.
     */
    private static final void layoutText() { 
        int arrowWidth, icon;
        int margin;
        pageIndex = 0;
        scrollOffset = 0;

        if (lineCount <= 0)
        {
            return;
        }

        screenWidth = Renderer.getWidth();
        screenHeight = Renderer.getHeight();
       
        // The margin is width / 256: 0 on screens narrower than 256 pixels and 1 up to 511.
        margin = screenWidth >> 8;
        rowCount = 3;
        rightX = screenWidth - margin - margin;
        textAreaHeight = font.getHeight() * rowCount;
        leftX = margin;
        // Leaves one font line and the soft key bar below the three rows: height 320, font 12 and
        // soft keys 20 give topY = 320 - 36 - 12 - 20 = 252.
        topY = Renderer.getHeight() - textAreaHeight - font.getHeight() - Renderer.getSoftKeyHeight();

        int i4 = 0;
        Sprite x = null;
        // The four bare-text ids use a column of width / 16 with icon offset 1; all other ids take
        // the column width from portrait slot 0 and the offset from half its height, so slot 0
        // must be loaded.
        if ((eventId == 99) || (eventId == 999) || (eventId == 88) || (eventId == 888)) { 
            arrowWidth = screenWidth >> 4;
            icon = 1;
        } 
        else {
            x = spriteArray[0];
            arrowWidth = spriteArray[0].getMaxX();
            icon = x.getMaxY() >> 1;
        }

        iconX = leftX + (arrowWidth >> 2);
        // Places the icon half a font line below the middle of the text rows, less the icon
        // offset: with the numbers above and offset 10, 320 - 6 - 18 - 10 - 20 = 266, where the
        // rows 252 to 288 have their middle at 270.
        iconY = screenHeight - (font.getHeight() >> 1) - (textAreaHeight >> 1) - icon;
        // Example with screen 240, margin 0 and column width 32: iconX = 8, textX = 32 + 8 + 2 =
        // 42, textWidth = 240 - 32 - 16 = 192; a bare-text id with column 15 gets textWidth 240 -
        // 15 - 7 - 15 = 203.
        textX = leftX + arrowWidth + (arrowWidth >> 2) + (arrowWidth >> 4);
        textWidth = rightX - arrowWidth - (arrowWidth >> 1);
        iconY -= Renderer.getSoftKeyHeight();
        if ((eventId == 99) || (eventId == 999) || (eventId == 88) || (eventId == 888)) { 
            textWidth -= arrowWidth;
        }

        for (int i = 0; i < lineCount; i++) {
            String line;
            if ((line = lines[i]) != null) {
                // Each line is wrapped to textWidth with TextWrapper.wrap and its rows copied into
                // a fresh array for that slot.
                String[] pageLine = TextWrapper.wrap(line, font, textWidth);
                pageLines[i] = new String[pageLine.length];
                for (int j = 0; j < pageLine.length; j++) {
                    pageLines[i][j] = pageLine[j];
                }
            }
        }

        // Nulling the slots past the new lines lets advanceLine find the end, and resetting
        // lineCount makes the next event fill from slot 0.
        i4 = lineCount;
        for (; i4 < 70; i4++) {
            lines[i4] = null;
            delays[i4] = 0;
        }
        lineCount = 0;
    }

    public static final void clearLog() {
        log.delete(0, log.length()); // clear the string buffer
    }

    /**
     * Starts the pan from the game's current scroll position, so moveCamera steps from where the
     * view is.
     */
    public static void syncCamera() {
        cameraX = GameScreen.scrollX;
        cameraY = GameScreen.scrollY;
    }

    public static void setFocus(int fx, int fy) {
        focusX = fx;
        focusY = fy;
    }

    /**
     * Moves the camera one pixel per call on each axis toward the offset that puts the focus at
     * the horizontal centre and half the text area above the vertical centre, snapping once equal.
     * Example: width 240 and focusX 300 give a target of 180, so cameraX steps toward -180.
     * GameScreen scroll is written only on an axis not yet at its target when the call began.
     */
    private static void moveCamera() {// Scroll the screen when viewing scripted events 
        int halfWidth = Renderer.getWidth() / 2;
        int halfHeight = Renderer.getHeight() / 2;
        int curX = -cameraX;
        int curY = -cameraY;
        // A zero focus is replaced, so the field keeps the centre value afterwards.
        if (focusX == 0) focusX = halfWidth; 
        if (focusY == 0) focusY = halfHeight;
        if (curX > focusX - halfWidth) cameraX++; 
        else if (curX < focusX - halfWidth) cameraX--; 
        else cameraX = halfWidth - focusX; 
        
        if (curY > focusY - halfHeight + (textAreaHeight >> 1)) cameraY++; 
        else if (curY < focusY - halfHeight + (textAreaHeight >> 1)) cameraY--; 
        else cameraY = halfHeight - focusY - (textAreaHeight >> 1);
         
        if (curX != focusX - halfWidth) {
            GameScreen.scrollX = cameraX;
        }

        if (curY != focusY - halfHeight + (textAreaHeight >> 1)) {
            GameScreen.scrollY = cameraY;
        }
    }

    /**
     * Slot 0 is created once and kept. Slots 1 and 2 are replaced for the listed levels, taken
     * from GameData.levelIds at GameScreen2.stageIndex, and left as they were for any other level.
     * With reload true both are then replaced with frames from FrameFactory.
     */
    public static void loadSprites(boolean reload) {
        if (spriteArray[0] == null) {
            spriteArray[0] = new Sprite(0x2013D);
        }
        if (GameData.levelIds[GameScreen2.stageIndex] == 3080218) {
            spriteArray[1] = new Sprite(0x20159);
            spriteArray[2] = new Sprite(0x30044);
        } else if (GameData.levelIds[GameScreen2.stageIndex] == 3080223) {
            spriteArray[1] = new Sprite(0x30024);
        } else if (GameData.levelIds[GameScreen2.stageIndex] == 3080229) {
            spriteArray[2] = new Sprite(0x30064);
        } else if (GameData.levelIds[GameScreen2.stageIndex] == 3080235) {
            spriteArray[2] = new Sprite(0x30064);
        } else if (GameData.levelIds[GameScreen2.stageIndex] == 3145732) {
            spriteArray[1] = new Sprite(0x20159);
        } else if (GameData.levelIds[GameScreen2.stageIndex] == 3145738) {
            spriteArray[1] = new Sprite(0x200DC);
            spriteArray[2] = new Sprite(0x30064);
        } else if (GameData.levelIds[GameScreen2.stageIndex] == 3145744) {
            spriteArray[2] = new Sprite(0x20097);
        }
        if (reload) {				// reload individual portraits
            spriteArray[1] = new Sprite(FrameFactory.getFrameId(0x30024, true));
            spriteArray[2] = new Sprite(FrameFactory.getFrameId(0x300A5, true));
        }
    }

    public static String getLogText() {
        return log.toString();
    }

    public static void cancel() {
        // For every event except the four bare-text ids, sets soft key 14 through Renderer.
        if ((eventId != 99) && (eventId != 999) && (eventId != 88) && (eventId != 888)) {
            Renderer.setSoftKey(14, 0);
        }
    }

    /**
     * Frees portrait slots 1 and 2 and the three stage sprites and clears their references, so
     * createStageSprites and loadSprites build new ones. Slot 0 is freed only when the last event
     * was 500. The log is emptied and GameScreen2.loadHintImage runs last.
     */
    public static void releaseSprites() {

        if (spriteArray[1] != null) {
            spriteArray[1].release();
        }
        if (spriteArray[2] != null) {
            spriteArray[2].release();
        }
        spriteArray[1] = null;
        spriteArray[2] = null;
        
        if (stageSprite1 != null) {
            stageSprite1.release();
        }
        stageSprite1 = null;
        
        if (stageSprite2 != null) {
            stageSprite2.release();
        }
        stageSprite2 = null;
        
        if (stageSprite3 != null) {
            stageSprite3.release();
        }
        stageSprite3 = null;
        
        if (eventId == 500) {
        	if (spriteArray[0] != null) {
        		spriteArray[0].release();
        	}
        	spriteArray[0] = null;
        }
        
        clearLog();
        GameScreen2.loadHintImage();
    }
}
