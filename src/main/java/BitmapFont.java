import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text font. The glyph art is missing, so the letters are drawn with a MIDP system
 * font, one at a time, so that a string is exactly as wide as the sum of its letters.
 */
public class BitmapFont {

    private final Font font;

    public BitmapFont(Font font) {
        this.font = font;
    }

    public int getHeight() {
        return font.getHeight();
    }

    public int charWidth(char c) {
        return font.charWidth(c);
    }

    /** The width of a string: the sum of its letters' widths. */
    public int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    /** Draws a string in the current colour; the anchor works as for Graphics.drawString. */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        int vertical = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
        if (vertical == 0) {
            vertical = Graphics.TOP;
        }
        g.setFont(font);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            g.drawChar(c, x, y, vertical | Graphics.LEFT);
            x += charWidth(c);
        }
    }

}
