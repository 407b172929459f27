import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A region of a sheet image and the offset it is drawn at.
 */
public class Frame {
    public Image image;
    public int x;
    public int y;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;

    public Frame(Image image, int x, int y, int width, int height, int offsetX, int offsetY) {
        this.image = image;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /** Draws the frame at its offset. */
    public void paint(Graphics graphics) {
        draw(graphics, 0, 0, 0);
    }

    /** Draws the frame at x, y plus its offset. */
    public void draw(Graphics graphics, int x, int y, int transform) {
        graphics.drawRegion(image, this.x, this.y, width, height, transform, x + offsetX, y + offsetY, 20);
    }
}
