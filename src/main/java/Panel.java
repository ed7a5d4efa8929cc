import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A box of rows under an optional title: menus, text pages, choices, tables and input fields.
 * Rows are addressed by index. Kind 0 rows are selectable and report their id when chosen,
 * kind 1 rows are static text or pictures. Text wraps to the box width and the two characters
 * backslash and n break a line. The caller draws the background and frame, then paint draws
 * the content clipped to width x height, scrolled so the cursor row shows.
 *
 * Keys arrive as (code, event): event 0 a key press (decoded by Platform.toKeyChar), 1 a
 * release, 3 a soft-key command with its id. update returns at most one pending result per
 * call: {1, id} for a chosen row or a changed choice, {0, command} for any other command.
 */
public class Panel implements CommandListener {

    private static final int ITEM = 0;
    private static final int CHOICE = 1;
    private static final int FIELD = 2;
    private static final int TABLE = 3;

    /** Keypad codes that Platform.toKeyChar gives for up, left, fire, right and down. */
    private static final int KEY_UP = Canvas.KEY_NUM2;
    private static final int KEY_LEFT = Canvas.KEY_NUM4;
    private static final int KEY_FIRE = Canvas.KEY_NUM5;
    private static final int KEY_RIGHT = Canvas.KEY_NUM6;
    private static final int KEY_DOWN = Canvas.KEY_NUM8;

    private static final int PAD = 4;
    private static final int TEXT_COLOR = 0x000000;
    private static final int LOCKED_COLOR = 0x707070;
    private static final int FOCUS_COLOR = 0xF4E8B0;
    private static final int LINE_COLOR = 0x6A4A20;

    public int width;
    public int height;
    /** Height the laid-out title and rows take, at most height. */
    public int contentHeight;
    /** Row index of the cursor, -1 when there is none. */
    public int selectedIndex = -1;
    /** Number of rows in use: the highest filled row index + 1. */
    public int itemCount;
    /** Height of one menu row; the title is at least this tall. */
    public int itemHeight;

    private int type;
    private int align;
    private int titleAlign;
    private String title;
    private String[] titleLines;
    private int titleHeight;
    private BitmapFont font;
    private final int[] commands = { -1, -1 };
    private int[] pending;
    private boolean dirty;

    private int scroll;
    private int rowsHeight;
    private int offset;
    private int lastY;

    private int[] kinds;
    private int[] forms;
    private int[] ids;
    private int[] styles;
    private String[] texts;
    private Image[][] icons;
    private Sprite[] sprites;
    private String[][] options;
    private int[] choices;
    private String[] values;
    private int[] fieldTypes;
    private int[] maxLengths;
    private int[] fieldFlags;
    private int[][] columnWidths;
    private int[][] columnAligns;
    private String[][] cells;
    private String[][] lines;
    private int[] rowY;
    private int[] rowHeight;

    private TextBox editor;
    private int editRow;

    public Panel() {
        init(0, 0, 0);
    }

    // ---- set-up ----

    /**
     * Starts the panel afresh: type 0 menus and forms, 1 text pages, 2 small boxes; room for
     * rows rows; align holds Graphics.HCENTER / VCENTER for the rows. Title and rows are dropped.
     */
    public void init(int type, int rows, int align) {
        this.type = type;
        this.align = align;
        title = null;
        titleAlign = Graphics.HCENTER;
        kinds = new int[rows];
        for (int i = 0; i < rows; i++) {
            kinds[i] = -1;
        }
        forms = new int[rows];
        ids = new int[rows];
        styles = new int[rows];
        texts = new String[rows];
        icons = new Image[rows][];
        sprites = new Sprite[rows];
        options = new String[rows][];
        choices = new int[rows];
        values = new String[rows];
        fieldTypes = new int[rows];
        maxLengths = new int[rows];
        fieldFlags = new int[rows];
        columnWidths = new int[rows][];
        columnAligns = new int[rows][];
        cells = new String[rows][];
        lines = new String[rows][];
        rowY = new int[rows];
        rowHeight = new int[rows];
        itemCount = 0;
        selectedIndex = -1;
        scroll = 0;
        pending = null;
        dirty = true;
    }

    /** The title line at the top; align as Graphics anchors (1 = centred). */
    public void setTitle(String text, Image icon, int align) {
        title = text;
        titleAlign = align;
        dirty = true;
    }

    public void setFont(BitmapFont font) {
        this.font = font;
        dirty = true;
    }

