package unnamed;

/**
 * The Bluetooth channel. SKELETON: its behaviour comes with the Bluetooth issue.
 */
public final class Session extends GameState
{
    public Session(GameLogic game) throws Exception
    {
        throw new Exception("no Bluetooth");
    }

    public final void sendChatMessage(String name, long time, String text) {}

    public final int read(byte[] buffer) { return 0; }

    public final int write(byte[] buffer) { return 1; }

    public final void close2() {}

    public final int available() { return 7; }
}
