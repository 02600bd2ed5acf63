/*
 * Drives the main menu's plain screens on a phone started once for the class. A proxied emulator
 * records the addresses the game asks the platform to open and its request to be destroyed. Tests
 * run in name order, each starting from the main menu the one before left, so theExitAsksFirst
 * runs last and its exit ends the session. text joins the lines of the game screen being shown,
 * for checks on page contents.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** Instructions, About, More games, Minimize and Exit, from the main menu; the list of saved games. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest
{
    private static GameLogic game;
    private static final Vector<String> asked = new Vector<>(); // platformRequest's addresses, then "destroyed"

    @BeforeClass
    public static void phone()
    {
        game = Phone.start();
        MicroEmulator phone = MIDletBridge.getMicroEmulator();
        // A proxy stands in for the emulator. platformRequest is recorded and answered false
        // without reaching the real emulator, notifyDestroyed is recorded and then passed on, and
        // every other call goes to the saved emulator.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        asked.add((String) args[0]);
                        return false;
                    }
                    if (method.getName().equals("notifyDestroyed")) {
                        asked.add("destroyed");
                    }
                    return method.invoke(phone, args);
                }));
    }

    private static String text()
    {
        StringBuffer text = new StringBuffer();
        // The root's screen must be a GameScreen here, or the cast throws.
        for (Object line : ((GameScreen) GameLogic.root.screen).items) {
            text.append(line);
        }
        return text.toString();
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheWapAddress()
    {
        Phone.choose("about");
        assertTrue(text(), text().contains("1.0.0"));
        // The left soft key asks the platform to open the page's address, and the proxy catches
        // the request.
        Phone.key(Phone.LEFT_SOFT);
        assertEquals("http://wap.example/", asked.lastElement());
        Phone.key(Phone.RIGHT_SOFT);
        assertSame(game.menuScreen, GameLogic.root.screen);
    }

    @Test
    public void instructionsShowTheConventionsThenGoBack()
    {
        Phone.choose("instructions");
        Phone.choose("conventions");
        assertTrue(text().contains(Strings.get("instr_conv")));
        // The first back lands on the instructions list, whose second item is the network help;
        // the second back reaches the main menu.
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(Strings.get("net_help"), game.menuScreen.getItemText(1));
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(Strings.get("game"), game.menuScreen.getItemText(0));
    }

    @Test
    public void loadListWithTheFirstSlotEmptyStaysPutOnLeftAndRight() throws Exception
    {
        // a hot seat game saved in the second slot and lost by a declined double: no autosave
        Phone.choose("game");
        Phone.choose("hot_seat");
        Phone.choose("new");
        Phone.waitFor("the first roll", () -> GameLogic.getState() == 7);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the first move", () -> GameLogic.getState() == 1 && GameLogic.getSubState() != 0);
        Phone.gameMenu();
        Phone.choose("save_game");
        // DOWN before FIRE picks the second slot, which leaves the first slot empty.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the board", () -> GameLogic.root.isShowing(GameLogic.gameScreen));
        // The head point is looked up for whichever side has the turn. For each of the two dice,
        // the same checker moves on from where it landed to its first target.
        for (int from = BackgammonBoard.pointIndex[GameLogic.turn][23], die = 0; die < 2; die++) {
            Phone.tap(from);
            Phone.tap(from = BackgammonBoard.targets[1]);
        }
        Phone.waitFor("the other's roll", () -> GameLogic.getState() == 10 && GameLogic.getSubState() != 0);
        // Taps the doubling cube, whose position is offset by the bar frame's width.
        GameLogic.root.pointerPressed(62 + BackgammonBoard.barbg.frameWidth + 3, 195); // the cube
        Displayable asked = null;
        for (String answer : new String[] {Strings.get("yes"), Strings.get("no"), "OK"}) { // offer, decline, the result
            // before holds the alert just answered, so each wait sees a new alert rather than the
            // one that closed.
            Displayable before = asked;
            Phone.waitFor(answer, () -> GameLogic.getDisplay().getCurrent() instanceof ConfirmAlert
                    && GameLogic.getDisplay().getCurrent() != before);
            asked = GameLogic.getDisplay().getCurrent();
            Phone.command(answer);
        }
        Phone.waitFor("the hot seat menu", () -> GameLogic.root.isShowing(game.menuScreen));
        Phone.choose("load_game");
        CustomList slots = (CustomList) GameLogic.root.screen;
        // The 6 key is the right press, the counterpart of LEFT on 4. With the first slot empty
        // the selection stays at 0, while DOWN still reaches the filled second slot.
        Phone.key(Canvas.KEY_NUM6); // the empty first slot stays selected
        assertEquals(0, slots.selectedIndex);
        Phone.key(Phone.DOWN);
        assertEquals(1, slots.selectedIndex);
        // Three backs lead from the load list to the hot seat menu, then the game menu, then the
        // main menu.
        for (int back = 0; back < 3; back++) {
            Phone.key(Phone.RIGHT_SOFT);
        }
        assertEquals(Strings.get("game"), game.menuScreen.getItemText(0));
    }

    @Test
    public void minimizedGameShowsAgainWhenThePhoneBringsItBack() throws Exception
    {
        Phone.choose("minimize");
        assertTrue("asked to go to the background (MicroEmulator keeps showing it)", AppState.minimized);
        // startApp plays the part of the phone resuming the MIDlet.
        MIDletBridge.getMIDletAccess().startApp();
        Phone.waitFor("the menu again", () -> GameLogic.root.isShowing(game.menuScreen));
        assertTrue(!AppState.minimized && !AppState.paused);
    }

    @Test
    public void moreGamesShowsSevenPagesWithTheirLinksThenTheMenu()
    {
        Phone.choose("more_g");
        for (int page = 0; page < 7; page++) {
            // Each page is a ScrollableList titled with its game. Its left soft key opens that
            // page's link and its right soft key moves on; after the seventh page it goes back to
            // the menu.
            ScrollableList ad = (ScrollableList) GameLogic.root.screen;
            assertEquals(Strings.get("game_" + page), ad.title);
            assertTrue(text().contains(Strings.get("adv_g_" + page)));
            Phone.key(Phone.LEFT_SOFT);
            assertEquals(Strings.get("w_link_" + page), asked.lastElement());
            Phone.key(Phone.RIGHT_SOFT);
        }
        assertSame(game.menuScreen, GameLogic.root.screen);
    }

    @Test
    public void theExitAsksFirst() throws Exception
    {
        // The right soft key on the main menu asks before leaving. No returns to the menu, and yes
        // ends with notifyDestroyed, which the proxy records.
        Phone.key(Phone.RIGHT_SOFT);
        Phone.command(Strings.get("no"));
        Phone.waitFor("the menu", () -> GameLogic.root.isShowing(game.menuScreen));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.command(Strings.get("yes"));
        assertEquals("destroyed", asked.lastElement());
    }
}
