/*
 * Checks the gate on level 30. Walking right from the start runs script 49 while no fragments are
 * held. After collecting five fragments on the way to x 410, walking back left runs script 51.
 * That script removes the gate node, shows a dialog with code 4096 and returns to a main menu with
 * level 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GateTest {
    /**
     * Scans the level's node ring for key 50 in mode 7 and returns null once no such node is left;
     * HintTest finds its hint as key 50 in mode 1, so the mode tells them apart.
     */
    static Node gate() {
        for (ListNode n = GameWorld.nodeRing.next; n != GameWorld.nodeRing; n = n.next) {
            if (n.key == 50 && ((Node) n).mode == 7) {
                return (Node) n;
            }
        }
        return null;
    }

    @Test
    public void fiveFragmentsOpenTheGateAndItsScriptEndsTheGame() {
        Game.newGame();
        Game.display().keyPressed(Game.RIGHT);
        Game.await("the gate with no fragments", () -> ScriptPlayer.isRunning());
        Game.display().keyReleased(Game.RIGHT);
        assertEquals("the first visit's script", 49, ScriptPlayer.scriptId);
        Game.skipTalk();
        Game.walkTo(410);
        assertEquals(5, Node.fragmentCount);
        Game.display().keyPressed(Game.LEFT);
        Game.await("the gate with five", () -> ScriptPlayer.isRunning());
        Game.display().keyReleased(Game.LEFT);
        assertEquals(51, ScriptPlayer.scriptId);
        // The gate node leaves the ring before the completion dialog appears.
        assertEquals("the gate opened", null, gate());
        Game.await("the completed dialog", () -> Game.active(3) != null);
        assertEquals(4096, ((Dialog) Game.active(3)).code);
        // 1L << 30 selects bit 30 of bonusLevels, which must be clear.
        assertEquals(0, GameWorld.bonusLevels & 1L << 30);
        Game.key(Game.LEFT_SOFT);
        Game.await("the main menu", () -> Game.menu() != null && Game.menu().menuId == 120);
        assertEquals(0, GameWorld.currentLevel);
        assertEquals("New game", Game.menu().list.getSelectedLabel());
    }
}
