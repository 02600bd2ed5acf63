package unnamed;

/**
 * The remote channel (GameLogic.netGame): what the network and the Bluetooth
 * games share. The network requests go through NetworkSession.
 */
public abstract class GameState implements ByteStream
{
    public static String login = "";
    public static String password = "";
    public static String nickName = "";
    public static String myName = "";
    public static String opponentName = "";
    public static String description = "";
    public static boolean gameFinished = true;
    public static int numPlayers;
    public static int opponentState; // the opponent: 1 off, 2 on, 3 in this game
    public static int chatState; // Bluetooth: 3 the link is up and the chat is on
    public static int restoreFlag;
    /**
     * Set from the server's login answer (18) and sent with every message; 0 once closed.
     */
    public static long sessionId;
    /**
     * Both grow with every message sent or received; clearing the traffic resets both.
     */
    public static long sessionBytes;
    public static long totalBytes;

    public int connectionState; // 2 logged in
    public ProgressBar progressBar = null;

    // the login as saved by the login form
    public static void resetLogin()
    {
        // The login comes from record 2 in upper case, as NetworkSession.login keeps it; the
        // password comes from record 3 as stored.
        login = LoginForm.readRecord(2).toUpperCase();
        password = LoginForm.readRecord(3);
    }

    // asks the server for this player's statistics (answer: GameLogic.showStats)
    public static void requestStats()
    {
        NetworkSession.request(5, null);
    }

    public static void sendCommand(byte code)
    {
        // One byte, sent over netGame rather than mode.
        GameLogic.netGame.write(new byte[] {code});
    }

    // the player whose game we join
    public static void setPlayerName(String name, int code)
    {
        LoginForm.setOpponentName(name);
    }

    // asks which contacts are online (answer: MessageStore.reorderContacts)
    public static void submitContactNames(String[] names)
    {
        NetworkSession.request(15, names);
    }

    public abstract void sendChatMessage(String name, long time, String text);
}
