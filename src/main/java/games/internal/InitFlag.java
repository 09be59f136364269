/*
 * Process-wide singleton holding a volatile flag that markInitialized sets to true. Because the
 * field is volatile, the write is visible to other threads without locking.
 */
package games.internal;

public final class InitFlag {
    private static final InitFlag INSTANCE = new InitFlag();

    private volatile boolean enabled = false;

    InitFlag() {}

    public static InitFlag getInstance() {
        return INSTANCE;
    }

    public final void markInitialized() {
        enabled = true;
    }
}
