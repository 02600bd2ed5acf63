package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The yes/no question (OK only for a result). Types: 1 exit, 2 finish or
 * postpone the game, 3 a result, 4 give up, 5 the opponent gives up (accept?),
 * 6 give up with gammon, 7 clear the traffic, 8 the opponent doubles (text:
 * the opponent's name), 9 offer a double, 11 clear the statistics, 16 join
 * the chosen player's game. The answers send the channel's codes (the first
 * byte of a message), written beside each below.
 */
public final class ConfirmAlert extends Form implements CommandListener
{
    /**
     * Set by setMidlet before any answer arrives; commandAction reaches the game through it.
     */
    private static GameLogic game;
    private int type;
    private Command yesCommand;

    public static void setMidlet(GameLogic gameLogic)
    {
        game = gameLogic;
    }

    public static void show(int type, String text)
    {
        // The question replaces the current screen.
        GameLogic.setScreen(new ConfirmAlert(type, text));
    }

    public ConfirmAlert(int type, String text)
    {
        super(null);
        this.type = type;
        // the default question: a menu item's label asked as "label?", or its own text
        String ask = null;
        switch (type)
        {
            case 1:
                ask = Strings.get("exit") + "?";
                break;
            case 2:
                // A mode reporting 4, the network session, postpones; the others finish.
                ask = Strings.get(GameLogic.mode.available() == 4 ? "postpone" : "finish") + "?";
                break;
            case 4:
                ask = Strings.get("give_up") + "?";
                break;
            case 5:
                ask = GameState.description + " " + Strings.get("giveup_offer");
                break;
            case 6:
                ask = Strings.get("give_up_g") + "?";
                break;
            case 8:
                // text: the doubler's name
                text = (text != null ? text : Strings.get("enemy")) + " " + Strings.get("double_offer");
                break;
            case 9:
                ask = Strings.get("double_conf");
                break;
            case 16:
                ask = Strings.get("join_game") + "?";
                break;
        }
        // Text that is given wins over the default. Types 3, 7 and 11 have no default and show
        // only the given text.
        if (text == null)
        {
            text = ask;
        }
        append(text);
        // commandAction tells the answers apart only by this command.
        yesCommand = new Command(type == 3 ? "OK" : Strings.get("yes"), Command.OK, 1);
        addCommand(yesCommand);
        // a result offers a new game with the same opponent (GameLogic.stopGame(true))
        addCommand(type == 3 ? new Command(Strings.get("new"), Command.SCREEN, 2) : new Command(Strings.get("no"), Command.BACK, 1));
        setCommandListener(this);
    }

    private static void send(int code)
    {
        GameLogic.mode.write(new byte[] {(byte) code});
    }

    public final void commandAction(Command cmd, Displayable d)
    {
        boolean yes = cmd == yesCommand;
        if (type == 3 && !yes)
        {
            game.stopGame(true);
            return;
        }
        switch (type)
        {
            case 1:
                if (yes)
                {
                    game.gameMIDlet.quit();
                }
                else
                {
                    game.showMenu();
                }
                return;

            case 7:
                if (yes)
                {
                    GameState.sessionBytes = 0;
                    GameState.totalBytes = 0;
                }
                game.showTraffic();
                return;

            case 11:
                if (yes)
                {
                    Statistics.reset();
                    game.showMenu();
                }
                else
                {
                    GameLogic.setScreen(game.statScreen);
                }
                return;

            case 16:
                if (yes)
                {
                    game.startGame(5);
                }
                else
                {
                    game.showMenu();
                }
                return;
        }

        // the other types answer during a game: back to the board first, as
        // the answer may show the next screen (a result, the computer's double)
        game.showBackScreen();
        switch (type)
        {
            case 2:
                if (yes)
                {
                    // local: autosave and game over; network: sends 19 and ends;
                    // Bluetooth: the peer gets 19, then this side closes and ends
                    if (GameLogic.mode.available() == 7)
                    {
                        send(19);
                    }
                    // This side handles its own 19 after sending it.
                    game.handleMessage(new byte[] {19});
                }
                break;

            case 3:
                // tick: game over once no popup shows, then the menu
                GameLogic.setState(6);
                break;

            case 4:
                if (yes)
                {
                    send(32); // answered by 35 (I lost) or 34 (refused)
                }
                break;

            case 5:
                // The answer goes out before the result shows.
                send(yes ? 35 : 34);
                if (yes)
                {
                    show(3, GameState.description + " " + Strings.get("enemy_give_up"));
                }
                break;

            case 6:
                if (yes)
                {
                    send(33);
                    show(3, Strings.get("loose"));
                }
                break;

            case 8:
                if (yes)
                {
                    // hot seat: MoveSender hands 31 to handleMessage, which moves the cube
                    if (GameLogic.gameType != 2)
                    {
                        // The side whose turn it is doubled, so the other side takes the cube.
                        GameLogic.cubeOwner = (byte) (1 - GameLogic.turn);
                        GameLogic.cubeValue++;
                        BackgammonBoard.requestCube();
                    }
                    send(31);
                }
                else
                {
                    send(30);
                    // locally MoveSender hands 30 back: the doubler wins
                    if (GameLogic.mode.available() != 0)
                    {
                        GameLogic.showWinner(GameLogic.turn, true);
                    }
                }
                break;

            case 9:
                if (yes)
                {
                    send(29); // answered by 31 (accepted) or 30 (declined)
                }
                else
                {
                    // The board ignores input with sub state 0, which was set before this
                    // question; declining gives the input back.
                    GameLogic.setSubState(1);
                }
                break;
        }
    }
}
