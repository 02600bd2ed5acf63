/*
 * Plays a full game against the computer with keys and taps. Alerts are accepted, the double
 * button is pressed once when a roll is due, and our turns are played by move until the game ends
 * and the menu shows. The win must then be counted in scores[0].
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SingleGameTest
{
    /** Our turn: picks up the first checker that can move and puts it on its first target. */
    private static void move()
    {
        // The loop stops as soon as the state leaves 1, once the turn's last drop is made. After a
        // tap, state 2 means the checker was picked up.
        for (int point = 0; point < 24 && GameLogic.getState() == 1; point++) {
            if (BackgammonBoard.getPointCountIfColor(point, GameLogic.turn) > 0) {
                Phone.tap(point);
                if (GameLogic.getState() == 2) {
                    // With no target offered, the same point is tapped again.
                    Phone.tap(BackgammonBoard.targets.length > 1 ? BackgammonBoard.targets[1] : point);
                }
            }
        }
    }

    @Test
    public void aGameAgainstTheComputerIsPlayedToTheEnd() throws Exception
    {
        GameLogic game = Phone.newGame("single_game");
        boolean doubled = false;
        // The whole game must end within ten minutes.
        long end = System.currentTimeMillis() + 600000;
        while (GameLogic.running || !GameLogic.root.isShowing(game.menuScreen)) {
            assertTrue("the game ends", System.currentTimeMillis() < end);
            Object screen = GameLogic.getDisplay().getCurrent();
            if (screen instanceof ConfirmAlert) {
                // Read before answering: cubeValue -1 marks our double as offered. After yes, the
                // computer must take it, leaving cubeValue 0 and cubeOwner 1.
                boolean offered = GameLogic.cubeValue == -1;
                // In state 0 the alert only reports the result and carries OK; otherwise it is
                // answered yes.
                Phone.command(GameLogic.getState() == 0 ? "OK" : Strings.get("yes"));
                if (offered) {
                    Phone.waitFor("the computer takes the cube", () -> GameLogic.cubeValue == 0);
                    assertEquals(1, GameLogic.cubeOwner);
                }
            } else if (GameLogic.getSubState() != 0 && GameLogic.getState() == 10) {
                if (!doubled) {
                    doubled = true;
                    Phone.pause(300); // the board ignores keys that come within 300 ms of the last
                    Phone.key(Phone.LEFT); // from the roll button to the double button
                    Phone.waitFor("the double button", () -> PathPlanner.selectedIndex == 27);
                }
                // Fires the selected button: the double the first time, the roll after that.
                Phone.pause(300);
                Phone.key(Phone.FIRE);
            } else if (GameLogic.getSubState() != 0 && GameLogic.getState() == 1) {
                move();
            }
            Phone.pause(50);
        }
        assertEquals(1, Statistics.scores[0]);
    }
}
