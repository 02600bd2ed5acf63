package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A text screen (instructions, about) with a back command and, in the
 * two-command form, a first command that opens the wap site when
 * linkEnabled is set. Back returns to the menu it was opened from.
 */
public final class MessageForm extends ScrollableList
{
    /**
     * Off by default, so the link command then acts like back and returns to the menu.
     */
    public boolean linkEnabled;
    private GameLogic game;
    private Command linkCommand;

    /**
     * The one-command form: no link command.
     */
    public MessageForm(GameLogic game, String title, String text, String backLabel)
    {
        this(game, title, text, null, backLabel);
    }

    public MessageForm(GameLogic game, String title, String text, String linkLabel, String backLabel)
    {
        super(title);
        this.game = game;
        addLine(text);
        // soft-key frames as in the menus: 1 back, 5 wap
        setCommand(new Command(backLabel, Command.BACK, 1), 1);
        if (linkLabel != null)
        {
            linkCommand = new Command(linkLabel, Command.SCREEN, 1);
            setCommand(linkCommand, 5);
        }
    }

    public final void runCommand(Command cmd)
    {
        if (linkEnabled && cmd == linkCommand)
        {
            game.openWap();
        }
        else
        {
            game.showMenu();
        }
    }
}
