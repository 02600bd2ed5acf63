/*
 * STAND-IN for the network game's server: not the real one, but a plain Java server written
 * from what the phone's client (unnamed.NetworkSession) needs: accounts, waiting games and
 * invitations, pairing two players, dice for 27/28 sent to both, relaying moves, doubles,
 * give-ups and the end of a game, postponed (saved) games, chat lines (kept for a player who
 * is not on), online contacts, statistics. Memory only; it listens on the loopback only.
 *
 *   java stubs/server/GameServer.java PORT [SEED]
 *
 * PORT 0 takes a free port; the first line printed is "GameServer listening on N". SEED fixes
 * the dice. A message is three records of the client's DataField format (id: 2 bytes, type:
 * 1 byte, length: 4 bytes, both little-endian, then the value): 1 the code (byte), 2 the
 * session id (long, little-endian), 3 the message (byte[], its first byte the code).
 */
import java.io.*;
import java.net.*;
import java.util.*;

public class GameServer
{
    static final Map<String, Account> accounts = new HashMap<String, Account>();
    static final Map<String, Client> online = new HashMap<String, Client>();
    static final List<Game> games = new ArrayList<Game>();
    static final Map<String, byte[]> saved = new HashMap<String, byte[]>(); // "ME|HIM": my postponed game
    static final Map<String, String> continuing = new HashMap<String, String>(); // who waits for whom
    static Random random = new Random(), dice = new Random();

    static class Account
    {
        String password;
        int[] stats = new int[8]; // games, won, won gammon, -, lost, lost gammon, -, rating
        List<byte[]> mail = new ArrayList<byte[]>();
    }

    static class Game
    {
        Client white, black;
        String invitee;
        int cube = 1;
        int[] off = new int[2];
        boolean ending, over;

        Client other(Client c)
        {
            return c == white ? black : white;
        }
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length > 1) {
            dice = new Random(Long.parseLong(args[1]));
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("GameServer listening on " + server.getLocalPort());
        System.out.flush();
        while (true) {
            new Client(server.accept()).start();
        }
    }

    static class Client extends Thread
    {
        final Socket socket;
        OutputStream out;
        String name;
        long session;
        Game game;

        Client(Socket socket)
        {
            this.socket = socket;
        }

        public void run()
        {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new BufferedOutputStream(socket.getOutputStream());
                while (true) {
                    byte[] msg = null;
                    for (int i = 0; i < 3; i++) {
                        int id = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                        in.readUnsignedByte();
                        byte[] value = new byte[Integer.reverseBytes(in.readInt())];
                        in.readFully(value);
                        if (id == 3) {
                            msg = value;
                        }
                    }
                    handle(this, msg);
                }
            } catch (IOException e) {
                // the phone went away
            }
            gone(this);
        }

