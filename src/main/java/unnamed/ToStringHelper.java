/*
 * Accumulates the owner's simple class name and key=value pairs, and adds the closing brace only
 * in toString.
 */
package unnamed;

/** Builds "Name{key=value, ...}" for an object. */
public final class ToStringHelper {
    private final StringBuilder builder;
    private boolean first = true;

    public ToStringHelper(Object owner) {
        this.builder = new StringBuilder(owner.getClass().getSimpleName()).append('{');
    }

    public ToStringHelper add(Object value, String name) {
        // The separator goes before every pair but the first: for class Foo, add(1, "a") then
        // add(null, "b") gives "Foo{a=1, b=null}".
        builder.append(first ? "" : ", ").append(name).append('=').append(value);
        first = false;
        return this;
    }

    @Override
    public String toString() {
        // Appends to a new string rather than to the builder, so toString can be called repeatedly
        // and more pairs added afterwards.
        return builder + "}";
    }
}
