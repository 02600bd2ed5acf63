/*
 * Runs two phones over BlueCove's emulated radio: the test JVM starts the emulator server,
 * launches a second JVM whose main creates a game as ANNA, then joins it as BORIS. Whenever the
 * peer's dice or board change, it prints a status line starting with "@". A reader thread keeps
 * the latest such line in peerStatus, and the test plays until its own status matches it and the
 * board has left its start position. With any argument, main instead runs the no-radio check and
 * reports the result through its exit code. stopPeer destroys whichever peer process a test
 * started.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

import org.microemu.MIDletBridge;

import com.intel.bluetooth.emu.EmuServer;

/**
 * Two phones on BlueCove's emulated radio: the other phone runs in its own JVM
 * (main below: GameLogic keeps its state in statics), creates a game and plays
 * it, printing its dice and board; this one joins it and plays too.
 */
public class BluetoothTest
{
    private Process peer;
    /**
     * Volatile because the reader thread writes it and the test thread polls it; it stays empty
     * until the peer prints its first status.
     */
    private volatile String peerStatus = "";

    public static void main(String[] args) throws Exception
    {
        // Any argument selects the no-radio check; exit code 0 or 1 is what
        // withoutTheRadioBluetoothIsSaidUnavailable asserts on.
        if (args.length > 0) {
            try {
                saysBluetoothUnavailableOnBothPaths();
                System.exit(0);
            } catch (Throwable e) {
                e.printStackTrace();
                System.exit(1);
            }
        }
        // The child's stdin is a pipe from the test JVM, so end of stream comes once the parent
        // closes or ends, and the peer exits rather than outliving the test.
        new Thread(() -> {
            try {
                while (System.in.read() >= 0) {
                }
            } catch (Exception e) {
            }
            System.exit(0); // the test is over
        }).start();
        Phone.start();
        enterBluetooth("ANNA");
        Phone.choose("create_game");
        // Printing only on change gives the parent one line per distinct dice-and-board state.
        String shown = "";
        while (true) {
            play();
            if (!status().equals(shown)) {
                System.out.println("@" + (shown = status()));
            }
            Phone.pause(50);
        }
    }

    static void enterBluetooth(String nick) throws Exception
    {
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        Phone.choose("game");
        Phone.choose("bt");
        // The display leaving the root means the nickname form is up.
        Phone.waitFor("the nickname prompt", () -> GameLogic.getDisplay().getCurrent() != GameLogic.root);
        LoginForm.nameField.setString(nick);
        Phone.command("OK");
        // Session becoming the mode with the root shown again marks the Bluetooth menu.
        Phone.waitFor("the Bluetooth menu", () -> GameLogic.mode instanceof Session && GameLogic.getDisplay().getCurrent() == GameLogic.root);
    }

