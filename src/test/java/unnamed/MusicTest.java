/*
 * Answers yes to the sound question, then checks that the title music, index 0, plays in the main
 * menu with its looping flag set. When the music ends, a different player takes slot 0 and index 0
 * plays again.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class MusicTest {
    @Test
    public void yesPlaysTheTitleMusicInTheMainMenuAndItLoops() {
        Game.toMainMenu(true);
        Game.await("the title music", () -> Integer.valueOf(0).equals(Game.sound("playingIndex")));
        Game.await("it loops", () -> ((boolean[]) Game.sound("looping"))[0]);
        Object player = Game.player(0);
        assertNotNull(player);
        // A player object different from the first one shows the loop restarted the sound.
        Game.await("the time is over and it starts again", () -> Game.player(0) != null && Game.player(0) != player
                && Integer.valueOf(0).equals(Game.sound("playingIndex")));
    }
}
