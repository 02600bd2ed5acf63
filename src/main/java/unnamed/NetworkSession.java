/*
 * Runs the client side of the network game over one stream connection: login opens it, starts a
 * reader thread on this object and sends the credentials. Outgoing bodies are built by write or
 * request and framed by the synchronized send. The reader thread decodes each incoming triple in
 * receive, handles the list, login, chat and contact answers itself and passes the rest to
 * GameLogic.handleMessage.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The network game client. A message goes both ways as three DataField
 * records: 1 the code (byte), 2 the session id (long), 3 the message itself
 * (byte[], its first byte the code). Codes of GameLogic.handleMessage, and the server's:
 * 1/2/3 ask for the waiting games (answer 26), the invitations (22), the saved
 * games (23); 5 the statistics (25); 6 log in, 7 register (name, password:
 * answer 18 or 17); 9 create (opponent's name or ""), 10 join (name, stage);
 * 14 a chat line (name, time, text); 15 which of these names are online.
 */
public final class NetworkSession extends GameState implements Runnable
{
    /**
     * Set by write: 1 after a create, 2 or 3 after a join; code 20 in receive sets it to 3.
     */
    public static int sessionState;
    public static int stage;

    private GameLogic game;
    private StreamConnection connection;
    private InputStream in;
    private OutputStream out;
    private RecordBuffer buffer = new RecordBuffer();
    private ProgressBar barBefore; // the bar when a list was asked for
    /**
     * Set by a request without names; awaitBar waits on it once, then clears it.
     */
    private boolean awaitingBar;

    public NetworkSession(GameLogic game)
    {
        this.game = game;
    }

    public final void login(int kind, String url, String name, String pass) throws IOException
    {
        close();
        showProgress();
        try
        {
            connection = (StreamConnection) Connector.open(url);
            in = connection.openInputStream();
            out = connection.openOutputStream();
        }
        catch (IOException e)
        {
            // The failed attempt's bar stops reporting to the game before the error is rethrown.
            progressBar.listener = null;
            close();
            throw e;
        }
        connectionState = 1;
        sessionBytes = 0;
        login = name.toUpperCase();
        password = pass;
        // The reader starts before the credentials go out, so the server's answer is read.
        new Thread(this).start();
        ByteArrayOutputStream msg = message(kind);
        DataUtils.writeString(msg, name);
        DataUtils.writeString(msg, pass);
        send(msg.toByteArray());
    }

    private void showProgress()
    {
        if (progressBar != null)
        {
            // The replaced bar stops reporting to the game; only the newest bar's events reach it.
            progressBar.listener = null;
        }
        progressBar = new ProgressBar(Strings.get("connect"));
        progressBar.listener = game;
        GameLogic.setScreen(progressBar);
        progressBar.start(40000);
    }

    private static ByteArrayOutputStream message(int code)
    {
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        msg.write(code);
        return msg;
    }

    // a request of the menus; names: the contacts asked about
    static void request(int code, String[] names)
    {
        // Requests are dropped while the remote channel is not a network session.
        if (!(GameLogic.netGame instanceof NetworkSession))
        {
            return;
        }
        NetworkSession net = (NetworkSession) GameLogic.netGame;
        ByteArrayOutputStream msg = message(code);
        try
        {
            if (names != null)
            {
                // An int count, then one string per name: the layout that readNames decodes.
                new DataOutputStream(msg).writeInt(names.length);
                for (int i = 0; i < names.length; i++)
                {
                    DataUtils.writeString(msg, names[i]);
                }
            }
            else
            {
                // GameLogic.reconnect shows its bar after asking: the answer waits for it
                net.barBefore = net.progressBar;
                net.awaitingBar = true;
            }
        }
        catch (IOException e) {}
        net.send(msg.toByteArray());
    }

    public static void sendKeepAlive()
    {
        // Sends code 1, which the class comment gives as the waiting-games request, and arms the
        // bar wait like every request without names.
        request(1, null);
    }

    public static void sendCancel()
    {
        request(2, null);
    }

    public static void sendLeave()
    {
        request(3, null);
    }

    public final void sendChatMessage(String name, long time, String text)
    {
        ByteArrayOutputStream msg = message(14);
        try
        {
            DataUtils.writeString(msg, name);
            new DataOutputStream(msg).writeLong(time);
            DataUtils.writeString(msg, text);
        }
        catch (IOException e) {}
        send(msg.toByteArray());
    }

    // our finished move goes to the opponent
    public final int endTurn(byte[] move)
    {
        return write(move);
    }

    public final int write(byte[] b)
    {
        // The message starts with b's code. Codes 9, 10 and 19 replace the rest of b with fields
        // built here; every other code sends b unchanged.
        ByteArrayOutputStream msg = message(b[0]);
        try
        {
            switch (b[0])
            {
                case 9:
                    // A created game starts with the opponent marked off (1) until receive sees
                    // code 10, 11 or 20.
                    sessionState = 1;
                    opponentState = 1;
                    DataUtils.writeString(msg, LoginForm.getOpponentName().toUpperCase());
                    b = msg.toByteArray();
                    break;

                case 10:
                    sessionState = stage == 2 ? 3 : 2;
                    DataUtils.writeString(msg, LoginForm.getOpponentName().toUpperCase());
                    msg.write(stage);
                    b = msg.toByteArray();
                    showProgress();
                    break;

                case 19:
                    // the server keeps the postponed game as this side sees it
                    if (GameLogic.gameScreen != null)
                    {
                        // Saves to the autosave slot, then appends SaveSlotScreen.readRecord(-1);
                        // with no game screen, code 19 goes out as b.
                        SaveSlotScreen.saveToAutoSlot(game);
                        msg.write(SaveSlotScreen.readRecord(-1));
                        b = msg.toByteArray();
                    }
                    break;
            }
        }
        catch (IOException e) {}
        // 0 on success, 1 when there is no connection or the write failed.
        return send(b) ? 0 : 1;
    }

