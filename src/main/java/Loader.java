import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads resources by numeric id from the suite jar: images "/id.png", and text resources "/id.txt"
 * (frame lists, sprite banks and the string table), one item a line.
 */
public class Loader {
    public static Image getImage(int id) {
        try {
            return Image.createImage("/" + id + ".png");
        } catch (Exception e) {
            throw new RuntimeException("image " + id + ": " + e);
        }
    }

    /**
     * Frames cut from sheet image id, one a line: x y width height offsetX offsetY.
     */
    public static Frame[] loadFrames(int id) {
        Image sheet = getImage(id);
        String[] lines = readLines(id);
        Frame[] frames = new Frame[lines.length];
        for (int i = 0; i < lines.length; i++) {
            int[] v = parseInts(lines[i]);
            frames[i] = new Frame(sheet, v[0], v[1], v[2], v[3], v[4], v[5]);
        }
        return frames;
    }

    /**
     * Animation states, one a line: loop flag (1 loops, 0 runs once), then pairs of frame index
     * and milliseconds, one pair a step.
     */
    public static SpriteBank loadBank(int id) {
        String[] lines = readLines(id);
        SpriteBank bank = new SpriteBank(lines.length);
        for (int i = 0; i < lines.length; i++) {
            int[] v = parseInts(lines[i]);
            int steps = (v.length - 1) / 2;
            bank.loops[i] = v[0] == 1;
            bank.stepFrames[i] = new int[steps];
            bank.stepTimes[i] = new int[steps];
            for (int s = 0; s < steps; s++) {
                bank.stepFrames[i][s] = v[1 + s * 2];
                bank.stepTimes[i][s] = v[2 + s * 2];
            }
        }
        return bank;
    }

    public static void collectGarbage() {
        System.gc();
    }

    /** The lines of text resource id, UTF-8, without their line ends. */
    public static String[] readLines(int id) {
        String text;
        try {
            InputStream in = Loader.class.getResourceAsStream("/" + id + ".txt");
            byte[] buffer = new byte[1024];
            int length = 0;
            int read;
            while ((read = in.read(buffer, length, buffer.length - length)) > 0) {
                length += read;
                if (length == buffer.length) {
                    byte[] larger = new byte[length * 2];
                    System.arraycopy(buffer, 0, larger, 0, length);
                    buffer = larger;
                }
            }
            in.close();
            text = new String(buffer, 0, length, "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException("text " + id + ": " + e);
        }
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                count++;
            }
        }
        if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
            count++;
        }
        String[] lines = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            lines[i] = text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
            start = end + 1;
        }
        return lines;
    }

    private static int[] parseInts(String line) {
        int[] values = new int[line.length() / 2 + 1];
        int count = 0;
        int i = 0;
        while (i < line.length()) {
            while (i < line.length() && line.charAt(i) == ' ') {
                i++;
            }
            int start = i;
            while (i < line.length() && line.charAt(i) != ' ') {
                i++;
            }
            if (i > start) {
                values[count++] = Integer.parseInt(line.substring(start, i));
            }
        }
        int[] result = new int[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }
}
