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
        Game.hold(Game.RIGHT, 600);
        assertTrue("walks right", hero.posX > 60);
        int x = hero.posX;
        Game.display().keyPressed(Game.UP);
        Game.await("a jump", () -> hero.posY < floor - 10);
        Game.display().keyReleased(Game.UP);
        Game.await("landing", () -> hero.posY == floor && hero.mode != 5);
        Game.walkTo(45);
        Game.hold(Game.LEFT, 800);
        assertEquals("on the climbable wall", 2, hero.direction);
        Game.hold(Game.UP, 2000);
        assertTrue("climbs", hero.posY < floor - 40);
        assertTrue("the ceiling stops the climb", hero.top >= 20);
        assertEquals("the view stays inside the map", 0, GameWorld.viewX);
        Game.hold(Game.RIGHT, 300);
        Game.await("back on the floor", () -> hero.posY == floor);
        Game.walkTo(400);
        Game.await("the view follows", () -> GameWorld.viewX > 200);
        assertTrue(GameWorld.viewX <= GameWorld.instance.speed - 130);
    }
}
