/*
 * Immutable pairing of an int kind with an Object value, both fixed at construction.
 */
package unnamed;

public final class TaggedValue {
    public final int kind;

    public final Object value;

    public TaggedValue(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }
}