    /**
     * Synchronized so that sends from different threads cannot interleave their three records in
     * buffer or on the stream.
     */
    private synchronized boolean send(byte[] msg)
    {
        if (out == null)
        {
            return false;
        }
        // Field 2 carries the session id, which stays 0 until code 18 sets it.
        buffer.appendRecord(new DataField(1, 2, 0, new Byte(msg[0])));
        buffer.appendRecord(new DataField(2, 5, 0, new Long(sessionId)));
        buffer.appendRecord(new DataField(3, 7, 0, msg));
        count(buffer.count);
        try
        {
            buffer.flushTo(out);
            out.flush();
            return true;
        }
        catch (Exception e)
        {
            // Dropping the buffered records keeps them from going out in front of the next
            // message.
            buffer.count = 0;
            return false;
        }
    }

    private static synchronized void count(int bytes)
    {
        sessionBytes += bytes;
        totalBytes += bytes;
    }

    public final void run()
    {
        // The loop runs only while in is still the stream this thread began with; close or a new
        // login replaces it and ends the loop.
        InputStream stream = in;
        while (stream == in)
        {
            DataField code = RecordReader.readRecord(stream);
            DataField session = RecordReader.readRecord(stream);
            DataField body = RecordReader.readRecord(stream);
            if (body == null)
            {
                break;
            }
            byte[] msg = (byte[]) body.value;
            count(30 + msg.length);
            try
            {
                receive(((Long) session.value).longValue(), msg);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        if (stream == in)
        {
            // the server went away
            close();
            // The loss is reported only if this session is still the game's mode.
            if (GameLogic.mode == this)
            {
                game.onConnectionLost();
            }
        }
    }

    private void receive(long session, byte[] msg) throws IOException
    {
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(msg));
        // Skips the code byte; msg[0] picks the case, and the handlers that take msg get it whole.
        data.readByte();
        switch (msg[0])
        {
            case 13:
                game.receiveMove(msg);
                return;

            case 14:
                String name = DataUtils.readString(data);
                long time = data.readLong();
                game.showChatMessage(name, DataUtils.readString(data), DataUtils.formatDate(time));
                return;

            case 15:
                String[] online = readNames(data);
                // the contact list asks while it is being built
                for (int i = 0; i < 50 && !GameLogic.root.isShowing(MessageStore.contactScreen); i++)
                {
                    // Up to 50 pauses of 20 ms, about one second; if the contact screen is still
                    // not showing, the answer is dropped.
                    pause();
                }
                if (GameLogic.root.isShowing(MessageStore.contactScreen))
                {
                    MessageStore.reorderContacts(online);
                }
                return;

            case 10:
            case 11:
                opponentName = DataUtils.readString(data);
                description = opponentName;
                opponentState = 3;
                break;

            case 18:
                // Code 18 accepts the login: the server's session id is kept and sent with every
                // later message.
                sessionId = session;
                connectionState = 2;
                myName = login;
                break;

            case 20:
                sessionState = 3;
                opponentState = 3;
                opponentName = LoginForm.getOpponentName();
                break;

            case 22:
            case 23:
            case 25:
            case 26:
                // Each list answer first waits for the progress bar shown after asking and then
                // detaches its listener.
                awaitBar();
                if (msg[0] == 25)
                {
                    byte[] stats = new byte[msg.length - 1];
                    data.readFully(stats);
                    game.showStats(stats);
                    return;
                }
                if (msg[0] != 26)
                {
                    String[] names = readNames(data);
                    if (msg[0] == 22)
                    {
                        // By the class comment, 22 is the invitations and 23 the saved games; both
                        // rebuild a menu and show it without reaching handleMessage.
                        game.menuScreen.buildInviteMenu(names);
                    }
                    else
                    {
                        game.menuScreen.buildEnterNameMenu(names);
                    }
                    game.showMenu();
                    return;
                }
                // 26, the waiting games, goes on to handleMessage like every code not returned
                // above.
                break;
        }
        game.handleMessage(msg);
    }

    private void awaitBar()
    {
        // Up to 100 pauses of 20 ms, about two seconds, while a request is pending and the bar is
        // either still the one from before the request or not yet on screen.
        for (int i = 0; i < 100 && awaitingBar
                && (progressBar == barBefore || !GameLogic.root.isShowing(progressBar)); i++)
        {
            pause();
        }
        awaitingBar = false;
        if (progressBar != null)
        {
            // The bar no longer reports to the game once the answer is here.
            progressBar.listener = null;
        }
    }

    private static String[] readNames(DataInputStream data) throws IOException
    {
        String[] names = new String[data.readInt()];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = DataUtils.readString(data);
        }
        return names;
    }

    private static void pause()
    {
        try
        {
            Thread.sleep(20);
        }
        catch (InterruptedException e) {}
    }

    public final void close()
    {
        // The fields are cleared before closing, so the reader thread finds in changed and ends
        // without reporting a lost connection.
        InputStream i = in;
        OutputStream o = out;
        StreamConnection c = connection;
        in = null;
        out = null;
        connection = null;
        connectionState = 0;
        sessionId = 0;
        try
        {
            if (c != null)
            {
                // login closes a connection whose streams did not open
                if (i != null)
                {
                    i.close();
                }
                if (o != null)
                {
                    o.close();
                }
                c.close();
            }
        }
        catch (IOException e) {}
    }

    public final int available()
    {
        // 4 marks the network channel; ConfirmAlert offers "postpone" instead of "finish" when it
        // sees 4.
        return 4;
    }
}
