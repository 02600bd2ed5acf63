package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Chat lines between the phone and a raw client through the server stand-in. */
public class NetworkMessagesTest
{
    @Test
    public void linesGoBothWaysAreKeptForAPlayerWhoIsOffAndSurviveARestart() throws Exception
    {
        GameLogic game = Opponent.startServerAndPhone(1);
        // CAT registers and disconnects at once: it exists but is offline when a line is later
        // sent to it.
        new Opponent(7, "CAT", "pw").socket.close();
        Opponent bob = new Opponent(7, "BOB", "pw");

        Phone.choose("msgs");
        // The last argument picks register rather than log in.
        Opponent.logIn("ANN", "pw", true); // registers
        Phone.waitFor("the contact list", () -> GameLogic.root.isShowing(MessageStore.contactScreen));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the menu", () -> GameLogic.root.isShowing(game.menuScreen));

        // A message with code 14 is a chat line: the receiver's name, the time as a long, then the
        // text.
        bob.send(14, "ANN", System.currentTimeMillis(), "hello");
        Phone.waitFor("the line stored", () -> MessageStore.messages.size() == 1);
        // The line must come back from storage with BOB as a contact and one conversation marked
        // new.
        MessageStore.init(game); // as after a restart: read back from msgs.db
        assertEquals("BOB", MessageStore.getContactNames()[0]);
        assertEquals(1, MessageStore.pendingContactIds.size());

        Phone.choose("msgs"); // logged in: the new line's conversation opens
        Phone.waitFor("BOB's conversation", () -> Opponent.current() == MessageScreens.chatForm);
        assertEquals("BOB", MessageScreens.chatForm.getTitle());
        assertTrue(((StringItem) MessageScreens.chatForm.get(0)).getText().endsWith(": hello\n"));

        Phone.command(Strings.get("write"));
        Phone.waitFor("the write box", () -> Opponent.current() instanceof TextBox);
        ((TextBox) Opponent.current()).setString("hi");
        Phone.command(Strings.get("send"));
        DataInputStream line = bob.receive(14);
        assertEquals("ANN", DataUtils.readString(line));
        line.readLong();
        assertEquals("hi", DataUtils.readString(line));

        // CAT is off: the server keeps the line until CAT logs in
        MessageStore.addContact("CAT", (byte) 1);
        MessageStore.lastMessage = "later";
        MessageStore.sendMessage("CAT");
        // The pause lets the line reach the server before CAT logs in.
        Phone.pause(300);
        // Kind 6 logs CAT in only now, so the line can only have come from the server's keeping.
        line = new Opponent(6, "CAT", "pw").receive(14);
        assertEquals("ANN", DataUtils.readString(line));

        // the contact list: BOB is on, marked and first
        Phone.command(Strings.get("back"));
        // A "+ " in front of a contact marks it as online.
        Phone.waitFor("BOB marked online", () -> GameLogic.root.isShowing(MessageStore.contactScreen)
                && "+ BOB".equals(MessageStore.contactScreen.getItemText(1)));

        // a template on the new-message form goes to the name typed in, who becomes a contact
        Opponent dan = new Opponent(7, "DAN", "pw");
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the new-message form", () -> Opponent.current() instanceof Form);
        ((TextField) ((Form) Opponent.current()).get(0)).setString("dan");
        Phone.command(Strings.get("template"));
        Phone.waitFor("the templates", () -> Opponent.current() instanceof List);
        Phone.command(Strings.get("send"));
        line = dan.receive(14);
        assertEquals("ANN", DataUtils.readString(line));
        line.readLong();
        // The template goes out as this string, not as its display text.
        assertEquals("\u00a9S000", DataUtils.readString(line));
        Phone.waitFor("DAN's conversation", () -> Opponent.current() == MessageScreens.chatForm
                && "DAN".equals(MessageScreens.chatForm.getTitle()));

        MessageStore.init(game); // a restart keeps the line read and the three sent, none of them new
        assertEquals(4, MessageStore.messages.size());
        // Opening BOB's conversation cleared its new mark.
        assertEquals(0, MessageStore.pendingContactIds.size());
    }
}
