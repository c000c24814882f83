/*
 * A scrolling menu widget that also provides word wrapping for text and a framed dialog box. A
 * caller first sizes the row array with setLayout, then fills slots with the set methods, each of
 * which marks the widget dirty. Layout then runs lazily through ensureLayout before a tap or a
 * paint, giving each row a top and a height in content coordinates. keyPressed and pointerPressed
 * move the selection, step values and leave a pending {row, command} pair that update hands back
 * once. paintAt draws the title, then the rows clipped to the view, then scroll arrows,
 * remembering where it painted so that later taps map onto the drawn rows.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The menu widget (a title over a vertical list of rows that scrolls), plus text wrapping and the dialog text box. */
public final class TextWrapper {
    /** Soft-key art, made by DCSword; GameScreen reads the height of [0]. */
    public static Sprite[] softKeySprites = new Sprite[2];

    /**
     * Values of Row.kind; ITEM covers both selectable and static rows, since selectability is
     * stored separately.
     */
    private static final int ITEM = 0, SLIDER = 1, CHOICE = 2, COLUMNS = 3, PAGE = 4;
    private static final int GAP = 2;        // between rows
    private static final int BORDER = 4;     // frame and inner margin of the box types
    /**
     * HIGHLIGHT fills the selected row; ACCENT colours the slider fill and every arrow.
     */
    private static final int HIGHLIGHT = 0x805818, ACCENT = 0xe0c070;

    /** One slot of the list. */
    private static final class Row {
        /**
         * top and height are set by layoutRows and are relative to the start of the content; value
         * is a slider position or a choice index; for a choice, min stays 0 and max is the last
         * index.
         */
        int kind, command, min, max, value, top, height;
        boolean selectable;
        String text;
        /**
         * lines is filled by layoutRows for ITEM rows only; texts holds the choices of a CHOICE
         * row or the columns of a COLUMNS row.
         */
        String[] lines, texts;
        Sprite sprite, sprite2;
        Image[] images, images2;
        /**
         * anchors holds one position per column (0..4); times comes from setAnimation and is null
         * for a row that never blinks.
         */
        int[] anchors, times;
        BitmapFont font;
        /**
         * A nested widget drawn as this row; its own width and height give the row's size.
         */
        TextWrapper page;
    }

    /**
     * Starts empty so that loops over rows work before setLayout; setLayout replaces the array, so
     * the set methods must come after it.
     */
    private Row[] rows = new Row[0];
    // setLayout's mode: 3 = pages (only the selected page shows, left/right flip), any other = a list.
    // style: where the rows sit, as Graphics anchor bits (LEFT 4 / RIGHT 8, else centred; VCENTER 2 / BOTTOM 32,
    // else top); every caller passes 3 = centred both ways.
    private int mode, style, type;
    // Until setFonts, the game's fonts (GameScreen2's cheat notice sets none)
    private BitmapFont titleFont = GameScreen2.textRenderer, itemFont = GameScreen2.smallFont,
            selectedFont = GameScreen2.buttonFont, disabledFont = GameScreen2.smallFont;
    private String title;
    private Sprite titleSprite;
    private Image titleImage;
    /**
     * Graphics anchor bits that alignX applies to both the title art and the title text.
     */
    private int titleAnchor;
    // setPosition: the margins (x beside, y above and below the rows) inside the widget's box
    private int padX, padY;
    /**
     * x and y are the bounds from setBounds; paintX and paintY are where the widget was last
     * painted, which pointerPressed and viewTop use so taps line up with what is drawn.
     */
    private int x, y, width, height, paintX, paintY;
    /**
     * selected is -1 until getSelected picks a row; scroll is the number of content pixels hidden
     * above the view; clock sums the ms passed to update and drives the blinking rows.
     */
    private int selected = -1, scroll, contentHeight, clock;
    /**
     * Set whenever rows, fonts, size, margins or the painted y change; ensureLayout recomputes
     * only then.
     */
    private boolean dirty = true;
    /**
     * The pending choice; update returns it and clears it.
     */
    private int[] result;

