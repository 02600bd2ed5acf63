package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HotSeatTest
{
    @Test
    public void aWinIsCountedForThePlayerWhoWon() throws Exception
    {
        Phone.newGame("hot_seat");
        Phone.waitFor("the dice", () -> GameLogic.getState() == 8);
        // before the first turn starts: the starter has one checker left, the other none borne off
        int winner = BackgammonBoard.dice[0] > BackgammonBoard.dice[1] ? 0 : 1;
        byte[] b = BackgammonBoard.board;
        java.util.Arrays.fill(b, (byte) 0);
        // The winner has 14 checkers borne off and its last one on its first point. The loser
        // keeps all 15 on its farthest point.
        BackgammonBoard.setPoint(b, 24 + winner, 14, (byte) winner);
        BackgammonBoard.setPoint(b, BackgammonBoard.pointIndex[winner][0], 1, (byte) winner);
        BackgammonBoard.setPoint(b, BackgammonBoard.pointIndex[1 - winner][23], 15, (byte) (1 - winner));
        Phone.waitFor("the first turn", () -> GameLogic.getState() == 1 && GameLogic.getSubState() != 0);

        // The first tap picks up the last checker and the tap on the tray bears it off, which ends
        // the game.
        Phone.tap(BackgammonBoard.pointIndex[winner][0]);
        Phone.tap(24 + winner);
        Phone.waitFor("the result", () -> GameLogic.getDisplay().getCurrent() instanceof ConfirmAlert);
        int won = winner == 0 ? 1 : 9; // white's wins, black's wins
        assertEquals(1, Statistics.scores[won]);
        assertEquals(1, Statistics.scores[won + 1]); // a gammon: the loser bore off none
        assertEquals(0, Statistics.scores[winner == 0 ? 9 : 1]);
        Phone.command(Strings.get("new")); // a new game with the same players
        Phone.waitFor("the new game", () -> GameLogic.running && GameLogic.getState() == 7);
        // The new game puts the 15 checkers back on point 23.
        assertEquals(15, BackgammonBoard.countAt(23));
    }
}
