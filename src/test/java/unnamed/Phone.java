package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;

import org.microemu.app.Headless;

/** Starts the real MIDlet headless in MicroEmulator, in this JVM, and works it as a player would. */
final class Phone
{
    /**
     * FIRE, DOWN and LEFT are the number keys 5, 8 and 4.
     */
    static final int FIRE = Canvas.KEY_NUM5, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the game and goes on from the splash screen to the main menu. */
    static GameLogic start()
    {
        // With the system class loader, the MIDlet's classes are the same ones whose static fields
        // the tests read. The 176x208 screen is what tap's fixed coordinates assume.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "176", "208",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "gameMIDlet.GameMIDlet"});
        waitFor("the game loaded", () -> GameLogic.getInstance() != null && GameLogic.getInstance().menuScreen != null);
        GameLogic game = GameLogic.getInstance();
        // Each FIRE press moves on from the splash screen until the main menu shows.
        while (!GameLogic.root.isShowing(game.menuScreen)) {
            key(FIRE);
            pause(100);
        }
        return game;
    }

    /** Presses and releases a key on the game's canvas, in this thread. */
    static void key(int code)
    {
        // The calls go straight to the canvas in the caller's thread, not through the emulator's
        // event queue.
        GameLogic.root.keyPressed(code);
        GameLogic.root.keyReleased(code);
    }

    /** From the start: Game, then single_game or hot_seat, New, and the first roll. */
    static GameLogic newGame(String kind)
    {
        GameLogic game = start();
        choose("game");
        choose(kind);
        choose("new");
        waitFor("the first roll", () -> GameLogic.getState() == 7);
        // FIRE dismisses the first roll.
        key(FIRE);
        return game;
    }

    /** Opens the in-game menu with the right soft key, once no popup shows. */
    static void gameMenu()
    {
        waitFor("no popup", () -> MessagePopup.getState() == 4);
        pause(300); // the board ignores keys that come within 300 ms of the last
        key(RIGHT_SOFT);
        waitFor("the in-game menu", () -> GameLogic.root.screen instanceof MainMenu);
    }

    /** Taps a point of the board (24 and 25: the bearing-off trays), the board not turned. */
    static void tap(int point)
    {
        if (point >= 24) {
            // The trays sit at x 120: point 24 near the bottom at y 178, point 25 near the top at
            // y 20.
            GameLogic.root.pointerPressed(120, point == 24 ? 178 : 20);
        } else {
            IntPair at = BackgammonBoard.pointPosition(point);
            // The tap lands 2 pixels inside the point's corner.
            GameLogic.root.pointerPressed(at.first + 2, at.second + 2);
        }
    }

    /** Chooses the command with this label on the current lcdui screen (a form or a dialog). */
    static void command(String label) throws Exception
    {
        // Commands live only on lcdui screens, so this waits until the game's own canvas is no
        // longer current.
        waitFor("a form", () -> !(GameLogic.getDisplay().getCurrent() instanceof AppState));
        Displayable screen = GameLogic.getDisplay().getCurrent();
        // getCommands is not public, so reflection reads the commands.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(screen)) {
            if (((Command) c).getLabel().equals(label)) {
                // The command is delivered as the display would deliver it when the user picks it.
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** Moves the list's selection to the item with this text key, as the down key would, and fires. */
    static void choose(String key)
    {
        select(key);
        key(FIRE);
    }

    /** Moves the list's selection to the item with this text key, as the down key would. */
    static void select(String key)
    {
        CustomList list = (CustomList) GameLogic.root.screen;
        // Items are matched by the text of the key in the current language.
        int index = list.indexOfItem(Strings.get(key));
        assertTrue(key + " is in the list", index >= 0);
        for (int presses = 0; list.selectedIndex != index; presses++) {
            // More presses than items means the selection cycles without ever reaching the item.
            assertTrue(key + " can be selected", presses < list.size());
            key(DOWN);
        }
    }

    static void waitFor(String what, BooleanSupplier condition)
    {
        // The wait is limited to 20 s and the condition is polled every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(20);
        }
    }

    static void pause(long ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt is rethrown unchecked so callers need not declare it.
            throw new RuntimeException(e);
        }
    }
}
