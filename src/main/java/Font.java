import javax.microedition.lcdui.Graphics;

/**
 * A bitmap font: frame i is the glyph of character 32 + i, and its width is the advance.
 */
public class Font {
    private Frame[] glyphs;

    public static Font load(Frame[] frames) {
        Font font = new Font();
        font.glyphs = frames;
        return font;
    }

    private Frame glyph(char c) {
        int index = c - 32;
        return index >= 0 && index < glyphs.length ? glyphs[index] : glyphs[0];
    }

    public int getHeight() {
        return glyphs[0].height;
    }

    public int stringWidth(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            width += glyph(s.charAt(i)).width;
        }
        return width;
    }

    /** Draws s from x (anchor 20, TOP|LEFT) or centred on x (anchor 17, HCENTER|TOP). */
    public void drawString(Graphics graphics, String s, int x, int y, int anchor) {
        if (anchor == 17) {
            x -= stringWidth(s) / 2;
        }
        for (int i = 0; i < s.length(); i++) {
            Frame frame = glyph(s.charAt(i));
            frame.draw(graphics, x, y, 0);
            x += frame.width;
        }
    }
}
