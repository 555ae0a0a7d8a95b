package ralnonix;

import java.util.ArrayList;

/**
 * Represents a record containing fields to be gridded.
 */
public class Record extends ArrayList<Field> {
    /**
     * Fields are joined with CRLF endings, each line ending with CRLF, including the last.
     */
    @Override
    public String toString() {
        // One field per line.
        String result = "";
        for (Field field : this) {
            result += field.toString();
            result += "\r\n";
        }
        return result;
    }
}
