package ralnonix;

/**
 * A definition passed to calc before every expression: a global or local Field, or a
 * TechGridArea.
 */
public class Function {
    public enum Type { GLOBAL, LOCAL, GRID }

    private Type type;
    /**
     * Held as Object because it is either a Field or a TechGridArea; the type tells callers which
     * to cast to.
     */
    private Object field;

    public Function(Type type, Object field) {
        this.type = type;
        this.field = field;
    }

    public Type getType() {
        return type;
    }

    /**
     * A Field for globals and locals, a TechGridArea for grid areas.
     */
    public Object getField() {
        return field;
    }
}
