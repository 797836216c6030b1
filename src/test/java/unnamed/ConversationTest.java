/*
 * Starts a new game and follows the opening script on level 30. The nodes with keys 43 and 44 hold
 * their lines one after the other. Meanwhile the hero waits in mode 1 or 8 and ignores a held
 * right key. The left soft key then ends the script and hands selection and movement back to the
 * hero.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConversationTest {
    @Test
    public void theSpeakersTalkInTurnWhileTheHeroWaitsAndSkipEndsIt() {
        Game.toMainMenu(false);
        Game.key(Game.FIRE);
        Game.await("the new game", () -> GameWorld.currentLevel == 30 && ScriptPlayer.isRunning());
        assertEquals(30, GameWorld.playerNode.key);
        Node first = Game.node(43);
        Node second = Game.node(44);
        Game.await("the first speaker", () -> first.lines != null);
        // While the first speaker talks, it is the selected node instead of the hero.
        assertEquals(first, GameWorld.selectedNode);
        Game.await("the second speaker", () -> second.lines != null && first.lines == null);
        int mode = GameWorld.playerNode.mode;
        assertTrue("the hero waits", mode == 1 || mode == 8);
        int x = GameWorld.playerNode.posX;
        // Four hundred milliseconds of held right key would move a controllable hero, so an
        // unchanged x shows that input is blocked while the script runs.
        Game.hold(Game.RIGHT, 400);
        assertEquals(x, GameWorld.playerNode.posX);
        Game.key(Game.LEFT_SOFT);
        Game.await("the conversation ends", () -> !ScriptPlayer.isRunning());
        assertEquals(GameWorld.playerNode, GameWorld.selectedNode);
        // Holds right until x grows rather than for a fixed time, so the check waits up to await's
        // full 15 seconds.
        Game.holdUntil(Game.RIGHT, "control returns", () -> GameWorld.playerNode.posX > x);
        assertNotNull(GameWorld.playerNode);
    }
}
