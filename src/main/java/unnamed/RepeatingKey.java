package unnamed;

import portinglib.Framework;

/**
 * Abstract base class for key input handlers.
 *
 * Key presses and releases are queued in a ring buffer of 64 entries. Each
 * call to query() applies at most eventsPerQuery queued events to the key masks,
 * calling onPressed()/onReleased() for them. When expiryDelay is set, events
 * older than that delay are applied to the masks without those callbacks.
 */
public abstract class RepeatingKey {
    /**
     * Shared by every handler: while set, query() skips flushing and returns 100, and input pushed
     * while isBlocked() holds is dropped.
     */
    public static boolean suspended = false;

    /**
     * Only cleared here; while set, a suspended draw() never reaches drawFrame().
     */
    private boolean pending = false;
    private boolean deferred = false;

    private int[] keyCodes;
    private long[] keyMasks;
    private long heldMask = 0;
    private long pressedMask = 0;

    /**
     * Integer.MAX_VALUE disables expiry: expireEvents() returns at once and queued events wait for
     * query().
     */
    private int expiryDelay = Integer.MAX_VALUE;
    public int eventsPerQuery = 1;

    /**
     * The three event arrays form one ring buffer sharing readIndex and writeIndex; readIndex ==
     * writeIndex means empty, so at most 63 events are held.
     */
    private int[] eventKeys = new int[64];
    private byte[] eventTypes = new byte[64];
    private long[] eventTimes = new long[64];
    private int readIndex = 0;
    private int writeIndex = 0;
    /**
     * Set by requestReset(); acted on at the next flush(), which empties the queue and masks
     * instead of processing events.
     */
    private boolean resetRequested = false;

    public void onStart() {
    }

    /**
     * When blocked, a pending deferred resume is discarded and all handlers become suspended.
     */
    public final void pause() {
        if (isBlocked(null)) {
            deferred = false;
            suspended = true;
        }
        pending = false;
        Capabilities.interrupt();
    }

    public void onResume() {
        Capabilities.interrupted = false;
    }

    /**
     * A deferred resume is replayed only here, by lifting the suspension and resetting as resume()
     * would have.
     */
    private void resumeDeferred() {
        if (deferred) {
            deferred = false;
            suspended = false;
            requestReset();
            onResume();
        }
        Capabilities.interrupted = false;
    }

    /**
     * While blocked the reset is postponed until resumeDeferred() runs.
     */
    public final void resume() {
        if (isBlocked(null)) {
            deferred = true;
            return;
        }
        requestReset();
        onResume();
    }

    public void onStop() {}

    public int queryDelay(int key) {
        return Integer.MAX_VALUE;
    }

    /**
     * Several entries may share a key code, so their masks are ORed; with no key table the result
     * is 0.
     */
    public final long getMask(int key) {
        if (keyCodes == null) return 0;
        long result = 0L;
        for (int i = 0; i < keyCodes.length; i++) {
            if (key == keyCodes[i]) {
                result |= keyMasks[i];
            }
        }
        return result;
    }

    public final void clearAll() {
        writeIndex = 0;
        readIndex = 0;
        heldMask = 0L;
        pressedMask = 0L;
    }

    public final void requestReset() {
        resetRequested = true;
    }

    /**
     * Wraps 63 back to 0, for example nextIndex(63) is 0.
     */
    private static int nextIndex(int i) {
        return ((i + 1) % 64);
    }

    /**
     * With time false the event is applied silently: a press only sets pressedMask, and a release
     * also clears heldMask.
     */
    private void processNext(boolean time) {
        long mask;
        int key = eventKeys[readIndex];
        switch (eventTypes[readIndex]) {
            case 1:
                pressedMask |= (mask = getMask(key));
                if (time) {
                    heldMask |= mask;
                    onPressed(key);
                }
                break;
            case 2:
                // A timed release leaves heldMask set, so a press and release in the same query
                // still show as held until flush() clears it.
                pressedMask &= ~(mask = getMask(key));
                if (time) {
                    onReleased(key);
                } else {
                    heldMask &= ~mask;
                }
                break;
        }
        // Unknown event types are skipped but still consumed.
        readIndex = nextIndex(readIndex);
    }

    private void expireEvents() {
        if (expiryDelay == Integer.MAX_VALUE) return;

        while (readIndex != writeIndex) {
            // Events stay queued until expiryDelay milliseconds have passed; the loop stops at the
            // first young event since the queue is in time order.
            if (eventTimes[readIndex] + expiryDelay > System.currentTimeMillis()) {
                break;
            }
            processNext(false);
        }
    }

    private void enqueue(int key, byte eventType) {
        // The time is taken before expiry so the stored timestamp is the arrival time.
        long would = System.currentTimeMillis();
        expireEvents();

        // the event is dropped when the buffer is full
        int nextIdx = nextIndex(writeIndex);
        if (nextIdx == readIndex) return;

        eventKeys[writeIndex] = key;
        eventTypes[writeIndex] = eventType;
        eventTimes[writeIndex] = would;
        writeIndex = nextIdx;
    }

    /**
     * At most eventsPerQuery events get callbacks per call; with eventsPerQuery 0 or less only expiry
     * happens.
     */
    private void flush() {
        if (resetRequested) {
            clearAll();
            resetRequested = false;
            return;
        }

        expireEvents();

        int e = eventsPerQuery;
        while (readIndex != writeIndex && e-- > 0) {
            processNext(true);
        }

        // heldMask only reports presses seen during this flush.
        heldMask = 0L;
    }

    public final int query(int i) {
        if (suspended) return 100;
        flush();
        return queryDelay(i);
    }

    public final void draw(Graphics g) {
        if (suspended) {
            if (pending || isBlocked(g)) {
                return;
            }
        }
        drawFrame(g);
    }

    public abstract void drawFrame(Graphics g);

    public boolean isBlocked(Graphics g) {
        return false;
    }

    public static boolean allowCancel() {
        return true;
    }

    public void onPressed(int key) {}

    public final void pushPress(int key) {
        // Presses are dropped only when blocked and suspended together.
        if (isBlocked(null) && suspended) return;
        enqueue(key, (byte) 1);
    }

    public void onReleased(int key) {}

    public final void pushRelease(int key) {
        // A release while blocked and suspended is not queued; it may instead replay a deferred
        // resume.
        if (!isBlocked(null) || !suspended) {
            enqueue(key, (byte) 2);
        } else {
            if (allowCancel()) {
                resumeDeferred();
            }
        }
    }

    public static int getViewHeight() {
        // Falls back to 130 when no display exists yet.
        return (Framework.display != null) ? Framework.display.height : 130;
    }

    public static int getViewWidth() {
        return (Framework.display != null) ? Framework.display.width : 130;
    }

    public static void sync() {
        Framework.sync();
    }

    public static String readProperty(String key) {
        String value = null;
        // Application properties take precedence over system properties; any exception yields
        // null.
        try {
            value = Framework.midlet.getAppProperty(key);
            if (value == null) {
                value = System.getProperty(key);
            }
        } catch (Exception e) {
            value = null;
        }
        return value;
    }

    public void copyResource(byte[] dst, int off, int len, int id, int name) {
        byte[] src = ResourceLoader.readBytes(name);
        // Copies at most len bytes, fewer if the resource is shorter; id is unused.
        System.arraycopy(src, 0, dst, off, Math.min(src.length, len));
    }
}
