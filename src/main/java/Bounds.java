/**
 * A rectangle.
 */
public class Bounds {
    /**
     * Left edge; the rectangle covers x up to but not including x + width, and likewise for y.
     */
    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * Strict comparisons mean touching edges don't count: with this x 0 width 10 and the other at
     * x 10, 10 < 10 fails.
     */
    public boolean intersects(int x, int y, int width, int height) {
        return this.x < x + width && x < this.x + this.width && this.y < y + height && y < this.y + this.height;
    }

    public boolean overlaps(Bounds other) {
        return intersects(other.x, other.y, other.width, other.height);
    }
}
