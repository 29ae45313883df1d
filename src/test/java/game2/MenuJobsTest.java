/*
 * Drives game2's main-menu jobs with key presses and reads the results from GameScreen's statics.
 * Several tests quit and then start again without a fresh wipe, to check that what destroyApp
 * saved comes back. The @After quit then closes the second run.
 */
package game2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class MenuJobsTest {
    static byte[] settings() throws Exception {
        return (byte[]) Screen.get("settings");
    }

    // Moves the cursor by rows (up when negative) and selects the item there.
    static void choose(int rows, int menu) throws Exception {
        // Each Game.key waits 200 ms before and after the press, so the menu has taken one move
        // before the next. The until fails if the chosen item does not open the expected menu.
        for (int i = 0; i < Math.abs(rows); i++) {
            Game.key(rows < 0 ? Game.UP : Game.DOWN);
        }
        Game.key(Game.SOFT1);
        Game.until("menu " + menu, () -> Game.menu() == menu);
    }

    @After
    public void close() throws Exception {
        Game.quit();
    }

    @Test
    public void soundPromptYesTurnsSoundOnAndNoLeavesItOff() throws Exception {
        Game.toMainMenu(true, Game.SOFT1);
        assertEquals(1, settings()[0]);
        assertEquals(32, settings()[1]);
        Game.quit();
        // The second run is fresh again, so the first run's saved settings are wiped and cannot
        // hide the effect of answering no.
        Game.toMainMenu(true, Game.SOFT2);
        assertEquals(0, settings()[0]);
    }

    @Test
    public void optionsAreSavedAndComeBackAtTheNextStart() throws Exception {
        Game.toMainMenu(true, Game.SOFT1);
        // Options is on row 1. The first SOFT1 there flips the first setting from 1 to 0, and down
        // then right moves the second setting from 32 to 40.
        choose(1, 15);
        Game.key(Game.SOFT1);
        assertEquals(0, settings()[0]);
        Game.key(Game.DOWN);
        Game.key(Game.RIGHT);
        assertEquals(40, settings()[1]);
        // The settings in memory already match the cached ropt resource, before any quit.
        assertArrayEquals(settings(), (byte[]) Screen.call("getCachedResource", "ropt"));
        Game.quit();
        // A start that is not fresh keeps the record stores, so 40 must come back.
        Game.toMainMenu(false, Game.SOFT1);
        assertEquals(40, settings()[1]);
    }

    @Test
    public void helpScrollsAndBackReturnsToTheMainMenu() throws Exception {
        Game.toMainMenu(true, Game.SOFT1);
        choose(2, 18);
        assertTrue("help is longer than the screen", Game.number("maxScroll") > 0);
        Game.key(Game.DOWN);
        assertEquals(1, Game.number("listIndex"));
        Game.key(Game.UP);
        // Two ups from row 1 stop at 0, not below it, and back leaves the cursor on Help at row 2.
        Game.key(Game.UP);
        assertEquals(0, Game.number("listIndex"));
        Game.key(Game.SOFT2);
        Game.until("back in the main menu", () -> Game.menu() == 14);
        assertEquals(2, Game.number("cursorIndex"));
    }

    @Test
    public void highScoresShowTheDefaultsAndResetWritesThemAgain() throws Exception {
        Game.toMainMenu(true, Game.SOFT1);
        choose(3, 19);
        String[] lines = (String[]) Screen.get("messages");
        assertTrue(lines[0], lines[0].indexOf("1 MRG") >= 0);
        Game.key(Game.SOFT2);
        // Puts ACE with 5000000 at the top, so the reset has something to undo.
        Screen.call("insertRecord", 0, "ACE", 5000000, 0, 0, null);
        assertEquals("ACE", ((String[]) Screen.get("recordTexts"))[0]);
        // The cursor is still on High scores at row 3, so 1 - 3 moves up two rows to Options.
        choose(1 - 3, 15);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        // The third Options row is selected and confirmed. The asserts below expect MRG with 10000
        // back at the top, and the restart shows it was saved.
        Game.key(Game.SOFT1);
        Game.key(Game.SOFT1);
        assertEquals("MRG", ((String[]) Screen.get("recordTexts"))[0]);
        assertEquals(10000, ((int[]) Screen.get("recordTable"))[0]);
        Game.quit();
        Game.toMainMenu(false, Game.SOFT1);
        choose(3, 19);
        assertTrue(((String[]) Screen.get("messages"))[0].indexOf("1 MRG") >= 0);
    }

    static String[] names() throws Exception {
        return (String[]) Screen.get("playerNames");
    }

    // New game opens the player names: two players, the first typed "B" with multi-tap on key 2.
    @Test
    public void playerNamesAreEditedSavedAndComeBack() throws Exception {
        Game.toMainMenu(true, Game.SOFT1);
        choose(0, 20);
        Game.key(Game.DOWN);
        Game.key(Game.RIGHT);
        assertEquals(2, Game.number("chosenPlayerCount"));
        Game.key(Game.DOWN);
        Game.key(Game.SOFT1);
        Game.key('2');
        Game.key('2');
        Game.key(Game.SOFT1);
        assertEquals("B", names()[0]);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.SOFT1);
        Game.until("the game", () -> Screen.get("inGame").equals(Boolean.TRUE));
        assertEquals(2, Game.number("playerCount"));
        Game.quit();
        Game.toMainMenu(false, Game.SOFT1);
        // In this second run, New game is found on row 1, not on row 0 as on the fresh start.
        choose(1, 20);
        assertEquals("B", names()[0]);
        assertEquals("Player 2", names()[1]);
    }

    @Test
    public void anEmptyPlayerNameFallsBackToTheDefault() throws Exception {
        Game.toMainMenu(true, Game.SOFT1);
        choose(0, 20);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.SOFT1);
        assertEquals("", names()[0]);
        // The second SOFT1 ends the empty edit, and the name falls back to Player 1.
        Game.key(Game.SOFT1);
        assertEquals("Player 1", names()[0]);
    }

    // Continue is offered only when a game was saved, and resumes its turn and scores after a restart.
    @Test
    public void continueResumesTheSavedTurnAndScore() throws Exception {
        Game.toMainMenu(true, Game.SOFT1);
        assertEquals(2, ((short[]) Screen.get("headerShorts"))[387]);
        choose(0, 20);
        // Down and right choose two players, and up returns to the row where SOFT1 starts the
        // game.
        Game.key(Game.DOWN);
        Game.key(Game.RIGHT);
        Game.key(Game.UP);
        Game.key(Game.SOFT1);
        Game.until("the game", () -> Screen.get("inGame").equals(Boolean.TRUE));
        Game.launch();
        Game.pastBallSave();
        // After the ball save, the drain passes the turn to player 2, whose ball waits at the
        // plunger. Only a stored score of at least 1234 is required.
        Screen.set("playerScore", 1234);
        Game.place(118, 440, 0, 2000);
        Game.until("the second player's turn", () -> Game.number("currentIndex") == 1 && Game.number("gameState") == 1);
        int saved = ((int[]) Screen.get("playerScores"))[0];
        assertTrue(saved >= 1234);
        Game.key(Game.SOFT2);
        Game.until("the pause menu", () -> Game.menu() == 16);
        Game.key(Game.UP);
        Game.key(Game.SOFT1);
        Game.key(Game.SOFT1);
        Game.until("the main menu", () -> Game.menu() == 14);
        Game.quit();
        Game.toMainMenu(false, Game.SOFT1);
        // With a game saved, the first row holds item id 14, so SOFT1 on row 0 continues on player
        // 2's turn.
        assertEquals(14, ((int[]) Screen.get("menuItemIds"))[0]);
        Game.key(Game.SOFT1);
        Game.until("the game", () -> Screen.get("inGame").equals(Boolean.TRUE));
        assertEquals(1, Game.number("currentIndex"));
        assertEquals(saved, ((int[]) Screen.get("playerScores"))[0]);
    }
}
