/*
 * Drives a backgammon game on a MIDP device. It owns the display and switches screens, runs a
 * fixed-rate game loop on its own thread, and reacts to command packets and moves passed in
 * through handleMessage and receiveMove. Most coordination goes through static fields: state and
 * subState choose what tick does each frame, and mode is the active transport. The value of
 * mode.available() (0, 4 or 7) selects local, networked or Bluetooth behaviour, while turn,
 * myColor and moveData describe the current turn. startGame picks a transport and either loads a
 * board at once or sends a request whose reply later reaches handleMessage and then loadGame.
 * loadGame builds the board screen before it starts the loop thread, and the loop ends through
 * stopGame, onConnectionLost, or gameOver followed by a return to the menu.
 */
package unnamed;

import gameMIDlet.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

/**
 * Runs as the loop thread's Runnable and serves as the CommandHandler handed to the screens it
 * creates. A single instance is kept in the static instance field.
 */
public final class GameLogic
    implements java.lang.Runnable,
    CommandHandler
{

    /**
     * Keeps run() looping while true. Cleared by stopGame, stopThread and onConnectionLost, and
     * set by startThread just before the thread starts.
     */
    public static boolean running = false;
    /**
     * Cleared in the constructor when the Bluetooth API class cannot be loaded on this device.
     */
    public static boolean bluetoothSupported = true;
    /**
     * When set, switchTurn flips the board at every change of turn. It starts from the stored
     * setting and is changed through setOption.
     */
    public static boolean flip;
    /**
     * Set by loadGame when it receives saved data. handleMessage reads it later to decide how a
     * joined game resumes.
     */
    public static boolean hasSavedGame = false;
    /**
     * Per-turn flags. switchTurn clears both, and loadGame recomputes canDouble only while
     * doubling is set.
     */
    public static boolean doubling = false;
    public static boolean canDouble = false;
    public static boolean flagG = false;
    public static int btRole; // Bluetooth: 1 created the game, 2 joined it
    //=======================================================================================
    private static int state;
    private static int subState;
    //=======================================================================================
    public static int gameType = 0;
    /**
     * Only 1 and 2 are tested. In the Bluetooth branch of loadGame, 1 plays white and 2 plays
     * black with a flipped board.
     */
    public static int joinMode;
    /**
     * Chooses which pending request reconnect sends once a connection exists.
     */
    public static int connectMode;
    //=======================================================================================
    public static byte turn;
    public static byte myColor; // this can be 0 (white) or 1 (black)
    /**
     * Counts loop ticks while the dice roll. States 8 and 11 reset it at 12.
     */
    public static byte rollTicks;
    /**
     * Both are set to -1 whenever a new board is set up. Accepting a double in handleMessage gives
     * the cube to the side not on turn and increments cubeValue.
     */
    public static byte cubeOwner;
    public static byte cubeValue;
    /**
     * Move buffer shared with the board code. Byte 1 holds the number of moves, and each move
     * takes four bytes starting at offset 4: its source is at 4*(i+1) and its destination one byte
     * later.
     */
    public static byte moveData[];
    public static String version;
    public static String homeUrl = null;
    public GameMIDlet gameMIDlet;
    private static GameLogic instance;
    /**
     * Board canvas. It is created in loadGame before startThread, because run() calls
     * gameScreen.update() each frame without a null check.
     */
    public static BoardScreen gameScreen = null;
    private static Display display = null;
    /**
     * Last screen passed to setScreen. restoreScreen brings it back after a pause.
     */
    public static Displayable previousScreen;
    /**
     * Native canvas that hosts every CanvasScreen. Screens of that kind are swapped by assigning
     * root.screen rather than by changing the display.
     */
    public static AppState root = null;
    private Thread thread;
    /**
     * Network session. It is reused while its available() is 4, and otherwise replaced by a new
     * NetworkSession in selectMode and startConnection.
     */
    public static GameState netGame = null;
    /**
     * Active transport. Its available() result steers most branches in this class, and it must be
     * set before loadGame, showMainMenu or gameOver run because each of them dereferences it.
     */
    public static ByteStream mode = null;
    public MainMenu menuScreen = null;
    private SettingsScreen settingsScreen = null;
    private OrderForm orderScreen = null;
    public ScrollableList textScreen = null;
    public StatScreen statScreen = null;

    //=======================================================================================
    public GameLogic(final GameMIDlet inGameMIDlet) {
        // initialize game state here
        gameMIDlet = inGameMIDlet;
        // Published before any helper is created, so getInstance works during the startup work
        // below.
        instance = this;
        // Placeholder buffer. receiveMove replaces the array with each received move.
        moveData = new byte[2];

        // Probes for the Bluetooth API by class name. Any failure, such as a missing class, marks
        // Bluetooth as unsupported.
        try {
            Class.forName("javax.bluetooth.LocalDevice");
        } catch (Exception e) {
            bluetoothSupported = false;
        }

        // A missing or failing version property leaves version null, and showAbout would then
        // print "null".
        try {
            version = inGameMIDlet.getAppProperty("MIDlet-Version");
        } catch (Exception x) {
        }

        ConfirmAlert.setMidlet(this);

        // set current display
        display = Display.getDisplay(inGameMIDlet);
        // root screen
        root = new AppState();
        // The root canvas becomes current before Engine.init receives the display, so later canvas
        // screens only need to fill root.screen.
        display.setCurrent(root);

        Engine.init(display);

        flip = SettingsStore.isFlipEnabled();
        // Strings are loaded for the stored locale before StartupRunner starts, since every screen
        // text comes from Strings.get.
        Strings.load(this, SettingsStore.getLocale());

        // Startup continues in StartupRunner. The constructor does not start the game loop, which
        // only begins in loadGame.
        new StartupRunner(this);
    } // GameLogic

    /**
     * Main game loop.
     * Waits until next tick and do the processing accordingly.
     */
    public final void run() {
        // Each pass runs tick and the view update, then sleeps for the rest of a 50 ms frame. For
        // example, 20 ms of work gives a 30 ms wait, while 60 ms of work gives -10 and only a
        // yield.
        try {
            while (running) {

                // get time
                long frameStart = System.currentTimeMillis();

                // Logic and drawing share the lock on this, so an update never runs in the middle
                // of a tick.
                synchronized (this) {
                    // update game logic functions
                    tick();
                    // update game screen view functions in all cases
                    gameScreen.update();
                }

                // one game logic cycle takes less than 50ms?
                long sleepTime = 50L - (System.currentTimeMillis() - frameStart);
                if (sleepTime > 0L) {
                    synchronized (this) {
                        // Waits on this, the same monitor the frame used, so the sleep can end
                        // early but never runs past sleepTime.
                        wait(sleepTime);
                    }
                } else {
                    // Game logic took too much time. Let other threads to be run...
                    Thread.yield();
                }

            } // while (running)

            // Resources are released on the loop thread once running drops to false. A thrown
            // exception skips this step and shows an alert instead.
            dispose();

        } catch (Exception ex) {
            Alert.show("GameLogic.run() loop: " + ex.toString());
            ex.printStackTrace();
        }

    }

    //==================================================================================================================
    private synchronized void startThread() {
        // A new Thread object is made for each game, because a Java thread cannot be started
        // twice.
        thread = new Thread(this);
        running = true;
        thread.start();
    } // startThread


    //==================================================================================================================
    public final void stopGame(final boolean playAgain) {
        // Clearing the flag ends run() after its current frame, and run() then disposes the board.
        running = false;
        if (playAgain) // wake up GameLogic.run if it sleeps...
        {
            try {
                synchronized (thread) {
                    thread.notifyAll();
                }
                // Joins the old loop thread before a new game is created, so two loops never share
                // the static board state.
                thread.join();
            } catch (InterruptedException e) {
            }

            // In a network game the replay request is sent as command 36, and the server's reply
            // re-enters handleMessage, which loads the board. Other modes restart at once with the
            // same gameType: 0 for a new single game, 2 for hot seat, 4 for a created network
            // game.
            if (mode.available() == 4) {
                GameState.sendCommand((byte) 36);
            } else {
                startGame(gameType);
            }
        } else {
            // With running already false, showMainMenu builds the mode menu rather than the
            // in-game turn menu.
            showMainMenu();
        }
    } // stopGame

    //==================================================================================================================
    public final void stopThread() {
        running = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
        }
    } // stopThread

    //==================================================================================================================
    public static void release() {
        // Frees the engine, ad images and shared assets, then asks the VM to collect the freed
        // memory.
        Engine.release();
        AdScreen.releaseImages();
        Assets.release();
        System.gc();
    } // release

    //==================================================================================================================
    private void tick() {

        // Popup state 4 is treated as hidden. While a popup is still showing it animates, and
        // game-over handling waits until it has closed.
        if (MessagePopup.getState() != 4) {
            MessagePopup.tick();
        } else if (state == 5) {
            // popup is hidden after game over: leave the game loop
            stopGame(false);
        }

        // Per-frame work for the current state. States not listed below do nothing here, and their
        // work happens in input or message handlers.
        switch (state) {
            case 4:
                // Animates a checker one path step per tick. Once the last step is reached, the
                // destination byte of the current move is selected and the checker dropped. For
                // example, with moveIndex 1 the destination is read from moveData[9].
                if (PathPlanner.pathStep < PathPlanner.path.size() - 1) {
                    PathPlanner.navigate(-1);
                } else {
                    PathPlanner.selectIndex(moveData[(BackgammonBoard.moveIndex + 1) * 4 + 1]);
                    BackgammonBoard.dropChecker();
                }
                break;

            case 6:
                // The end-of-game popup must close before gameOver runs. gameOver then switches to
                // state 5, which leaves the loop once its own popup closes.
                if (MessagePopup.getState() == 4) {
                    gameOver();
                }
                break;

            case 8:
            case 11:
                // dice are rolling for a while before the first turn is decided
                if (rollTicks < 12) {
                    rollTicks++;
                    BackgammonBoard.requestDice();
                } else {
                    rollTicks = 0;
                    if (state == 8) {
                        // Only state 8 decides the first turn from the dice: white (0) starts when
                        // dice[0] is higher, and black starts otherwise, including on equal dice.
                        // State 11 keeps the current turn.
                        turn = BackgammonBoard.dice[0] > BackgammonBoard.dice[1] ? (byte) 0 : (byte) 1;
                    }
                    BackgammonBoard.setDieValue(-1, (byte) 0);
                    BackgammonBoard.startTurn();
                    BackgammonBoard.announceTurn();
                    BackgammonBoard.setCounter(28, (byte) 1);
                    BackgammonBoard.setCounter(27, (byte) 1);
                    PathPlanner.selectIndex(BackgammonBoard.farthestChecker(turn));
                    // A roll with no legal move goes to state 13, which pauses and then passes the
                    // turn.
                    if (BackgammonBoard.moveCount == 0) {
                        setState(13);
                        setSubState(0);
                    } else {
                        switch (gameType) {
                            case 2:
                                // In hot seat both colours are played on this device, so the
                                // cursor always resumes for the side to move.
                                setState(1);
                                setSubState(1);
                                PathPlanner.resume();
                                break;

                            default:

                                // Move goes to me
                                if (turn == myColor) {
                                    setState(1);
                                    setSubState(1);
                                    PathPlanner.resume();
                                } else {
                                    // State 3 waits for the other side's move. In single-player
                                    // mode it comes from BoardSolver, and otherwise it arrives
                                    // through receiveMove.
                                    setState(3);
                                    setSubState(0);

                                    if (gameType == 0) {
                                        // Opponents move will be solved here
                                        BoardSolver.startWorker();
                                    }

                                }
                                break;
                        }
                    }
                    // Dice positions and dice are refreshed for both outcomes, after the new state
                    // has been set.
                    BackgammonBoard.updateDicePositions();
                    BackgammonBoard.requestDice();
                }
                break;

            case 13:
                // wait a bit before passing the turn
                synchronized (thread) {
                    try {
                        thread.wait(1500L);
                    } catch (Exception e) {
                    }
                }
                // Sounds are stopped only when the turn passes to the remote or computer side,
                // never in hot seat.
                if (gameType != 2 && turn != myColor) {
                    Engine.stopMusic();
                    Engine.stopSounds();
                }
                MessagePopup.show(Strings.get("no_move"), true);
                switchTurn();
                break;

            case 14:
            case 15:
                // Unlike states 8 and 11, these states keep rolling the dice with no limit, and
                // rollTicks is not reset here.
                rollTicks++;
                BackgammonBoard.requestDice();
                break;

            default:
                break;
        }
    } // tick

    public static GameLogic getInstance() {
        return instance;
    }

    public static Display getDisplay() {
        return display;
    }

    ////////////////////////////////////////////////////////////////
    // State machine stuff
    //==================================================================================================================
    public static final synchronized void setState(final int inState) {
        // Both setters lock on the class, so a state and its sub-state written by another thread
        // appear in order. Reads are not locked.
        state = inState;
    }

    //==================================================================================================================
    public static final synchronized void setSubState(final int inSubState) {
        subState = inSubState;
    } // setSubState

    //==================================================================================================================
    public static final int getState() {
        return state;
    }

    //==================================================================================================================
    public static final int getSubState() {
        return subState;
    }

    ////////////////////////////////////////////////////////////////
    // Screen operation
    //==================================================================================================================
    public static void setScreen(final Object screen) {
        // if previous screen is in root (native) buffer, mark that it can be restored using GameLogic.restoreScreen
        if (screen instanceof CanvasScreen) {
            // Canvas screens are drawn inside root, so root is what restoreScreen will bring back.
            previousScreen = root;
            root.screen = (CanvasScreen) screen;

            // The display is changed only when root is not already current, which avoids resetting
            // it on every canvas swap.
            if (display.getCurrent() != root) {
                display.setCurrent(root);
            }
        } else {
            // Non-canvas screens such as forms become current directly and are also remembered for
            // restoreScreen.
            previousScreen = (Displayable) screen;
            display.setCurrent((Displayable) screen);
        }
    }

    //==================================================================================================================
    public final void startGame(final int gameMode) {

        // Maps the menu's mode number to a game type. Modes 0 and 1 give the single game (0), 2
        // and 3 give hot seat (2), and 4 to 8 give the network type (4) with the opponent
        // description cleared. Any other value keeps the old type and returns at the next switch.
        switch (gameMode) {
            case 0:
            case 1:
                gameType = 0;
                break;

            case 2:
            case 3:
                gameType = 2;
                break;

            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                GameState.description = "";
                GameState.numPlayers = 1;
                gameType = 4;
                break;

            default:
                break;
        }

        try {
            byte[] packet;
            switch (gameMode) {
                case 0:
                case 2:
                    // Even modes 0 and 2 create a local transport and start a fresh board at once.
                    mode = new MoveSender(this);
                    loadGame(null);
                    return;

                case 1:
                case 3:
                    // Odd modes 1 and 3 create a local transport and only send command 8. The
                    // board is loaded later when the transport answers.
                    mode = new MoveSender(this);
                    packet = new byte[1];
                    packet[0] = 8;
                    mode.write(packet);
                    return;

                case 4:
                    break;

                case 5:
                case 6:
                    // Modes 5 and 6 send command 10 through the existing transport. handleMessage
                    // answers command 10 by loading a new board.
                    packet = new byte[1];
                    packet[0] = 10;
                    mode.write(packet);
                    return;

                case 7:
                    // Mode 7 sets joinMode 1 and then falls through to the create request below,
                    // as mode 4 does.
                    joinMode = 1;
                    break;

                case 8:
                    joinMode = 1;
                    packet = new byte[1];
                    packet[0] = 8;
                    mode.write(packet);
                    return;

                default:
                    return;
            }

            // Modes 4 and 7 send the create command 9. Any non-zero write result stops here
            // without loading a board.
            packet = new byte[1];
            packet[0] = 9;
            if (mode.write(packet) != 0) {
                return;
            }

            // After a successful create request the board is set up at once, and a popup confirms
            // the game was created.
            loadGame(null);
            MessagePopup.show(Strings.get("game_created"), true);

        } catch (Exception ex) {
            Alert.show("Menu new game failure!\n" + ex.toString());
            ex.printStackTrace();
        }

    } // startGame

    //==================================================================================================================
    public final void loadGame(final byte data[]) {
        // A non-null data array means a saved game is being resumed.
        hasSavedGame = false;

        if (data != null) {
            hasSavedGame = true;
        }

        BackgammonBoard.init();

        // Sets up the board by transport: 0 for local play, 4 for the server session, and 7 for
        // the transport for which showMainMenu builds the Bluetooth menu. Any other value skips to
        // the common setup at the end.
        switch (mode.available()) {
            case 0:

                Statistics.load(null);
                myColor = 0;

                if (hasSavedGame) {
                    // The saved data restores the board and, through SaveSlotScreen, its state, so
                    // no starting pieces or roll prompt are set here.
                    SaveSlotScreen.loadGame(data);
                } else {
                    // generate new gameboard
                    SettingsStore.getDifficulty();
                    BackgammonBoard.placeStartingPieces();
                    // A fresh local game begins in state 7 with the cursor on index 28 and a roll
                    // prompt, and both cube fields are set to -1.
                    BackgammonBoard.setCounter(28, (byte) 2);
                    PathPlanner.selectIndex(28);

                    BackgammonBoard.showStatus(Strings.get("rolldices1"), "");
                    cubeOwner = -1;
                    cubeValue = -1;
                    setState(7);
                    setSubState(7);
                }
                break;

            case 4:

                // The session state decides the seat. In state 1 the player is white and waits in
                // state 12; in state 2 the player is black and the board is flipped; state 3
                // resumes saved data; state 4 is a replay set by command 36.
                switch (NetworkSession.sessionState) {
                    case 1:
                        myColor = 0;
                        BackgammonBoard.placeStartingPieces();
                        BackgammonBoard.showStatus(Strings.get("wait"), "");
                        setState(12);
                        setSubState(0);
                        cubeOwner = -1;
                        cubeValue = -1;
                        break;

                    case 2:
                        myColor = 1;
                        BackgammonBoard.placeStartingPieces();
                        BackgammonBoard.showStatus(Strings.get("wait"), "");
                        setState(12);
                        setSubState(0);
                        BackgammonBoard.flipBoard();
                        cubeOwner = -1;
                        cubeValue = -1;
                        break;

                    case 3:
                        SaveSlotScreen.loadGame(data);
                        // myColor is read after SaveSlotScreen.loadGame runs. Black players see
                        // the board flipped.
                        if (myColor == 1) {
                            BackgammonBoard.flipBoard();
                        }
                        break;

                    case 4:
                        // Replay: the session state is cleared so a later load is not taken as
                        // another replay, and a new board is set up in the same seat.
                        NetworkSession.sessionState = 0;
                        Engine.stopSounds();
                        Engine.stopMusic();
                        BackgammonBoard.placeStartingPieces();
                        if (myColor == 1) {
                            BackgammonBoard.flipBoard();
                        }

                        cubeOwner = -1;
                        cubeValue = -1;
                        setState(7);

                        // Setting initial rolling
                        switch (myColor) {
                            // Only white is prompted to roll for the start. Black waits in
                            // sub-state 0 until the dice arrive from the other side.
                            case 0:
                                BackgammonBoard.setCounter(28, (byte) 2);
                                PathPlanner.selectIndex(28);
                                BackgammonBoard.showStatus(Strings.get("rolldices1"), "");
                                setSubState(7);
                                break;

                            case 1:
                                BackgammonBoard.showStatus(Strings.get("wait"), "");
                                setSubState(0);
                                break;

                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }

                break;

            case 7:

                Statistics.load(null);

                // In the Bluetooth game joinMode sets the colour: 1 plays white, and 2 plays black
                // on a flipped board.
                switch (joinMode) {
                    case 1:
                        myColor = 0;

                        if (hasSavedGame) {
                            SaveSlotScreen.loadGame(data);
                            setSubState(0);
                        } else {
                            BackgammonBoard.placeStartingPieces();
                            setState(12);
                            setSubState(0);
                            cubeOwner = -1;
                            cubeValue = -1;
                        }

                        BackgammonBoard.showStatus(Strings.get("wait"), "");
                        break;

                    case 2:
                        if (hasSavedGame) {
                            SaveSlotScreen.loadGame(data);
                            // Takes back each move already made in the saved turn, so the turn
                            // restarts from its first move.
                            while (BackgammonBoard.moveIndex > 0) {
                                BackgammonBoard.undoMove();
                            }
                        } else {
                            BackgammonBoard.placeStartingPieces();
                            BackgammonBoard.showStatus(Strings.get("wait"), "");
                            setState(12);
                            setSubState(0);
                            cubeOwner = -1;
                            cubeValue = -1;
                        }
                        myColor = 1;
                        BackgammonBoard.flipBoard();
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }

        // Common setup for all modes. The board screen must exist before startThread, because
        // run() updates it every frame.
        BackgammonBoard.setWhiteLabel();
        BackgammonBoard.setBlackLabel();

        BackgammonBoard.updateDicePositions();

        PathPlanner.setCursorSprite(Assets.getSprite(0));
        gameScreen = new BoardScreen(this);
        setScreen(gameScreen);
        BoardScreen.resetScreen();

        startThread();

        if (hasSavedGame) {
            MessagePopup.show(Strings.get("loaded"), true);
        }

        if (doubling) {
            // Doubling stays allowed only while the side to move has 15 checkers counted at that
            // side's point index 23.
            canDouble = BackgammonBoard.getPointCountIfColor(BackgammonBoard.pointIndex[turn][23], turn) == 15;
        }
    } // loadGame

    // show main menu - here we know all necessary info to show proper one

    //============================================================================================================
    public final void showMainMenu() {

        // When no game loop is running, the session is reset and the menu matches the last
        // transport. During a game, the in-turn menu is shown over an image from the board.
        if (!running) {
            setState(0);

            Engine.reset();

            NetworkSession.sessionState = 0;
            GameState.description = "";
            GameState.gameFinished = true;

            LoginForm.setOpponentName("");

            // set background image
            try {
                CanvasScreen.setBackground(Assets.loadImage("intro_2"));
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            // Config menu depending on game type
            switch (mode.available()) {
                default:
                    menuScreen.buildMainMenu();
                    break;

                case 0:
                    if (gameType == 2) {
                        menuScreen.buildHotSeatMenu();
                    } else {
                        menuScreen.buildSingleGameMenu();
                    }
                    break;

                case 4:
                    menuScreen.buildMultGameMenu();
                    break;

                case 7:
                    menuScreen.buildBluetoothMenu();
                    break;
            }
        } else {
            menuScreen.buildTurnMenu();
            CanvasScreen.setBackground(BoardScreen.createIntroImage());
        }
        showMenu();
    } // showMainMenu

    //============================================================================================================
    public static void switchTurn() {
        // Toggles between 0 and 1. The status text, optional flip and dice layout then follow the
        // new side.
        turn = (turn == 0) ? (byte) 1 : (byte) 0;
        BackgammonBoard.showStatus(Strings.get(turn == 0 ? "move_white" : "move_black"), "");

        if (flip) {
            BackgammonBoard.flipBoard();
        }

        BackgammonBoard.setCounter(26, (byte) 1);
        BackgammonBoard.updateDicePositions();

        // State 2 ends a turn played on this device. Hot seat rolls at once for the other colour,
        // while other modes wait in state 3 and send moveData to the other side.
        if (state == 2) {
            switch (gameType) {
                case 2:
                    BackgammonBoard.rollDice();
                    break;

                default:
                    setState(3);
                    setSubState(0);
                    PathPlanner.pause();
                    // send our move to the opponent
                    mode.endTurn(moveData);
                    break;
            }
        } else if (state == 13) {
            switch (gameType) {
                case 2:
                    BackgammonBoard.rollDice();
                    break;

                default:
                    // Move goes to me
                    if (turn == myColor) {
                        BackgammonBoard.rollDice();
                    } else {
                        setState(3);
                        setSubState(0);
                        PathPlanner.pause();
                        if (gameType == 0) {
                            mode.endTurn(null);
                        }
                    }
                    break;
            }
        } else {
            // Any other state simply rolls for the new side.
            BackgammonBoard.rollDice();
        }

        // reset move data
        BackgammonBoard.moveIndex = 0;
        doubling = false;
        BackgammonBoard.headUsed = false;
        canDouble = false;
    } // switchTurn

    // show menu to start game depending on selected game mode
    //=============================================================================================================
    public final void selectMode(final int gameMode) {
        switch (gameMode) {
            case 4:
                // An existing session is kept only while its available() is 4. Otherwise a new
                // NetworkSession replaces it before it becomes the transport.
                if ((netGame == null) || (netGame != null && netGame.available() != 4)) {
                    netGame = new NetworkSession(this);
                }
                mode = netGame;
                menuScreen.buildMultGameMenu();
                break;

            case 7:
                // The Bluetooth choice only changes the menu and leaves mode as it is.
                menuScreen.buildBluetoothMenu();
                break;

            default:
                // Other modes return without showing any menu.
                return;
        }

        showMenu();
    } // selectMode

    //=============================================================================================================
    public final void startConnection() {
        // A session still in connectionState 2 with a non-zero session id is reused through
        // reconnect rather than logging in again.
        if ((netGame != null) && (netGame.connectionState == 2) && (GameState.sessionId != 0L)) {
            reconnect();
        } else {
            if ((netGame == null) || netGame.available() != 4) {
                netGame = new NetworkSession(this);
            }

            // read login and password if possible
            GameState.login = LoginForm.readRecord(2).toUpperCase();
            GameState.password = LoginForm.readRecord(3);
            if (GameState.login.length() != 0 && GameState.password.length() != 0) {
                Thread loginThread = new Thread() {

                    public final void run() {
                        try {
                            ((NetworkSession) netGame).login(6, "socket://" + LoginForm.readRecord(4) + ":"
                                    + LoginForm.readRecord(5), GameState.login, GameState.password);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Alert.show("Connect failed! \n" + e.toString());
                            // On failure the menu is shown again from its first entry.
                            showListFromTop(menuScreen);
                        }
                    }
                };
                loginThread.start();
            } else {
                // With no stored credentials a login form is shown instead.
                showConnectionError();
            }
        }
    } // startConnection

    //==================================================================================================================
    public final void reconnect() {
        // Sends the action remembered in connectMode: 1 keep-alive, 2 cancel, 3 leave, 4 open the
        // next stored message, 5 request statistics. Any other value sends nothing.
        switch (GameLogic.connectMode) {
            case 1:
                NetworkSession.sendKeepAlive();
                break;

            case 2:
                NetworkSession.sendCancel();
                break;

            case 3:
                NetworkSession.sendLeave();
                break;

            case 4:
                MessageStore.openNextMessage();
                break;

            case 5:
                GameState.requestStats();
                break;

            default:
                break;
        }

        // Every mode except 4 shows a progress bar on a separate thread. The old bar's listener is
        // removed first so it no longer reports back.
        if (GameLogic.connectMode != 4) {
            Thread threadProgressBar = new Thread() {

                public final void run() {
                    // show progress dialog while connecting
                    if (netGame.progressBar != null) {
                        netGame.progressBar.listener = null;
                    }
                    netGame.progressBar = new ProgressBar(Strings.get("connect"));
                    setScreen(netGame.progressBar);

                    netGame.progressBar.start(40000);
                }
            };
            threadProgressBar.start();
        }
    }

    public final void showGameList(final Vector devices, final Vector services) {
        final DeviceListScreen deviceList = new DeviceListScreen(this, devices, services);
        CustomList.repaintScreen();
        setScreen(deviceList);

    } // showGameList

    //=============================================================================================================

    public final void showConnectionError() {
        // Login form type 5, used when the connection cannot start without credentials.
        LoginForm loginForm = new LoginForm(this, 5, Strings.get("login"));
        setScreen(loginForm); // Exchanges the screen
    } // showConnectionError

    //=============================================================================================================
    public final void showLoginPage() {
        LoginForm loginForm = new LoginForm(this, 1, Strings.get("login"));
        setScreen(loginForm); // Exchanges the screen
    }

    //==================================================================================================================
    public final void setOption(final String option, final boolean on) {
        // Options are matched by their localized label text, so the comparison uses the same
        // Strings keys the settings screen shows.
        if (option.equals(Strings.get("vibra"))) {
            SettingsStore.setVibrationEnabled(on);
            settingsScreen.updateVibration(on);
        } else if (option.equals(Strings.get("flip"))) {
            flip = on;
            SettingsStore.setFlipEnabled(on);
            settingsScreen.updateFlip(on);
        }
    } // setOption

    //==================================================================================================================
    public final void showTraffic() {
        // Anonymous traffic screen showing the session and total byte counters. Clear asks for
        // confirmation with alert type 7, and any other command returns to the menu.
        textScreen = new ScrollableList(Strings.get("traffic")) {

            public Command cancelCommand = new Command("OK", Command.OK, 1);
            public Command clearCommand = new Command(Strings.get("clear"), Command.OK, 2);

            {
                addLine(Strings.get("session") + "  " + GameState.sessionBytes + " " + Strings.get("byte") + "\n");
                addLine(Strings.get("total") + "        " + GameState.totalBytes + " " + Strings.get("byte") + "\n");
                setCommand(cancelCommand, 1);
                setCommand(clearCommand, 3);
            }

            public final void onCommandSelected(final Command cmd) {
                if (cmd == clearCommand) {
                    final ConfirmAlert confirmScreen = new ConfirmAlert(7, Strings.get("clear_conf"));
                    GameLogic.setScreen(confirmScreen);
                } else {
                    showMenu();
                }
            }
        };

        setScreen(textScreen);
    } // showTraffic
    //==================================================================================================================

    public final void showStats(final byte s[]) {

        // Statistics are loaded from s before the lines are read. Null lines are skipped when the
        // list is filled.
        Statistics.load(s);
        final String[] lines = Statistics.getLines();
        final int[] flags = {1, 0};

        statScreen = new StatScreen(Strings.get("stat"), Assets.getImage(5), CommandHandler.LIST_STYLE, flags) {

            public Command cancelCommand = new Command("OK", Command.OK, 1);
            public Command wapCommand = new Command(Strings.get("wap"), Command.SCREEN, 1);
            public Command clearCommand = new Command(Strings.get("clear"), Command.OK, 2);

            {
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i] != null) {
                        addItem(lines[i]);
                    }
                }

                setCommand(cancelCommand, 1);
                // Clear is offered unless this is a network game. A network game with a live
                // session shows the wap command in slot 5 instead.
                if (gameType != 4) {
                    setCommand(clearCommand, 3);
                } else if (netGame != null && netGame.available() == 4) {
                    setCommand(wapCommand, 5);
                } else {
                    setCommand(clearCommand, 3);
                }
            }

            public final void onCommandSelected(final Command cmd) {
                if (cmd == clearCommand) {
                    // Clearing statistics asks for confirmation with alert type 11.
                    final ConfirmAlert confirmScreen = new ConfirmAlert(11, Strings.get("clear_stat"));
                    GameLogic.setScreen(confirmScreen);
                } else if (cmd == wapCommand) {
                    openWap();
                } else {
                    showMenu();
                }
            }
        };
        setScreen(statScreen);

    } // showStats

    //==================================================================================================================
    public final void showOrderScreen(final int type) {
        String msg = "";

        // Type 1 and type 2 get titles. Any other type gets an empty title.
        switch (type) {
            case 1:
                msg = Strings.get("game_order_title");
                break;

            case 2:
                msg = Strings.get("sms_sending");
                break;

            default:
                break;
        }

        orderScreen = new OrderForm(this, type, msg);
        // Set directly on the display rather than through setScreen, so previousScreen is not
        // updated.
        display.setCurrent(orderScreen);

    } // showOrderScreen

    //=============================================================================================================
    public final void showMenu() {

        // The list is marked for repaint before it is shown again.
        CustomList.repaintScreen();
        setScreen(menuScreen);
    } // showMenu

    //=============================================================================================================
    public final void showCreateGame() {
        LoginForm loginForm = new LoginForm(this, 2, Strings.get("create_game_label"));
        setScreen(loginForm);
    }

    //=============================================================================================================
    public final void showJoinGame() {
        LoginForm loginForm = new LoginForm(this, 3, Strings.get("join_game"));

        setScreen(loginForm); // Exchanges the screen
    }

    //=============================================================================================================
    public final void showNetSettings() {
        LoginForm loginForm = new LoginForm(this, 4, Strings.get("net_settings"));

        setScreen(loginForm); // Exchanges the screen
    }

    //=============================================================================================================
    public final void showBackScreen() {
        // The engine is reset and the background reloaded before the board screen is shown again.
        // A failed image load is printed and the board is still shown.
        Engine.reset();

        try {
            CanvasScreen.setBackground(Assets.loadImage("back"));
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        setScreen(gameScreen);
        BoardScreen.resetScreen();
    } // showBackScreen

    //=============================================================================================================
    public final void showSettings() {
        settingsScreen = new SettingsScreen(this);
        CustomList.repaintScreen();
        // Assigned straight into root, so this only shows if root is already current, and
        // previousScreen is left unchanged.
        root.screen = settingsScreen;
    } // showSettings

    //==================================================================================================================
    public final void showInstructions(final int type) {
        final StringBuffer body = new StringBuffer(500);

        // Type 1 joins four help strings for local play and type 2 four for network play. Other
        // types give an empty body.
        switch (type) {
            case 1:
                body.append(Strings.get("instr_conv"));
                body.append(Strings.get("instr_conv1"));
                body.append(Strings.get("instr_conv2"));
                body.append(Strings.get("instr_conv3"));
                break;

            case 2:
                body.append(Strings.get("control"));
                body.append(Strings.get("instr_net"));
                body.append(Strings.get("instr_net1"));
                body.append(Strings.get("instr_net2"));
                break;

            default:
                break;
        }

        final MessageForm messageForm = new MessageForm(this, Strings.get("instructions"), body.toString(), Strings.get("back"));
        // Like showSettings, this replaces root's content without changing the display.
        root.screen = messageForm;
    } // showInstructions

    //==================================================================================================================
    public final void showAbout() {
        // The version read in the constructor is placed between the two about strings.
        final String msg = Strings.get("about_text1") + " " + version + (Strings.get("about_text2"));
        final MessageForm messageForm = new MessageForm(this, Strings.get("about"), msg, Strings.get("wap"), Strings.get("back"));
        messageForm.linkEnabled = true;
        setScreen(messageForm);
    } // showAbout
    //==================================================================================================================

    public final void showSaveSlots(final int action) {
        String msg = "";

        // The slot screen title follows gameType: single game, hot seat, or the Bluetooth text for
        // 4 and 7. Other values give an empty title.
        switch (gameType) {
            case 0:
                msg = Strings.get("single_game");
                break;

            case 2:
                msg = Strings.get("hot_seat");
                break;

            case 4:
            case 7:
                msg = Strings.get("bt");
                break;

            default:
                break;
        }

        SaveSlotScreen saveSlotScreen = new SaveSlotScreen(this, msg, action);
        CustomList.repaintScreen();
        setScreen(saveSlotScreen);
    } // showSaveSlots

    //=============================================================================================================
    public final void showListFromTop(final CustomList customList) {
        // The first entry is selected before the list is shown, so it always opens at the top.
        customList.selectFirst();
        setScreen(customList);
    } // showListFromTop

    private static void gameOver() {
        BoardScreen.resetScreen();

        String msg;

        // The popup text depends on whether the game went over the server (available 4) or not.
        switch (mode.available()) {
            case 4:
                msg = "net_game_over";
                break;

            default:
                msg = "game_over";
                break;
        }

        MessagePopup.show(Strings.get(msg), true);
        setSubState(0);
        // State 5 makes tick leave the game through stopGame(false) once this popup closes.
        setState(5);

        // Clears the opponent details so the next menu and game start with no opponent.
        GameState.description = "";
        GameState.gameFinished = true;
        LoginForm.setOpponentName("");
    } // gameOver

    //==================================================================================================================
    public static final void showWinner(byte winner, final boolean unilateral) {
        String msg;
        int points = 1;

        // Switching to state 0 first stops tick from doing any more turn work while the result is
        // shown.
        setState(0);
        setSubState(0);

        // determine string to display
        switch (gameType) {
            case 0:
            case 2:
                // Local and hot-seat games name the winning colour. Other modes name this player
                // when the winner's colour is myColor, and otherwise the opponent's description.
                msg = Strings.get(winner == 0 ? "win_wh" : "win_bl");
                break;

            default:
                msg = (winner == myColor) ? BackgammonBoard.player1name : GameState.description;

                // A normal win on this player's own turn sends the final moves, so the other side
                // sees the winning move.
                if (!unilateral && turn == myColor) {
                    mode.endTurn(GameLogic.moveData);
                }
                break;
        }

        msg = Strings.get("win") + "  " + msg;
        if (!unilateral) {
            // Only a finished game can score a gammon. A multiplier of 2 doubles the points and
            // adds the gammon line. For example, a local white gammon shows the win text, "  ",
            // the white-wins text, a newline and the gammon text, then "!", and records 2 points.
            switch (BackgammonBoard.winMultiplier(winner)) {
                case 2:
                    points = 2;
                    msg += "\n" + Strings.get("win_gammon");
                    break;

                default:
                    break;
            }
        }
        msg += "!";

        // Statistics are recorded on the device for every game not played over the server.
        if (mode.available() != 4) {
            // update stats
            Statistics.recordMove(winner, points);
        }

        // A resignation in hot seat shows the winner text. Elsewhere, the player on turn is told
        // the opponent gave up, and the other side sees the losing message.
        if (unilateral) {
            switch (gameType) {
                case 2:
                    ConfirmAlert.show(3, msg);
                    break;

                default:
                    if (turn == myColor) {
                        msg = Strings.get("enemy") + " " + Strings.get("enemy_give_up");
                        ConfirmAlert.show(3, msg);
                    } else {
                        ConfirmAlert.show(3, Strings.get("loose"));
                    }
                    break;
            }
        } else {
            ConfirmAlert.show(3, msg);
        }
    } // showWinner

    //=============================================================================================================
    public static void restoreScreen(final boolean toBackground) {
        if (toBackground) {
            // Passing null to setCurrent is the MIDP request to move the application to the
            // background.
            display.setCurrent(null); // null moves the application to the background
        } else if (AppState.paused) {
            AppState.paused = false;
            display.setCurrent(previousScreen);
        }
    } // restoreScreen

    // this opens web browser and makes call to exit
    //=============================================================================================================
    public final void openWap() {
        try {
            // Uses the JAD or manifest property wap, or a fixed address when it is absent.
            String wapUrl = gameMIDlet.getAppProperty("wap");
            if (wapUrl == null) {
                wapUrl = "http://wap.example";
            }

            // MIDP's platformRequest returns true when the MIDlet must exit before the request can
            // be handled, so quit is called only in that case. A ConnectionNotFoundException is
            // ignored.
            if (gameMIDlet.platformRequest(wapUrl)) {
                gameMIDlet.quit();
            }
        } catch (ConnectionNotFoundException e) {
        }
    } // openWap

    //=============================================================================================================
    public final void openHomeUrl() {
        try {
            if (homeUrl != null) {
                // Unlike openWap, this quits whenever homeUrl is set, whatever platformRequest
                // returns. Any exception is ignored.
                gameMIDlet.platformRequest(homeUrl);
                gameMIDlet.quit();
            }
        } catch (Exception e) {
        }
    } // openHomeUrl

    //=============================================================================================================
    public final boolean hasConfigFile() {
        // The resource name and the searched prefix are passed through Checksum.shiftChars and are
        // never stored in plain form. A missing resource returns true.
        final InputStream in = gameMIDlet.getClass().getResourceAsStream(Checksum.shiftChars("^|t%p\\x}u^|p}xut$%]|u"));

        if (in == null) {
            return true;
        }

        final StringBuffer name = new StringBuffer();
        final String searched_1 = Checksum.shiftChars("|xs=6E\\y2C\\&#{");

        int c;
        try {
            // Builds each line with spaces and control characters dropped, then tests it at every
            // CR or LF. For example, "ab c" followed by LF becomes "abc". CR and LF fall through
            // to the space case, which only breaks.
            while ((c = in.read()) >= 0) {
                switch (c) {
                    case 10:
                    case 13:
                        if (name.toString().startsWith(searched_1)) {
                            return true;
                        } else {
                            // clear string buffer
                            name.setLength(0);
                        }

                    case 32:
                        break;

                    default:
                        if (c > 32) {
                            name.append((char) c);
                        }
                }
            }
            // look again in last line
            return (name.length() > 0 ? name.toString().startsWith(searched_1) : false);
        } catch (IOException e) {
        }

        // Also reached after an IOException, so a read error counts as found. Reaching the end of
        // the stream with no matching line returns false.
        return true;
    } // hasConfigFile

    //==================================================================================================================
    private static void dispose() {
        // Runs once the loop has ended, so frees the board screen resources while nothing is
        // drawing.
        if (gameScreen != null) {
            BoardScreen.releaseResources();
            gameScreen = null;
        }

        BackgammonBoard.release();
    } // dispose

    //==================================================================================================================
    public final void onConnectionLost() {
        // After the alert, running is cleared so the loop stops. State 5 ensures tick does no more
        // turn work, and the menu is built for a stopped game.
        new Alert(display, Strings.get("error"), Strings.get("con_err"));
        mode.close();
        running = false;
        setSubState(0);
        setState(5);
        showMainMenu();
    } // onConnectionLost

    // Chat message from server. Show popup and/or store the message depending on the
    // currently shown screen
    //=============================================================================================================
    public final void showChatMessage(final String name, String message, final String flag) {
        restoreScreen(false);
        Engine.stopSounds();
        Engine.stopMusic();
        BoardScreen.startAnimation();
        // Restarts the board screen animation and a game screen session with fixed values before
        // repainting root.
        GameScreen.startSession(0, 0, 22, 194);
        root.repaint();

        // special markup for system messages
        if (message.charAt(0) == '\u00a9') {
            message = MessageScreens.resolveTemplate(message);
        }

        // Routing depends on the visible screen. When available() is 7 the message goes to the
        // news list; otherwise it is stored, or inserted directly when the open chat already shows
        // that sender.
        if (root.isShowing(gameScreen)) {
            // On the board the sender is shown upper-cased in a popup.
            MessagePopup.show(Strings.get("msg") + ": " + name.toUpperCase(), true);
            if (netGame.available() == 7) {
                MessageScreens.appendNewsItem(message, flag);
                return;
            }
        } else if (root.isShowing(menuScreen) || root.isShowing(settingsScreen)) {
            if (netGame.available() == 7) {
                MessageScreens.appendNewsItem(message, flag);
                return;
            }
        } else if (root.isShowing(MessageStore.contactScreen)) {
            // With the contact screen showing, the message is stored and the next message is
            // opened so that screen's state is restored.
            MessageStore.addMessage(name, message, flag, true, false);
            MessageStore.openNextMessage(); // restore message screen state
            return;
        } else if (MessageScreens.screenState == 1 || MessageScreens.screenState == 2) {
            // chat is open: add message to the screen
            if (netGame.available() == 7) {
                MessageScreens.appendNewsItem(message, flag);
                return;
            }
            MessageStore.addMessage(name, message, flag, false, false);
            // this is the same conversation as in this screen, so add directly to form
            if (name.equals(MessageScreens.currentTitle)) {
                // The newest line goes at the top of the open chat. The first pending contact id
                // is removed because this message is already on screen.
                MessageScreens.chatForm.insert(0, new StringItem(null, name + " " + flag + ": " + message + "\n"));
                MessageStore.pendingContactIds.removeElementAt(0);
            }
            return;
        } else if (netGame.available() == 7) {
            MessageScreens.appendNewsItem(message, flag);
            return;
        }

        // add message to storage normally
        MessageStore.addMessage(name, message, flag, true, false);
    } // showChatMessage

    //==================================================================================================================
    public final void handleMessage(final byte[] receivedData) { // message from network receiver

        // set back to system
        restoreScreen(false);

        ProgressBar progress;
        byte[] packet;

        // Byte 0 is the command code. The bytes after it, where used, carry that command's data.
        switch (receivedData[0]) {
            case 10:
                // A new game was confirmed: the progress bar's listener is removed and a fresh
                // board is loaded.
                progress = ((GameState) mode).progressBar;
                if (progress != null) {
                    progress.listener = null;
                }
                loadGame(null); // initialize game
                return;

            case 11:

                Engine.stopSounds();
                Engine.stopMusic();

                // For a new game, the creating side (joinMode 1 or session state 1) is moved to
                // the first-roll state with the roll prompt. A resumed game only moves the host to
                // sub-state 1 while in state 1, 7 or 10.
                if (!hasSavedGame) {
                    if (joinMode == 1 || NetworkSession.sessionState == 1) {
                        NetworkSession.sessionState = 0;
                        BackgammonBoard.setCounter(28, (byte) 2);
                        PathPlanner.selectIndex(28);
                        BackgammonBoard.showStatus(Strings.get("rolldices1"), "");
                        setState(7);
                        setSubState(7);
                    }
                } else {
                    if (joinMode == 1 && (state == 1 || state == 10 || state == 7)) {
                        setSubState(1);
                    }
                    if (state == 7) {
                        BackgammonBoard.showStatus(Strings.get("rolldices1"), "");
                    }
                }
                // Labels are refreshed only while a board loop is running.
                if (running) {
                    BackgammonBoard.setWhiteLabel();
                    BackgammonBoard.setBlackLabel();
                }
                return;

            case 12:
                switch (mode.available()) {
                    case 4:
                        BackgammonBoard.setBlackLabel();
                        break;

                    // On the Bluetooth link the board is shown with an offline notice. The host
                    // saves the game to the auto slot before the link is closed.
                    case 7:
                        if (root.screen != gameScreen) {
                            setScreen(gameScreen);
                        }
                        MessagePopup.show(GameState.description + " " + Strings.get("offline"), false);
                        if (joinMode == 1) {
                            SaveSlotScreen.saveToAutoSlot(this);
                        }
                        mode.close();
                        return;

                    default:
                        break;
                }
                return;

            case 16:
                // Only network-type games show the terminated notice and enter state 6, which
                // leads to game over. The session is closed in every case.
                if (gameType == 4) {
                    if (!root.isShowing(gameScreen)) {
                        setScreen(gameScreen);
                    }
                    MessagePopup.show(Strings.get("conn_term"), false);
                    if (netGame.available() == 7 && joinMode == 1) {
                        SaveSlotScreen.saveToAutoSlot(this);
                    }
                    setSubState(0);
                    setState(6);
                }
                netGame.close();
                return;

            case 17:
                // error code as little-endian int
                final int code = receivedData[1] & 0xff | (receivedData[2] & 0xff) << 8
                        | (receivedData[3] & 0xff) << 16 | (receivedData[4] & 0xff) << 24;
                switch (code) {
                    // Codes 412 and 413 lead to the login form. 414 returns to the board and ends
                    // a network game. 419, 421 and 422 clear the opponent and reopen the
                    // multiplayer menu. Other codes are ignored.
                    case 412:
                    case 413:
                        netGame.close();
                        showConnectionError();
                        if (netGame.progressBar != null) {
                            netGame.progressBar.listener = null;
                        }
                        return;

                    case 414:
                        setScreen(gameScreen);
                        netGame.close();
                        if (gameType == 4) {
                            setSubState(0);
                            setState(6);
                        }
                        return;

                    case 419:
                    case 421:
                    case 422:
                        GameState.description = "";
                        LoginForm.setOpponentName("");
                        menuScreen.buildMultGameMenu();
                        showMenu();
                        if (netGame.progressBar != null) {
                            netGame.progressBar.listener = null;
                        }
                        return;

                    default:
                        return;
                }

            case 18:
                progress = netGame.progressBar;
                if (progress != null) {
                    progress.listener = null;
                }

                // The stored login is saved again from the form when none is stored, or when the
                // form differs from the stored values. The pending action then runs through
                // reconnect.
                final String nick = LoginForm.readRecord(2);
                final String pass = LoginForm.readRecord(3);

                if (nick.length() != 0 && pass.length() != 0) {
                    if (LoginForm.nameField != null && LoginForm.passwordField != null
                            && (!nick.equals(LoginForm.nameField.getString()) || !pass.equals(LoginForm.passwordField.getString()))) {
                        try {
                            LoginForm.saveLoginRecords();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        LoginForm.saveLoginRecords();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // With no stored credentials the session login is also reset after the form
                    // values are saved.
                    GameState.resetLogin();
                }

                reconnect();
                return;

            case 19:
                switch (mode.available()) {
                    // Locally the game is saved to the auto slot and ends at once. Over the server
                    // the command is echoed back and state 6 ends the game. On the Bluetooth link
                    // the host saves before state 6.
                    case 0:
                        root.screen = gameScreen;
                        SaveSlotScreen.saveToAutoSlot(this);
                        gameOver();
                        break;

                    case 4:
                        packet = new byte[1];
                        packet[0] = 19;
                        mode.write(packet);
                        root.screen = gameScreen;
                        setSubState(0);
                        setState(6);
                        NetworkSession.sessionState = 0;
                        return;

                    case 7:
                        root.screen = gameScreen;
                        mode.close();
                        if (joinMode == 1) {
                            SaveSlotScreen.saveToAutoSlot(this);
                        }
                        setSubState(0);
                        setState(6);
                        return;

                    default:
                        break;
                }
                return;

            case 20:
                progress = ((GameState) mode).progressBar;
                if (progress != null) {
                    progress.listener = null;
                }
                // A one-byte packet starts a fresh board. Longer packets carry a saved game after
                // the command byte: for example, a 5-byte packet gives a 4-byte buffer.
                if (receivedData.length == 1) {
                    loadGame(null);
                    return;
                }
                final byte buf[] = new byte[receivedData.length - 1];
                System.arraycopy(receivedData, 1, buf, 0, receivedData.length - 1);
                GameState.description = LoginForm.getOpponentName();
                loadGame(buf);
                return;

            case 21:
                // A positive byte 1 uses mode 5, which sends command 10. Otherwise mode 4 sends
                // the create command 9.
                if (receivedData[1] > 0) {
                    startGame(5);
                    return;
                }
                startGame(4);
                return;

            case 26:
                progress = netGame.progressBar;
                if (progress != null) {
                    progress.listener = null;
                }
                ByteArrayInputStream stream = new ByteArrayInputStream(receivedData);
                DataInputStream in = new DataInputStream(stream);
                try {
                    // Skips the command byte and reads a big-endian count with DataInputStream. A
                    // count of 0 means there is no game to join, so a new one is created;
                    // otherwise count strings build the join menu.
                    in.readByte();
                    final int count = in.readInt();
                    if (count == 0) {
                        startGame(4);
                    } else {
                        String[] games = new String[count];
                        for (int i = 0; i < count; i++) {
                            games[i] = DataUtils.readString(in);
                        }
                        menuScreen.buildJoinMenu(games);
                        showMenu();
                    }
                    in.close();
                    stream.close();
                } catch (IOException e) {
                    Alert.show("Error obtaining waiting info: " + e.toString());
                    e.printStackTrace();
                }
                return;

            case 27:
            case 28:
                // Bytes 1 and 2 are the dice. Command 27 enters state 8, where the dice pick the
                // first player; command 28 enters state 11, which keeps the current turn.
                BackgammonBoard.dice[0] = receivedData[1];
                BackgammonBoard.dice[1] = receivedData[2];
                BackgammonBoard.setDieValue(-1, (byte) 3);
                setState(receivedData[0] == 27 ? 8 : 11);
                setSubState(0);
                return;

            case 29:
                Engine.stopSounds();
                Engine.stopMusic();
                // Confirm type 8 names the opponent, or the generic enemy text in local play.
                ConfirmAlert.show(8, mode.available() == 0 ? Strings.get("enemy") : GameState.description);
                return;

            case 30:
                // A resignation during the current turn is reported as a win for the side on turn.
                showWinner(turn, true);
                return;

            case 31:
                BoardScreen.resetScreen();
                MessagePopup.show(Strings.get("double_confirmed"), false);
                packet = new byte[1];
                packet[0] = 28;
                mode.write(packet);
                // The double was accepted: reply 28 is sent, the cube passes to the side not on
                // turn (turn 0 gives owner 1), and its value is incremented.
                cubeOwner = (byte) (1 - turn);
                cubeValue++;
                BackgammonBoard.requestCube();
                return;

            case 32:
                Engine.stopSounds();
                Engine.stopMusic();
                ConfirmAlert.show(5, null);
                return;

            case 33:
                Engine.stopSounds();
                Engine.stopMusic();
                ConfirmAlert.show(3, GameState.description + " " + Strings.get("enemy_give_up_g"));
                return;

            case 34:
                MessagePopup.show(Strings.get("giveup_can"), false);
                return;

            case 35:
                ConfirmAlert.show(3, Strings.get("loose"));
                return;

            case 36:
                // Session state 4 makes loadGame take its replay branch. This is the reply to the
                // 36 sent by stopGame.
                NetworkSession.sessionState = 4;
                loadGame(null);
                break;

            default:
                break;
        }
    } // handleMessage

    /*
     * Incoming move: start the animation of the opponent's move
     */
    //==================================================================================================================
    public final void receiveMove(final byte[] receivedData) {
        restoreScreen(false);
        Engine.stopSounds();
        Engine.stopMusic();
        // A move is taken only while waiting for the opponent (state 3) or in state 11. In any
        // other state it is ignored.
        switch (getState()) {
            case 3:
            case 11:
                // received move
                moveData = receivedData;
                // Byte 1 holds the move count and the first source point is at index 4. The
                // checker there is picked up, and tick's state 4 then walks it to the destination
                // stored in the next byte.
                BackgammonBoard.moveCount = receivedData[1];
                BackgammonBoard.moveIndex = 0;
                // set initial move for animation
                PathPlanner.selectIndex(moveData[4 * (BackgammonBoard.moveIndex + 1)]);
                BackgammonBoard.pickChecker();
                PathPlanner.resume();
                PathPlanner.animating = true;
                break;

            default:
                break;
        }
    } // receiveMove
}
// GameLogic
