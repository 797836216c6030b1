/*
 * Presses LEFT on level 31 until script 20 starts, then steps through its message, friend and
 * new-friend dialogs with the left soft key. The script ends once the last dialog closes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class ScriptDialogTest {
    @Test
    public void messageFriendAndNewFriendDialogsEachWaitForOk() {
        Game.newGame();
        Game.toLevel31();
        Game.display().keyPressed(Game.LEFT);
        Game.await("the script", () -> ScriptPlayer.scriptId == 20);
        Game.display().keyReleased(Game.LEFT);
        Game.await("the message", () -> Game.active(3) != null);
        // Half a second with the message up shows that pc stays at 3 until the dialog is answered,
        // rather than the script running on.
        Game.pause(500);
        assertEquals("waits for OK", 3, ScriptPlayer.pc);
        Game.key(Game.LEFT_SOFT);
        Game.await("the friend", () -> Game.active(3) != null && ScriptPlayer.pc == 5);
        Game.key(Game.LEFT_SOFT);
        Game.await("the new friend", () -> Game.active(3) != null && ScriptPlayer.pc == 7);
        // Checked while the new-friend dialog is still open at pc 7, so joining happens before OK
        // is pressed.
        assertNotNull("joins the hero's friends", GameWorld.friendRing.findByKey(32));
        Game.key(Game.LEFT_SOFT);
        Game.await("the script ends", () -> Game.active(3) == null && !ScriptPlayer.isRunning());
    }
}
