package unnamed;

import javax.microedition.lcdui.Command;

/**
 * The settings list: vibration and board flipping, each shown with its state;
 * choosing one switches it through GameLogic.setOption, which calls back
 * updateVibration / updateFlip.
 */
public final class SettingsScreen extends CustomList
{
    private GameLogic game;
    private Command backCommand;

    public SettingsScreen(GameLogic game)
    {
        super(Strings.get("settings"));
        this.game = game;
        setScrollPosition(-1);
        addItemPair(itemText("vibra", SettingsStore.isVibrationEnabled()), null);
        addItemPair(itemText("flip", GameLogic.flip), null);
        setTopMargin(95);
        backCommand = new Command(Strings.get("back"), Command.BACK, 1);
        setCommand(backCommand, 1);
        setCommand(new Command(Strings.get("select"), Command.SCREEN, 2), 2);
    }

    // the item shows the label and the state; setOption is given the plain label
    private static String itemText(String key, boolean on)
    {
        return Strings.get(key) + ": " + Strings.get(on ? "on" : "off");
    }

    public final void updateVibration(boolean on)
    {
        // Index 0 is vibration, 1 flipping, the order they were added in.
        setItem(0, itemText("vibra", on), null);
    }

    public final void updateFlip(boolean on)
    {
        setItem(1, itemText("flip", on), null);
    }

    public final void runCommand(Command cmd)
    {
        // Back returns to the game if one is running, else to the main menu.
        if (cmd == backCommand)
        {
            if (GameLogic.running)
            {
                game.showBackScreen();
            }
            else
            {
                game.showMenu();
            }
        }
        else if (selectedIndex == 0)
        {
            // The new value is the inverse of the stored one; setOption then calls
            // updateVibration.
            game.setOption(Strings.get("vibra"), !SettingsStore.isVibrationEnabled());
        }
        else
        {
            // Any index other than 0 switches flipping.
            game.setOption(Strings.get("flip"), !GameLogic.flip);
        }
    }
}
