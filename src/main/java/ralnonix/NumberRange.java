package ralnonix;

/**
 * A range whose bounds are strings that may hold [ ] expressions, evaluated when used.
 */
public class NumberRange {
    /**
     * Bounds stay strings so a bound such as "[1+1]" is evaluated only when the range is used.
     */
    private String minimum;
    private String maximum;

    public NumberRange(String minimum, String maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public String getMinimum() {
        return minimum;
    }

    public String getMaximum() {
        return maximum;
    }
}
