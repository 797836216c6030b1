/*
 * Replaces the game canvas with a Form, as an incoming call would. It checks that the game
 * suspends, paints the paused screen and runs no ticks. It also checks that the game stays
 * suspended when the canvas returns and resumes only after FIRE, when the hero can walk again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import portinglib.Framework;

public class HideTest {
    @Test
    public void hidingPausesOnThePausedScreenAndAKeyAfterShowingResumes() {
        Game.newGame();
        Game.display().setCurrent(new Form("Incoming call"));
        Game.await("the game stops", () -> RepeatingKey.suspended);
        int[] rgb = new int[1];
        Game.await("the paused screen's colour", () -> {
            Framework.display.image.getRGB(rgb, 0, 1, 5, 5, 1, 1);
            // Only the low 24 bits of the pixel at (5,5) are compared, so alpha does not matter.
            return (rgb[0] & 0xFFFFFF) == 0x800060;
        });
        int frames = GameCanvas.frameCount;
        Game.pause(500);
        // frameCount advances once per tick, so an unchanged value after half a second means the
        // loop is stopped.
        assertEquals("no ticks", frames, GameCanvas.frameCount);
        Game.display().setCurrent(Framework.canvas);
        Game.pause(500);
        // Showing the canvas alone does not resume play; a key press is needed.
        assertTrue("shown again it waits for a key", RepeatingKey.suspended);
        Game.key(Game.FIRE);
        Game.await("play goes on", () -> !RepeatingKey.suspended && GameCanvas.frameCount > frames);
        int x = GameWorld.playerNode.posX;
        Game.holdUntil(Game.RIGHT, "the hero walks", () -> GameWorld.playerNode.posX > x);
    }
}
