package unnamed;

import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

import portinglib.Framework;

/**
 * Runs the MIDlet in MicroEmulator (headless, records in memory) inside the test's JVM and
 * drives it as a user does: keys into the launcher canvas, then waiting for the game loop.
 */
public final class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public interface Condition {
        boolean holds();
    }

    /** Starts the emulator with the MIDlet on its launcher. */
    public static void start() {
        Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system", "portinglib.Framework" });
        await("the launcher", () -> Framework.canvas != null);
        // The headless emulator has no screen to paint; draw the launcher as the window would.
        Framework.canvas.paint(Image.createImage(240, 320).getGraphics());
    }

    /** Starts the game from the launcher and answers the sound question. */
    public static void launch(boolean music) {
        start();
        key(FIRE);
        await("the sound question", () -> GameCanvas.screen != null && active(3) != null);
        key(music ? LEFT_SOFT : RIGHT_SOFT);
    }

    /** Runs to the main menu. */
    public static GameScreen toMainMenu(boolean music) {
        launch(music);
        await("the main menu", () -> menu() != null && menu().menuId == 120 && menu().isActive()
                && GameCanvas.screen.findByKey(5) == null);
        return menu();
    }

    /** Starts a new game from the main menu and skips the opening conversation. */
    public static void newGame() {
        toMainMenu(false);
        choose(30);
        await("the new game's level", () -> GameWorld.currentLevel == 30 && ScriptPlayer.isRunning());
        key(LEFT_SOFT);
        await("control of the hero", () -> !ScriptPlayer.isRunning());
    }

    /** Moves the menu selection down to the entry with this code (or its group) and selects it. */
    public static void choose(int code) {
        await("a menu", () -> menu() != null);
        for (int i = 0; i < 10 && Math.abs(menu().list.getSelectedCode()) != code; i++) {
            int from = menu().list.getSelectedCode();
            key(DOWN);
            await("the next entry", () -> menu().list.getSelectedCode() != from);
        }
        key(FIRE);
    }

    /** The active menu panel, or null. */
    public static GameScreen menu() {
        if (GameCanvas.screen == null) {
            return null;
        }
        return (GameScreen) active(1);
    }

    /** The newest active actor with this key, or null. */
    public static Actor active(int key) {
        for (ListNode n = GameCanvas.screen.prev; n != GameCanvas.screen; n = n.prev) {
            if (n.key == key && ((Actor) n).isActive()) {
                return (Actor) n;
            }
        }
        return null;
    }

    /** A key press and release, queued to the emulator's event thread as its keypad does. */
    public static void key(int code) {
        hold(code, 120);
    }

    /** A key held down until the condition holds. */
    public static void holdUntil(int code, String what, Condition condition) {
        display().keyPressed(code);
        await(what, condition);
        display().keyReleased(code);
        pause(120);
    }

    /**
     * A key held down for ms, and at least until a tick of the game loop has handled the press: a
     * press and its release handled in one tick leave no key down.
     */
    public static void hold(int code, long ms) {
        DisplayAccess display = display();
        RepeatingKey game = RepeatingKey.suspended ? null : Framework.handler;
        Object queued = game == null ? null : field(RepeatingKey.class, game, "writeIndex");
        display.keyPressed(code);
        if (game != null) {
            await("the game to handle the key", () -> !queued.equals(field(RepeatingKey.class, game, "writeIndex"))
                    && field(RepeatingKey.class, game, "readIndex").equals(field(RepeatingKey.class, game, "writeIndex"))
                    && field(GameCanvas.class, null, "eventRead").equals(field(GameCanvas.class, null, "eventWrite")));
        }
        pause(ms);
        display.keyReleased(code);
        pause(120);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Framework.midlet).getDisplayAccess();
    }

    /** Walks the hero until its x passes the given one, skipping any conversation on the way. */
    public static void walkTo(int x) {
        int code = GameWorld.playerNode.posX < x ? RIGHT : LEFT;
        long end = System.currentTimeMillis() + 20000;
        display().keyPressed(code);
        while (code == RIGHT ? GameWorld.playerNode.posX < x : GameWorld.playerNode.posX > x) {
            assertTrue("timed out walking to " + x, System.currentTimeMillis() < end);
            if (ScriptPlayer.isRunning()) {
                display().keyReleased(code);
                skipTalk();
                display().keyPressed(code);
            }
            pause(20);
        }
        display().keyReleased(code);
        await("the hero to stop", () -> GameWorld.playerNode.mode != 3 || Actor.anyActive);
    }

    /** Walks right through level 30's door into level 31. */
    public static void toLevel31() {
        walkTo(420);
        holdUntil(RIGHT, "level 31", () -> GameWorld.currentLevel == 31);
        endOfTick();
    }

    /** Skips conversations until none runs. */
    public static void skipTalk() {
        for (int i = 0; i < 10 && ScriptPlayer.isRunning(); i++) {
            key(LEFT_SOFT);
            pause(200);
        }
    }

    /** The first node in the level with this key, or null. */
    public static Node node(int key) {
        return (Node) GameWorld.nodeRing.findByKey(key);
    }

    /** Number of nodes in the level with this key. */
    public static int count(int key) {
        int n = 0;
        for (ListNode node = GameWorld.nodeRing.next; node != GameWorld.nodeRing; node = node.next) {
            if (node.key == key) {
                n++;
            }
        }
        return n;
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void await(String what, Condition condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(20);
        }
    }

    /** Waits for the game loop to end the tick in progress, which may have only begun what it changes. */
    public static void endOfTick() {
        int frame = GameCanvas.frameCount;
        await("the end of the tick", () -> GameCanvas.frameCount != frame);
    }

    /** Resizes the emulator's screen, as its Resize command does. */
    public static void resize(int width, int height) {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
        display().sizeChanged();
        pause(300);
    }

    /** A private static of the sound player: the state of what plays. */
    public static Object sound(String name) {
        return field(SoundPlayer.class, null, name);
    }

    /** A private field of the game's. */
    static Object field(Class<?> type, Object owner, String name) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The player of a sound slot, or null. */
    public static Object player(int slot) {
        return ((Object[]) sound("players"))[slot];
    }

    /** Number of distinct colours in the game's 130x130 picture above the soft-key labels. */
    public static int colours() {
        int[] rgb = new int[130 * 130];
        Framework.display.image.getRGB(rgb, 0, 130, 0, 0, 130, 130 - ScrollingText.labelHeight());
        java.util.HashSet<Integer> seen = new java.util.HashSet<>();
        for (int c : rgb) {
            seen.add(c);
        }
        return seen.size();
    }
}
