package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The server stand-in (stubs/server) in its own process, the phone's net settings pointed at it,
 * and the second player: a raw protocol client written with the game's own record classes.
 */
final class Opponent
{
    static Process server;
    static int port;

    final Socket socket;
    final String name;

    /** Starts the stand-in (dice seeded) and the phone, and enters the server in the net settings. */
    static GameLogic startServerAndPhone(long seed) throws Exception
    {
        // The server's arguments are "0" and the seed for its dice.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/GameServer.java",
                "0", "" + seed).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // The first line the server prints ends with its port.
        String line = out.readLine();
        port = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
        // The rest of the output is drained so the server never blocks on a full pipe.
        new Thread(() -> out.lines().forEach(l -> { })).start();
        // The server process is killed when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));

        GameLogic game = Phone.start();
        Phone.choose("game");
        Phone.choose("mult_game");
        Phone.choose("settings");
        LoginForm.getServerField().setString("127.0.0.1");
        LoginForm.getPortField().setString("" + port);
        Phone.command("OK");
        Phone.waitFor("the network menu", () -> GameLogic.root.isShowing(game.menuScreen));
        return game;
    }

    static Displayable current()
    {
        return GameLogic.getDisplay().getCurrent();
    }

    /** On the agreement form: agrees, then logs in (or registers) on the login form. */
    static void logIn(String name, String password, boolean register) throws Exception
    {
        // The agreement form has two items and the login form four, which tells the two forms
        // apart.
        Phone.waitFor("the agreement", () -> current() instanceof LoginForm && ((Form) current()).size() == 2);
        LoginForm.getAgreeChoice().setSelectedIndex(0, true);
        Phone.command("OK");
        Phone.waitFor("the login form", () -> current() instanceof LoginForm && ((Form) current()).size() == 4);
        LoginForm.nameField.setString(name);
        LoginForm.passwordField.setString(password);
        ((ChoiceGroup) ((Form) current()).get(3)).setSelectedIndex(0, register);
        Phone.command("OK");
    }

    /** Logs in (kind 6) or registers (7) a raw client; it stays connected. */
    Opponent(int kind, String name, String password) throws Exception
    {
        this.name = name;
        socket = new Socket("127.0.0.1", port);
        // The 20 s read timeout matches Phone.waitFor, so a message that never comes fails the
        // test instead of hanging it.
        socket.setSoTimeout(20000);
        send(kind, name, password);
        // The client waits for a message with code 18 before it is used.
        receive(18);
    }

    /** Sends a message: its code, then strings, longs (the time), ints or bytes. */
    void send(int code, Object... parts) throws Exception
    {
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(msg);
        // The code is the body's first byte, and it is also repeated in field 1.
        msg.write(code);
        for (Object part : parts) {
            if (part instanceof String) {
                // DataOutputStream writes straight through to msg, so strings and longs stay in
                // argument order.
                DataUtils.writeString(msg, (String) part);
            } else if (part instanceof Long) {
                data.writeLong((Long) part);
            } else {
                // Only the low 8 bits are written: ints must be 0 to 255.
                msg.write((Integer) part);
            }
        }
        RecordBuffer buffer = new RecordBuffer();
        buffer.appendRecord(new DataField(1, 2, 0, Byte.valueOf((byte) code)));
        // The session field is always 0 from this client.
        buffer.appendRecord(new DataField(2, 5, 0, Long.valueOf(0)));
        buffer.appendRecord(new DataField(3, 7, 0, msg.toByteArray()));
        buffer.flushTo(socket.getOutputStream());
    }

    /** Reads messages until one with this code comes; answers its body, after the code. */
    DataInputStream receive(int code) throws Exception
    {
        while (true) {
            // Every message is three records. The code and session records are skipped; the third
            // holds the body.
            RecordReader.readRecord(socket.getInputStream());
            RecordReader.readRecord(socket.getInputStream());
            byte[] msg = (byte[]) RecordReader.readRecord(socket.getInputStream()).value;
            // A message with code 17 fails the test unless it is the one waited for.
            assertTrue(name + " got " + msg[0] + " waiting for " + code, msg[0] != 17 || code == 17);
            if (msg[0] == code) {
                // The body is returned without its leading code byte.
                return new DataInputStream(new java.io.ByteArrayInputStream(msg, 1, msg.length - 1));
            }
        }
    }
}
