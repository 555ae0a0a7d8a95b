package ralnonix;

/**
 * A template field of the form "key := value".
 */
public class Field {
    private String key;
    private String value;

    /**
     * Splits a whole template line at its first ":=", trimming the key and the value.
     */
    public Field(String line) {
        // With no ":=" in the line, indexOf gives -1 and substring throws
        // StringIndexOutOfBoundsException.
        int separatorPos = line.indexOf(":=");
        key = line.substring(0, separatorPos).trim();
        // Skips both separator characters; "a := b := c" gives key "a" and value "b := c".
        value = line.substring(separatorPos + 2).trim();
    }

    public Field(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + " := " + value;
    }
}
