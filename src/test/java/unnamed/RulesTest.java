/*
 * Checks movement rules on the real board, with the phone started once for the class. Each test
 * builds a position, sets fixed dice, and then picks up and drops checkers through the same board
 * calls the keys make. position resets the board and places the checkers, and roll sets the dice
 * and starts the turn. targets and move work on the list of targets the board offers for the
 * selected point. The last test plays a whole game with the solver's chosen moves, and every move
 * is checked as allowed before it is dropped.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the game rests on, through the board as the game screen drives it. */
public class RulesTest
{
    @BeforeClass
    public static void phone()
    {
        // The phone's game is wrapped in a MoveSender and set as the mode, so the board calls
        // below run with this mode and game type.
        GameLogic.mode = new MoveSender(Phone.start());
        GameLogic.gameType = 2; // two players on the phone: no computer
        Statistics.load(null);
    }

    /**
     * The trailing values are read in threes as point, count and side, so a length that is not a
     * multiple of three throws ArrayIndexOutOfBoundsException. For example, 23, 15, 0, 11, 15, 1
     * puts fifteen side-0 checkers on 23 and fifteen side-1 checkers on 11, the start most tests
     * use.
     */
    private static void position(int turn, int d1, int d2, int... pointCountSide)
    {
        BackgammonBoard.init();
        GameLogic.turn = (byte) turn;
        for (int i = 0; i < pointCountSide.length; i += 3) {
            BackgammonBoard.setPoint(BackgammonBoard.board, pointCountSide[i], pointCountSide[i + 1], (byte) pointCountSide[i + 2]);
        }
        // The roll comes last, so the turn starts on the finished position.
        roll(d1, d2);
    }

    private static void roll(int d1, int d2)
    {
        BackgammonBoard.dice[0] = (byte) d1;
        BackgammonBoard.dice[1] = (byte) d2;
        BackgammonBoard.setDieValue(-1, (byte) 0);
        BackgammonBoard.startTurn();
        // Puts the game in state 1, the state the phone tests wait for before they tap checkers.
        GameLogic.setState(1);
    }

    /**
     * Selects and picks up the checker at from, then scans targets from index 1, since the taps
     * elsewhere take targets[1] as the first target. The checker stays picked up after the call,
     * and move relies on that before it drops.
     */
    private static boolean targets(int from, int to)
    {
        PathPlanner.selectIndex(from);
        BackgammonBoard.pickChecker();
        for (int i = 1; i < BackgammonBoard.targets.length; i++) {
            if (BackgammonBoard.targets[i] == to) {
                return true;
            }
        }
        return false;
    }

    /** Picks up the checker at from and puts it on to, as the keys do. */
    private static void move(int from, int to)
    {
        assertTrue(from + " to " + to + " is allowed", targets(from, to));
        // targets has already picked the checker up, so the destination is selected and its dice
        // marked before the drop.
        PathPlanner.selectIndex(to);
        BackgammonBoard.markDice(to);
        BackgammonBoard.dropChecker();
    }

    @Test
    public void onlyOneCheckerLeavesTheHeadExceptOnTheFirstSixSixFourFourOrThreeThree()
    {
        // Fifteen on each head with 5-2: after 23 to 18, the 2 may not take a second checker from
        // the head.
        position(0, 5, 2, 23, 15, 0, 11, 15, 1);
        move(23, 18);
        assertFalse(targets(23, 21));

        position(0, 5, 1, 23, 14, 0, 20, 1, 0, 11, 12, 1, 18, 1, 1, 15, 1, 1, 14, 1, 1);
        assertEquals("no 5 first: 1 from the head, then 5", 2, BackgammonBoard.moveCount);
        move(23, 22);
        move(22, 17);

        position(0, 6, 6, 23, 15, 0, 11, 15, 1);
        assertEquals(2, BackgammonBoard.moveCount); // 23-17-11 is the other side's head
        move(23, 17);
        move(23, 17);
    }

