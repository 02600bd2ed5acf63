package unnamed;

/**
 * The remote channel (GameLogic.netGame): what the network and the Bluetooth
 * games share. SKELETON: its behaviour comes with the network issue.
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
    public static int phase;
    public static int subState;
    public static int restoreFlag;
    public static long sessionId;
    public static long sessionBytes;
    public static long totalBytes;

    public int connectionState;
    public ProgressBar progressBar = null;

    public static void resetLogin() {}

    public static void restoreSession() {}

    public static void sendCommand(byte code) {}

    public static void setPlayerName(String name, int code) {}

    public static void submitContactNames(String[] names) {}

    public abstract void sendChatMessage(String name, long time, String text);
}
