/*
 * With the title music playing, RIGHT toggles the Music option twice. The first press stops it,
 * sets playingIndex to -1 and frees player slot 0. The second starts index 0 again with a player
 * in slot 0.
 */
package unnamed;

import org.junit.Test;

public class MusicToggleTest {
    @Test
    public void musicOffInOptionsStopsItAndOnStartsItAgain() {
        Game.toMainMenu(true);
        Game.await("the title music", () -> Integer.valueOf(0).equals(Game.sound("playingIndex")));
        Game.choose(17);
        Game.await("the options", () -> Game.menu().menuId == 17);
        Game.key(Game.RIGHT);
        Game.await("the music stops", () -> Integer.valueOf(-1).equals(Game.sound("playingIndex")));
        Game.await("the player is released", () -> Game.player(0) == null);
        Game.key(Game.RIGHT);
        Game.await("music again", () -> Integer.valueOf(0).equals(Game.sound("playingIndex")) && Game.player(0) != null);
    }
}
