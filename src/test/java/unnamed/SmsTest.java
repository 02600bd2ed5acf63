package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Recommend to a friend: the number typed into the form gets the SMS (the carrier stand-in's outbox). */
public class SmsTest
{
    private static Displayable current()
    {
        return GameLogic.getDisplay().getCurrent();
    }

    /** Presses the command with this label on the form showing (the order form listens to all its forms). */
    private static void command(OrderForm order, String key) throws Exception
    {
        Displayable form = current();
        // getCommands is reached by reflection with access checks turned off, so it need not be
        // public.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(form)) {
            if (((Command) c).getLabel().equals(Strings.get(key))) {
                // The order form's handler is called directly with the showing form, since it
                // handles every form it shows.
                order.commandAction((Command) c, form);
                return;
            }
        }
        throw new AssertionError(key + " is not on " + form.getTitle());
    }

    /** Recommends the game to this number from the main menu; answers the title of the form that ends it. */
    private static String recommend(GameLogic game, String number) throws Exception
    {
        Phone.choose("recommend");
        Phone.waitFor("the recommend form", () -> current() instanceof OrderForm);
        OrderForm order = (OrderForm) current();
        ((TextField) order.get(1)).setString(number);
        command(order, "send");
        // This waits past the progress form. The end is a plain Form that is neither the order
        // form nor titled with the progress text.
        Phone.waitFor("the end of the sending", () -> current() instanceof Form
                && !(current() instanceof OrderForm) && !Strings.get("order_progress").equals(current().getTitle()));
        String title = current().getTitle();
        // Back is pressed on the end form, which the order form still handles.
        command(order, "back");
        Phone.waitFor("the menu", () -> GameLogic.root.isShowing(game.menuScreen));
        return title;
    }

    @Test
    public void aRecommendationReachesTheNumberTypedIn() throws Exception
    {
        File outbox = File.createTempFile("sms-outbox", ".txt");
        // Only the path is kept. With the file gone, the first check can show that nothing was
        // written.
        outbox.delete();
        // The outbox is pointed at the temp file before the game starts.
        System.setProperty("sms.outbox", outbox.getPath());
        GameLogic game = Phone.start();

        // An empty number must end on the failure form and leave no outbox file.
        assertEquals(Strings.get("order_failed_title"), recommend(game, ""));
        assertFalse(outbox.exists());

        assertEquals(Strings.get("order_sended_title"), recommend(game, "+79001234567"));
        assertEquals("sms://+79001234567\tLong Nardy: http://wap.example/\n",
                new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8));
        outbox.delete();
    }
}
