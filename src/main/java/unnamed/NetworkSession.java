package unnamed;

import java.io.IOException;

/**
 * The network game client. SKELETON: its behaviour comes with the network issue.
 */
public final class NetworkSession extends GameState
{
    public static int sessionState;
    public static int stage;

    public NetworkSession(GameLogic game) {}

    public final void login(int kind, String url, String name, String pass) throws IOException
    {
        throw new IOException("no network client");
    }

    public static void sendKeepAlive() {}

    public static void sendCancel() {}

    public static void sendLeave() {}

    public final void sendChatMessage(String name, long time, String text) {}

    public final int read(byte[] buffer) { return 0; }

    public final int write(byte[] buffer) { return 1; }

    public final void close2() {}

    public final int available() { return 4; }
}