    /** Game > Bluetooth with no radio, first through the nickname, then with it stored: the alert stays, then the menu answers keys. */
    static void saysBluetoothUnavailableOnBothPaths() throws Exception
    {
        Phone.start();
        // Path 0 has no stored nickname, so it passes the prompt; path 1 reuses the name stored
        // there and goes straight to the alert.
        for (int path = 0; path < 2; path++) {
            Phone.choose("game");
            Phone.select("bt");
            // through the phone's display, as a phone's keys come: the alert waits for the key's own work
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.FIRE);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.FIRE);
            if (path == 0) {
                Phone.waitFor("the nickname prompt", () -> GameLogic.getDisplay().getCurrent() != GameLogic.root);
                LoginForm.nameField.setString("VERA");
                Phone.command("OK");
            }
            Phone.waitFor("the alert", () -> GameLogic.getDisplay().getCurrent() instanceof javax.microedition.lcdui.Alert);
            // The pause checks that the alert stays shown instead of being replaced at once.
            Phone.pause(1000);
            assertEquals(Strings.get("bt_err"), ((javax.microedition.lcdui.Alert) GameLogic.getDisplay().getCurrent()).getString());
            Phone.command("OK");
            Phone.waitFor("the main menu", () -> GameLogic.getDisplay().getCurrent() == GameLogic.root);
            CustomList menu = (CustomList) GameLogic.root.screen;
            int selected = menu.selectedIndex;
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.DOWN); // through the phone's display
            // A changed selection proves the menu still takes keys after the alert is dismissed.
            Phone.waitFor("the menu to answer keys", () -> menu.selectedIndex != selected);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.DOWN);
        }
    }

    /** A player's turn: the rolls, and a checker moved to its first target. */
    static void play()
    {
        if (GameLogic.getSubState() == 0) {
            return;
        }
        // In states 7 and 10 a FIRE press moves the game on.
        if (GameLogic.getState() == 7 || GameLogic.getState() == 10) {
            Phone.key(Phone.FIRE);
        }
        // Each point holding checkers of the side to move is tapped while state stays 1; state 2
        // then taps targets[1], or the same point again when there is only one target.
        for (int point = 0; point < 24 && GameLogic.getState() == 1; point++) {
            if (BackgammonBoard.getPointCountIfColor(point, GameLogic.turn) > 0) {
                Phone.tap(point);
                if (GameLogic.getState() == 2) {
                    Phone.tap(BackgammonBoard.targets.length > 1 ? BackgammonBoard.targets[1] : point);
                }
            }
        }
    }

    static String status()
    {
        // Printed by the peer and compared across JVMs, so both sides must build the same text
        // from dice and board.
        return BackgammonBoard.dice[0] + " " + BackgammonBoard.dice[1] + " " + Arrays.toString(BackgammonBoard.board);
    }

    @Test
    public void theJoinerFindsTheCreatorAndTheDiceAndAMoveCrossOver() throws Exception
    {
        // Daemon so the emulator never keeps the test JVM alive; the wait below lasts until its
        // RMI registry on port 8090 lists the service.
        Thread radio = new Thread(() -> {
            try {
                EmuServer.main(new String[0]);
            } catch (Exception e) {
            }
        });
        radio.setDaemon(true);
        radio.start();
        Phone.waitFor("the emulated radio", () -> {
            try {
                return LocateRegistry.getRegistry(8090).lookup("BlueCoveRMIService") != null;
            } catch (Exception e) {
                return false;
            }
        });
        // Same classpath and emulator properties, no arguments: the peer runs main as the creator.
        peer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost", "unnamed.BluetoothTest")
                .redirectErrorStream(true).start();
        new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(peer.getInputStream()))) {
                for (String line; (line = lines.readLine()) != null;) {
                    if (line.startsWith("@")) {
                        peerStatus = line.substring(1);
                    }
                }
            } catch (Exception e) {
            }
        }).start();

        GameLogic game = Phone.start();
        enterBluetooth("BORIS");
        // Joining waits for the peer's first status, so its game is already published.
        Phone.waitFor("the other phone's game", () -> peerStatus.length() > 0);
        Phone.choose("join_game");
        Phone.waitFor("the devices found", () -> GameLogic.root.screen instanceof DeviceListScreen);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the game", () -> GameLogic.running && GameLogic.root.isShowing(GameLogic.gameScreen));
        // The creator's name arrives in the kind 0 packet and Session stores it in description.
        assertEquals("ANNA", GameState.description);

        String start = Arrays.toString(BackgammonBoard.board);
        long end = System.currentTimeMillis() + 60000;
        // Ends only once both phones show the same dice and board and the board differs from
        // start, which requires a move to have crossed over; 60 seconds are allowed.
        while (!peerStatus.equals(status()) || status().endsWith(start)) {
            assertTrue("a move made on one phone is seen on the other", System.currentTimeMillis() < end);
            play();
            Phone.pause(50);
        }
        news();
    }

    /** The news (left soft key): the write box comes first; its Back shows the news form. */
    static void news() throws Exception
    {
        Phone.waitFor("the write box", () -> {
            if (!(GameLogic.getDisplay().getCurrent() instanceof TextBox) && MessagePopup.getState() == 4) {
                Phone.pause(300); // the board ignores keys that come within 300 ms of the last
                Phone.key(Phone.LEFT_SOFT); // a popup that comes first takes the key: again
                Phone.pause(300);
            }
            return GameLogic.getDisplay().getCurrent() instanceof TextBox;
        });
        Phone.command(Strings.get("back"));
        Phone.waitFor("the news form", () -> GameLogic.getDisplay().getCurrent() == MessageScreens.newsForm);
    }

    @Test
    public void withoutTheRadioBluetoothIsSaidUnavailable() throws Exception
    {
        int nothing; // a port with no radio on it, whether or not the other test's has started
        // Port 0 asks the OS for a free port, closed again at once, so the peer's registry lookup
        // finds nothing listening.
        try (ServerSocket free = new ServerSocket(0)) {
            nothing = free.getLocalPort();
        }
        peer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
                "-Dbluecove.emu.rmiRegistryPort=" + nothing, "unnamed.BluetoothTest", "no radio").inheritIO().start();
        assertEquals("the phone without the radio (its output above)", 0, peer.waitFor());
    }

    @After
    public void stopPeer()
    {
        // Each test method runs on a fresh instance, so peer is set only if that test started a
        // process.
        if (peer != null) {
            peer.destroy();
        }
    }
}
