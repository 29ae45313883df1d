package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import host.Host;

// A game on the shipped table, driven by keys 1, 3 and 5 through the game's own loop.
public class GameplayTest {
    @Before
    public void startGame() throws Exception {
        Game.toMainMenu(true, Game.SOFT1);
        Game.newGame();
    }

    @After
    public void close() throws Exception {
        Game.quit();
    }

    @Test
    public void launchSendsTheBallUpTheLane() throws Exception {
        // Before launch the ball waits in the plunger lane at y 414 px.
        assertEquals(414, Game.ball()[1] >> 8);
        Game.launch();
        // Passes if the ball has left the lane (x past 226 px) or its element 4 is non-zero.
        assertTrue(Game.ball()[0] >> 8 > 226 || Game.ball()[4] != 0);
    }

    // The plunger's shot, left alone, drops over the top lanes onto the bumpers: the ball scores before it drains.
    @Test
    public void aLaunchLeftAloneScoresBeforeTheBallDrains() throws Exception {
        Game.launch();
        Game.until("a score or the drain", () -> Game.number("playerScore") > 0 || Game.number("gameState") != 2);
        assertEquals("the ball is still in play", 2, Game.number("gameState"));
        assertTrue(Game.number("playerScore") > 0);
    }

    @Test
    public void leftFlipperSendsTheBallOnItUpwards() throws Exception {
        Game.launch();
        Game.place(80, 380, 0, 0);
        Host.hold('1', true);
        // Velocities have negative y upwards, so below -4000 is a fast rise.
        Game.until("the ball leaves the flipper upwards", () -> Game.ball()[3] < -4000);
        Host.hold('1', false);
    }

    @Test
    public void aBumperHitAddsItsScore() throws Exception {
        Game.launch();
        Game.place(128, 150, 0, -3000);
        // The score starts at 0, so exactly 125 means one bumper hit. A second hit between polls
        // would overshoot and fail.
        Game.until("the bumper scores", () -> Game.number("playerScore") == 125);
    }

    // After the last ball drains the game ends and the player's score enters the high-score table.
    @Test
    public void losingTheLastBallEndsTheGameAndEntersTheScore() throws Exception {
        Game.launch();
        Game.pastBallSave();
        // One ball left, and a score above the defaults so it enters at rank 0.
        Screen.set("attemptCount", 1);
        Screen.set("playerScore", 5000000);
        Game.place(118, 440, 0, 2000);
        Game.until("the results", () -> Game.number("gameState") == 5);
        assertEquals("Player 1", ((String[]) Screen.get("recordTexts"))[0]);
        assertEquals(5000000, ((int[]) Screen.get("recordTable"))[0]);
    }

    // A ball that drains within 7.5 s of play is given back: the player keeps all 3 balls.
    @Test
    public void aQuickDrainGivesTheBallBack() throws Exception {
        Game.launch();
        Game.place(118, 440, 0, 2000);
        // State 1 is the next ball waiting at the plunger.
        Game.until("the next ball waits at the plunger", () -> Game.number("gameState") == 1);
        // There is no pastBallSave here, so the drain falls within the ball save.
        assertEquals(3, Game.number("attemptCount"));
    }
}
