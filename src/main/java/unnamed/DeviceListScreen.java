/*
 * Lists the discovered devices and, on select, connects the Bluetooth session to the entry of
 * services at the same index. Back returns to the menu, so devices and services must hold their
 * entries in the same order.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * The Bluetooth devices that offer a game (GameLogic.showGameList): choosing
 * one joins its game.
 */
public final class DeviceListScreen extends CustomList
{
    private final GameLogic game;
    private final Vector urls;
    private final Command backCommand = new Command(Strings.get("back"), Command.BACK, 2);

    public DeviceListScreen(GameLogic game, Vector devices, Vector services)
    {
        super(Strings.get("join_game"));
        this.game = game;
        urls = services;
        for (int i = 0; i < devices.size(); i++)
        {
            addItem(devices.elementAt(i));
        }
        setTopMargin(65);
        setScrollPosition(-1);
        setCommand(backCommand, 1);
        setCommand(new Command(Strings.get("select"), Command.SCREEN, 1), 2);
    }

    /**
     * Any command other than back is taken as select.
     */
    public final void runCommand(Command c)
    {
        if (c == backCommand)
        {
            game.showMenu();
        }
        else
        {
            ((Session) GameLogic.netGame).connect((String) urls.elementAt(selectedIndex));
        }
    }
}
