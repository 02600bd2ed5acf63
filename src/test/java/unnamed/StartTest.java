/*
 * Starts the game and checks, by their localized texts and in order, the eight main-menu items,
 * the four game-submenu items, and the main menu again after the right soft key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
    private static void assertItems(String... keys)
    {
        // A screen other than a CustomList fails here with a ClassCastException, not an assertion
        // error.
        CustomList list = (CustomList) GameLogic.root.screen;
        assertEquals(keys.length, list.size());
        for (int i = 0; i < keys.length; i++) {
            assertEquals(Strings.get(keys[i]), list.getItemText(i));
        }
    }

    @Test
    public void startsAtTheMainMenuAndOpensTheGameSubmenu()
    {
        Phone.start();
        assertItems("game", "msgs", "settings", "instructions", "recommend", "minimize", "more_g", "about");

        Phone.choose("game");
        assertItems("mult_game", "bt", "hot_seat", "single_game");

        Phone.key(Phone.RIGHT_SOFT);
        assertItems("game", "msgs", "settings", "instructions", "recommend", "minimize", "more_g", "about");
    }
}
