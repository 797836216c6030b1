package unnamed;

/**
 * A node in the circular actor list rooted at GameCanvas.screen.
 *
 * <p>While active (state 1) an actor eases currentValue toward targetValue;
 * while inactive (state 0) it eases currentValue toward 0 and, once idle,
 * removes itself from the list if it was deactivated with queued set.
 */
public class Actor extends ListNode {
    public boolean finished;
    public int counter;
    public int direction;
    public int speed;
    public int targetValue;
    public int currentValue;
    public int state; // 1 = active, 0 = inactive
    public boolean queued;
    public static boolean anyActive = false;
    public static Actor lastMatched;

    public Actor() {
        super((byte)-1);
    }

    /**
     * Keyed actors join the screen list on creation; the no-argument form is used for the list
     * head itself.
     */
    public Actor(byte key) {
        super(key);
        GameCanvas.screen.add(this);
    }

    public void onEvent(Graphics g) {
    }

    /**
     * While the splash flag is set the actor only acts on the last command and clears both splash
     * flags; no easing happens in that call.
     */
    public void update() {
        if (GameCanvas.splashShown) {
            if (GameScreen.lastCommand == 32) {
                GameScreen.menuState = 0;
                GameScreen.showVersionDialog(0);
            } else if (GameScreen.lastCommand == 30) {
                GameWorld.startLevel();
                GameCanvas.expireEvents();
                GameWorld.instance.activate();
            } else if (GameScreen.lastCommand == 1539) {
                GameWorld.leaveLevel();
                new GameScreen(120);
                GameCanvas.setOption(0);
            } else {
                new GameScreen(-GameScreen.lastCommand);
            }

            GameCanvas.showingSplash = false;
            GameCanvas.splashShown = false;
            return;
        }

        if (state == 1) {
            currentValue = Util.easeToward(currentValue, targetValue, 40);
        }

        if (state == 0) {
            currentValue = Util.easeToward(currentValue, 0, 40);
            // Removal waits until currentValue has eased to exactly 0 so the actor fades out
            // before leaving the list.
            if (isIdle() && queued) {
                remove();
            }
        }
    }

    public boolean accepts(int key) {
        return false;
    }

    public boolean isBlocking() {
        return false;
    }

    public boolean canAdvance() {
        return false;
    }

    /**
     * Both state changes call GameCanvas.flushDeferred() so deferred input is handled after
     * the change.
     */
    public void activate() {
        state = 1;
        GameCanvas.flushDeferred();
    }

    public void deactivate(boolean queued) {
        this.queued = queued;
        state = 0;
        GameCanvas.flushDeferred();
    }

    public final boolean isActive() {
        if (state == 1) {
            return true;
        }
        return false;
    }

    public final boolean isIdle() {
        if (state == 0 && currentValue == 0) {
            return true;
        }
        return false;
    }

    public static void notifyEvent(int i) {
        if (GameCanvas.game != null) {
            GameCanvas.game.setSelection(i);
        }
    }

    public final void updateAll() {
        if (!Capabilities.initialized) {
            Capabilities.init();
        }

        boolean flag = false;
        // Starts after this head node and stops when the walk wraps back to it.
        for (ListNode obj = this; (obj = obj.next) != this; ) {
            Actor a;
            ((a = (Actor)obj)).update();
            // active actors with key 1 or 3
            if (a.state == 1 && (1 << a.key & 0xa) != 0) {
                flag = true;
            }
        }

        anyActive = flag;
    }

    public final void dispatchAll(Graphics g) {
        ListNode obj = this;
        Actor a;
        // walk back to the first actor to draw, stopping at a finished one
        while((a = (Actor)(obj = obj.prev)).prev != this) {
            if (a.finished) {
                break;
            }
        }

        for (; obj != this; obj = obj.next) {
            Actor a1;
            (a1 = (Actor)obj).onEvent(g);
        }

    }

    public final void tickAll() {
        // A set blink flag skips exactly one tick and is cleared.
        if (TitledPanel.blinkEnabled) {
            TitledPanel.blinkEnabled = false;
            return;
        }

        ListNode obj = this;
        // Snaps values from newest to oldest, stopping after the first non-inactive actor that can
        // advance.
        while ((obj = obj.prev) != this) {
            Actor a;
            ((a = (Actor)obj)).resetValue();
            if (a.state != 0 && a.canAdvance()) {
                break;
            }
        }
    }

    public final void findMatch(int i) {
        ListNode obj = this;
        while ((obj = obj.prev) != this) {
            // Left pointing at the last actor checked even when none accepts; on an empty list it
            // keeps its old value.
            lastMatched = (Actor)obj;
            if (lastMatched.accepts(i))
                break;
        }
    }

    public final void checkBlocking() {
        ListNode obj = this;
        while ((obj = obj.prev) != this) {
            Actor a;
            if ((a = (Actor)obj).isBlocking()) {
                return;
            }
        }

    }

    public final void releaseByType(int i) {
        ListNode obj = this;
        while ((obj = obj.prev) != this) {
            Actor a;
            if ((a = (Actor)obj).key == i) {
                a.deactivate(true);
            }
        }
    }

    public final void resetValue() {
        if (state == 1) {
            currentValue = targetValue;
        }

        if (state == 0) {
            currentValue = 0;
        }
    }

    public static Actor findActive() {
        // Returns the newest active actor with key 2 or 6, or null.
        for (ListNode o = GameCanvas.screen; (o = o.prev) != GameCanvas.screen; ) {
            if ((o.key == 2 || o.key == 6)
                    && ((Actor)o).state == 1) {
                return (Actor)o;
            }
        }
        return null;
    }
}
