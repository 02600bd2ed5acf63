/*
 * Saves a game against the computer to the first slot, plays a move after the save and finishes
 * the game. It then loads the autosave and the slot in turn, checking that each brings back the
 * board, dice, state and turn it held. finish goes through the in-game menu and waits for the
 * board to be released before the next load.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SavedGameTest
{
    private static void finish(GameLogic game) throws Exception
    {
        Phone.gameMenu();
        Phone.choose("finish");
        Phone.command(Strings.get("yes"));
        // the game's loop ends within a tick and releases the board: a load before that loses its board
        Phone.waitFor("the menu", () -> BackgammonBoard.board == null && GameLogic.root.isShowing(game.menuScreen));
    }

    @Test
    public void aSavedGameLoadsAsItWasAndFinishingAutosaves() throws Exception
    {
        GameLogic game = Phone.newGame("single_game");
        Phone.waitFor("our turn", () -> GameLogic.turn == 0 && GameLogic.getSubState() != 0
                && (GameLogic.getState() == 1 || GameLogic.getState() == 10));
        // State 10 on our turn means the dice are still to be rolled; FIRE rolls them, so the
        // saved state has dice.
        if (GameLogic.getState() == 10) {
            Phone.key(Phone.FIRE);
            Phone.waitFor("our dice", () -> GameLogic.getState() == 1 && GameLogic.getSubState() != 0);
        }
        Phone.gameMenu();
        Phone.choose("save_game");
        Phone.key(Phone.FIRE); // the first slot
        Phone.waitFor("the board", () -> GameLogic.root.isShowing(GameLogic.gameScreen));
        // Cloned, because the game keeps changing these same arrays after the save.
        byte[] board = BackgammonBoard.board.clone(), dice = BackgammonBoard.dice.clone();
        int state = GameLogic.getState(), moveIndex = BackgammonBoard.moveIndex, turn = GameLogic.turn;

        Phone.tap(23); // after the save, a checker from the head to its first target
        Phone.tap(BackgammonBoard.targets[1]);
        byte[] finishedBoard = BackgammonBoard.board.clone(), finishedDice = BackgammonBoard.dice.clone();
        int finishedState = GameLogic.getState();
        finish(game);

        Phone.choose("load_game");
        CustomList slots = (CustomList) GameLogic.root.screen;
        // The first slot now holds a save, so its label must be in the numeric form the pattern
        // matches.
        assertTrue(slots.getItemText(0), slots.getItemText(0).matches("\\d+\\.\\d\\d \\d+:\\d\\d"));
        Phone.choose("autosave");
        // The autosave gives back the finished position, not the one saved in the slot.
        Phone.waitFor("the finished game", () -> GameLogic.running);
        assertArrayEquals(finishedBoard, BackgammonBoard.board);
        assertArrayEquals(finishedDice, BackgammonBoard.dice);
        assertEquals(finishedState, GameLogic.getState());
        assertEquals(turn, GameLogic.turn);
        finish(game);

        Phone.choose("load_game");
        // The first slot gives back the position from before the move, moveIndex included.
        Phone.key(Phone.FIRE); // the first slot
        Phone.waitFor("the loaded game", () -> GameLogic.running);
        assertArrayEquals(board, BackgammonBoard.board);
        assertArrayEquals(dice, BackgammonBoard.dice);
        assertEquals(state, GameLogic.getState());
        assertEquals(moveIndex, BackgammonBoard.moveIndex);
        assertEquals(turn, GameLogic.turn);
    }
}
