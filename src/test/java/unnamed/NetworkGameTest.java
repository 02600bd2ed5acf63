package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** The phone against the server stand-in, the second player a raw client. */
public class NetworkGameTest
{
    private static int count(int point)
    {
        // The low four bits hold a point's checker count; the bits above are masked off.
        return BackgammonBoard.board[point] & 15;
    }

    @Test
    public void aNegativeSessionIdGoesBackAsTheServerGaveIt()
    {
        // the server's session ids are random longs: half of them negative
        byte[] record = new DataField(2, 5, 0, Long.valueOf(-3)).toBytes();
        assertEquals(-3L, RecordReader.readRecord(new ByteArrayInputStream(record)).value);
    }

    @Test
    public void aWrongPasswordBringsTheLoginBackThenAGameIsCreatedJoinedAndAMoveArrives() throws Exception
    {
        GameLogic game = Opponent.startServerAndPhone(1); // the first roll: 4, 5: black begins
        // Kind 7 registers ANN, so the phone's later login with this password exists on the
        // server.
        new Opponent(7, "ANN", "secret").socket.close();
        Opponent bob = new Opponent(7, "BOB", "pw");

        Phone.choose("new");
        // The wrong password is tried first: the login form must come back before the right one is
        // entered.
        Opponent.logIn("ANN", "wrong", false);
        Opponent.logIn("ANN", "secret", false); // 412: the agreement and login forms again
        // no game waits: ANN's own is created
        Phone.waitFor("the game created", () -> GameLogic.getState() == 12 && GameLogic.root.isShowing(GameLogic.gameScreen));
        assertEquals("ANN", LoginForm.readRecord(2));

        bob.send(1);
        DataInputStream list = bob.receive(26);
        assertEquals(1, list.readInt());
        assertEquals("ANN (0)", DataUtils.readString(list));
        bob.send(10, "ANN", 0);
        assertEquals("ANN", DataUtils.readString(bob.receive(10)));

        Phone.waitFor("the first roll", () -> GameLogic.getState() == 7);
        assertEquals("BOB", GameState.description);
        // Each press comes 350 ms apart because the board ignores keys within 300 ms of the last
        // one.
        while (GameLogic.getState() == 7) {
            Phone.key(Phone.FIRE); // the first press hides the popup
            Phone.pause(350);
        }
        DataInputStream dice = bob.receive(27);
        assertEquals(4, dice.read());
        assertEquals(5, dice.read());
        Phone.waitFor("black's turn", () -> GameLogic.getState() == 3);

        // one checker from black's head (11): 4 then 5
        bob.send(13, 2, 0, 1, 11, 7, 1, 0, 7, 2);
        Phone.waitFor("the move shown and ANN's turn", () -> GameLogic.getState() == 10);
        assertEquals(14, count(11));
        assertEquals(1, count(2));
        assertEquals(0, count(7));

        Phone.key(Phone.FIRE); // roll: both get the dice
        // Both sides get the same roll, so BOB's die must equal the phone's first die.
        int die = bob.receive(28).read();
        Phone.waitFor("ANN's move", () -> GameLogic.getState() == 1 || GameLogic.getState() == 13);
        assertEquals(die, BackgammonBoard.dice[0]);
    }
}
