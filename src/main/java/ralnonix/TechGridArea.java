package ralnonix;

/**
 * A named variable that counts through its range, one output record per value.
 */
public class TechGridArea extends NumberRange {
    private String name;
    /**
     * Value the area holds for the record now being generated; the tests start it at the minimum.
     */
    private int current;

    public TechGridArea(String name, String minimum, String maximum, int current) {
        super(minimum, maximum);
        this.name = name;
        this.current = current;
    }

    public String getName() {
        return name;
    }

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
    }
}
