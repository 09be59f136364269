/*
 * Value type with one shared EMPTY instance. Any two EmptyOption objects compare equal and all
 * hash to 0.
 */
package games.internal;

public final class EmptyOption {
    public static final EmptyOption EMPTY = new EmptyOption(new AccessToken(null));

    private EmptyOption(AccessToken token) {}

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Compares exact classes rather than using instanceof. The class is final and has no
        // fields, so every pair of instances counts as equal.
        if (obj != null && EmptyOption.class == obj.getClass()) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return 0;
    }
}
