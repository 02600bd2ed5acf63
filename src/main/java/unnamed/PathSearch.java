/*
 * Searches the tree of moves for the player whose turn it is, to learn how many of the rolled dice
 * can still be played in a row. searchFrom tries every source point with the die at one index,
 * covering bearing off through findTarget and normal moves through a bit mask, and visit records
 * the depth and recurses to the next die on a copied board. An instance keeps the depth counters,
 * the finished flag and its own die order, so each search needs a fresh instance; isLegal builds
 * one for every candidate move.
 */
package unnamed;

final public class PathSearch implements CommandHandler
{
	public int maxDepth;
	/**
	 * limit is the number of moves wanted, and reaching it stops the search; depth is the move
	 * count on the current path.
	 */
	private int limit, depth;
	private boolean finished;
	/**
	 * Holds a separate copy of the dice, so reordering it leaves BackgammonBoard.dice unchanged;
	 * index 2 is scratch space when the first two are swapped.
	 */
	private byte[] shifts;
	/**
	 * Head flag left by a search that finished.
	 */
	private boolean headUsed;

	/**
	 * Creates a search for the given number of moves
	 * 
	 * 0 - the search is finished at once
	 * 
	 * @param limit
	 */
	public PathSearch(int limit)
	{
		this.limit = limit;
		depth = 0; /* contains number of stacks to move */
		maxDepth = 0;
		finished = false;
		shifts = new byte[BackgammonBoard.dice.length];
		System.arraycopy(BackgammonBoard.dice, 0, shifts, 0, shifts.length);
	}

	/**
	 * Checks if moving the stack to dest still lets the remaining dice be played
	 * 
	 * @param dv die value
	 * @param stack
	 * @param dest
	 * @return
	 */
	final public static boolean isLegal(final int dv, final int stack, final int dest)
	{
		// Tries moving one checker from stack to dest on a trial copy and reports whether the rest
		// of the turn can still be played in full.
		final byte color = GameLogic.turn;

		if(GameLogic.canDouble == true)
		{
			// With canDouble set and equal dice, a double six is accepted outright, and a double
			// three or four only when the count on the player's point 23 exceeds 12; other doubles
			// go on to the search.
			if(BackgammonBoard.dice[0] == BackgammonBoard.dice[1])
			{
				switch(BackgammonBoard.dice[0])
				{
					case 6:
						return true;

					case 3:
					case 4:
						if(BackgammonBoard.getPointCountIfColor(BackgammonBoard.pointIndex[color][23], color) > 12)
						{
							return true;
						}
						else
						{
							return false;
						}
				}
			}
		}

		byte[] trialBoard = new byte[BackgammonBoard.board.length];
		System.arraycopy(BackgammonBoard.board, 0, trialBoard, 0, BackgammonBoard.board.length);
		BackgammonBoard.setPoint(trialBoard, stack, BackgammonBoard.countAt(trialBoard, stack) + 1, color);

		BackgammonBoard.moveStack(trialBoard, stack, dest, color);

		// Fifteen checkers on slot 24 + color means the move ends the game, so no further dice
		// need checking.
		if(BackgammonBoard.getStackCountIfColor(trialBoard, 24 + color, color) == 15)
		{
			return true; /* legal move to win */
		}

		if(BackgammonBoard.moveIndex == BackgammonBoard.diceMode - 1 && isBlocked(trialBoard, color, (byte)(1 - color)))
		{
			return false;
		}

		// The limit is the number of moves left after this one: with moveCount 4 and moveIndex 1,
		// two more moves must fit.
		PathSearch work = new PathSearch(BackgammonBoard.moveCount - BackgammonBoard.moveIndex - 1);

		// put the chosen die first
		if(work.shifts[0] != dv)
		{
			// Swaps the first two dice through slot 2 so that dv sits at index 0; with dice 5, 2
			// and dv 2 the order becomes 2, 5.
			work.shifts[2] = work.shifts[0];
			work.shifts[0] = work.shifts[1];
			work.shifts[1] = work.shifts[2];
		}

		/* path generation test */
		work.searchFrom(trialBoard, BackgammonBoard.moveIndex + 1, false, BackgammonBoard.headUsed);

		// A limit of 0 makes searchFrom stop with maxDepth 0, so the last move of a turn passes
		// here.
		if(work.maxDepth == BackgammonBoard.moveCount - BackgammonBoard.moveIndex - 1)
		{
			return true; /* yes, path exists */
		}
		else
		{
			return false;
		}
	}

