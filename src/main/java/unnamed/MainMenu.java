/*
 * Drives the application's list menus. Each build method empties the list, fills it with localized
 * entries, records the screen in the shared static screenState, and installs fresh back or exit
 * and select commands. runCommand acts on the chosen entry by comparing its text with Strings
 * values, and screenState decides where shared labels such as settings or stat lead. goBack uses
 * screenState to pick the parent menu. Most actions hand off to the GameLogic controller, often
 * after setting static GameLogic fields such as gameType, joinMode and connectMode.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public final class MainMenu extends CustomList implements CommandHandler {
    private GameLogic midlet;

    /**
     * Screen codes: 1 main, 2 game, 3 single, 4 Bluetooth, 5 multiplayer, 6 turn, 7 invite, 8
     * enter name, 9 hot seat, 10 act, 11 join, 12 instructions.
     */
    public static int screenState = 1;
    private Command backCommand;
    private Command exitCommand;
    private Command selectCommand;

    public MainMenu(GameLogic midlet) {
        super(null);
        this.midlet = midlet;
        buildMainMenu();
    }

    public final void buildMainMenu() {
        screenState = 1;
        removeAllItems();
        setTitle(Strings.get("menu"));
        setScrollPosition(-1);
        addItemPair(Strings.get("game"), null);
        addItemPair(Strings.get("msgs"), null);
        addItemPair(Strings.get("settings"), null);
        addItemPair(Strings.get("instructions"), null);
        addItemPair(Strings.get("recommend"), null);
        addItemPair(Strings.get("minimize"), null);
        addItemPair(Strings.get("more_g"), null);
        addItemPair(Strings.get("about"), null);
        // finishMenu removes the commands still held in the fields, so it must run before the
        // fields are reassigned below. This also drops a back command left over from an earlier
        // screen, since the main menu offers exit instead.
        finishMenu(50);
        // In MIDP, command type 7 is EXIT and type 1 is SCREEN; the back commands elsewhere use
        // type 2, BACK.
        exitCommand = new Command(Strings.get("exit"), 7, 1);
        selectCommand = new Command(Strings.get("select"), 1, 2);
        setCommand(exitCommand, 4);
        setCommand(selectCommand, 2);
    }

    private void buildGameMenu() {
        screenState = 2;
        removeAllItems();
        setTitle(Strings.get("game"));
        setScrollPosition(-1);
        addItemPair(Strings.get("mult_game"), null);
        addItemPair(Strings.get("bt"), null);
        // The Bluetooth entry is marked with checkItem only when Bluetooth is unsupported. The
        // load menus do the same for load_game when their save store is absent.
        if (!GameLogic.bluetoothSupported) {
            checkItem(indexOfItem(Strings.get("bt")));
        }
        addItemPair(Strings.get("hot_seat"), null);
        addItemPair(Strings.get("single_game"), null);
        finishMenu(95);
        backCommand = new Command(Strings.get("back"), 2, 1);
        selectCommand = new Command(Strings.get("select"), 1, 2);
        setCommand(backCommand, 1);
        setCommand(selectCommand, 2);
    }

    public final void buildSingleGameMenu() {
        screenState = 3;
        removeAllItems();
        setTitle(Strings.get("single_game"));
        setScrollPosition(-1);
        addItemPair(Strings.get("new"), null);
        addItemPair(Strings.get("load_game"), null);
        addItemPair(Strings.get("stat"), null);
        // Each mode keeps its saves in its own record store: sg_s.db here, sg_hs.db for hot seat
        // and sg_bt.db for Bluetooth.
        if (!SaveSlotScreen.storeExists("sg_s.db")) {
            checkItem(indexOfItem(Strings.get("load_game")));
        }
        finishMenu(95);
        backCommand = new Command(Strings.get("back"), 2, 1);
        selectCommand = new Command(Strings.get("select"), 1, 2);
        setCommand(backCommand, 1);
        setCommand(selectCommand, 2);
    }

    public final void buildHotSeatMenu() {
        screenState = 9;
        removeAllItems();
        setTitle(Strings.get("hot_seat"));
        setScrollPosition(-1);
        addItemPair(Strings.get("new"), null);
        addItemPair(Strings.get("load_game"), null);
        addItemPair(Strings.get("stat"), null);
        if (!SaveSlotScreen.storeExists("sg_hs.db")) {
            checkItem(indexOfItem(Strings.get("load_game")));
        }
        finishMenu(95);
        backCommand = new Command(Strings.get("back"), 2, 1);
        selectCommand = new Command(Strings.get("select"), 1, 2);
        setCommand(backCommand, 1);
        setCommand(selectCommand, 2);
    }

    public final void buildBluetoothMenu() {
        screenState = 4;
        try {
            // An old session with connectionState 2 is closed before it is dropped. A new Session
            // then becomes the active GameLogic.mode.
            if (GameLogic.netGame != null) {
                if (GameLogic.netGame.connectionState == 2) {
                    GameLogic.netGame.close();
                }
            }
            GameLogic.netGame = null;
            GameLogic.netGame = new Session(midlet);
            GameLogic.mode = GameLogic.netGame;
        } catch (Exception e) {
            // after the callers have shown the menu again, which would hide it
            GameLogic.getDisplay().callSerially(new Runnable() {
                public void run() {
                    new Alert(GameLogic.getDisplay(), Strings.get("error"), Strings.get("bt_err"));
                }
            });
            // On any failure no mode is left active and the user returns to the main menu. The
            // early return skips building the Bluetooth list.
            GameLogic.mode = null;
            buildMainMenu();
            midlet.showMenu();
            return;
        }
        removeAllItems();
        setTitle(Strings.get("bt"));
        setScrollPosition(-1);
        addItemPair(Strings.get("create_game"), null);
        addItemPair(Strings.get("join_game"), null);
        addItemPair(Strings.get("load_game"), null);
        addItemPair(Strings.get("stat"), null);
        if (!SaveSlotScreen.storeExists("sg_bt.db")) {
            checkItem(indexOfItem(Strings.get("load_game")));
        }
        int limit = 0;
        finishMenu(95);
        backCommand = new Command(Strings.get("back"), 2, 1);
        selectCommand = new Command(Strings.get("select"), 1, 2);
        setCommand(backCommand, 1);
        setCommand(selectCommand, 2);
    }

    public final void buildMultGameMenu() {
        screenState = 5;
        removeAllItems();
        setTitle(Strings.get("mult_game"));
        setScrollPosition(-1);
        addItemPair(Strings.get("new"), null);
        addItemPair(Strings.get("invited_game"), null);
        addItemPair(Strings.get("saved_game"), null);
        addItemPair(Strings.get("msgs"), null);
        addItemPair(Strings.get("settings"), null);
        addItemPair(Strings.get("traffic"), null);
        addItemPair(Strings.get("stat"), null);
        finishMenu(80);
        backCommand = new Command(Strings.get("back"), 2, 1);
        selectCommand = new Command(Strings.get("select"), 1, 2);
        setCommand(backCommand, 1);
        setCommand(selectCommand, 2);
    }

    public final void buildActMenu() {
        screenState = 10;
        removeAllItems();
        setTitle(Strings.get("act"));
        setScrollPosition(-1);

        addItemPair(Strings.get("give_up"), null);
        addItemPair(Strings.get("give_up_g"), null);
        addItemPair(Strings.get("recommend"), null);
        finishMenu(95);


        // The two give-up entries are adjacent, so i and i+1 address them and i+2 is the recommend
        // entry.
        int i = indexOfItem(Strings.get("give_up"));
        // Unless opponentState is 3, both give-up entries are checked and the selection moves to
        // recommend with the cursor reset. When it is 3, they are unchecked.
        if (GameState.opponentState != 3) {
            checkItem(i);
            checkItem(i + 1);
            selectIndex(i + 2, true);
            cursor = 0;
        } else {
            uncheckItem(i);
            uncheckItem(i + 1);
        }

        backCommand = new Command(Strings.get("back"), 2, 1);
        selectCommand = new Command(Strings.get("select"), 1, 2);
        setCommand(backCommand, 1);
        setCommand(selectCommand, 2);
    }

    public final void buildTurnMenu() {
        screenState = 6;
        setTitle("");
        removeAllItems();
        // The top margin is 38 when only postpone heads the list and 42 when finish, and possibly
        // save, is shown.
        int limit = 38;
        if (GameLogic.mode.available() == 4) {
            addItemPair(Strings.get("postpone"), null);
        } else {
            addItemPair(Strings.get("finish"), null);
            limit = 42;
            // Saving is offered unless the mode reports 7 while btRole is 2.
            if (GameLogic.mode.available() != 7 || GameLogic.btRole != 2) {

                addItemPair(Strings.get("save_game"), null);
                limit = 42;
            }
        }
        addItemPair(Strings.get("minimize"), null);
        addItemPair(Strings.get("settings"), null);
        addItemPair(Strings.get("instructions"), null);
        addItemPair(Strings.get("stat"), null);
        // gameType 4 is set by the multiplayer entry in runCommand. Only then is act added, and
        // traffic as well when the mode reports 4.
        if (GameLogic.gameType == 4) {
            addItemPair(Strings.get("act"), null);
            if (GameLogic.mode.available() == 4) {
                addItemPair(Strings.get("traffic"), null);
            }
        }
        finishMenu(limit);
        backCommand = new Command(Strings.get("back"), 2, 1);
        selectCommand = new Command(Strings.get("select"), 1, 2);
        setCommand(backCommand, 1);
        setCommand(selectCommand, 2);
    }

    private void buildInstructionsMenu() {
        screenState = 12;
        removeAllItems();
        setTitle(Strings.get("instructions"));
        setScrollPosition(-1);
        addItemPair(Strings.get("conventions"), null);
        addItemPair(Strings.get("net_help"), null);
        finishMenu(95);
        backCommand = new Command(Strings.get("back"), 2, 1);
        selectCommand = new Command(Strings.get("select"), 1, 2);
        setCommand(backCommand, 1);
        setCommand(selectCommand, 2);
    }

    public final void buildJoinMenu(String users[]) {
        screenState = 11;
        removeAllItems();
        setTitle(Strings.get("join_game"));
        setScrollPosition(-1);
        // User strings are shown as given. runCommand later takes the text before the first space
        // as the player name.
        for (int i = 0; i < users.length; i++) {
            addItem(users[i]);
        }
        // create_game is offered only while fewer than 10 users are listed.
        if (users.length < 10) {
            addItemPair(Strings.get("create_game"), null);
        }
        finishMenu(itemLimit());
        backCommand = new Command(Strings.get("back"), 2, 1);
        selectCommand = new Command(Strings.get("select"), 1, 2);
        setCommand(backCommand, 1);
        setCommand(selectCommand, 2);
    }

    public final void buildInviteMenu(String users[]) {
        screenState = 7;
        removeAllItems();
        setTitle("");
        // users may be null, which leaves only the two fixed entries. runCommand relies on these
        // being the last two items.
        if (users != null) {
            for (int i = 0; i < users.length; i++) {
                addItem(users[i]);
            }
        }
        addItemPair(Strings.get("inv_create"), null);
        addItemPair(Strings.get("inv_join"), null);
        finishMenu(itemLimit());
        backCommand = new Command(Strings.get("back"), 2, 1);
        selectCommand = new Command(Strings.get("select"), 1, 2);
        setCommand(backCommand, 1);
        setCommand(selectCommand, 2);
    }

    public final void buildEnterNameMenu(String users[]) {
        screenState = 8;
        removeAllItems();
        setTitle("");
        if (users != null) {
            for (int i = 0; i < users.length; i++) {
                addItem(users[i]);
            }
        }
        addItemPair(Strings.get("enter_name"), null);
        finishMenu(itemLimit());
        backCommand = new Command(Strings.get("back"), 2, 1);
        selectCommand = new Command(Strings.get("select"), 1, 2);
        setCommand(backCommand, 1);
        setCommand(selectCommand, 2);
    }

    /**
     * The top margin shrinks as the list grows: 2 to 4 items give 95, 5 or 6 give 80, and any
     * other count, including 1 or 7 and more, gives 50.
     */
    private int itemLimit() {
        switch (size()) {
            case 2:
                return (95);
            case 3:
                return (95);
            case 4:
                return (95);
            case 5:
                return (80);
            case 6:
                return (80);
            default:
                return (50);
        }
    }

    private static String difficultyName(int difficulty) {
        if (difficulty == 0) {
            return Strings.get("easy");
        } else if (difficulty == 1) {
            return Strings.get("middle");
        } else {
            return Strings.get("hard");
        }
    }

    /**
     * Cycles easy, middle, hard and back to easy ((2+1)%3 = 0), stores the new level, and relabels
     * the entry that showed the old level's name.
     */
    private void cycleDifficulty() {
        int difficulty = SettingsStore.getDifficulty();
        int next = (difficulty + 1) % 3;
        SettingsStore.setDifficulty(next);
        setItem(indexOfItem(difficultyName(difficulty)), difficultyName(next), null);
    }

    private void finishMenu(int limit) {
        setTopMargin(limit);
        // Each rebuild puts the highlight back on the first entry.
        selectIndex(0, true);
        removeCommand(backCommand);
        removeCommand(exitCommand);
        removeCommand(selectCommand);
    }

    /**
     * Static accessor that lets the anonymous thread in runCommand reach the controller through
     * MainMenu.this.
     */
    public static GameLogic getController(final MainMenu mainMenu) {
        return mainMenu.midlet;
    }

    /**
     * Game submenus return to the game menu, and player lists return to the multiplayer menu. Act
     * returns to the turn menu. Instructions return to the turn menu during a game and to the main
     * menu otherwise. The turn menu leaves through showBackScreen and skips showMenu.
     */
    private void goBack() {
        switch (screenState) {
            case 2:
                this.buildMainMenu();
                break;
            case 3:
            case 4:
            case 5:
            case 9:
                this.buildGameMenu();
                break;
            case 6:
                midlet.showBackScreen();
                return;
            case 7:
            case 8:
            case 11:
                this.buildMultGameMenu();
                break;
            case 10:
                this.buildTurnMenu();
                break;
            case 12:
                if (GameLogic.running) {
                    this.buildTurnMenu();
                } else {
                    this.buildMainMenu();
                }
            default:
        }
        midlet.showMenu();
    }

    public final void runCommand(final Command command) {
        String item;
        String user;
        // Both the list's implicit select and the left soft command count as choosing the
        // highlighted entry.
        if (command == List.SELECT_COMMAND || command == super.leftCommand) {
            item = getItemText(super.selectedIndex);
            // On player lists the fixed entries come last. The last one (inv_join or enter_name)
            // opens join. On screen 7 the one before it (inv_create) opens create. Any other entry
            // is an opponent name.
            if (screenState == 7 || screenState == 8) {
                int index = super.selectedIndex;
                int size = size();
                if (index == size - 1) {
                    midlet.showJoinGame();
                    return;
                } else {
                    switch (screenState) {
                        case 7:
                            if (index == size - 2) {
                                midlet.showCreateGame();
                                return;
                            } else {
                                LoginForm.setOpponentName(item);
                                this.midlet.startGame(5);
                                return;
                            }
                        case 8:
                            // Entries on the enter-name list lose their first character before
                            // being used as the opponent name.
                            item = item.substring(1, item.length());
                            LoginForm.setOpponentName(item);
                            midlet.startGame(6);
                            return;
                        default:
                    }
                }
            }

            if (screenState == 11) {
                if (item.equals(Strings.get("create_game"))) {
                    midlet.startGame(4);
                    return;
                }
                // The entry must contain a space: for an entry such as BOB 3, the player name is
                // BOB. After the confirm alert, execution continues into the label checks below.
                user = item.substring(0, item.indexOf(" "));
                GameState.setPlayerName(user, 822);
                ConfirmAlert.show(16, null);
            }

            // Labels are tested in this order and the first match wins. If two keys translate to
            // the same text, the earlier branch handles it.
            if (item.equals(Strings.get("mult_game"))) {
                GameLogic.gameType = 4;
                midlet.selectMode(4);
            } else if (item.equals(Strings.get("game"))) {
                this.buildGameMenu();
                midlet.showMenu();
            } else if (item.equals(Strings.get("create_game"))) {
                midlet.startGame(7);
            } else if (item.equals(Strings.get("join_game"))) {
                // Joining sends a one-byte request with value 10 over the active mode instead of
                // opening a screen.
                byte command_data[] = new byte[1];
                command_data[0] = 10;
                GameLogic.mode.write(command_data);
            } else if (item.equals(Strings.get("invited_game"))) {
                // stage plus joinMode/connectMode select the connection flow: 1/2 for an invited
                // game, 2/3 for a saved one, 0/1 for a new multiplayer game.
                NetworkSession.stage = 1;
                GameLogic.joinMode = GameLogic.connectMode = 2;
                midlet.startConnection();
            } else if (item.equals(Strings.get("saved_game"))) {
                NetworkSession.stage = 2;
                GameLogic.joinMode = GameLogic.connectMode = 3;
                midlet.startConnection();
            } else if (item.equals(Strings.get("msgs"))) {
                MessageStore.showList();
            } else if (item.equals(Strings.get("finish")) ||
                    item.equals(Strings.get("postpone"))) {
                // This is parsed as ((state 3 or 4) and a single game) or state 2. In those cases
                // the f_move message is shown and the back screen returns. Otherwise the confirm
                // alert with code 2 appears.
                if ((GameLogic.getState() == 3 || GameLogic.getState() == 4) &&
                        GameLogic.gameType == 0 ||
                        GameLogic.getState() == 2) {


                    MessagePopup.show(Strings.get("f_move"), true);
                    midlet.showBackScreen();
                } else {
                    ConfirmAlert.show(2, null);
                }
            } else if (item.equals(Strings.get("single_game"))) {
                GameLogic.gameType = 0;
                this.buildSingleGameMenu();
                midlet.showMenu();
            } else if (item.equals(Strings.get("hot_seat"))) {
                GameLogic.gameType = 2;
                this.buildHotSeatMenu();
                midlet.showMenu();

            } else if (item.equals(Strings.get("bt"))) {
                GameLogic.gameType = 7;
                // The stored nickname, record 2, is upper-cased. An empty one prompts for a
                // nickname before Bluetooth mode is selected.
                GameState.nickName = LoginForm.readRecord(2).toUpperCase();
                if (GameState.nickName.length() == 0) {
                    LoginForm.showNickPrompt();
                } else {
                    midlet.selectMode(7);
                }
            } else if (item.equals(Strings.get("new"))) {
                // The meaning of new depends on the gameType set when the parent menu was chosen.
                // Any other gameType does nothing here.
                switch (GameLogic.gameType) {
                    case 0:
                        midlet.startGame(0);
                        break;
                    case 2:
                        midlet.startGame(2);
                        break;
                    case 4:
                        GameLogic.flagG = false;
                        NetworkSession.stage = 0;
                        GameLogic.joinMode = GameLogic.connectMode = 1;
                        midlet.startConnection();
                        break;
                    default:
                }
            } else if (item.equals(Strings.get("load_game"))) {
                midlet.showSaveSlots(2);
            } else if (item.equals(Strings.get("save_game"))) {
                if ((GameLogic.getState() == 3 || GameLogic.getState() == 4) &&
                        GameLogic.gameType == 0 ||
                        GameLogic.getState() == 2) {
                    MessagePopup.show(Strings.get("f_move"), true);
                    midlet.showBackScreen();
                } else {
                    midlet.showSaveSlots(1);
                }
            } else if (item.equals(difficultyName(SettingsStore.getDifficulty()))) {
                cycleDifficulty();
            } else if (item.equals(Strings.get("settings"))) {
                // On the multiplayer menu, settings opens the network settings; everywhere else it
                // opens the general settings.
                switch (screenState) {
                    case 5:
                        midlet.showNetSettings();
                        break;
                    default:
                        midlet.showSettings();
                }
            } else if (item.equals(Strings.get("instructions"))) {
                this.buildInstructionsMenu();
            } else if (item.equals(Strings.get("net_help"))) {
                midlet.showInstructions(2);
            } else if (item.equals(Strings.get("conventions"))) {
                midlet.showInstructions(1);
            } else if (item.equals(Strings.get("about"))) {
                midlet.showAbout();
            } else if (item.equals(Strings.get("act"))) {
                this.buildActMenu();
            } else if (item.equals(Strings.get("give_up"))) {
                ConfirmAlert.show(4, null);
            } else if (item.equals(Strings.get("give_up_g"))) {
                ConfirmAlert.show(6, null);
            } else if (item.equals(Strings.get("traffic"))) {
                midlet.showTraffic();
            } else if (item.equals(Strings.get("stat"))) {
                // Statistics go through a connection (connectMode 5) on the multiplayer menu, and
                // on the turn menu when the mode reports 4. Otherwise showStats is called
                // directly.
                switch (screenState) {
                    case 5:
                        GameLogic.connectMode = 5;
                        midlet.startConnection();
                        break;
                    case 6:
                        if (GameLogic.mode.available() == 4) {
                            GameLogic.connectMode = 5;
                            midlet.startConnection();
                        } else {
                            midlet.showStats(null);
                        }
                        break;
                    default:
                        midlet.showStats(null);
                }
            } else if (item.equals(Strings.get("recommend"))) {
                // The order screen is opened on its own thread, so runCommand returns at once.
                final Thread orderThread = new Thread() {
                    public void run() {
                        getController(MainMenu.this).showOrderScreen(2);
                    }
                };
                orderThread.start();
            } else if (item.equals(Strings.get("minimize"))) {
                AppState.minimized = true;
                GameLogic.restoreScreen(true);
            } else if (item.equals(Strings.get("more_g"))) {
                // The ad screen is installed by assigning GameLogic.root.screen rather than
                // through showMenu.
                AdScreen screen = new AdScreen(midlet);
                GameLogic.root.screen = screen;
            }
        } else if (command == backCommand) {
            this.goBack();
        } else if (command == exitCommand) {
            ConfirmAlert.show(1, null);
        }
    }
}
