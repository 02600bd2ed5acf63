package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * The Bluetooth channel (JSR-82, btspp). The creator publishes the game's
 * service and waits; the joiner searches for the devices offering it and
 * connects to the one chosen. There is no server: the side that asks for dice
 * rolls them and sends them to the other side too. On the link each packet is
 * a kind byte, then for 0 the sender's name (UTF), for 1 a chat line (time,
 * text), for 2 a message or a move (length, bytes); a message 9 asks for a new
 * game with the same opponent.
 */
public final class Session extends GameState implements Runnable
{
    /**
     * The creator publishes this UUID and the joiner searches for the same one; both must match.
     */
    private static final UUID GAME = new UUID("4e6172647942540000000000000000a1", false);

    private final GameLogic game;
    private final DiscoveryAgent agent;
    private StreamConnectionNotifier notifier = null;
    private StreamConnection link = null;
    private DataInputStream in = null;
    private DataOutputStream out = null;
    private String url = null; // the service chosen in DeviceListScreen
    private byte[] saved = null; // the game the creator loaded, for the peer
    private boolean closed = false;
    private boolean searching;
    /**
     * Bit 1: we asked for a rematch, bit 2: the peer asked; 3 means both.
     */
    private int rematch = 0;
    private final Vector devices = new Vector();
    private final Vector names = new Vector();
    private final Vector urls = new Vector();

    public Session(GameLogic game) throws Exception
    {
        this.game = game;
        // no radio: BluetoothStateException, the menu shows "bt_err"
        agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
        GameState.myName = GameState.nickName;
    }

    public final void sendChatMessage(String name, long time, String text)
    {
        // Only time and text go out; the peer labels the line with the name it already has.
        send(1, time, text, null);
    }

    // our finished move goes to the peer
    public final int endTurn(byte[] buffer)
    {
        if (buffer != null)
        {
            send(2, 0, null, buffer);
        }
        return 0;
    }

    public final int write(byte[] buffer)
    {
        // buffer[0] is the message code, so buffer must not be empty.
        switch (buffer[0])
        {
            case 7: // save: this side only
                SaveSlotScreen.saveGame();
                MessagePopup.show(Strings.get("saved"), true);
                game.showBackScreen();
                return 0;

            case 8: // the creator loads a saved game: the peer gets it on joining
                saved = SaveSlotScreen.readRecord(-1);
                game.loadGame(saved);
                // go on as a new game: publish and wait
            case 9:
                // connectionState 2 is set by run once the streams are open.
                if (connectionState == 2)
                {
                    // the result's New: a new game with the same opponent once both ask for it
                    GameState.description = GameState.opponentName;
                    // The peer's run sees the 9 and calls rematch(2) there.
                    send(2, 0, null, buffer);
                    rematch(1);
                    return 0;
                }
                // The creator's thread publishes the service and blocks until a joiner connects.
                GameLogic.btRole = 1;
                new Thread(this).start();
                return 0;

            case 10: // as startGame does for the creator
                GameLogic.gameType = 4;
                GameLogic.btRole = 2;
                GameLogic.joinMode = 2;
                // A close from an earlier attempt would otherwise make this attempt's errors end
                // silently.
                closed = false;
                // With no url, run searches for games instead of connecting.
                url = null;
                showProgress();
                return 0;

            case 27: // first roll: two different dice
            case 28:
                // dice[0] keeps the code, dice[1] and dice[2] the values; only 27 rolls again on a
                // double.
                final byte[] dice = new byte[3];
                dice[0] = buffer[0];
                do
                {
                    dice[1] = (byte) (DataUtils.nextRandom(5) + 1);
                    dice[2] = (byte) (DataUtils.nextRandom(5) + 1);
                } while (dice[0] == 27 && dice[1] == dice[2]);
                // The same bytes go to the peer and to this side, so both boards get the same
                // roll.
                send(2, 0, null, dice);
                game.handleMessage(dice);
                return 0;

            default:
                // 0 when the packet went out, 1 when sending failed.
                return send(2, 0, null, buffer) ? 0 : 1;
        }
    }

    public final void close()
    {
        // Set first: the run thread's exception from the closed streams then ends it quietly.
        closed = true;
        connectionState = 0;
        GameState.chatState = 0;
        GameState.opponentState = 1;
        try
        {
            if (notifier != null)
            {
                notifier.close();
            }
            if (link != null)
            {
                in.close();
                out.close();
                link.close();
            }
        }
        catch (Exception e)
        {
        }
    }

    public final int available()
    {
        return 7;
    }

    // the joiner chose a device (DeviceListScreen)
    public final void connect(String service)
    {
        url = service;
        showProgress();
    }

    private void showProgress()
    {
        if (progressBar != null)
        {
            // The old bar is detached so it no longer reports to a listener for this attempt.
            progressBar.listener = null;
        }
        progressBar = new ProgressBar(Strings.get("connect"));
        GameLogic.setScreen(progressBar);
        // 60000 ms, one minute.
        progressBar.start(60000);
        new Thread(this).start();
    }