    /** Splits text into lines no wider than width, breaking between words and at each backslash-n pair. */
    public static String[] wrap(String text, BitmapFont font, int width) {
        // Each piece between separators is wrapped on its own; the separator is the two characters
        // backslash and n, not a newline character.
        Vector out = new Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf("\\n", start);
            wrapLine(text.substring(start, end < 0 ? text.length() : end), font, width, out);
            if (end < 0) {
                break;
            }
            // Skips both characters of the separator.
            start = end + 2;
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    /**
     * Greedy wrapping: words are added while the joined line fits, and a word that does not fit
     * starts a new line. Runs of spaces give empty words, so the spaces are kept in the output.
     */
    private static void wrapLine(String s, BitmapFont font, int width, Vector out) {
        String line = "";
        for (int i = 0; i <= s.length(); ) {
            int space = s.indexOf(' ', i);
            if (space < 0) {
                space = s.length();
            }
            String word = s.substring(i, space);
            String joined = line.length() == 0 ? word : line + ' ' + word;
            // A word is always placed on an empty line even when it is too wide; the loop below
            // then cuts it.
            if (line.length() == 0 || font.getWidth(joined) <= width) {
                line = joined;
            } else {
                out.addElement(line);
                line = word;
            }
            // a word wider than the line is cut
            while (line.length() > 1 && font.getWidth(line) > width) {
                // Searches down from one character short for the longest prefix that fits, but
                // keeps at least one character, so each pass emits something and the loop ends.
                // For example, with room for three characters, "abcdefg" gives "abc", then "def",
                // and leaves "g". A single character wider than the line stays whole.
                int cut = line.length() - 1;
                while (cut > 1 && font.getWidth(line.substring(0, cut)) > width) {
                    cut--;
                }
                out.addElement(line.substring(0, cut));
                line = line.substring(cut);
            }
            // When no space was found, space equals the length, so i passes the end and the loop
            // stops.
            i = space + 1;
        }
        // The last line is always added, so every piece, even an empty one, yields at least one
        // line.
        out.addElement(line);
    }

    /** Draws the background and frame of a text box. */
    public static void drawBox(Graphics g, int x, int y, int w, int h) {
        // Dark fill, an outer light frame, then a darker frame one pixel inside; drawRect with w -
        // 1 makes the outline cover exactly w pixels.
        g.setColor(0x182038);
        g.fillRect(x, y, w, h);
        g.setColor(0xe0c070);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0x806020);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /**
     * Drops all earlier rows and resets the selection and scroll, so a whole menu is rebuilt after
     * each call.
     */
    public void setLayout(int mode, int rowCount, int style) {
        this.mode = mode;
        this.style = style;
        rows = new Row[rowCount];
        selected = -1;
        scroll = 0;
        dirty = true;
    }

    /** 4 and 5 dialog boxes, 8 the in-play info panel (both drawn in a box); any other full screen. */
    public void setType(int type) {
        this.type = type;
        dirty = true;
    }

    public int getType() {
        return type;
    }

    /**
     * title may be null; titleFont() then falls back to the item font.
     */
    public void setFonts(BitmapFont title, BitmapFont item, BitmapFont selected, BitmapFont disabled) {
        titleFont = title;
        itemFont = item;
        selectedFont = selected;
        disabledFont = disabled;
        dirty = true;
    }

    /**
     * Replaces the slot's Row wholesale, so a font or animation set on the old row is lost; index
     * must be below the count given to setLayout.
     */
    private Row put(int index, int kind, String text, int command, boolean selectable) {
        Row r = new Row();
        r.kind = kind;
        r.text = text;
        r.command = command;
        r.selectable = selectable;
        rows[index] = r;
        dirty = true;
        return r;
    }

    /** kind 0 = selectable, yields command when chosen; kind 1 = static text. */
    public void setItem(int index, int kind, String text, Image[] images, int command) {
        // The same kind codes apply to setSpriteItem.
        put(index, ITEM, text, command, kind == 0).images = images;
    }

    public void setSpriteItem(int index, int kind, String text, Sprite sprite, int command) {
        put(index, ITEM, text, command, kind == 0).sprite = sprite;
    }

    /** A value min..max changed with left/right; sprite (or images[0]) is the knob. */
    public void setSlider(int index, String text, Sprite sprite, int min, int max, int command) {
        Row r = put(index, SLIDER, text, command, true);
        r.sprite = sprite;
        // A slider starts at its minimum.
        r.min = r.value = min;
        r.max = max;
    }

    public void setImageSlider(int index, String text, Image[] images, int min, int max, int command) {
        // The sprite is null, so artWidth and drawArt fall back to images[0].
        setSlider(index, text, null, min, max, command);
        rows[index].images = images;
    }

    /** Cycles through choices with left/right or fire; the art (left, right) marks the row's ends. */
    public void setChoice(int index, String text, Sprite sprite, String[] choices, Sprite sprite2, int command) {
        Row r = put(index, CHOICE, text, command, true);
        r.texts = choices;
        // The value starts at 0, the first choice; change wraps it modulo the number of choices.
        r.max = choices.length - 1;
        r.sprite = sprite;
        r.sprite2 = sprite2;
    }

    public void setImageChoice(int index, String text, Image[] images, String[] choices, Image[] images2, int command) {
        setChoice(index, text, null, choices, null, command);
        rows[index].images = images;
        rows[index].images2 = images2;
    }

    public void setTitle(String text, Sprite sprite, int anchor) {
        title = text;
        titleSprite = sprite;
        titleImage = null;
        titleAnchor = anchor;
        dirty = true;
    }

    public void setTitleImage(String text, Image image, int anchor) {
        setTitle(text, null, anchor);
        titleImage = image;
    }

    /** The row is shown and hidden in turn for these times (ms), then the cycle repeats. */
    public void setAnimation(int index, int[] times) {
        // Does nothing for an empty slot; it has to come after the row is set, because put creates
        // a fresh Row.
        if (rows[index] != null) {
            rows[index].times = times;
        }
    }

    public void setItemFont(int index, BitmapFont font) {
        if (rows[index] != null) {
            rows[index].font = font;
            // The font changes the line height and the wrapping, so the layout must be redone.
            dirty = true;
        }
    }

    public void setPage(int index, TextWrapper page) {
        // Page rows are not selectable and have command -1; only in mode 3 does choosable let the
        // selection rest on them.
        put(index, PAGE, null, -1, false).page = page;
    }

    /** A row of columns; anchors place each column in quarters of the width (0 left edge .. 4 right edge). */
    public void addRow(int index, int[] commands, int[] anchors, String[] texts) {
        // the row is selectable when a column has a command, and yields the first one
        int command = -1;
        // Stops at the first non-negative command; for example {-1, 7, 9} gives 7. When all are
        // negative the row yields -1 and is not selectable.
        for (int i = 0; i < commands.length && command < 0; i++) {
            command = commands[i];
        }
        Row r = put(index, COLUMNS, null, command, command >= 0);
        r.texts = texts;
        r.anchors = anchors;
    }

    public void setPosition(int marginX, int marginY) {
        padX = marginX;
        padY = marginY;
        dirty = true;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
        dirty = true;
    }

    /**
     * Sets both the stored position and the painted position, so taps work before the first paint.
     */
    public void setBounds(int x, int y, int w, int h) {
        this.x = paintX = x;
        this.y = paintY = y;
        setSize(w, h);
    }

    private boolean isBox() {
        return type == 4 || type == 5 || type == 8;
    }

    private int inset() {
        return isBox() ? BORDER : 0;
    }

    /**
     * The widest of the title and each row's natural width, plus the inset and padding on both
     * sides, kept between max / 2 and max; for example, with max 176 and a content width of 40 it
     * returns 88.
     */
    public int preferredWidth(int max) {
        int w = title == null ? 0 : titleFont().getWidth(title);
        for (int i = 0; i < rows.length; i++) {
            Row r = rows[i];
            if (r != null) {
                w = Math.max(w, naturalWidth(r));
            }
        }
        w += 2 * (inset() + padX);
        return Math.min(max, Math.max(w, max / 2));
    }

    public int preferredHeight(int w, int max) {
        // Lays out at the trial width w to get contentHeight, then marks the widget dirty so the
        // next paint lays out again at the real width.
        layoutRows(w);
        dirty = true;
        return Math.min(max, contentHeight + titleHeight() + 2 * (inset() + padY));
    }

    public void layout() {
        layoutRows(width);
        // dirty is cleared first because revealSelected does nothing while dirty is set.
        dirty = false;
        revealSelected();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void select(int index) {
        // Out-of-range indices and rows the selection cannot rest on are ignored.
        if (index >= 0 && index < rows.length && choosable(rows[index])) {
            selected = index;
            revealSelected();
        }
    }

    public int getSelected() {
        if (selected < 0) {
            // Lazily picks the first choosable row, scanning forward without wrapping; stays -1
            // when there is none.
            selected = next(-1, 1, false);
        }
        return selected;
    }

    public void setValue(int index, int value) {
        Row r = rows[index];
        if (r != null) {
            // Clamped to min..max; an ITEM row has min and max both 0, so it only ever holds 0.
            r.value = Math.max(r.min, Math.min(r.max, value));
        }
    }

    public int getValue(int index) {
        return rows[index] == null ? 0 : rows[index].value;
    }

    /** Returns {item, command} once after the user chose something ({-1, 1} = back), else null. */
    public int[] update(int elapsed) {
        // Each choice is reported once, because the pending result is cleared as it is returned.
        clock += elapsed;
        int[] r = result;
        result = null;
        return r;
    }

    /** Starts the widget afresh when it is shown again: no pending choice, animations from their start. */
    public void activate() {
        result = null;
        clock = 0;
    }

    public void dispose() {
        // Clears rows and title only; fonts, bounds and margins stay for reuse.
        rows = new Row[0];
        result = null;
        selected = -1;
        title = null;
        titleSprite = null;
        titleImage = null;
    }

    public void keyPressed(int keyCode, int action) {
        // Action 3 carries soft keys: keyCode 0 chooses and keyCode 1 reports back as {-1, 1}.
        if (action == 3) {
            if (keyCode == 0) {
                choose();
            } else if (keyCode == 1) {
                result = new int[] { -1, 1 };
            }
            return;
        }
        if (action != 0 && action != 2) {
            return;
        }
        int key = Renderer.getKeyChar(keyCode);
        // The characters '2' and '8' move the selection up and down, '4' and '6' step a value, and
        // '5' chooses.
        if (key == 50 || key == 56) {
            move(key == 50 ? -1 : 1);
        } else if (key == 52 || key == 54) {
            change(key == 52 ? -1 : 1);
        } else if (key == 53 && action == 0) {
            // Choosing happens only for action 0, so action 2 moves and steps but never chooses.
            choose();
        }
    }

    /** A tap on a row selects and chooses it; on a slider, choice or page, its left or right half steps back or on. */
    public void pointerPressed(int px, int py, int action) {
        // Only action 0 taps within the widget's horizontal extent count.
        if (action != 0 || px < paintX || px >= paintX + width) {
            return;
        }
        // Rows need current tops before a tap can be matched to them.
        ensureLayout();
        boolean back = px < paintX + (width >> 1);
        // In mode 3 a tap anywhere across the width flips the page, whatever its y.
        if (mode == 3) {
            change(back ? -1 : 1);
            return;
        }
        int top = viewTop();
        if (py < top || py >= top + viewHeight()) {
            return;
        }
        // Converts the screen y into content coordinates; for example, with viewTop 40 and scroll
        // 30, a tap at y 50 gives cy 40.
        int cy = py - top - contentOffset(viewHeight());
        for (int i = 0; i < rows.length; i++) {
            Row r = rows[i];
            // Taps on non-selectable rows are ignored.
            if (r != null && r.selectable && cy >= r.top && cy < r.top + r.height) {
                selected = i;
                if (r.kind == SLIDER || r.kind == CHOICE) {
                    change(back ? -1 : 1);
                } else {
                    choose();
                }
                return;
            }
        }
    }

    /** A row that selection can rest on: a page in mode 3, else a selectable row. */
    private boolean choosable(Row r) {
        return r != null && (mode == 3 ? r.kind == PAGE : r.selectable);
    }

    /** The next selectable slot (any page in mode 3) from index in direction dir, wrapping; -1 if none. */
    private int next(int index, int dir, boolean wrap) {
        // n runs up to the row count, so with wrap every other slot is tried and finally index
        // itself; move relies on this to tell when no other row can be selected.
        for (int n = 1; n <= rows.length; n++) {
            int i = index + dir * n;
            if (wrap) {
                // Adding rows.length * n keeps the sum from going negative before %; for example,
                // with 5 rows, index 0 and dir -1, this gives (-1 + 5) % 5 = 4.
                i = (i + rows.length * n) % rows.length;
            } else if (i < 0 || i >= rows.length) {
                // Without wrap the search stops at either end.
                return -1;
            }
            if (choosable(rows[i])) {
                return i;
            }
        }
        return -1;
    }

    private void move(int dir) {
        // Pages ignore up and down.
        if (mode == 3) {
            return;
        }
        int s = getSelected();
        int i = next(s, dir, true);
        // i equals s when s is the only choosable row, or when none exists (both -1); then the
        // press scrolls instead.
        if (i != s) {
            selected = i;
            revealSelected();
        } else {
            // nothing else to select: up/down scroll the text
            ensureLayout();
            // Scrolls one text line per press, then clamps.
            scroll += dir * lineHeight(null);
            clampScroll();
        }
    }

    private void change(int dir) {
        int s = getSelected();
        if (s < 0) {
            return;
        }
        if (mode == 3) {
            // Flips to the previous or next page with wraparound; no result is reported.
            selected = next(s, dir, true);
            return;
        }
        Row r = rows[s];
        int v = r.value + dir;
        if (r.kind == CHOICE) {
            // Wraps both ways; with three choices, 0 stepped back becomes (-1 + 3) % 3 = 2.
            v = (v + r.texts.length) % r.texts.length;
        } else if (r.kind != SLIDER || v < r.min || v > r.max) {
            return;
        }
        r.value = v;
        // Reports the row and its command on every change; the caller reads the new value with
        // getValue.
        result = new int[] { s, r.command };
    }

    private void choose() {
        int s = getSelected();
        if (s < 0 || mode == 3) {
            return;
        }
        Row r = rows[s];
        // Fire on a choice advances it like a right press; fire on a slider does nothing.
        if (r.kind == CHOICE) {
            change(1);
        } else if (r.kind != SLIDER) {
            result = new int[] { s, r.command };
        }
    }

    // --- layout ---

    private BitmapFont titleFont() {
        return titleFont != null ? titleFont : itemFont;
    }

    private BitmapFont font(Row r, boolean chosen) {
        // A per-row font wins, then the disabled font for rows that cannot be selected, then the
        // selected or item font.
        if (r.font != null) {
            return r.font;
        }
        if (!r.selectable) {
            return disabledFont;
        }
        return chosen ? selectedFont : itemFont;
    }

    /** Height of one text line of the row (null: of the widget's text), whichever font it is drawn with. */
    private int lineHeight(Row r) {
        if (r == null) {
            // For the widget's own text it takes the taller of the item and disabled fonts.
            return Math.max(itemFont.getHeight(), disabledFont.getHeight());
        }
        // The taller of both fonts, so a row is the same height whether it is selected or not and
        // moving the selection needs no new layout.
        return Math.max(font(r, false).getHeight(), font(r, true).getHeight());
    }

    private static int artWidth(Sprite sprite, Image[] images) {
        if (sprite != null) {
            // A sprite's size comes from its bounds; with images, only images[0] counts.
            return sprite.getMaxX() - sprite.getMinX();
        }
        return images == null || images[0] == null ? 0 : images[0].getWidth();
    }

    private static int artHeight(Sprite sprite, Image[] images) {
        if (sprite != null) {
            return sprite.getMaxY() - sprite.getMinY();
        }
        return images == null || images[0] == null ? 0 : images[0].getHeight();
    }

    private int naturalWidth(Row r) {
        // Measured in the selected font.
        BitmapFont f = font(r, true);
        switch (r.kind) {
            case PAGE:
                return r.page.width;
            case COLUMNS: {
                int w = 0;
                for (int i = 0; i < r.texts.length; i++) {
                    // Two spaces follow each column as spacing.
                    w += f.getWidth(r.texts[i] + "  ");
                }
                return w;
            }
            case CHOICE: {
                int w = 0;
                for (int i = 0; i < r.texts.length; i++) {
                    // The widest label over all choices, so the row's width does not depend on the
                    // current value.
                    w = Math.max(w, f.getWidth(label(r, i)));
                }
                return w + artWidth(r.sprite, r.images) + artWidth(r.sprite2, r.images2);
            }
            default: {
                int w = 0;
                if (r.text != null) {
                    // An unlimited width breaks only at backslash-n, giving the widest explicit
                    // line.
                    String[] lines = wrap(r.text, f, Integer.MAX_VALUE);
                    for (int i = 0; i < lines.length; i++) {
                        w = Math.max(w, f.getWidth(lines[i]));
                    }
                }
                // An ITEM row adds its art and a BORDER gap; a slider's width is its text alone.
                return w + (r.kind == ITEM ? artWidth(r.sprite, r.images) + BORDER : 0);
            }
        }
    }

    private static String label(Row r, int choice) {
        return r.text == null ? r.texts[choice] : r.text + " " + r.texts[choice];
    }

    private int titleArtHeight() {
        if (titleSprite != null) {
            return artHeight(titleSprite, null);
        }
        return titleImage == null ? 0 : titleImage.getHeight();
    }

    private int titleHeight() {
        int h = titleArtHeight();
        if (title != null) {
            h += titleFont().getHeight();
        }
        // GAP is added only when there is a title or title art.
        return h == 0 ? 0 : h + GAP;
    }

    private void layoutRows(int w) {
        // The width left for row content after the inset and padding on both sides.
        int cw = w - 2 * (inset() + padX);
        int top = 0;
        for (int i = 0; i < rows.length; i++) {
            Row r = rows[i];
            // Empty slots take no space.
            if (r == null) {
                continue;
            }
            int lh = lineHeight(r);
            if (r.kind == ITEM) {
                int art = artWidth(r.sprite, r.images);
                // Text beside art gets the content width less the art and a BORDER gap.
                r.lines = r.text == null ? new String[0] : wrap(r.text, font(r, false), cw - (art > 0 ? art + BORDER : 0));
                r.height = Math.max(r.lines.length * lh, artHeight(r.sprite, r.images));
            } else if (r.kind == SLIDER) {
                // An optional text line plus a bar half a line high; with lh 10 this is 15, or 5
                // without text.
                r.height = (r.text == null ? 0 : lh) + (lh >> 1);
            } else if (r.kind == PAGE) {
                r.height = r.page.height;
            } else {
                r.height = lh;
            }
            r.top = top;
            top += r.height + GAP;
        }
        // Drops the GAP after the last row, and gives 0 with no rows; for example, rows 10 and 15
        // high have tops 0 and 12, so top ends at 29 and contentHeight is 27.
        contentHeight = Math.max(0, top - GAP);
    }

    private void ensureLayout() {
        if (dirty) {
            layout();
        }
    }

    private int viewTop() {
        return paintY + inset() + padY + titleHeight();
    }

    /** Rows show between viewTop and the box's inner bottom; full-screen menus stop above the soft-key bar. */
    private int viewHeight() {
        int bottom = paintY + height - inset() - padY;
        if (!isBox()) {
            // Full-screen widgets also stop above the soft-key bar, so their view depends on where
            // they are painted.
            bottom = Math.min(bottom, Renderer.getHeight() - Renderer.getSoftKeyHeight());
        }
        return Math.max(0, bottom - viewTop());
    }

    /** Where the rows start below viewTop: placed by the style when they fit, else scrolled. */
    private int contentOffset(int viewH) {
        // When the content is taller than the view, the style is ignored and the scroll applies.
        if (contentHeight > viewH) {
            return -scroll;
        }
        if ((style & Graphics.VCENTER) != 0) {
            // For example, a view 100 high with 60 of content gives an offset of 20.
            return (viewH - contentHeight) >> 1;
        }
        return (style & Graphics.BOTTOM) != 0 ? viewH - contentHeight : 0;
    }

    private void clampScroll() {
        // Keeps scroll within 0..contentHeight - viewHeight; when the content fits, that bound is
        // negative and scroll becomes 0.
        scroll = Math.max(0, Math.min(scroll, contentHeight - viewHeight()));
    }

    private void revealSelected() {
        // Row tops may be stale while dirty; layout calls this again once they are fresh.
        if (dirty || selected < 0 || mode == 3) {
            return;
        }
        Row r = rows[selected];
        int viewH = viewHeight();
        // Scrolls as little as possible; for example, with a view 50 high and a row at top 60 and
        // 10 high, a scroll of 0 becomes 20.
        if (r.top < scroll) {
            scroll = r.top;
        } else if (r.top + r.height > scroll + viewH) {
            scroll = r.top + r.height - viewH;
        }
        clampScroll();
    }

    // --- painting ---

    /** Paints at the bounds. */
    public void paint(Graphics g) {
        paintAt(g, x, y);
    }

    public void paintAt(Graphics g, int px, int py) {
        // The view height depends on paintY, so a vertical move forces a layout that clamps the
        // scroll again.
        if (paintY != py) {
            dirty = true;
        }
        paintX = px;
        paintY = py;
        ensureLayout();
        if (isBox()) {
            drawBox(g, px, py, width, height);
        }
        int left = px + inset() + padX;
        int cw = width - 2 * (inset() + padX);
        int top = py + inset() + padY;
        // Title art is drawn at the top, and the title text goes just below it.
        if (title != null || titleSprite != null || titleImage != null) {
            int h = titleArtHeight();
            if (titleSprite != null) {
                drawArt(g, titleSprite, null, alignX(titleAnchor, left, cw, artWidth(titleSprite, null)), top, h);
            } else if (titleImage != null) {
                g.drawImage(titleImage, alignX(titleAnchor, left, cw, titleImage.getWidth()), top, Graphics.TOP | Graphics.LEFT);
            }
            if (title != null) {
                titleFont().drawString(g, title, alignX(titleAnchor, left, cw, titleFont().getWidth(title)), top + h, Graphics.TOP | Graphics.LEFT);
            }
        }
        top = viewTop();
        int viewH = viewHeight();
        // The clip is saved so it can be restored after clipRect narrows it to the view.
        int cx = g.getClipX(), cy = g.getClipY(), cW = g.getClipWidth(), cH = g.getClipHeight();
        g.clipRect(left, top, cw, viewH);
        int s = getSelected();
        if (mode == 3) {
            if (s >= 0) {
                TextWrapper page = rows[s].page;
                // Only the selected page is drawn, centred in the view; the side arrows appear
                // only when another page exists.
                page.paintAt(g, left + ((cw - page.width) >> 1), top + ((viewH - page.height) >> 1));
                if (next(s, 1, true) != s) {
                    arrow(g, left + 2, top + (viewH >> 1), -1, 0);
                    arrow(g, left + cw - 3, top + (viewH >> 1), 1, 0);
                }
            }
        } else {
            int base = top + contentOffset(viewH);
            for (int i = 0; i < rows.length; i++) {
                Row r = rows[i];
                // Rows that lie entirely outside the view are skipped.
                if (r != null && base + r.top < top + viewH && base + r.top + r.height > top) {
                    paintRow(g, r, left, base + r.top, cw, i == s);
                }
            }
        }
        g.setClip(cx, cy, cW, cH);
        if (mode != 3 && contentHeight > viewH) {
            // on a box's frame, else at the right edge of the rows
            int ax = isBox() ? px + (width >> 1) : left + cw - 4;
            if (scroll > 0) {
                arrow(g, ax, isBox() ? py + 1 : top, 0, -1);
            }
            if (scroll < contentHeight - viewH) {
                arrow(g, ax, isBox() ? py + height - 2 : top + viewH - 1, 0, 1);
            }
        }
    }

    private void paintRow(Graphics g, Row r, int left, int top, int cw, boolean chosen) {
        // The highlight extends one pixel above and below the row and is drawn before the blink
        // check, so a hidden selected row still shows its highlight.
        if (chosen && r.selectable) {
            g.setColor(HIGHLIGHT);
            g.fillRect(left, top - 1, cw, r.height + 2);
        }
        if (r.times != null && !showing(r.times)) {
            return;
        }
        BitmapFont f = font(r, chosen);
        int lh = lineHeight(r);
        int anchor = Graphics.TOP | Graphics.LEFT;
        switch (r.kind) {
            case ITEM: {
                int art = artWidth(r.sprite, r.images);
                int align = style;
                if (art > 0) {
                    // art and text sit together as one block, the text left-aligned beside the art
                    int textW = 0;
                    for (int i = 0; i < r.lines.length; i++) {
                        textW = Math.max(textW, f.getWidth(r.lines[i]));
                    }
                    // The width of the art and text block; with no text it is the art alone.
                    int bw = art + (textW > 0 ? BORDER + textW : 0);
                    int ax = alignX(style, left, cw, bw);
                    drawArt(g, r.sprite, r.images, ax, top, r.height);
                    // The text starts a BORDER gap right of the art and is left-aligned within
                    // textW.
                    left = ax + art + BORDER;
                    cw = textW;
                    align = Graphics.LEFT;
                }
                for (int i = 0; i < r.lines.length; i++) {
                    f.drawString(g, r.lines[i], alignX(align, left, cw, f.getWidth(r.lines[i])), top + i * lh, anchor);
                }
                break;
            }
            case SLIDER: {
                if (r.text != null) {
                    f.drawString(g, r.text, alignX(style, left, cw, f.getWidth(r.text)), top, anchor);
                    top += lh;
                }
                // A bar half the content width and half a line high.
                int bw = cw >> 1, bh = lh >> 1;
                int bx = alignX(style, left, cw, bw);
                // The fill is proportional to the value; for example, with bw 80, range 0..10 and
                // value 5 it is 40. An empty range fills the whole bar.
                int fill = r.max > r.min ? bw * (r.value - r.min) / (r.max - r.min) : bw;
                g.setColor(0x404040);
                g.fillRect(bx, top, bw, bh);
                g.setColor(ACCENT);
                g.fillRect(bx, top, fill, bh);
                g.setColor(0xffffff);
                g.drawRect(bx, top, bw - 1, bh - 1);
                // The knob is centred on the end of the fill.
                drawArt(g, r.sprite, r.images, bx + fill - (artWidth(r.sprite, r.images) >> 1), top, bh);
                break;
            }
            case CHOICE: {
                String s = label(r, r.value);
                f.drawString(g, s, alignX(style, left, cw, f.getWidth(s)), top, anchor);
                // The left art sits at the row's left edge and the right art sits flush right.
                drawArt(g, r.sprite, r.images, left, top, r.height);
                drawArt(g, r.sprite2, r.images2, left + cw - artWidth(r.sprite2, r.images2), top, r.height);
                break;
            }
            case COLUMNS: {
                for (int i = 0; i < r.texts.length; i++) {
                    // Anchors are clamped to 0..4; for example, with cw 160, a text 40 wide and
                    // anchor 2, the text starts at left + 60, centred.
                    int a = Math.max(0, Math.min(4, r.anchors[i]));
                    int w = f.getWidth(r.texts[i]);
                    f.drawString(g, r.texts[i], left + (cw - w) * a / 4, top, anchor);
                }
                break;
            }
            // The remaining kind is PAGE.
            default:
                r.page.paintAt(g, alignX(style, left, cw, r.page.width), top);
        }
    }

    /**
     * The times alternate between shown and hidden, starting with shown; for example, {500, 250}
     * at clock 600 falls in the hidden 250, so the row is not drawn. A total of 0 leaves the row
     * shown.
     */
    private boolean showing(int[] times) {
        int total = 0;
        for (int i = 0; i < times.length; i++) {
            total += times[i];
        }
        int t = total > 0 ? clock % total : 0;
        for (int i = 0; i < times.length; i++) {
            t -= times[i];
            if (t < 0) {
                return (i & 1) == 0;
            }
        }
        return true;
    }

    private static int alignX(int anchor, int left, int cw, int w) {
        // LEFT wins over RIGHT; with neither bit set, as with style 3, the text is centred.
        if ((anchor & Graphics.LEFT) != 0) {
            return left;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return left + cw - w;
        }
        return left + ((cw - w) >> 1);
    }

    /** Draws a sprite or images[0] with its left edge at x, centred in a band h high. */
    private static void drawArt(Graphics g, Sprite sprite, Image[] images, int x, int top, int h) {
        if (sprite != null) {
            // Offsetting by the sprite's minimum x and y puts its bounding box's left edge at x
            // and centres it vertically in the band.
            sprite.render(g, x - sprite.getMinX(), top + ((h - artHeight(sprite, null)) >> 1) - sprite.getMinY());
        } else if (images != null && images[0] != null) {
            g.drawImage(images[0], x, top + ((h - images[0].getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
        }
    }

    /** A small triangle pointing dx (left/right) or dy (up/down) with its tip at x, y. */
    private static void arrow(Graphics g, int x, int y, int dx, int dy) {
        g.setColor(ACCENT);
        // The two base corners lie 3 pixels behind the tip; for dx 1 and dy 0 they are (x - 3, y -
        // 3) and (x - 3, y + 3), so the triangle points right.
        g.fillTriangle(x, y, x - 3 * dx - 3 * dy, y - 3 * dy - 3 * dx, x - 3 * dx + 3 * dy, y - 3 * dy + 3 * dx);
    }
}