    /** Alignment of the rows and of the title, as Graphics anchors. */
    public void setAlignment(int align, int titleAlign) {
        this.align = align;
        this.titleAlign = titleAlign;
        dirty = true;
    }

    /** Soft-key command for a slot: 0 left, 1 right; -1 leaves the slot empty. */
    public void setCommand(int command, int slot) {
        commands[slot] = command;
    }

    // ---- rows ----

    private void put(int row, int kind, int form, String text, Image[] rowIcons, Sprite sprite, int id) {
        kinds[row] = kind;
        forms[row] = form;
        texts[row] = text;
        icons[row] = rowIcons;
        sprites[row] = sprite;
        ids[row] = id;
        styles[row] = 0;
        options[row] = null;
        choices[row] = 0;
        values[row] = null;
        cells[row] = null;
        columnWidths[row] = null;
        columnAligns[row] = null;
        if (row >= itemCount) {
            itemCount = row + 1;
        }
        dirty = true;
    }

    /**
     * A row of text with icons: one icon is a picture (drawn alone when there is no text),
     * three are the normal, focused and locked icon.
     */
    public void addItem(int row, int kind, String text, Image[] icons, int id) {
        put(row, kind, ITEM, text, icons, null, id);
    }

    public void addIconItem(int row, int kind, String text, Sprite icon, int id) {
        put(row, kind, ITEM, text, null, icon, id);
    }

    /** A selectable row that cycles through options; getChoice reads the one shown. */
    public void addChoice(int row, String label, Image[] icons, String[] options, Image[] optionIcons, int id) {
        put(row, 0, CHOICE, label, icons, null, id);
        this.options[row] = options;
    }

    public void addIconChoice(int row, String label, Sprite icon, String[] options, Image[] optionIcons, int id) {
        put(row, 0, CHOICE, label, null, icon, id);
        this.options[row] = options;
    }

    /**
     * An input field under a label. fieldType 0 and 1 take any text, 2 a phone number, 3 digits.
     * Choosing it opens a TextBox; flag 1 opens it as soon as the field gets the focus.
     */
    public void addField(int row, int fieldType, String text, String label, Image icon, int maxLength, int flag) {
        put(row, 0, FIELD, label, null, null, 0);
        values[row] = text == null ? "" : text;
        fieldTypes[row] = fieldType;
        maxLengths[row] = maxLength;
        fieldFlags[row] = flag;
    }

    /**
     * A static table row: cells side by side, widths in pixels (-1 shares the rest equally),
     * aligns as Graphics anchors.
     */
    public void addRow(int row, int[] widths, int[] aligns, String[] cells, int[][] cellData) {
        put(row, 1, TABLE, null, null, null, 0);
        columnWidths[row] = widths;
        columnAligns[row] = aligns;
        this.cells[row] = cells;
    }

