/*
 * Drives the hero through basic movement on level 30. The hero walks right past x 60, jumps more
 * than 10 above the starting floor and lands. It then climbs the wall left of x 45 until the
 * ceiling stops it and drops back to the floor. Finally it walks to x 400 so the view scrolls.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MovingTest {
    @Test
    public void theHeroWalksJumpsLandsClimbsToTheCeilingAndTheViewFollows() {
        Game.newGame();
        Node hero = GameWorld.playerNode;
        int floor = hero.posY;
        Game.holdUntil(Game.RIGHT, "walks right", () -> hero.posX > 60);
        int x = hero.posX;
        Game.display().keyPressed(Game.UP);
        Game.await("a jump", () -> hero.posY < floor - 10);
        Game.display().keyReleased(Game.UP);
        // A landed hero is back at the floor y and out of mode 5.
        Game.await("landing", () -> hero.posY == floor && hero.mode != 5);
        Game.walkTo(45);
        // direction 2 marks the hero on the climbable wall.
        Game.holdUntil(Game.LEFT, "on the climbable wall", () -> hero.direction == 2);
        Game.display().keyPressed(Game.UP);
        Game.await("climbs to the ceiling", () -> hero.posY < floor - 40 && hero.top <= 20);
        Game.pause(300);
        Game.display().keyReleased(Game.UP);
        // Even after 300 more ms of UP, the hero's top stays at or below y 20.
        assertTrue("the ceiling stops the climb", hero.top >= 20);
        assertEquals("the view stays inside the map", 0, GameWorld.viewX);
        Game.holdUntil(Game.RIGHT, "off the wall", () -> hero.direction != 2);
        Game.await("back on the floor", () -> hero.posY == floor);
        Game.walkTo(400);
        Game.await("the view follows", () -> GameWorld.viewX > 200);
        // The view is 130 wide, so its x goes no further than areaWidth minus 130; a 600-wide area
        // allows at most 470.
        assertTrue(GameWorld.viewX <= GameWorld.instance.areaWidth - 130);
    }
}
