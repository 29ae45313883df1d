/*
 * Checks that game2 starts through the sound prompt and intro to the main menu, that its six item
 * strings come out in order, and that the arrow keys move the cursor.
 */
package game2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
    /**
     * Finds the string id for a row's item in headerShorts, at an offset computed from the item's
     * id, and returns that entry of the loaded strings.
     */
    static String itemText(int row) throws Exception {
        short[] table = (short[]) Screen.get("headerShorts");
        int item = ((int[]) Screen.get("menuItemIds"))[row];
        return ((String[]) Screen.get("strings"))[table[329 + item * 4 + 3]];
    }

    // Sound prompt, then the intro, then the main menu with its items' strings; down and up move through them.
    @Test
    public void startsToTheMainMenu() throws Exception {
        Game.toMainMenu(true, Game.SOFT1);
        StringBuffer items = new StringBuffer();
        for (int row = 0; row < ((Integer) Screen.get("menuItemCount")).intValue(); row++) {
            items.append(itemText(row)).append('|');
        }
        assertEquals("New game|Options|Help|High scores|About|Exit|", items.toString());
        // The cursor starts on row 0: two downs give 2 and one up gives 1.
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        assertEquals(2, ((Integer) Screen.get("cursorIndex")).intValue());
        Game.key(Game.UP);
        assertEquals(1, ((Integer) Screen.get("cursorIndex")).intValue());
        Game.quit();
    }
}
