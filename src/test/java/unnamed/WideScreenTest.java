/*
 * Resizing a running game to 320 by 240 must suspend the repeating key and turn dual-screen mode
 * on, and painting must then set the dual image. Back at 240 by 320, one fire press resumes play.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import portinglib.Framework;

public class WideScreenTest {
    @Test
    public void aWideCanvasShowsTheDualPictureAndPausesAndANarrowOneResumes() {
        Game.newGame();
        Game.resize(320, 240);
        Game.await("paused", () -> RepeatingKey.suspended);
        assertTrue(MenuCanvas.dualScreen);
        // what the screen shows now
        Framework.canvas.paint(Image.createImage(320, 240).getGraphics());
        assertTrue("/dual.png is shown", MenuCanvas.dualImage != null);
        Game.resize(240, 320);
        assertTrue(!MenuCanvas.dualScreen);
        Game.key(Game.FIRE);
        Game.await("play goes on", () -> !RepeatingKey.suspended);
    }
}
