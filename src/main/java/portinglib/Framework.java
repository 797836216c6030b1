package portinglib;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;
import unnamed.Graphics;
import unnamed.HelpOverlay;
import unnamed.MenuCanvas;
import unnamed.RepeatingKey;
import unnamed.ResourceLoader;
import unnamed.SoundPlayer;
import unnamed.StringTable;

/**
 * The MIDlet. It shows the launcher (MenuCanvas); choosing its entry reads the start header,
 * creates the 130x130 game surface and the game, and runs the game loop in its own thread. Keys
 * reach the game as the codes it reads.
 */
public class Framework extends MIDlet implements Runnable {
    public static Framework midlet;

    /** Receives the launcher's keys once a game runs. */
    public static Framework game;

    /** The 130x130 game surface. */
    public static Graphics display;

    public static RepeatingKey handler;

    public static MenuCanvas canvas;

    public static HelpOverlay overlay;

    public static boolean gameSelected;

    public static int selectedIndex;

    public static String selectedName;

    /** On show: 1 resumeRequest, 2 startApp. On hide: 8 setActive(false), 4 notifyPaused. */
    public static int lifecycleFlags = 2 | 8;

    /** Device variant: 4 draws the settings arrows and values 5 pixels further in. */
    public static int deviceVariant = 0;

    /** Resource holding the string table offset and the sound table. */
    private static final int START_HEADER = 148;

    private static boolean running;

    public Framework() {
        midlet = this;
    }

    /** The first call shows the launcher; later calls resume the game. */
    public void startApp() throws MIDletStateChangeException {
        if (canvas == null) {
            canvas = new MenuCanvas();
            canvas.framework = this;
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            setActive(true);
        }
    }

    public void pauseApp() {
        setActive(false);
    }

    /** Stops the loop; a running game is saved. */
    public void destroyApp(boolean unconditional) {
        running = false;
        if (handler != null) {
            handler.onStop();
        }
    }

    public static void exit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /** Resumes or suspends the game; before a game runs there is nothing to do. */
    public void setActive(boolean on) {
        if (handler == null) {
            return;
        }
        if (on) {
            handler.resume();
        } else {
            handler.pause();
        }
    }

    public static void launchSelected() {
        try {
            DataInputStream header = new DataInputStream(ResourceLoader.openStream(START_HEADER));
            StringTable.setOffset(header);
            SoundPlayer.load(header);
            header.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        display = new Graphics(130, 130);
        handler = new GameCanvas();
        handler.onStart();
        game = midlet;
        running = true;
        new Thread(midlet).start();
    }

    /**
     * The game loop: input and ticks (query gets the ms since the start), timed sounds, drawing,
     * then the picture on the canvas.
     */
    public void run() {
        long start = System.currentTimeMillis();
        while (running) {
            int delay = handler.query((int) (System.currentTimeMillis() - start));
            SoundPlayer.onTick();
            handler.draw(display);
            canvas.repaintNow();
            try {
                Thread.sleep(delay > 0 && delay < 1000 ? delay : 20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void handleKeyPressed(int key) {
        handler.pushPress(map(key));
    }

    public void handleKeyReleased(int key) {
        handler.pushRelease(map(key));
    }

    /**
     * Arrows become -59 up, -60 down, -61 left, -62 right (the launcher has turned left and right
     * into '*' and '#'), fire -26, the soft keys -1 and -4; digits stay as they are.
     */
    private static int map(int key) {
        switch (key) {
            case -1:
                return -59;
            case -2:
                return -60;
            case 42:
                return -61;
            case 35:
                return -62;
            case -5:
                return -26;
            case -6:
                return -1;
            case -7:
                return -4;
            default:
                return key;
        }
    }

    public static void setOverlay(HelpOverlay o) {
        overlay = o;
    }

    public static void sync() {
        if (canvas != null) {
            canvas.repaintNow();
        }
    }
}
