/*
 * Walks onto the first key-50 node in mode 1 three times. Each time, the first line of textLines
 * must start like string 142, and it must clear when the hero steps 30 back. After the third
 * touch, the node is gone from the ring and touching its place shows nothing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HintTest {
    @Test
    public void aHintShowsItsTextOnEachTouchAndGoesAfterThree() {
        Game.newGame();
        Node hint = (Node) GameWorld.nodeRing.findByKey(50);
        // The ring holds other key-50 nodes, such as the gate in mode 7, so this walks on to the
        // one in mode 1.
        while (hint.mode != 1) {
            hint = (Node) hint.next;
        }
        for (int i = 0; i < 3; i++) {
            Game.walkTo(hint.posX + 5);
            assertEquals(StringTable.get(142).substring(0, 10), GameWorld.textLines[0].substring(0, 10));
            Game.walkTo(hint.posX - 30);
            Game.await("the text goes", () -> GameWorld.textLines == null);
        }
        for (ListNode n = GameWorld.nodeRing.next; n != GameWorld.nodeRing; n = n.next) {
            assertEquals("the hint is gone", false, n == hint);
        }
        Game.walkTo(hint.posX + 5);
        assertNull(GameWorld.textLines);
    }
}
