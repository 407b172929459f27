import javax.microedition.lcdui.Graphics;

/**
 * Wraps a text at spaces into lines of a font and draws them.
 */
public class TextRenderer {
    private Font font;
    private String[] lines = new String[0];
    private int lineCount;
    private int textWidth;

    public TextRenderer(GameBase game) {
    }

    /** Breaks text at spaces into lines no wider than width (a longer word stands alone). */
    public void wrap(Font font, String text, int width) {
        this.font = font;
        lineCount = 0;
        textWidth = 0;
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int next = text.indexOf(' ', start);
            while (true) {
                int wordEnd = next == -1 ? text.length() : next;
                if (end > start && font.stringWidth(text.substring(start, wordEnd)) > width) {
                    break;
                }
                end = wordEnd;
                if (next == -1) {
                    break;
                }
                next = text.indexOf(' ', next + 1);
            }
            addLine(text.substring(start, end));
            start = end + 1;
        }
    }

    private void addLine(String line) {
        if (lineCount == lines.length) {
            String[] larger = new String[lineCount + 8];
            System.arraycopy(lines, 0, larger, 0, lineCount);
            lines = larger;
        }
        lines[lineCount++] = line;
        int width = font.stringWidth(line);
        if (width > textWidth) {
            textWidth = width;
        }
    }

    public int getLineCount() {
        return lineCount;
    }

    public int getLineHeight() {
        return font == null ? 1 : font.getHeight();
    }

    /** Width of the widest line. */
    public int getTextWidth() {
        return textWidth;
    }

    /**
     * Draws the lines downward from y, x being the block's left edge; anchor 17 centres each line
     * in the block.
     */
    public void draw(Graphics graphics, int x, int y, int anchor) {
        for (int i = 0; i < lineCount; i++) {
            int lineX = x;
            if (anchor == 17) {
                lineX += (textWidth - font.stringWidth(lines[i])) / 2;
            }
            font.drawString(graphics, lines[i], lineX, y + i * font.getHeight(), 20);
        }
    }
}