	/**
	 * Tries every move with the die at index start. continued is false for the first die of a
	 * path, and headUsed tells whether a checker has already left relative point 23 on this path.
	 */
	final public void searchFrom(final byte[] board, final int start, boolean continued, boolean headUsed)
	{
		boolean moveFound = false;

		// A zero limit leaves nothing to play, so the search ends at once with depth 0.
		if(this.limit == 0)
		{
			finished = true;
			maxDepth = 0;
			return;
		}

		final byte color = GameLogic.turn;
		final byte opponent = (byte)(color == 0 ? 1 : 0);
		final byte[] trialBoard = new byte[board.length];

		// moves keeps bit p only for an own point p at least the die's value from 0 whose point p
		// minus the die holds no opponent checker; with die 3, own checkers on 5 and 8 and an
		// opponent on 2, only bit 8 survives.
		int moves = 0;
		int mine = 0x00000000, theirs = 0x00000000;
		// One bit per relative point 0 to 23, seen from the mover's side: mine marks own checkers,
		// theirs the opponent's.
		for(byte k = 0; k <= 23; k++)
		{
			if(BackgammonBoard.getStackCountIfColor(board, k, color) > 0)
			{
				mine |= BackgammonBoard.bitMasks[BackgammonBoard.pointIndex[color][k]];
			}

			if(BackgammonBoard.getStackCountIfColor(board, k, opponent) > 0)
			{
				theirs |= BackgammonBoard.bitMasks[BackgammonBoard.pointIndex[color][k]];
			}
		}

		// bit mask of own points that can be moved from with this die
		moves = (((mine >>> shifts[start]) << shifts[start]) & (~(((mine >>> shifts[start]) & (theirs | 0xff000000)) << shifts[start])));

		// find move
		for(byte src = 0; src <= 23; src++)
		{
			final IntPair move;

			if((move = findTarget(board, src, color, shifts[start])) != null)
			{
				// The trial board is copied again from board before each move, so sibling moves
				// never see each other's changes.
				System.arraycopy(board, 0, trialBoard, 0, board.length);
				BackgammonBoard.moveStack(trialBoard, move.first, move.second, color);
				moveFound = visit(trialBoard, start, continued, moveFound, headUsed);
			} // if it's a normal move instead
			else if((moves & BackgammonBoard.bitMasks[(BackgammonBoard.pointIndex[color][src])]) >>> BackgammonBoard.pointIndex[color][src] == 1)
			{
				// Relative point 23 is the head: only one checker may leave it per path, and once
				// set, the flag also stays set for later sources in this loop.
				if((BackgammonBoard.pointIndex[color][src]) == 23)
				{
					if(headUsed)
					{
						continue;
					}
					else
					{
						headUsed = true;
					}
				}

				// move a stack...
				System.arraycopy(board, 0, trialBoard, 0, board.length);
				BackgammonBoard.moveStack(trialBoard, src, BackgammonBoard.pointIndex[color][(BackgammonBoard.pointIndex[color][src]) - shifts[start]], color);

				// on the last die, skip moves that leave the opponent blocked
				if(start == BackgammonBoard.diceMode - 1 && isBlocked(trialBoard, color, opponent))
				{
					continue;
				}

				IntPair.of(src, BackgammonBoard.pointIndex[color][(BackgammonBoard.pointIndex[color][src]) - shifts[start]]);

				moveFound = visit(trialBoard, start, continued, moveFound, headUsed);
			}

			// A path that reaches the limit stops the whole search and stores its head flag in the
			// field.
			if(finished)
			{
				this.headUsed = headUsed;
				return;
			}
		}
	}

	/**
	 * Records the depth of a move just made and returns whether this level has already counted a
	 * move. A top-level move sets depth to 1, the first move at a deeper level adds one, and later
	 * siblings reset it to start + 1; at die index 1, each sibling after the first gives depth 2.
	 */
	private final boolean visit(final byte[] board, final int start, boolean continued, boolean moveFound, boolean headUsed)
	{
		// search the paths...
		if(continued)
		{
			if(!moveFound)
			{
				depth++;
				moveFound = true;
			}
			else
			{
				depth = start + 1;
			}
		}
		else
		{
			depth = 1;
		}

		if(maxDepth < depth)
		{
			maxDepth = depth;
		}

		// finished is checked by every searchFrom loop after each move, so setting it unwinds the
		// recursion; otherwise the next die is searched while dice remain.
		if(depth == limit)
		{
			finished = true;
		}
		else if(start < BackgammonBoard.diceMode - 1)
		{
			searchFrom(board, start + 1, true, headUsed);
		}

		return moveFound;
	}

