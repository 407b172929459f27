/**
 * The game's texts: string n is line n of a UTF-8 text resource.
 */
public class StringTable {
    private String[] lines;

    public StringTable(int id) {
        lines = Loader.readLines(id);
    }

    public String get(int n) {
        return lines[n];
    }
}