    // kind 0 my name, 1 a chat line, 2 a message or a move
    private boolean send(int kind, long time, String text, byte[] data)
    {
        try
        {
            // Chat from the UI thread and messages from run share out; the lock keeps packets
            // whole. Before the link is up, out is null and send returns false.
            synchronized (out)
            {
                out.writeByte(kind);
                if (kind == 1)
                {
                    out.writeLong(time);
                }
                if (kind < 2)
                {
                    out.writeUTF(text);
                }
                else
                {
                    // The peer reads the length with readShort, so a packet must stay under 32768
                    // bytes.
                    out.writeShort(data.length);
                    out.write(data);
                }
                out.flush();
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public final void run()
    {
        try
        {
            // A joiner with no service chosen searches; with one chosen, it connects to it.
            if (url == null && GameLogic.btRole == 2)
            {
                search();
                return;
            }
            if (url == null)
            {
                LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + GAME + ";name=nardy");
                // Blocks until a joiner connects, or until close closes the notifier.
                link = notifier.acceptAndOpen();
                notifier.close(); // one opponent: the game is no longer offered
            }
            else
            {
                link = (StreamConnection) Connector.open(url);
            }
            in = link.openDataInputStream();
            out = link.openDataOutputStream();
            connectionState = 2;
            GameState.chatState = 3; // the chat is on
            GameState.opponentState = 3;
            // Each side sends its name first.
            send(0, 0, GameState.myName, null);
            while (true)
            {
                final int kind = in.readByte();
                byte[] data = {11}; // the creator: the opponent is there
                if (kind == 0)
                {
                    GameState.description = GameState.opponentName = in.readUTF();
                    LoginForm.setOpponentName(GameState.description); // a saved game (20) takes it
                    if (GameLogic.btRole == 2)
                    {
                        // The joiner only records the name; the creator answers it with 10, or 20
                        // and the saved game.
                        continue;
                    }
                    if (saved == null)
                    {
                        send(2, 0, null, new byte[] {10});
                    }
                    else
                    {
                        final byte[] bytes = new byte[saved.length + 1];
                        // 20 followed by the saved record.
                        bytes[0] = 20;
                        System.arraycopy(saved, 0, bytes, 1, saved.length);
                        send(2, 0, null, bytes);
                    }
                }
                else if (kind == 1)
                {
                    final long time = in.readLong();
                    game.showChatMessage(GameState.description, in.readUTF(), DataUtils.formatDate(time));
                    continue;
                }
                else
                {
                    data = new byte[in.readShort()];
                    in.readFully(data);
                }
                while (data[0] == 11 && !GameLogic.running)
                {
                    Thread.sleep(100); // the board is still being set up
                }
                if (data[0] == 9)
                {
                    rematch(2);
                }
                else if (data[0] == 13)
                {
                    game.receiveMove(data);
                }
                else
                {
                    game.handleMessage(data);
                }
            }
        }
        catch (Exception e)
        {
            // After close, the exception comes from the closed link and is dropped.
            if (closed)
            {
                return;
            }
            e.printStackTrace();
            final int state = GameLogic.getState();
            if (!GameLogic.running)
            {
                // no link or no game found: the menu again, then the error over it
                close();
                game.showMenu();
                new Alert(GameLogic.getDisplay(), Strings.get("error"), Strings.get("con_err"));
            }
            else if (state != 0 && state != 5 && state != 6)
            {
                // the other phone left the game
                game.handleMessage(new byte[] {12});
            }
            else
            {
                close();
            }
        }
    }

    // a new game with the same opponent: 1 we ask, 2 the peer asks; when both
    // have, the joiner tells the creator to roll
    private synchronized void rematch(int asked)
    {
        // The two requests can come in either order, from two threads; synchronized keeps the mask
        // whole.
        rematch |= asked;
        if (rematch == 3)
        {
            rematch = 0;
            if (GameLogic.btRole == 2)
            {
                send(2, 0, null, new byte[] {11});
            }
        }
    }

    // the joiner: the devices around, then those offering the game
    private void search() throws Exception
    {
        devices.removeAllElements();
        names.removeAllElements();
        urls.removeAllElements();
        await(true, null);
        for (int i = 0; i < devices.size() && !closed; i++)
        {
            final RemoteDevice device = (RemoteDevice) devices.elementAt(i);
            final int count = urls.size();
            await(false, device);
            // A name is added only for a device that gave a url, so names and urls share indexes.
            if (urls.size() > count)
            {
                String name;
                try
                {
                    // false: a name already known is used without asking the device; on failure
                    // its address is shown.
                    name = device.getFriendlyName(false);
                }
                catch (IOException e)
                {
                    name = device.getBluetoothAddress();
                }
                names.addElement(name);
            }
        }
        // Closed, or another session has replaced this one: its result is dropped.
        if (closed || GameLogic.netGame != this)
        {
            return;
        }
        if (urls.size() == 0)
        {
            // Caught in run: the menu, then the connection error.
            throw new IOException("no game found");
        }
        game.showGameList(names, urls);
    }

    // runs an inquiry or a service search and waits for its end; the listener is a class of
    // its own, so that Session loads (for the menu) on a phone without javax.bluetooth
    private synchronized void await(boolean inquiry, RemoteDevice device) throws Exception
    {
        DiscoveryListener listener = new DiscoveryListener()
        {
            public void deviceDiscovered(RemoteDevice found, DeviceClass kind)
            {
                devices.addElement(found);
            }

            public void inquiryCompleted(int type)
            {
                searchDone();
            }

            public void servicesDiscovered(int id, ServiceRecord[] records)
            {
                urls.addElement(records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
            }

            public void serviceSearchCompleted(int id, int type)
            {
                searchDone();
            }
        };
        // Set before the search starts; the lock is held until wait, so a fast completion cannot
        // be lost.
        searching = true;
        if (inquiry)
        {
            agent.startInquiry(DiscoveryAgent.GIAC, listener);
        }
        else
        {
            agent.searchServices(null, new UUID[] {GAME}, device, listener);
        }
        // The loop covers wakeups before searchDone; wait lets go of the lock so the callbacks can
        // take it.
        while (searching)
        {
            wait();
        }
    }

    private synchronized void searchDone()
    {
        searching = false;
        notifyAll();
    }
}
