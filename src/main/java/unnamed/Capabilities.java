package unnamed;

/**
 * Switchboard of the optional extras (score posting, extra menu entries, a menu input lock).
 * This version ships with every one of them off.
 */
public final class Capabilities {
    public static boolean initialized;
    public static boolean enabled;
    public static boolean supported;
    public static boolean ready;
    public static int minCoins;
    public static boolean interrupted;
    public static boolean hasBlinkingEntry;
    public static boolean hasAltStartEntries;
    public static boolean menuInputEnabled;
    public static boolean menuInputLocked;

    public static void init() {
        initialized = true;
    }

    public static void interrupt() {
        interrupted = true;
    }

    /** Reports a lost game; nothing is reported while the extras are off. */
    public static void reportGameOver() {
    }

    /** Posts the score; nothing is posted while the extras are off. */
    public static void submitScore() {
    }

    /** Closes the connection of the extras; none is open while they are off. */
    public static void shutdown() {
    }
}