        synchronized void send(byte[] msg)
        {
            try {
                record(1, 2, new byte[] {msg[0]});
                byte[] id = new byte[8];
                for (int i = 0; i < 8; i++) {
                    id[i] = (byte) (session >>> 8 * i);
                }
                record(2, 5, id);
                record(3, 7, msg);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        private void record(int id, int type, byte[] value) throws IOException
        {
            int n = value.length;
            out.write(new byte[] {(byte) id, (byte) (id >> 8), (byte) type, (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
            out.write(value);
        }

        void close()
        {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    static class Message extends DataOutputStream
    {
        Message(int code) throws IOException
        {
            super(new ByteArrayOutputStream());
            write(code);
        }

        Message str(String s) throws IOException
        {
            ByteArrayOutputStream utf = new ByteArrayOutputStream();
            new DataOutputStream(utf).writeUTF(s);
            writeInt(utf.size());
            write(utf.toByteArray());
            return this;
        }

        byte[] bytes()
        {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    static String str(DataInputStream in) throws IOException
    {
        in.readInt();
        return in.readUTF();
    }

    static void error(Client c, int code)
    {
        c.send(new byte[] {17, (byte) code, (byte) (code >> 8), 0, 0});
    }

    static synchronized void handle(Client c, byte[] msg) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(msg, 1, msg.length - 1));
        int code = msg[0];
        System.out.println(c.name + ": " + code);
        if (c.name == null && code != 6 && code != 7) {
            return;
        }
        Game g = c.game;
        Client o = g == null ? null : g.other(c);
        Message m;
        switch (code) {
            case 6: // log in, 7 register: name, password
            case 7:
                String name = str(in).toUpperCase();
                String password = str(in);
                Account a = accounts.get(name);
                if (code == 7 && (a != null || name.isEmpty())) {
                    error(c, 413);
                    return;
                }
                if (code == 7) {
                    a = new Account();
                    a.password = password;
                    accounts.put(name, a);
                } else if (a == null || !a.password.equals(password)) {
                    error(c, a == null ? 413 : 412);
                    return;
                }
                Client old = online.put(name, c);
                if (old != null) {
                    old.close();
                }
                c.name = name;
                c.session = random.nextLong() | 1;
                c.send(new byte[] {18});
                for (byte[] line : a.mail) {
                    c.send(line);
                }
                a.mail.clear();
                return;

            case 1: // the waiting games
                List<String> open = new ArrayList<String>();
                for (Game x : games) {
                    if (x.black == null && x.invitee == null && x.white != c) {
                        open.add(x.white.name + " (" + accounts.get(x.white.name).stats[7] + ")");
                    }
                }
                c.send(names(26, open));
                return;

            case 2: // the invitations
                List<String> inviters = new ArrayList<String>();
                for (Game x : games) {
                    if (x.black == null && c.name.equals(x.invitee)) {
                        inviters.add(x.white.name);
                    }
                }
                c.send(names(22, inviters));
                return;

            case 3: // the saved games: '+' the opponent is on, '-' off
                List<String> opponents = new ArrayList<String>();
                for (String key : saved.keySet()) {
                    String him = key.substring(key.indexOf('|') + 1);
                    if (key.startsWith(c.name + "|") && saved.containsKey(him + "|" + c.name)) {
                        opponents.add((online.containsKey(him) ? "+" : "-") + him);
                    }
                }
                c.send(names(23, opponents));
                return;

            case 5: // statistics: eight ints
                m = new Message(25);
                for (int v : accounts.get(c.name).stats) {
                    m.writeInt(v);
                }
                c.send(m.bytes());
                return;

            case 9: // create a game; with a name an invitation
                detach(c);
                g = new Game();
                g.white = c;
                String invitee = str(in).toUpperCase();
                g.invitee = invitee.isEmpty() ? null : invitee;
                games.add(g);
                c.game = g;
                return;

            case 10: // join: name, stage (0 waiting game, 1 invitation, 2 saved game)
                detach(c);
                String target = str(in).toUpperCase();
                int stage = in.read();
                if (stage == 2) {
                    resume(c, target);
                    return;
                }
                for (Game x : games) {
                    if (x.black == null && x.white != c && (target.isEmpty() || x.white.name.equals(target))
                            && (c.name.equals(x.invitee) || stage == 0 && x.invitee == null)) {
                        x.black = c;
                        c.game = x;
                        c.send(new Message(10).str(x.white.name).bytes());
                        x.white.send(new Message(11).str(c.name).bytes());
                        return;
                    }
                }
                error(c, 421);
                return;

            case 14: // a chat line: to, time, text
                String to = str(in).toUpperCase();
                long time = in.readLong();
                m = new Message(14).str(c.name);
                m.writeLong(time);
                byte[] line = m.str(str(in)).bytes();
                if (online.containsKey(to)) {
                    online.get(to).send(line);
                } else if (accounts.containsKey(to)) {
                    accounts.get(to).mail.add(line);
                }
                return;

            case 15: // which of these are on
                int n = in.readInt();
                List<String> on = new ArrayList<String>();
                for (int i = 0; i < n; i++) {
                    String contact = str(in);
                    if (online.containsKey(contact.toUpperCase())) {
                        on.add(contact);
                    }
                }
                c.send(names(15, on));
                return;
        }
        if (o == null) {
            if (code == 19 && g != null) {
                detach(c); // a waiting game given up
            }
            return;
        }
        switch (code) {
            case 27: // first roll: two different dice, to both
            case 28:
                int d1, d2;
                do {
                    d1 = 1 + dice.nextInt(6);
                    d2 = 1 + dice.nextInt(6);
                } while (code == 27 && d1 == d2);
                c.send(new byte[] {(byte) code, (byte) d1, (byte) d2});
                o.send(new byte[] {(byte) code, (byte) d1, (byte) d2});
                return;

            case 19: // postponed: each side sends its own view of the game
                if (!g.over && msg.length > 1) {
                    saved.put(c.name + "|" + o.name, Arrays.copyOfRange(msg, 1, msg.length));
                }
                if (!g.ending && !g.over) {
                    g.ending = true;
                    o.send(new byte[] {19});
                } else {
                    g.over = true;
                    detach(c);
                }
                return;

            case 36: // a new game with the same opponent
                if (g.over && o.game == g) {
                    g.cube = 1;
                    g.off = new int[2];
                    g.over = g.ending = false;
                    c.send(msg);
                    o.send(msg);
                }
                return;
        }
        o.send(msg);
        switch (code) {
            case 13: // a move: count the checkers borne off (to 24 white, 25 black)
                for (int i = 1; i <= msg[1]; i++) {
                    int dest = msg[4 * i + 1];
                    if (dest >= 24 && ++g.off[dest - 24] == 15) {
                        Client winner = dest == 24 ? g.white : g.black;
                        result(g, winner, g.off[25 - dest] == 0 ? 2 : 1);
                    }
                }
                return;

            case 30: // double declined: the doubler wins
                result(g, o, 1);
                return;

            case 31: // double accepted
                g.cube *= 2;
                return;

            case 33: // given up with gammon
                result(g, o, 2);
                return;

            case 35: // a give-up accepted
                result(g, c, 1);
                return;
        }
    }

    static byte[] names(int code, List<String> names) throws IOException
    {
        Message m = new Message(code);
        m.writeInt(names.size());
        for (String s : names) {
            m.str(s);
        }
        return m.bytes();
    }

    static void result(Game g, Client winner, int gammon)
    {
        Client loser = g.other(winner);
        int points = g.cube * gammon;
        int[] w = accounts.get(winner.name).stats, l = accounts.get(loser.name).stats;
        w[0]++;
        w[1]++;
        w[2] += gammon - 1;
        w[7] += points;
        l[0]++;
        l[4]++;
        l[5] += gammon - 1;
        l[7] -= points;
        g.over = true;
        saved.remove(winner.name + "|" + loser.name);
        saved.remove(loser.name + "|" + winner.name);
    }

    // continues a saved game once both players ask for it
    static void resume(Client c, String him) throws IOException
    {
        byte[] mine = saved.get(c.name + "|" + him), his = saved.get(him + "|" + c.name);
        Client o = online.get(him);
        if (mine == null || his == null) {
            error(c, 422);
        } else if (o != null && o.game == null && c.name.equals(continuing.get(him))) {
            continuing.remove(him);
            saved.remove(c.name + "|" + him);
            saved.remove(him + "|" + c.name);
            Game g = new Game();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(mine));
            in.skipBytes(in.readInt()); // date
            str(in);
            str(in);
            in.skipBytes(2); // state, substate
            boolean white = (in.readByte() & 2) == 0;
            int cube = in.readByte();
            in.skipBytes(in.readByte());
            byte[] board = new byte[26];
            in.readFully(board);
            g.white = white ? c : o;
            g.black = white ? o : c;
            g.cube = cube < 0 ? 1 : 2 << cube;
            g.off[0] = board[24] & 127;
            g.off[1] = board[25] & 127;
            games.add(g);
            c.game = o.game = g;
            c.send(concat(20, mine));
            o.send(concat(20, his));
            c.send(new Message(11).str(him).bytes());
            o.send(new Message(11).str(c.name).bytes());
        } else {
            continuing.put(c.name, him);
        }
    }

    static byte[] concat(int code, byte[] rest)
    {
        byte[] b = new byte[rest.length + 1];
        b[0] = (byte) code;
        System.arraycopy(rest, 0, b, 1, rest.length);
        return b;
    }

    // leaves the game it is in: an opponent still playing is told (414)
    static void detach(Client c)
    {
        Game g = c.game;
        if (g == null) {
            return;
        }
        c.game = null;
        Client o = g.other(c);
        if (o != null && o.game == g && !g.over && !g.ending) {
            error(o, 414);
            o.game = null;
        }
        if (o == null || o.game != g) {
            games.remove(g);
        }
    }

    static synchronized void gone(Client c)
    {
        c.close();
        if (c.name != null && online.get(c.name) == c) {
            online.remove(c.name);
            continuing.remove(c.name);
        }
        detach(c);
    }
}
