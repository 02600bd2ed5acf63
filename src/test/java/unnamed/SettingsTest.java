/*
 * Turns the flip option on from the settings list with DOWN and FIRE, then checks the item's text,
 * the game's flag and the value the settings store reads back. The option must start off.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest
{
    @Test
    public void theFlipSettingIsKept()
    {
        Phone.start();
        Phone.choose("settings");
        CustomList list = (CustomList) GameLogic.root.screen;
        assertEquals(Strings.get("flip") + ": " + Strings.get("off"), list.getItemText(1));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(Strings.get("flip") + ": " + Strings.get("on"), list.getItemText(1));
        assertTrue(GameLogic.flip);
        assertTrue("kept in the Settings record store", SettingsStore.isFlipEnabled());
    }
}
