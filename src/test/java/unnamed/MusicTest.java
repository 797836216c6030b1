package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MusicTest {
    @Test
    public void yesPlaysTheTitleMusicInTheMainMenuAndItLoops() {
        Game.toMainMenu(true);
        Game.await("the title music", () -> Integer.valueOf(0).equals(Game.sound("playingIndex")));
        assertTrue("it loops", ((boolean[]) Game.sound("looping"))[0]);
        Object player = Game.player(0);
        assertNotNull(player);
        Game.await("the time is over and it starts again", () -> Game.player(0) != null && Game.player(0) != player);
        assertEquals(0, Game.sound("playingIndex"));
    }
}
