package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * The Bluetooth devices found. SKELETON: its behaviour comes with the Bluetooth issue.
 */
public final class DeviceListScreen extends CustomList
{
    public DeviceListScreen(GameLogic game, Vector devices, Vector services)
    {
        super(Strings.get("join_game"));
    }

    public final void onCommandAdded(Command c) {}
}
