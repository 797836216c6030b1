package unnamed;

/**
 * A node in the circular actor list rooted at GameCanvas.screen.
 *
 * <p>While active (state 1) an actor eases currentValue toward targetValue;
 * while inactive (state 0) it eases currentValue toward 0 and, once idle,
 * removes itself from the list if it was deactivated with removeWhenIdle set.
 */
public class Actor extends ListNode {
    public boolean opaque;
    public int areaX;
    public int areaY;
    public int areaWidth;
    public int targetValue;
    public int currentValue;
    public int state; // 1 = active, 0 = inactive
    public boolean removeWhenIdle;
    public static boolean anyActive = false;
    public static Actor lastMatched;

    public Actor() {
        super(-1);
    }

    /**
     * Keyed actors join the screen list on creation; the no-argument form is used for the list
     * head itself.
     */
    public Actor(byte key) {
        super(key);
        GameCanvas.screen.add(this);
    }

    public void draw(Graphics g) {
    }

    /**
     * While the splash flag is set the actor only acts on the last command and clears both splash
     * flags; no easing happens in that call.
     */
    public void update() {
        if (GameCanvas.waitShown) {
            if (GameScreen.lastCommand == 32) {
                GameScreen.helpPage = 0;
                GameScreen.showHelpPage(0);
            } else if (GameScreen.lastCommand == 30) {
                GameWorld.startLevel();
                GameCanvas.clearInput();
                GameWorld.instance.activate();
            } else if (GameScreen.lastCommand == 1539) {
                GameWorld.leaveLevel();
                new GameScreen(120);
                GameCanvas.playSound(0);
            } else {
                new GameScreen(-GameScreen.lastCommand);
            }

            GameCanvas.showingWait = false;
            GameCanvas.waitShown = false;
            return;
        }

        if (state == 1) {
            currentValue = Util.easeToward(currentValue, targetValue, 40);
        }

        if (state == 0) {
            currentValue = Util.easeToward(currentValue, 0, 40);
            // Removal waits until currentValue has eased to exactly 0 so the actor fades out
            // before leaving the list.
            if (isIdle() && removeWhenIdle) {
                remove();
            }
        }
    }

    public boolean handleCommand(int key) {
        return false;
    }

    public boolean claimSoftKeys() {
        return false;
    }

    public boolean handleKey() {
        return false;
    }

    /**
     * Both state changes call GameCanvas.refreshSoftKeys() so the soft keys follow the
     * change.
     */
    public void activate() {
        state = 1;
        GameCanvas.refreshSoftKeys();
    }

    public void deactivate(boolean removeWhenIdle) {
        this.removeWhenIdle = removeWhenIdle;
        state = 0;
        GameCanvas.refreshSoftKeys();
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

    public static void setSoftKeys(int i) {
        if (GameCanvas.softKeyBar != null) {
            GameCanvas.softKeyBar.setSelection(i);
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

    public final void drawAll(Graphics g) {
        ListNode obj = this;
        Actor a;
        // walk back to the first actor to draw, stopping at an opaque one
        while((a = (Actor)(obj = obj.prev)).prev != this) {
            if (a.opaque) {
                break;
            }
        }

        for (; obj != this; obj = obj.next) {
            ((Actor)obj).draw(g);
        }

    }

    public final void dispatchKey() {
        // A set blink flag skips exactly one tick and is cleared.
        if (TitledPanel.blinkEnabled) {
            TitledPanel.blinkEnabled = false;
            return;
        }

        ListNode obj = this;
        // Snaps values from newest to oldest, stopping after the first non-inactive actor that
        // handles the key.
        while ((obj = obj.prev) != this) {
            Actor a;
            ((a = (Actor)obj)).resetValue();
            if (a.state != 0 && a.handleKey()) {
                break;
            }
        }
    }

    public final void dispatchCommand(int i) {
        ListNode obj = this;
        while ((obj = obj.prev) != this) {
            // Left pointing at the last actor checked even when none takes it; on an empty list it
            // keeps its old value.
            lastMatched = (Actor)obj;
            if (lastMatched.handleCommand(i))
                break;
        }
    }

    public final void refreshSoftKeys() {
        ListNode obj = this;
        while ((obj = obj.prev) != this) {
            if (((Actor)obj).claimSoftKeys()) {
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
