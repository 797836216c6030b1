/*
 * Follows sound slot 1 through a jump with music on. Holding UP on level 30 sets playingIndex to
 * 14 and fills player slot 1. After release, the index returns to -1 and the slot empties. Setting
 * entry 1 of mimeIndexes to 5 then makes playSound(14) leave the slot null.
 */
package unnamed;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EffectSoundTest {
    @Test
    public void aJumpSoundPlaysEndsAndReleasesItsPlayer() {
        Game.launch(true);
        // The main menu counts as ready once no actor with key 5 is left on the screen ring, the
        // same test toMainMenu uses.
        Game.await("the main menu", () -> Game.menu() != null && GameCanvas.screen.findByKey(5) == null);
        Game.key(Game.FIRE);
        Game.await("the new game", () -> GameWorld.currentLevel == 30 && ScriptPlayer.isRunning());
        Game.skipTalk();
        Game.display().keyPressed(Game.UP);
        Game.await("the jump sound", () -> Integer.valueOf(14).equals(Game.sound("playingIndex")) && Game.player(1) != null);
        Game.display().keyReleased(Game.UP);
        Game.await("it ends by itself", () -> Integer.valueOf(-1).equals(Game.sound("playingIndex")));
        // The index drops to -1 first, so the slot is awaited separately.
        Game.await("its player is released", () -> Game.player(1) == null);
        // in a format the device does not play (AMR), the sound gets no player and plays as nothing
        ((short[]) Game.sound("mimeIndexes"))[1] = 5;
        GameCanvas.playSound(14);
        assertNull(Game.player(1));
    }
}