    @Test
    public void anUndoneMoveGivesBackTheCheckerAndItsDie()
    {
        position(0, 5, 2, 23, 15, 0, 11, 15, 1);
        // The board is copied before the move so the undo can be compared byte for byte; diceUsed
        // back at zeros shows the die is free again.
        byte[] start = BackgammonBoard.board.clone();
        move(23, 18);
        BackgammonBoard.undoMove();
        assertArrayEquals(start, BackgammonBoard.board);
        assertArrayEquals(new byte[] {0, 0}, BackgammonBoard.diceUsed);
        assertTrue("the head may be played again", targets(23, 21));
    }

    @Test
    public void aBlockOfSixMayNotShutInAllTheOtherSidesCheckers()
    {
        // Ten on 23 and one each on 22 to 19 leave 18 as the sixth point of a run. The 1 is played
        // from 5 to 4 first, so only the 5 is left for 23 to 18.
        position(0, 5, 1, 23, 10, 0, 22, 1, 0, 21, 1, 0, 20, 1, 0, 19, 1, 0, 5, 1, 0, 11, 15, 1);
        move(5, 4);
        assertFalse("18 would close six points before all of black's checkers", targets(23, 18));

        // The same position, except one black checker sits on 14 instead of 11.
        position(0, 5, 1, 23, 10, 0, 22, 1, 0, 21, 1, 0, 20, 1, 0, 19, 1, 0, 5, 1, 0, 11, 14, 1, 14, 1, 1);
        move(5, 4);
        assertTrue("a black checker is past the block", targets(23, 18));
    }

    @Test
    public void checkersBearOffOnlyWhenAllAreHomeAndFromTheHighestPointWithALargerDie()
    {
        // Thirteen off on 24 plus the checkers on 3 and 1 make all fifteen home.
        position(0, 6, 2, 24, 13, 0, 3, 1, 0, 1, 1, 0, 11, 15, 1);
        assertTrue("6 bears off from 3: no checker above it", targets(3, 24));

        position(0, 6, 4, 24, 13, 0, 3, 1, 0, 9, 1, 0, 11, 15, 1);
        assertFalse("a checker is still outside the home", targets(3, 24));

        // Fourteen are off and the last is on 0, so moving it to 24 ends the game while black has
        // borne off none.
        position(0, 2, 1, 24, 14, 0, 0, 1, 0, 11, 15, 1);
        move(0, 24);
        assertEquals("a gammon: black bore off none", 2, BackgammonBoard.winMultiplier((byte) 0));
        // One black checker on tray 25 brings the multiplier down to a single game.
        BackgammonBoard.setPoint(BackgammonBoard.board, 25, 1, (byte) 1);
        assertEquals(1, BackgammonBoard.winMultiplier((byte) 0));
    }

    @Test
    public void theComputerPlaysOnlyMovesTheRulesAllow()
    {
        // A fixed seed gives the same dice every run, so a failure repeats.
        Random random = new Random(7);
        position(0, 5, 3, 23, 15, 0, 11, 15, 1);
        // Play goes on until either tray holds all fifteen; the limit of 400 turns ends a game
        // that never finishes.
        for (int turns = 0; BackgammonBoard.countAt(24) < 15 && BackgammonBoard.countAt(25) < 15; turns++) {
            assertTrue("the game ends", turns < 400);
            byte turn = GameLogic.turn;
            BoardSolver.initBoards(BackgammonBoard.board, BackgammonBoard.dice);
            // The solver, given the same board and dice, must report the same number as the
            // board's moveCount.
            assertEquals(BackgammonBoard.moveCount, BoardSolver.solve());
            if (BackgammonBoard.moveCount > 0) {
                // The best candidate's key picks its move list. The entries from index 1 are
                // IntPairs of from and to, and each goes through move, which fails the test if the
                // board does not offer that target.
                Vector moves = (Vector) BoardSolver.getCandidates().get(BoardSolver.getKeys().elementAt(BoardSolver.bestCandidate()));
                for (int i = 1; i < moves.size(); i++) {
                    move(((IntPair) moves.elementAt(i)).first, ((IntPair) moves.elementAt(i)).second);
                }
            } else {
                // With no move to play, the turn is passed by hand.
                GameLogic.switchTurn();
            }
            // New dice are rolled only once the turn has changed, either by the last drop or by
            // switchTurn.
            if (GameLogic.turn != turn) {
                roll(random.nextInt(6) + 1, random.nextInt(6) + 1);
            }
        }
    }
}
