/*
 * Checks the heads-up display by counting pure white pixels in x 90 to 129 of the 130x130 picture.
 * Three bands, each one text line high, must hold text for the coin, gem and fragment counters.
 * The coin band's count must change after coins are picked up on the way to x 280.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import portinglib.Framework;

public class HudTest {
    /** White text pixels in a row band of the picture's right part. */
    static int textPixels(int top, int bottom) {
        int[] rgb = new int[130 * 130];
        Framework.display.image.getRGB(rgb, 0, 130, 0, 0, 130, 130);
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = 90; x < 130; x++) {
                // Alpha is masked off; only fully white pixels count as text.
                if ((rgb[y * 130 + x] & 0xFFFFFF) == 0xFFFFFF) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void heartsAndTheCoinGemAndFragmentCountersShow() {
        Game.newGame();
        assertEquals("six hearts of four points", 24, GameWorld.maxHealth);
        Game.await("the shown health follows", () -> Node.shownHealth == Node.health);
        int line = GameCanvas.textHeight;
        // first is the middle of the first text line, one pixel below the top. With a 12-pixel
        // line it is 7, so the bands cover y 1 to 13, 13 to 25 and 25 to 37 inclusive;
        // neighbouring bands share a row.
        int first = 1 + line / 2;
        Game.await("coin counter", () -> textPixels(first - line / 2, first + line / 2 + 1) > 0);
        Game.await("gem counter", () -> textPixels(first + line / 2, first + line * 3 / 2 + 1) > 0);
        Game.await("level 30 has fragments, so n/5 shows", () -> textPixels(first + line * 3 / 2, first + line * 5 / 2 + 1) > 0);
        int before = textPixels(first - line / 2, first + line / 2 + 1);
        Game.walkTo(280);
        assertTrue(Node.coinBuffer > 0);
        // A different white-pixel count is taken as the drawn number having changed.
        Game.await("the coin counter changed", () -> textPixels(first - line / 2, first + line / 2 + 1) != before);
    }
}