    /** Removes a row. */
    public void clear(int row) {
        kinds[row] = -1;
        texts[row] = null;
        icons[row] = null;
        sprites[row] = null;
        options[row] = null;
        values[row] = null;
        cells[row] = null;
        itemCount = 0;
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] != -1) {
                itemCount = i + 1;
            }
        }
        dirty = true;
    }

    public void setChoice(int row, int option) {
        choices[row] = option;
    }

    public int getChoice(int row) {
        return choices[row];
    }

    /** The text of the field in this row, "" when empty. */
    public String getText(int row) {
        return values[row] == null ? "" : values[row];
    }

    public boolean hasTextField() {
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] != -1 && forms[i] == FIELD) {
                return true;
            }
        }
        return false;
    }

    public void setIcon(int row, Sprite icon) {
        sprites[row] = icon;
        dirty = true;
    }

    /** Drops the marker icon of the row with this id. */
    public void clearHighlight(int id) {
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] != -1 && ids[i] == id) {
                sprites[i] = null;
                dirty = true;
            }
        }
    }

    /** Style 1 draws the row as locked; it stays selectable and still reports its id. */
    public void setItemStyle(int row, int style) {
        styles[row] = style;
    }

    // ---- size, layout, cursor ----

    /** Sets the box and lays the content out at once. */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        layout();
    }

    public void setBounds(int width, int height) {
        setSize(width, height);
    }

    private BitmapFont currentFont() {
        return font != null ? font : MenuScreen.textFont;
    }

    private Image iconOf(int row) {
        Image[] set = icons[row];
        if (set == null) {
            return null;
        }
        for (int i = 0; i < set.length; i++) {
            if (set[i] != null) {
                return set[i];
            }
        }
        return null;
    }

    /** True when the row's text or choice or field stands beside its icon. */
    private boolean hasText(int row) {
        return forms[row] != ITEM || texts[row] != null && texts[row].length() > 0;
    }

    private int viewHeight() {
        return height - titleHeight - PAD;
    }

    /** Wraps the text, size and font into lines and row positions; keeps the cursor in view. */
    public void layout() {
        BitmapFont f = currentFont();
        int lineH = f.getHeight();
        int inner = width - 2 * PAD;
        int tallest = lineH;
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] == 0) {
                Image img = iconOf(i);
                if (img != null) {
                    tallest = Math.max(tallest, img.getHeight());
                } else if (sprites[i] != null) {
                    tallest = Math.max(tallest, sprites[i].getHeight());
                }
            }
        }
        itemHeight = tallest + PAD;
        titleLines = wrap(f, title, inner);
        titleHeight = titleLines.length == 0 ? PAD : Math.max(itemHeight, titleLines.length * lineH + PAD);
        int y = 0;
        for (int i = 0; i < kinds.length; i++) {
            rowY[i] = y;
            rowHeight[i] = 0;
            if (kinds[i] == -1) {
                continue;
            }
            int iconW = 0;
            int iconH = 0;
            Image img = iconOf(i);
            if (img != null) {
                iconW = img.getWidth();
                iconH = img.getHeight();
            } else if (sprites[i] != null) {
                iconW = sprites[i].getWidth();
                iconH = sprites[i].getHeight();
            }
            int textW = inner - (iconW > 0 && hasText(i) ? iconW + PAD : 0);
            lines[i] = wrap(f, texts[i], textW);
            int textH = lines[i].length * lineH;
            if (forms[i] == CHOICE) {
                textH += lineH;
            } else if (forms[i] == FIELD) {
                textH += lineH + PAD;
            } else if (forms[i] == TABLE) {
                textH = lineH;
            }
            int h = Math.max(iconH, textH) + (kinds[i] == 0 ? PAD : 2);
            if (type == 0 && kinds[i] == 0) {
                h = Math.max(h, itemHeight);
            }
            rowHeight[i] = h;
            y += h;
        }
        rowsHeight = y;
        contentHeight = Math.min(titleHeight + rowsHeight + PAD, height);
        int viewH = viewHeight();
        offset = (align & Graphics.VCENTER) != 0 && rowsHeight < viewH ? (viewH - rowsHeight) >> 1 : 0;
        if (selectedIndex < 0 || selectedIndex >= kinds.length || kinds[selectedIndex] == -1) {
            selectedIndex = -1;
            for (int i = 0; i < kinds.length; i++) {
                if (kinds[i] == 0) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        dirty = false;
        scrollTo(scroll);
        if (selectedIndex != -1) {
            showRow(selectedIndex);
        }
    }

    private void scrollTo(int y) {
        scroll = Math.max(0, Math.min(y, rowsHeight - viewHeight()));
    }

    private void showRow(int row) {
        int viewH = viewHeight();
        if (rowY[row] < scroll || rowHeight[row] > viewH) {
            scrollTo(rowY[row]);
        } else if (rowY[row] + rowHeight[row] > scroll + viewH) {
            scrollTo(rowY[row] + rowHeight[row] - viewH);
        }
    }

    /** Moves the cursor to a row and scrolls it into view. */
    public void select(int row) {
        selectedIndex = row;
        layout();
    }

    /** Puts the cursor on the first input field; a field added with flag 1 opens its TextBox. */
    public void setFocus(boolean focus) {
        if (!focus) {
            return;
        }
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] != -1 && forms[i] == FIELD) {
                select(i);
                if (fieldFlags[i] == 1) {
                    openEditor(i);
                }
                return;
            }
        }
    }

    /** Back to the start on entering a screen: first selectable row, top of the page. */
    public void reset() {
        selectedIndex = -1;
        scroll = 0;
        pending = null;
        dirty = true;
    }

    /** The panel becomes current again: the cursor stays, stale results go. */
    public void activate() {
        pending = null;
        layout();
    }

    // ---- input ----

    /** Returns and clears the pending result: {1, id}, {0, command} or null. */
    public int[] update(int frameTime) {
        if (dirty) {
            layout();
        }
        int[] result = pending;
        pending = null;
        return result;
    }

    public int[] getCommand(int frameTime) {
        return update(frameTime);
    }

    /**
     * A key (event 0 press, 1 release) or a soft-key command (event 3, code = command id).
     * Fire and the commands 0 (select), 3 and 4 choose the cursor row; other commands are
     * reported as they are. A digit or letter key on a field opens its TextBox.
     */
    public void handleKey(int code, int event) {
        if (dirty) {
            layout();
        }
        if (event == 3) {
            if ((code == 0 || code == 3 || code == 4) && selectable(selectedIndex)) {
                choose(selectedIndex);
            } else {
                pending = new int[] { 0, code };
            }
            return;
        }
        if (event != 0) {
            return;
        }
        int key = Platform.toKeyChar(code);
        if (key == KEY_UP) {
            move(-1);
        } else if (key == KEY_DOWN) {
            move(1);
        } else if (key == KEY_LEFT || key == KEY_RIGHT) {
            if (selectable(selectedIndex) && forms[selectedIndex] == CHOICE) {
                cycle(selectedIndex, key == KEY_RIGHT ? 1 : -1);
            }
        } else if (key == KEY_FIRE) {
            if (selectable(selectedIndex)) {
                choose(selectedIndex);
            }
        } else if (code > 0 && selectable(selectedIndex) && forms[selectedIndex] == FIELD) {
            // the player starts typing on a field: its TextBox opens
            openEditor(selectedIndex);
        }
    }

    public void keyPressed(int code, int event) {
        handleKey(code, event);
    }

    public void keyPressed(int code) {
        handleKey(code, 0);
    }

    /** A tap chooses the selectable row under it; y as on the last paint. */
    public void pointerPressed(int x, int y) {
        if (dirty) {
            layout();
        }
        int py = y - lastY - titleHeight - offset + scroll;
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] == 0 && py >= rowY[i] && py < rowY[i] + rowHeight[i]) {
                selectedIndex = i;
                choose(i);
                return;
            }
        }
    }

    private boolean selectable(int row) {
        return row >= 0 && row < kinds.length && kinds[row] == 0;
    }

    /**
     * Up or down: to the next selectable row when it is within a page, otherwise the page
     * scrolls (text pages have no selectable rows and just scroll).
     */
    private void move(int direction) {
        int viewH = viewHeight();
        int next = -1;
        for (int i = selectedIndex < 0 ? 0 : selectedIndex + direction; i >= 0 && i < kinds.length; i += direction) {
            if (kinds[i] == 0) {
                next = i;
                break;
            }
        }
        if (next != -1 && (direction > 0 ? rowY[next] + rowHeight[next] - scroll <= viewH << 1 : rowY[next] - scroll >= -viewH)) {
            selectedIndex = next;
            showRow(next);
        } else {
            int lineH = currentFont().getHeight();
            scrollTo(scroll + direction * Math.max(1, viewH / lineH - 1) * lineH);
        }
    }

    private void choose(int row) {
        if (forms[row] == FIELD) {
            openEditor(row);
        } else if (forms[row] == CHOICE) {
            cycle(row, 1);
        } else {
            pending = new int[] { 1, ids[row] };
        }
    }

    private void cycle(int row, int step) {
        int n = options[row].length;
        choices[row] = (choices[row] + step + n) % n;
        pending = new int[] { 1, ids[row] };
    }

    /** Shows a TextBox for the field; OK puts its text into the field. */
    private void openEditor(int row) {
        int constraint = TextField.ANY;
        if (fieldTypes[row] == 2) {
            constraint = TextField.PHONENUMBER;
        } else if (fieldTypes[row] == 3) {
            constraint = TextField.NUMERIC;
        }
        editRow = row;
        editor = new TextBox(texts[row], values[row], maxLengths[row], constraint);
        editor.addCommand(new Command(Platform.getText(601), Command.OK, 1));
        editor.addCommand(new Command(Platform.getText(605), Command.CANCEL, 1));
        editor.setCommandListener(this);
        Display.getDisplay(Application.getInstance()).setCurrent(editor);
    }

    /** The TextBox's OK or Cancel: keep or drop the text, then back to the game canvas. */
    public void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            values[editRow] = editor.getString();
            dirty = true;
        }
        editor = null;
        Display.getDisplay(Application.getInstance()).setCurrent(DCDots.instance);
    }

    // ---- text ----

    /** Splits text at the two characters backslash and n, then wraps each part to maxWidth. */
    private static String[] wrap(BitmapFont f, String text, int maxWidth) {
        Vector out = new Vector();
        if (text != null && text.length() > 0) {
            int start = 0;
            while (true) {
                int end = text.indexOf("\\n", start);
                wrapParagraph(f, end < 0 ? text.substring(start) : text.substring(start, end), maxWidth, out);
                if (end < 0) {
                    break;
                }
                start = end + 2;
            }
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    private static void wrapParagraph(BitmapFont f, String text, int maxWidth, Vector out) {
        int n = text.length();
        if (n == 0) {
            out.addElement("");
            return;
        }
        int pos = 0;
        while (pos < n) {
            int end = pos;
            int space = -1;
            int w = 0;
            while (end < n) {
                char c = text.charAt(end);
                int cw = f.charWidth(c);
                if (w + cw > maxWidth && end > pos) {
                    break;
                }
                if (c == ' ') {
                    space = end;
                }
                w += cw;
                end++;
            }
            if (end < n && space > pos) {
                end = space;
            }
            out.addElement(text.substring(pos, end));
            pos = end;
            while (pos < n && text.charAt(pos) == ' ') {
                pos++;
            }
        }
    }

    private static void drawLine(Graphics g, BitmapFont f, String s, int left, int y, int w, int align) {
        int x = left;
        if ((align & Graphics.HCENTER) != 0) {
            x = left + ((w - f.stringWidth(s)) >> 1);
        } else if ((align & Graphics.RIGHT) != 0) {
            x = left + w - f.stringWidth(s);
        }
        f.drawString(g, s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // ---- drawing ----

    /**
     * Draws the title and the rows with the cursor, clipped to the box at (x, y), and shows
     * the panel's soft-key commands in Platform's soft-key bar.
     */
    public void paint(Graphics g, int x, int y) {
        if (dirty) {
            layout();
        }
        lastY = y;
        if (commands[0] != -1 || commands[1] != -1) {
            Platform.clearCommands();
            if (commands[0] != -1) {
                Platform.addCommand(commands[0], 1);
            }
            if (commands[1] != -1) {
                Platform.addCommand(commands[1], 3);
            }
        }
        BitmapFont f = currentFont();
        int lineH = f.getHeight();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, width, height);
        g.setColor(TEXT_COLOR);
        int ty = y + ((titleHeight - titleLines.length * lineH) >> 1);
        for (int i = 0; i < titleLines.length; i++) {
            drawLine(g, f, titleLines[i], x + PAD, ty, width - 2 * PAD, titleAlign);
            ty += lineH;
        }
        if (titleLines.length > 0) {
            g.setColor(LINE_COLOR);
            g.drawLine(x + PAD, y + titleHeight - 1, x + width - PAD - 1, y + titleHeight - 1);
        }
        int top = y + titleHeight;
        int viewH = viewHeight();
        g.clipRect(x, top, width, viewH);
        int base = top + offset - scroll;
        for (int i = 0; i < kinds.length; i++) {
            int ry = base + rowY[i];
            if (kinds[i] != -1 && ry + rowHeight[i] > top && ry < top + viewH) {
                paintRow(g, f, i, x, ry);
            }
        }
        if (rowsHeight > viewH && viewH > 0) {
            int thumb = Math.max(PAD, viewH * viewH / rowsHeight);
            int thumbY = top + scroll * (viewH - thumb) / (rowsHeight - viewH);
            g.setColor(LINE_COLOR);
            g.drawLine(x + width - 2, top, x + width - 2, top + viewH - 1);
            g.fillRect(x + width - 3, thumbY, 3, thumb);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private void paintRow(Graphics g, BitmapFont f, int row, int x, int ry) {
        int lineH = f.getHeight();
        int h = rowHeight[row];
        boolean focused = row == selectedIndex;
        if (focused) {
            g.setColor(FOCUS_COLOR);
            g.fillRect(x + 2, ry, width - 4, h);
            g.setColor(LINE_COLOR);
            g.drawRect(x + 2, ry, width - 5, h - 1);
        }
        int left = x + PAD;
        int inner = width - 2 * PAD;
        Image img = iconOf(row);
        Image[] set = icons[row];
        if (set != null && set.length == 3) {
            if (styles[row] == 1 && set[2] != null) {
                img = set[2];
            } else if (focused && set[1] != null) {
                img = set[1];
            }
        }
        int iconW = 0;
        int iconH = 0;
        if (img != null) {
            iconW = img.getWidth();
            iconH = img.getHeight();
        } else if (sprites[row] != null) {
            iconW = sprites[row].getWidth();
            iconH = sprites[row].getHeight();
        }
        if (iconW > 0) {
            int ix = left;
            if (!hasText(row)) {
                if ((align & Graphics.HCENTER) != 0) {
                    ix = left + ((inner - iconW) >> 1);
                } else if ((align & Graphics.RIGHT) != 0) {
                    ix = left + inner - iconW;
                }
            }
            int iy = ry + ((h - iconH) >> 1);
            if (img != null) {
                g.drawImage(img, ix, iy, Graphics.TOP | Graphics.LEFT);
            } else {
                sprites[row].draw(g, ix + sprites[row].getAnchorX(), iy + sprites[row].getAnchorY());
            }
            if (hasText(row)) {
                left += iconW + PAD;
                inner -= iconW + PAD;
            }
        }
        String[] rowLines = lines[row];
        int textH = rowLines.length * lineH;
        if (forms[row] == CHOICE) {
            textH += lineH;
        } else if (forms[row] == FIELD) {
            textH += lineH + PAD;
        } else if (forms[row] == TABLE) {
            textH = lineH;
        }
        int ty = ry + ((h - textH) >> 1);
        g.setColor(styles[row] == 1 ? LOCKED_COLOR : TEXT_COLOR);
        for (int i = 0; i < rowLines.length; i++) {
            drawLine(g, f, rowLines[i], left, ty, inner, align);
            ty += lineH;
        }
        if (forms[row] == CHOICE) {
            f.drawString(g, "<", left, ty, Graphics.TOP | Graphics.LEFT);
            f.drawString(g, ">", left + inner - f.stringWidth(">"), ty, Graphics.TOP | Graphics.LEFT);
            drawLine(g, f, options[row][choices[row]], left, ty, inner, Graphics.HCENTER);
        } else if (forms[row] == FIELD) {
            int boxY = ty + (PAD >> 1);
            g.setColor(0xFFFFFF);
            g.fillRect(left, boxY, inner, lineH);
            g.setColor(LINE_COLOR);
            g.drawRect(left, boxY, inner - 1, lineH - 1);
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            g.clipRect(left + 1, boxY, inner - 2, lineH);
            g.setColor(TEXT_COLOR);
            f.drawString(g, getText(row), left + 2, boxY, Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX, clipY, clipW, clipH);
        } else if (forms[row] == TABLE) {
            paintCells(g, f, row, left, ty, inner);
        }
    }

    private void paintCells(Graphics g, BitmapFont f, int row, int left, int ty, int inner) {
        String[] rowCells = cells[row];
        int[] widths = columnWidths[row];
        int fixed = 0;
        int shared = 0;
        for (int c = 0; c < rowCells.length; c++) {
            int w = widths != null && c < widths.length ? widths[c] : -1;
            if (w < 0) {
                shared++;
            } else {
                fixed += w;
            }
        }
        int share = shared == 0 ? 0 : (inner - fixed) / shared;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int cx = left;
        for (int c = 0; c < rowCells.length; c++) {
            int w = widths != null && c < widths.length ? widths[c] : -1;
            if (w < 0) {
                w = share;
            }
            int a = columnAligns[row] != null && c < columnAligns[row].length ? columnAligns[row][c] : 0;
            g.clipRect(cx, ty, w, f.getHeight());
            if (rowCells[c] != null) {
                drawLine(g, f, rowCells[c], cx, ty, w, a);
            }
            g.setClip(clipX, clipY, clipW, clipH);
            cx += w;
        }
    }

    /**
     * A vertical gradient from colour top to colour bottom, in bands of step pixels. The
     * callers draw the frame themselves.
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom, int step) {
        for (int dy = 0; dy < h; dy += step) {
            int r = mix(top >> 16 & 0xFF, bottom >> 16 & 0xFF, dy, h);
            int gr = mix(top >> 8 & 0xFF, bottom >> 8 & 0xFF, dy, h);
            int b = mix(top & 0xFF, bottom & 0xFF, dy, h);
            g.setColor(r, gr, b);
            g.fillRect(x, y + dy, w, Math.min(step, h - dy));
        }
    }

    private static int mix(int a, int b, int dy, int h) {
        return a + (b - a) * dy / h;
    }

}