	/**
	 * Returns the bear-off move for a checker at stackID with die shift, or null. All of the
	 * player's checkers must be home, the checker must be on relative points 0 to 5, and the die
	 * must cover its distance; a larger die works only when no own checker sits higher. Example:
	 * die 6 and a checker on point 2 need points 3, 4 and 5 empty.
	 */
	final public static IntPair findTarget(byte[] board, int stackID, byte color, byte shift)
	{
		if(BackgammonBoard.getStackCountIfColor(board, stackID, color) == 0)
		{
			return null;
		}
		else
		{
			final int point = BackgammonBoard.pointIndex[color][stackID];

			if(BackgammonBoard.allHome(color, board) == false)
			{
				return null;
			}
			else
			{
				// Borne-off checkers go to slot 24 for color 0 and to 25 otherwise.
				final int dest = (color == 0 ? 24 : 25);

				if(point > 5)
				{
					return null;
				}
				else if(point > (shift - 1))
				{
					return null;
				}

				if(point == (shift - 1))
				{
					/* shift == point + 1 */
					if(BackgammonBoard.getStackCountIfColor(board, BackgammonBoard.pointIndex[color][point], color) > 0)
					{
						return IntPair.of(BackgammonBoard.pointIndex[color][point], dest);
					}
					else
					{
						return null;
					}
				}

				// check for blocks:
				for(int i = 5; i > point; i--)
				{
					if(BackgammonBoard.getStackCountIfColor(board, BackgammonBoard.pointIndex[color][i], color) > 0)
					{
						return null;
					}
				}

				return IntPair.of(BackgammonBoard.pointIndex[color][point], dest);
			}
		}
	}

	/**
	 * Reports whether color holds six points in a row with every opponent checker still behind
	 * them. The scan runs down from relative point 23, counting occupied points in a row, and
	 * start marks the top of the run.
	 */
	final public static boolean isBlocked(final byte[] board, final byte color, final byte opponent)
	{
		int count = 0;
		int start = 0;
		boolean unblocked = false;

		for(int p = 23; p >= 0; p--)
		{
			if(BackgammonBoard.getStackCountIfColor(board, BackgammonBoard.pointIndex[color][p], color) > 0)
			{
				count++;

				if(count == 1)
				{
					start = p;
				}
			}
			else
			{
				count = 0;
			}

			if(count == 6)
			{
				// An opponent index of 0 opposite the run's lowest point leaves no point beyond
				// the run, so it blocks.
				if(BackgammonBoard.pointIndex[opponent][BackgammonBoard.pointIndex[color][p]] == 0)
				{
					return true;
				}

				// An opponent checker on a lower opponent index has passed the run, so p is set to
				// start - 1 before the loop's decrement and the count starts again.
				for(int q = BackgammonBoard.pointIndex[opponent][BackgammonBoard.pointIndex[color][p]] - 1; q >= 0; q--)
				{
					if(BackgammonBoard.getStackCountIfColor(board, BackgammonBoard.pointIndex[opponent][q], opponent) > 0)
					{
						p = start - 1;
						count = 0;
						unblocked = true;
					}
				}

				if(unblocked == false)
				{
					return true;
				}
				else
				{
					unblocked = false;
				}
			}
		}

		return false;
	}

	/**
	 * Searches with both dice orders
	 */
	final public void search(final byte[] board)
	{
		// Tries the rolled dice order first and, unless a full path was found, the swapped order;
		// shifts stays swapped afterwards.
		searchFrom(board, 0, false, false);

		if(finished == true)
		{
			return;
		}

		/* change dice search order */
		shifts[2] = shifts[0];
		shifts[0] = shifts[1];
		shifts[1] = shifts[2];

		searchFrom(board, 0, false, headUsed);
	}

	/**
	 * Searches the current board from the second move with both dice orders
	 */
	final public int unplayedDie()
	{
		// Searches the live board from die index 1. It returns 1 when the first order misses the
		// limit; otherwise it clears finished, swaps the dice, searches again and returns 0.
		searchFrom(BackgammonBoard.board, 1, false, false);

		if(finished == false)
		{
			return 1;
		}

		/* change dice search order */
		shifts[2] = shifts[0];
		shifts[0] = shifts[1];
		shifts[1] = shifts[2];

		finished = false;

		searchFrom(BackgammonBoard.board, 1, false, headUsed);

		if(finished == true)
		{
			return 0;
		}
		else
		{
			return 0;
		}
	}
}
