package game2;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class PauseTest {
    @After
    public void close() throws Exception {
        Game.quit();
    }

    // The menu key opens pause menu 16: resume returns to the game where it was, quit ends it.
    @Test
    public void pauseMenuResumesOrQuits() throws Exception {
        Game.toMainMenu(true, Game.SOFT1);
        Game.newGame();
        // Kept to check that resume leaves the game in the same state.
        int state = Game.number("gameState");
        Game.key(Game.SOFT2);
        Game.until("the pause menu", () -> Screen.get("inGame").equals(Boolean.FALSE) && Game.menu() == 16);
        Game.key(Game.SOFT1);
        Game.until("back in the game", () -> Screen.get("inGame").equals(Boolean.TRUE));
        assertEquals(state, Game.number("gameState"));
        Game.key(Game.SOFT2);
        Game.until("the pause menu", () -> Game.menu() == 16);
        // UP from the first row wraps to the last, where the quit is.
        Game.key(Game.UP);
        Game.key(Game.SOFT1);
        Game.key(Game.SOFT1);
        Game.until("the main menu", () -> Screen.get("inGame").equals(Boolean.FALSE) && Game.menu() == 14);
        // Quitting clears the running game, not just the screen.
        assertEquals(Boolean.FALSE, Screen.get("gameUnderway"));
    }

    // A pause from the phone (pauseApp, which hides the canvas) stops the loop: its clock stands still;
    // the MIDlet started again (startApp, as the host resumes it) restarts it.
    @Test
    public void pauseAppStopsTheLoopAndStartAppRestartsIt() throws Exception {
        Game.toMainMenu(true, Game.SOFT1);
        Game.newGame();
        Game.host("pauseApp");
        // Lets the loop reach its stop before the first clock reading.
        Thread.sleep(300);
        int clock = Game.number("frameClock");
        Thread.sleep(300);
        assertEquals(clock, Game.number("frameClock"));
        Game.host("startApp");
        Game.until("the clock runs again", () -> Game.number("frameClock") != clock);
    }

    // Exit (item 19), confirmed, quits the MIDlet.
    @Test
    public void exitQuitsTheMidlet() throws Exception {
        Game.toMainMenu(true, Game.SOFT1);
        // UP wraps from the first row to Exit, the last one, and the two SOFT1 presses select and
        // confirm it.
        Game.key(Game.UP);
        Game.key(Game.SOFT1);
        Game.key(Game.SOFT1);
        // destroyApp clears gameThread, which is what ends the loop.
        Game.until("destroyApp ends the loop", () -> Screen.get("gameThread") == null);
    }
}
