/*
 * Keeps the board state for a long-nardy style backgammon game and draws it on a 176x208 MIDP
 * canvas. The 26-byte board holds points 0-23, and index 24+side holds the checkers that side has
 * borne off. pointIndex converts between absolute points and each side's own numbering, where
 * index 23 is the starting "head" point. Turn flow runs through startTurn, then pickChecker and
 * dropChecker for each checker moved, with moves recorded in GameLogic.moveData, and undoMove
 * steps back through that record. Changes only set redraw flags or queue point indices, and
 * paintChanges later repaints just those regions, erasing each one with the background image
 * first.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BackgammonBoard implements GameConstants {
	/**
	 * Each entry packs the checker count in the low four bits and the owning side in bit 7, so 15
	 * checkers of side 1 are stored as 0x8F.
	 */
	public static byte board[];
	public static byte dice[];
	/**
	 * Per-die display and use state for dice 0 and 1: 0 means free, 1 means used, 2 means chosen
	 * for the move in progress, and 3 selects a different drawing path in paintDice.
	 */
	public static byte diceUsed[];
	/**
	 * States of the three bar buttons, addressed as positions 26, 27 and 28 through getCounter and
	 * setCounter.
	 */
	private static byte counterBar[];
	/**
	 * Built by findTargets: element 0 is the point the checker was lifted from, and the remaining
	 * elements are the points it may legally land on.
	 */
	public static byte targets[];

	/**
	 * True once this turn's moves have already taken all the checkers the rules allow off the head
	 * point; findTargets then offers no destination from the head.
	 */
	public static boolean headUsed;

	public static String player1name = "", player2name = "";
	private static String line1 = "", line2 = "";

	private static int player2Y, player1Y;
	/**
	 * Row 0 is the identity mapping, and row 1 shifts by 12 mod 24, so each row is its own
	 * inverse. Because of this, the same lookup converts both absolute to relative and relative to
	 * absolute, for example side 1's relative 23 is absolute 11.
	 */
	public static int pointIndex[][] = new int[2][24];
	public static boolean flipped = false;
	private static boolean redrawStatus;
	private static boolean redrawDice;
	private static boolean redrawTargets;
	private static boolean redrawCounters;
	private static boolean redrawNames;
	private static boolean redrawBearOff;
	private static boolean redrawCube;
	
	private static int dieX[];
	
	public static Vector redrawPoints = null;
	public static FrameSprite checkers = null;
	public static FrameSprite diceSprite = null;
	public static FrameSprite barbg = null;
	private static TextRenderer font = null;
	public static int[] bitMasks;

	/**
	 * The number of extra checker heights, beyond the base checker, that fit in 57 pixels;
	 * paintPoint uses it for the clip height of a stack.
	 */
	private static int maxDrawnAfterOffset;

	private BackgammonBoard() {}

	/**
	 * Must run before any other method, because it allocates the arrays and loads the sprites that
	 * the drawing code dereferences without null checks.
	 */
	public static void init()
	{
		board = new byte[26];
		dice = new byte[4];
		dice[0] = dice[1] = 6;
		dieX = new int[2];
		diceUsed = new byte[2];
		counterBar = new byte[3];
        for (int i=0; i<counterBar.length; i++)
        	counterBar[i] = 1;
        redrawPoints = new Vector();
        bitMasks = new int[24];
        for (int i=0; i<=23; i++)
        	bitMasks[i] = 1<<i;
        
        headUsed = false;
		flipped = false;
        
        try {
			CanvasScreen.setBackground(Assets.loadImage("back"));
		} catch (IOException e) {
			Alert.log("Can't load back image! :(");
			e.printStackTrace();
		}
        checkers = Assets.getSprite(0);
        diceSprite = Assets.getSprite(1);
        barbg = Assets.getSprite(4);
        // Integer division: with 12-pixel checker frames this gives 4.
        maxDrawnAfterOffset = 57/checkers.frameHeight;
        
        if (font==null)
        	font = Assets.getFont(2);
		for (int i=0; i<=23; i++) pointIndex[0][i] = i;
        // For side 1, relative indices 0-11 map to absolute 12-23, and the loop below maps 12-23
        // back to 0-11.
        for (int i=0; i<12; i++) pointIndex[1][i] = i+12;
        for (int i=12; i<=23; i++) pointIndex[1][i] = i-12;
	}

	public static void placeStartingPieces()
	{
		// Each side starts with all 15 checkers on its head point: absolute 23 for side 0 and
		// absolute 11 for side 1, which are both relative index 23.
		setPoint(23, 15, (byte)0);
		setPoint(11, 15, (byte)1);
	}

	public static final byte getCounter(int pos) {
		// Bar buttons are numbered 26-28, so they are shifted down into the three-element array.
		return counterBar[pos-26];
	}

	public static final void setCounter(int pos, byte state)
	{
		counterBar[pos-26] = state;
		requestCounters();
	}

	/**
	 * Moves one checker from orig to destination on b. The destination is written before the
	 * source is decremented, and a source that drops to zero loses its owner bit.
	 */
	public static final void moveStack(byte b[], int orig, int destination, byte player)
	{
		int nchkOrig = countAt(b, orig);
		int nchkDest = countAt(b, destination);
		setPoint(b, destination, nchkDest+1, player);
		setPoint(b, orig, nchkOrig-1, player);
	}

	// a point holds the number of checkers in the low nibble and the owning side in bit 7
	private static void setPoint(int position, int nchk, byte side)
	{
		// The cast keeps only the low byte, and a count of zero leaves the owner bit clear, so an
		// empty point reads as side 0.
		board[position] = (byte)nchk;
		if (nchk!=0)
			board[position] |= (side<<7);
		else board[position] |= 0;
	}

	public static final void setPoint(byte b[], int position, int nchk, byte side)
	{
		b[position] = (byte)nchk;
		if (nchk!=0)
			b[position] |= (side<<7);
		else b[position] |= 0;
	}

	public static final int countAt(int position)
	{
		return (byte)(board[position]&(0xF));
	}

	public static final int countAt(byte b[], int position)
	{
		return (byte)(b[position]&(0xF));
	}

	public static final int getPointCountIfColor(int position, int side)
	{
		// Returns 0 for an empty point, and also for a point held by the other side.
		if (sideAt(position)==side) return (byte)(board[position]&(0xF));
		else return 0;
	}

	public static final int getStackCountIfColor(byte b[], int position, int side)
	{
		if (sideAt(b, position)==side) return (byte)(b[position]&(0xF));
		else return 0;
	}

	private static byte sideAt(int position) {
		return (byte)((board[position]&(0x80))>>>7);
	}

	private static byte sideAt(byte b[], int position) {
		return (byte)((b[position]&(0x80))>>>7);
	}
	
	public static final int getHomeCount(byte boardstate[], byte side) {
		// Borne-off counts sit at 24 for side 0 and 25 for side 1.
		return (byte)(boardstate[24+side]&(0xF));
	}

	/**
	 * Home is relative points 0-5 for either side, which is absolute 0-5 for side 0 and absolute
	 * 12-17 for side 1.
	 */
	private static boolean isInHome(int point, byte side)
	{
		int begin, end;

		if (side==0)
		{
			begin =	0;
			end   = 5;
		}
		else
		{
			begin = 12;
			end   = 17;
		}
		if (point>=begin && point<=end)
			return true;
		else
			return false;
	}

	/**
	 * True only when all 15 of the side's checkers on board t are either in its home range or
	 * already borne off.
	 */
	public static final boolean allHome(byte side, byte t[])
	{
		int begin, end;

		if (side==0)
		{
			begin =	0;
			end   = 5;
		}
		else
		{
			begin = 12;
			end   = 17;
		}

		int cnt = 0;
		for (int i=begin; i<=end; i++)
			cnt += getStackCountIfColor(t, i, side);
		cnt += getHomeCount(t, side);

		if (cnt==15) return true;
		else return false;
	}

	/**
	 * Flipping changes the screen mapping of points, the dice placement and the selection
	 * position, so all three are recomputed before the screen is reset.
	 */
	public static void flipBoard()
	{
		flipped = !flipped;
		updateDicePositions();
		PathPlanner.selectIndex(PathPlanner.selectedIndex);
		BoardScreen.resetScreen();
	}

	public static final void startTurn()
	{
    	// Doubling is allowed only while all 15 checkers are still on the head, which means the
    	// side has not yet moved any checker.
    	GameLogic.doubling = true;
    	GameLogic.canDouble = getPointCountIfColor(pointIndex[GameLogic.turn][23], GameLogic.turn)==15;
    	
    	moveIndex = 0;

    	// A double is played four times, so its value is copied into dice[2] and dice[3] so the
    	// search can see four dice.
    	diceMode = 2;
    	if (dice[0]==dice[1])
    	{
    		diceMode = 4;
			dice[2] = dice[3] = dice[0];
    	}

		if (GameLogic.turn==1 && GameLogic.gameType==0)
		{
			BoardSolver.initBoards(board, dice);
			moveCount = BoardSolver.solve();
		}
    	else
		{
			moveCount = computeMoveCount();
		}
    	
    	// moveData layout: bytes 0 and 1 are a header, and move k (counted from 1) uses four
    	// bytes. Byte k*4-2 holds the die index, k*4-1 the head flag, k*4 the source and k*4+1 the
    	// destination. For example, moveCount 2 gives 10 bytes, and the second move uses bytes 6
    	// to 9.
    	GameLogic.moveData = new byte[2+(moveCount<<2)];
    	GameLogic.moveData[0] = 13;
    	GameLogic.moveData[1] = (byte)moveCount;
    	
		int id = 0;
		// When no move is possible, both dice are shown as used.
		if (moveCount==0)
		{
			setDieValue(id++, (byte)1);
			setDieValue(id, (byte)1);
		}
		else
		{
			if (moveCount==1)
			{
				if (dice[0]==dice[1])
				{
					id = 0;
				}
				else
				{
					// When only one die can be played, the dice are swapped into ascending order,
					// using dice[2] as a temporary, before asking which die stays unplayed. That
					// die is then marked used.
					if (dice[0]>dice[1]) { dice[2] = dice[0]; dice[0] = dice[1]; dice[1] = dice[2]; };
					id = (new PathSearch(moveCount)).unplayedDie();
				}
				setDieValue(id, (byte)1);
			}
		}
		
		diceSprite.setFrame(dice[0]-1);
		diceSprite.setFrame(dice[1]-1);
	}
	
	/**
	 * Returns the largest number of dice that can be played this turn, as found by PathSearch's
	 * maxDepth, or -1 if the search throws.
	 */
	private static int computeMoveCount()
	{
    	try
    	{	    	
			PathSearch search = new PathSearch(diceMode);
	    	if (diceMode==4)
	    	{
	    		// On a first-turn double, 6-6 is fixed at two moves and 3-3 or 4-4 at four,
	    		// without searching. Any other double is still searched.
	    		if (getPointCountIfColor(pointIndex[GameLogic.turn][23], GameLogic.turn)==15)
	    		{
	    			switch(dice[0])
	    			{
					case 6: search.maxDepth = 2; return 2;
					case 3: case 4: search.maxDepth = 4; return 4;
					default: search.searchFrom(board, 0, false, false); return search.maxDepth;
	    			}
	    		}
	    		search.searchFrom(board, 0, false, false);
    			return search.maxDepth;
	    	}
    		search.search(board);
	    	return search.maxDepth;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		return -1;
    	}
	}

	/**
	 * Updates the dice highlighting for a checker taken from targets[0] and headed to destination,
	 * marking with state 2 the die that would cover the move. Both ends are converted to the
	 * side's relative numbering before they are compared.
	 */
	public static final void markDice(int destination)
	{
    	if (destination<=23) destination = pointIndex[GameLogic.turn][destination];

		int pipSel = pointIndex[GameLogic.turn][targets[0]];

		int nDice;
		
		if (destination>23 || pipSel>23)
		{
			// bearing off: take the first free die, smallest first, that covers the distance
			nDice = pipSel+1;
			// Only dice 0 and 1 are scanned. The order goes from the smaller value to the larger
			// one, so that the lowest die that is high enough gets used.
			int first = 0, end = dice.length>>1, step = 1;
			if (dice[1]<dice[0])
			{
				end = -1;
				first = (dice.length>>1)-1;
				step = -1;
			}
			for (int i=first; i!=end; i+=step)
			{
				if (dice[i]>=nDice && diceUsed[i]!=1)
				{
					setDieValue(i, (byte)2);
					// The other die goes back to its used or free state, which clears any earlier
					// state-2 highlight.
					setDieValue((i==0?1:0), (byte)(diceUsed[i==0?1:0]==1?1:0));
					break;
				}
			}
		}
		else
		{
			// Dropping the checker back on its source clears every state-2 mark.
			if (pipSel==destination)
				for (int i=0; i<dice.length>>1; i++)
					setDieValue(i, (byte)(diceUsed[i]==1?1:0));
			else
			{
				nDice = Math.abs(pipSel-destination);
				for (int i=0; i<dice.length>>1; i++)
				{
					byte state;
					if (dice[i]==nDice)
					{
						// On a double, both dice match the distance, so die 1 is left alone when
						// die 0 is already marked. This keeps only one die highlighted.
						if ((dice[0]==dice[1]) && (diceUsed[i==0?1:0]==2))
							continue;
						state = (byte)(diceUsed[i]==1?1:2);
					}
					else state = (byte)(diceUsed[i]==1?1:0);
					setDieValue(i, state);
				}
			}
		}
		
		requestDice();
	}

	/**
	 * Reverses the most recent recorded move, moveIndex. Its head flag is cleared before
	 * updateHeadUsed runs, so the undone head move no longer counts against headUsed.
	 */
	public static void undoMove() {

		byte dst = GameLogic.moveData[moveIndex*4+1];
		byte src = GameLogic.moveData[moveIndex*4];
		
		GameLogic.moveData[moveIndex*4-1] = 0;

		updateHeadUsed();
		
		moveStack(board, dst, src, GameLogic.turn);
		
		// Frees the die that the recorded move consumed.
		diceUsed[GameLogic.moveData[moveIndex*4-2]] = 0;
		
		requestPoint(dst);
		
		requestPoint(src);

		PathPlanner.selectIndex(src);
		
		moveIndex--;
		if (dice[0]==dice[1]) showStatus("", Strings.get("move")+" "+moveIndex+"/"+moveCount);
		
		// Bar button 26 is lit only when no move is left to undo.
		setCounter(26, (byte)(moveIndex==0?1:0));
	}

	/**
	 * Lifts one checker off the selected point and computes where it can go. The head flag is
	 * recorded for the upcoming move before findTargets runs, because findTargets reads it through
	 * updateHeadUsed.
	 */
	public static void pickChecker()
	{
		setPoint(PathPlanner.selectedIndex, (byte)(countAt(PathPlanner.selectedIndex)-1), GameLogic.turn);
		GameLogic.moveData[(moveIndex+1)*4-1] = (byte)((pointIndex[GameLogic.turn][PathPlanner.selectedIndex]==23)?1:0);
		targets = findTargets(PathPlanner.selectedIndex);
		requestTargets();
		
		byte state = 0;
		// In state 1 the player chooses a target next (state 2). In any other state, the
		// destination already recorded for this move is used to build the path, and the state
		// moves to 4.
		if (GameLogic.getState()==1)
		{
			GameLogic.setState(2);
			state = 2;
		}
		else
		{
			PathPlanner.selectIndex(PathPlanner.selectedIndex);
			PathPlanner.buildPath(GameLogic.moveData[(moveIndex+1)*4+1]);
			GameLogic.setState(4);
		}
		GameLogic.setSubState(state);
		PathPlanner.selectIndex(PathPlanner.selectedIndex);
		requestPoint(PathPlanner.selectedIndex);
	}

	/**
	 * Puts the lifted checker on the selected point, then either cancels the pick or completes a
	 * move. After a move it continues to the next pick, or ends the turn when moveCount moves have
	 * been made.
	 */
	public static void dropChecker()
	{
		int dest, i;
		
		dest = PathPlanner.selectedIndex;

		int n = countAt(board, dest);
		setPoint(board, dest, n+1, GameLogic.turn);

		if (dest==targets[0])
		{
			// checker put back where it was taken from
			GameLogic.setState(1);
			GameLogic.setSubState(1);
			targets = null;
			// Cancelling a lift from the head also clears that move's head flag, so headUsed
			// reverts.
			if (pointIndex[GameLogic.turn][dest]==23)
				GameLogic.moveData[(moveIndex+1)*4-1] = 0;
			updateHeadUsed();
			PathPlanner.selectIndex(dest);
			requestBearOff();
			requestCube();
			requestPoint(dest);
			return;
		}
		
		setCounter(26, (byte)0);
		
		moveIndex++;
		
		if (dice[0]==dice[1]) showStatus("", Strings.get("move")+" "+moveIndex+"/"+moveCount);
		
		// In state 2 the move is written into moveData, using the die currently marked 2. In state
		// 4 only the dice marks are refreshed.
		if (GameLogic.getState()==2)
		{
			for (i=0; i<diceUsed.length; i++)
				if (diceUsed[i]==2) { GameLogic.moveData[moveIndex*4-2] = (byte)i; break;};

			GameLogic.moveData[moveIndex*4] = targets[0];
			GameLogic.moveData[moveIndex*4+1] = (byte)dest;
		}
		else if (GameLogic.getState()==4) markDice(dest);

		// A side wins as soon as its borne-off count at 24+turn reaches 15, even if dice remain.
		if (countAt(24+GameLogic.turn)==15)
		{
			GameLogic.showWinner(GameLogic.turn, false);
			return;
		}

		if (moveIndex<moveCount)
		{
			consumeDie();
			
			// Outside state 2, the next recorded source is selected and picked up straight away,
			// so recorded moves play back one after another.
			if (GameLogic.getState()!=2)
			{
				PathPlanner.selectIndex(GameLogic.moveData[(moveIndex+1)*4]);
				GameLogic.setState(3);
				pickChecker();
				requestPoint(dest);
				return;
			}
			else
			{
				GameLogic.setState(1);
				GameLogic.setSubState(1);
				// After bearing off there is nothing on the tray worth keeping selected, so the
				// cursor jumps to the side's farthest remaining checker.
				if (dest==24+GameLogic.turn)
				{
					i = farthestChecker(GameLogic.turn);
					PathPlanner.selectIndex(i);
					requestPoint(i);
				}
				else PathPlanner.selectIndex(dest);
				requestPoint(dest);
			}
		}
		else
		{
			// At the end of the turn, every die still marked 2 becomes used before the turn
			// passes.
			for (i=0; i<diceUsed.length; i++)
				if (diceUsed[i]==2)
					diceUsed[i] = 1;
			GameLogic.switchTurn();
		}
		targets = null;
		requestBearOff();
		requestCube();
		requestPoint(dest);
	}
	
	public static final void rollDice()
	{
		GameLogic.setState(10);
		GameLogic.setSubState(1);
		// Bar button 27 is set to 1 when cubeValue is at least 5, or when the other player owns
		// the cube.
		setCounter(27, (byte)(GameLogic.cubeValue >= 5 || GameLogic.cubeOwner!=-1 && GameLogic.cubeOwner!=GameLogic.turn?1:0));
		setCounter(28, (byte)2);
		showStatus(Strings.get("rolldices"), "");
		PathPlanner.selectIndex(28);
		PathPlanner.resume();
	}

	/**
	 * With fewer than three moves, each pending die becomes used after every move. With three or
	 * four moves (a double), die 0 is marked used only once the second move is done.
	 */
	private static final void consumeDie() {
		if (moveCount<3)
		{
			for (int i=0; i<diceUsed.length; i++)
				if (diceUsed[i]==2)
					diceUsed[i] = 1;
		}
		else if (moveIndex==2) diceUsed[0] = 1;
	}

	/**
	 * Returns 2 when the opponent has borne off no checkers yet, and 1 otherwise.
	 */
	public static final int winMultiplier(byte fixedSide)
	{
		int opp = (fixedSide==0?1:0);
		if (countAt(24+opp)==0) return 2;
		else return 1;
	}

	/**
	 * Returns the origin followed by every legal landing point for a checker taken from absolute
	 * point iPip. A die reaches relative index minus the die value, and a result below zero is
	 * left to the bearing-off search.
	 */
	private static byte[] findTargets(int iPip)
	{
		ByteArrayOutputStream sst = new ByteArrayOutputStream();
		sst.write(iPip);

		byte player = GameLogic.turn;
		int oppPlayer = player==0?1:0;
		
		if (pointIndex[player][iPip]==23)
		{
			// A head checker gets no targets once the allowed head moves are spent.
			if (headUsed)
				return sst.toByteArray();
			updateHeadUsed();
		}

		if (dice[0]==dice[1])
		{
	    	int destPos = pointIndex[player][iPip]-dice[0];
			int destPipNum = destPos>=0 ?
					pointIndex[player][destPos] : -1;

			{
				if (destPipNum>=0 && destPipNum<=23)
				{
					if (getPointCountIfColor(destPipNum, oppPlayer)==0
							&& PathSearch.isLegal(dice[0], iPip, destPipNum)) sst.write(destPipNum);
				}
			}

			if (isInHome(iPip, player))
			{
				// pickChecker has already removed the checker, so a copy of the board with it put
				// back is passed to the bearing-off search.
				byte[] t = new byte[board.length];
				System.arraycopy(board, 0, t, 0, board.length);
				setPoint(t, iPip, (t[iPip]&(0xF))+1, player);

				IntPair target = PathSearch.findTarget(t, iPip, player, dice[0]);
				if (target != null)
				{
					if (PathSearch.isLegal(dice[0], target.first, target.second))
						sst.write(target.second);
				}
			}
		}
		else
		{
	    	for (int i=0; i<dice.length>>1; i++)
			{
    			int destPos = pointIndex[player][iPip]-dice[i];

				if (diceUsed[i]!=1)
				{
	    			int destPipNum = destPos>=0 ?
							pointIndex[player][destPos] : -1;

					if (destPipNum>=0 && destPipNum<=23)
					{
						if (getPointCountIfColor(destPipNum, oppPlayer)==0
								&& PathSearch.isLegal(dice[i], iPip, destPipNum)) sst.write(destPipNum);
					}
				}

				if (isInHome(iPip, player) && diceUsed[i]!=1)
				{
					byte[] t = new byte[board.length];
					System.arraycopy(board, 0, t, 0, board.length);
					setPoint(t, iPip, (t[iPip]&(0xF))+1, player);

					IntPair target = PathSearch.findTarget(t, iPip, player, dice[i]);
					if (target != null)
					{
						if (PathSearch.isLegal(dice[i], target.first, target.second))
							sst.write(target.second);
					}
				}
			}
		}
		byte targets[] = sst.toByteArray();
		sst = null;
		return targets;
	}

	/**
	 * Sums the head flags of moves 1 through moveIndex+1. With full set, one head move already
	 * counts. Without it, two are needed.
	 */
	private static boolean movedFromStart(boolean full)
	{
		int sum = 0;

		for (int i=1; i<=moveIndex+1; i++)
			sum += GameLogic.moveData[i*4-1];

		if (full)
		{
			if (sum>0) return true;
			else return false;
		}
		else
		{
			if (sum>1) return true;
			else return false;
		}
	}

	private static void updateHeadUsed()
	{
		// The strict rule of one head move per turn is relaxed only on the first turn (canDouble)
		// with a roll of 3-3, 4-4 or 6-6. In that case the second head move is what sets headUsed.
		headUsed = movedFromStart(!GameLogic.canDouble || (dice[1]!=dice[0] || !(dice[0]==3 || dice[0]==4 || dice[0]==6)));
	}

	public static final void setWhiteLabel()
	{
		switch (GameLogic.gameType)
		{
			case 0:
			case 2:
				player1name = Strings.get("white");
				break;
			case 4:
				player1name = GameState.myName;
				break;
		}
		requestNames();
	}

	public static final void setBlackLabel()
	{
		switch (GameLogic.gameType)
		{
			case 0:
			case 2:
				player2name = Strings.get("black");
				break;
			case 4:
				switch (GameState.opponentState)
				{
					// For an opponent in state 1, the prefix becomes "-" only if a name was
					// already shown. Otherwise it is empty.
					case 1: player2name = player2name.length()==0?"":"-"; break;
					case 2: player2name = "+"; break;
					case 3: player2name = "*"; break;
				}
				player2name += GameState.description;
				break;
		}
		requestNames();
	}

	/**
	 * An index of -1 sets both dice at once.
	 */
	public static final void setDieValue(int index, byte val)
	{
		if (index!=-1)
			diceUsed[index] = val;
		else diceUsed[0] = diceUsed[1] = val;
	}

	public static void release() {
		board = null;
		dice = null;
		diceUsed = null;
		dieX = null;
		redrawPoints = null;
		font = null;
		diceSprite = null;
		checkers = null;
		barbg = null;
	}
	
	/**
	 * An empty first line keeps the previous first line, while the second line is always replaced.
	 */
	public static final synchronized void showStatus(String line01, String line02)
	{
		if (line01.length()>0) line1 = line01;
		line2 = line02;
		redrawStatus = true;
	}

	public static final void announceTurn()
	{
		showStatus(Strings.get((GameLogic.turn==0?"move_white":"move_black")), "");
		if (dice[0]==dice[1]) showStatus("", Strings.get("move")+" "+moveIndex+"/"+moveCount);
	}

	private static synchronized void requestNames() { redrawNames = true; }
	
	private static synchronized void requestCounters() { redrawCounters = true; }
	
	private static synchronized void requestTargets() { redrawTargets = true; }
	
	public static final synchronized void requestDice() {
		redrawDice = true;
	}

	public static final synchronized void requestBearOff() { redrawBearOff = true; }

	public static final synchronized void requestCube() { redrawCube = true; }

	/**
	 * Points queue in order and may repeat. -1, which farthestChecker returns when no checker is
	 * left, is ignored.
	 */
	public static synchronized void requestPoint(int destPos) {
		if (destPos==-1) return;
		redrawPoints.addElement(new Integer(destPos));
	}

	private static void paintStatus(Graphics g) {
		// The two lines are joined and centred in a 170-pixel band; the anchor 20 used with
		// drawImage is TOP|LEFT.
		int xx = DataUtils.halfDistance(170, font.stringWidth(line1+" "+line2));
		g.setClip(6, 4, 170, 12);
		g.drawImage(CanvasScreen.backgroundImage, 0, 0, 20);
		font.drawString(g, xx+6, 4, line1+" "+line2);
	}

	public static void paintDice(Graphics g) {
		
		g.setClip(68+checkers.frameWidth-78, 90, 161+checkers.frameWidth, 22);
		g.drawImage(CanvasScreen.backgroundImage, 0, 0, 20);
		
		// In state 3, both dice are drawn from sprite state 0, advancing the frame after each draw
		// instead of showing the rolled values.
		if (diceUsed[0]==3)
		{
			diceSprite.setState(0);
			diceSprite.drawAndAdvance(g, dieX[0], 90);
			diceSprite.drawAndAdvance(g, dieX[1], 90);
		}
		else
		{
			for (int i=0; i<2; i++)
			{
				diceSprite.setState(diceUsed[i]);
				diceSprite.setFrame(dice[i]-1);
				diceSprite.draw(g, dieX[i], 90);
			}
		}
	}

	private static void paintBearOff(Graphics g) {
		// Erases the thin strips next to both trays, and queues the current side's tray so it is
		// repainted on the next paintChanges pass.
		IntPair corner = IntPair.of(3, 28);
		g.setClip(corner.first-1, corner.second, 176, 33-corner.second);
		g.drawImage(CanvasScreen.backgroundImage, 0, 0, 20);
		corner = IntPair.of(3, 169);
		g.setClip(corner.first, corner.second, 176, 173-corner.second);
		g.drawImage(CanvasScreen.backgroundImage, 0, 0, 20);

		requestPoint(24+GameLogic.turn);
		g.setClip(0, 0, 176, 208);
	}

	public static void updateDicePositions()
	{
    	switch (GameLogic.getState())
    	{
    	// In these states the two dice sit on opposite halves of the board, with die 1 on the left
    	// and die 0 on the right.
    	case 12: case 8: case 7:
			dieX[1] = 68+checkers.frameWidth-78+DataUtils.halfDistance(78, 21);
			dieX[0] = 161+checkers.frameWidth-78+DataUtils.halfDistance(78, 21);
    		return;
    	}
    	
    	// The dice go on the left half when the side to move is drawn at the top, which is side 1
    	// normally or side 0 when the board is flipped.
    	if ((flipped && (GameLogic.turn==0)) || (!flipped && (GameLogic.turn==1))) placeDiceLeft();
    	else placeDiceRight();
	}

	private static final void placeDiceRight()
	{
		dieX[1] = 161+checkers.frameWidth-8-42-10;
		dieX[0] = 161+checkers.frameWidth-8-21;
	}

	private static final void placeDiceLeft()
	{
		dieX[1] = 68+checkers.frameWidth-8-42-10;
		dieX[0] = 68+checkers.frameWidth-8-21;
	}

	private static void paintCounters(Graphics g) {
		// The three buttons are drawn 2 pixels apart, each using its counterBar value as the
		// sprite state.
		g.setClip(62, 189, 3*barbg.frameWidth+4, barbg.frameHeight);
		for (int i=0; i<3; i++)
		{
			barbg.setState(getCounter(26+i));
			barbg.setFrame(i);
			barbg.draw(g, 62+i*barbg.frameWidth+i*2, 189);
		}
	}

	private static void paintTargets(Graphics g)
	{
		// Targets are shown only while a destination is being chosen. Element 0, the origin, is
		// marked too.
		if (GameLogic.getState()!=2) return;
		for (int i=0; i<targets.length; i++)
		{
			byte t = targets[i];
			// The two bear-off trays swap places on screen when the board is flipped.
			if ((t==24 || t==25) && flipped) t = (byte)(t==25?24:25);
			if (t==24)
			{
				g.setColor(0xFFFFFF);
				g.drawRect(99, 172, 73, 12);
			}
			else if (t==25)
			{
				g.setColor(0xFFFFFF);
				g.drawRect(99, 16, 73, 12);
			}
			else
			{
				IntPair point = pointPosition(t);
				// The unflipped point number decides which row the marker goes on: top for 12-23
				// (y 29) and bottom for 0-11 (y 168).
				int c = flipped?pointIndex[1][t]:t;
				if (c<=23 && c>=12)
				{
					checkers.setState(0);
					point.second = 29;
				}
				else
				{
					if (c<=11 && c>=0)
					{
						checkers.setState(1);
						point.second = 168;
					}
				}
				checkers.setFrame(4);
				checkers.draw(g, point.first, point.second);
			}
		}
	}

	private static void paintCube(Graphics g) {
		if (GameLogic.cubeValue ==-1) return;
		int y = 17;
		if (GameLogic.cubeOwner == 0) y = 169;
		// The cube is shown beside the owner's tray, at the bottom for side 0 and at the top
		// otherwise, with the two swapped when the board is flipped.
		if (flipped) y = (y==17?169:17);
		diceSprite.setState(3);
		diceSprite.setFrame(GameLogic.cubeValue);
		diceSprite.draw(g, 79, y);
	}

	private static void paintNames(Graphics g)
	{
		layoutNames();
		
		int xx = DataUtils.halfDistance(73, font.stringWidth(player2name));
		g.setClip(3, player2Y, 73, 12);
		g.drawImage(CanvasScreen.backgroundImage, 0, 0, 20);
		font.drawString(g, xx+3, player2Y, player2name);
		
		xx = DataUtils.halfDistance(73, font.stringWidth(player1name));
		g.setClip(3, player1Y, 73, 12);
		g.drawImage(CanvasScreen.backgroundImage, 0, 0, 20);
		font.drawString(g, xx+3, player1Y, player1name);
		g.setClip(0, 0, 176, 208);
	}

	/**
	 * Converts a board index to the screen corner of its base checker, with columns 13 pixels
	 * apart. For example, unflipped point 3 gives x 161-3*13=122 and y 157, and flipped it maps
	 * through 15 to x 42 and y 33. Indices 24 and 25 give the tray positions.
	 */
	public static final IntPair pointPosition(int t) {
		IntPair point = IntPair.of(-1, -1);
		if (t>=0 && t<=11) point.second = (flipped?33:157);
		if (t>=12 && t<=23) point.second = (flipped?157:33);
		t = (t<=23?(flipped?pointIndex[1][t]:t):t);
		if (t<6) point.first = 161-(t-0)*(12+1);
		else if (t>=6 && t<=11) point.first = 68-(t-6)*(12+1);
		else if (t>=12 && t<18) point.first = 68-(17-t)*(12+1);
		else if (t>=18 && t<=23) point.first = 161-(23-t)*(12+1);
		switch (t)
		{
		case 24:
			point.first = 161;
			point.second = flipped?17:173;
			break;
		case 25:
			point.first = 161;
			point.second = flipped?173:17;
			break;
		}
		return point;
	}

	private static void layoutNames() {
		int yOff = DataUtils.halfDistance(12, font.getBaseHeight());
		// Side 0's name is drawn at the bottom unless the board is flipped. The positions swap
		// when the local player plays side 1 outside gameType 2.
		if (GameLogic.gameType==2 || GameLogic.myColor==0)
		{
			if (!flipped)
			{
				player2Y = 17+yOff;
				player1Y = 173+yOff;
			}
			else
			{
				player2Y = 173+yOff;
				player1Y = 17+yOff;
			}
		}
		else
		{
			if (!flipped)
			{
				player2Y = 173+yOff;
				player1Y = 17+yOff;
			}
			else
			{
				player2Y = 17+yOff;
				player1Y = 173+yOff;
			}				
		}
	}

	/**
	 * Returns 0 for the bottom row, where stacks grow upward, and 2 for the top row, where they
	 * grow downward. Trays return 1.
	 */
	private static int rowOf(int t) {
		if (t>=0 && t<=11) { if (!flipped) return 0; else return 2; }
		if (t>=12 && t<=23) { if (!flipped) return 2; else return 0; }
		return 1;
	}
	
	/**
	 * Scans from relative 23 (the head) down to 0, and returns the absolute index of the first
	 * point the side holds, or -1.
	 */
	public static int farthestChecker(byte side)
	{
		int i = 23;
		for(; i>=0 && getPointCountIfColor(pointIndex[side][i], side)==0; i--);
		if (i>=0) return pointIndex[side][i];
		else return -1;
	}

	public static final boolean needsRepaint()
	{
		if (!redrawPoints.isEmpty() || redrawNames || redrawDice || redrawStatus || redrawCounters || redrawTargets || redrawBearOff || redrawCube)
			return true;
		else
			return false;
	}

	private static void paintPoint(Graphics g, int destPos) {
		// Repainting the selected point restarts the selection animation.
		if (PathPlanner.selectedIndex==destPos) PathPlanner.animating = true;

		IntPair to = pointPosition(destPos);

		int row = rowOf(destPos);
		int numChkr = countAt(destPos);
		byte sideDest = sideAt(destPos);
		checkers.setState(sideDest);

		if (destPos<=23)
		{
			// overlap the checkers more until the stack fits
			int offset = 0;
			// The overlap grows until twice the stack height fits in 115 minus one frame. With
			// 12-pixel frames and 15 checkers, the loop stops at offset 9, so each checker is 3
			// pixels above the last.
			do offset++;
			while ((115-checkers.frameHeight) < ((checkers.frameHeight-offset)*numChkr+1)<<1);
			checkers.setFrame(0);
			// The clip covers the whole stack area, so stale checkers from a taller stack are
			// erased by the background.
			int clipHeight = (maxDrawnAfterOffset+1)*checkers.frameHeight;
			switch (row)
			{
			case 0:
				g.setClip(to.first, to.second+checkers.frameHeight-clipHeight, checkers.frameWidth, clipHeight);
				g.drawImage(CanvasScreen.backgroundImage, 0, 0, 20);
				if (numChkr>0) checkers.draw(g, to.first, to.second);
				for (int i=1; i<numChkr; i++)
				{
					checkers.draw(g, to.first, to.second-i*(checkers.frameHeight-offset));
				}
				break;
			case 1:
				break;
			case 2:
				g.setClip(to.first, to.second, checkers.frameWidth, clipHeight);
				g.drawImage(CanvasScreen.backgroundImage, 0, 0, 20);
				if (numChkr>0) checkers.draw(g, to.first, to.second);
				for (int i=1; i<numChkr; i++)
				{
					checkers.draw(g, to.first, to.second+i*(checkers.frameHeight-offset));
				}
				break;
			}
		}
		else
		{
			int p = destPos;
			if (flipped) p = (p==25?24:25);
			switch (p)
			{
			case 24:
				g.setClip(99, 172, 74, 13);
				checkers.setFrame(2);
				g.drawImage(CanvasScreen.backgroundImage, 0, 0, 20);
				// Tray checkers are drawn 4 pixels apart from x 101, and the target outline is
				// then redrawn over them.
				if (numChkr>0) for (int i=1; i<=numChkr; i++) checkers.draw(g, 101+4*(i-1), 173);
				break;
			case 25:
				g.setClip(99, 16, 74, 13);
				checkers.setFrame(2);
				g.drawImage(CanvasScreen.backgroundImage, 0, 0, 20);
				if (numChkr>0) for (int i=1; i<=numChkr; i++) checkers.draw(g, 101+4*(i-1), 17);
				break;
			}
			paintTargets(g);
		}
		// The dice are redrawn after every point, because a stack or tray can overlap the dice
		// area.
		paintDice(g);

		g.setClip(0, 0, 176, 208);
	}
	
	public static void paintChanges(Graphics g)
	{
		if (!redrawPoints.isEmpty())
		{
			for (int i=0; i<redrawPoints.size(); i++)
			{
				int point = ((Integer)(redrawPoints.elementAt(i))).intValue();
				// Queued values 26 and above are bar buttons, which are redrawn as a group.
				if (point<26)
					paintPoint(g, point);
				else paintCounters(g);
			}

			// The queue is cleared only after the loop, so points that paintBearOff queues later
			// in this pass are kept for the next call.
			redrawPoints.removeAllElements();

			g.setClip(0, 0, 176, 208);
		}

    	if (redrawNames)
    	{
        	paintNames(g);
        	redrawNames = false;
    	}
		if (redrawStatus)
		{
			paintStatus(g);
			redrawStatus = false;
		}
		if (redrawDice)
		{
			paintDice(g);
			redrawDice = false;
		}
		if (redrawCounters)
		{
			paintCounters(g);
			redrawCounters = false;
		}
    	if (redrawTargets)
    	{
        	paintTargets(g);
        	redrawTargets = false;
    	}
		if (redrawBearOff)
		{
			paintBearOff(g);
			redrawBearOff = false;
		}
		if (redrawCube)
		{
			paintCube(g);
			redrawCube = false;
		}
        g.setClip(0, 0, 176, 208);
	}

	/**
	 * Repaints the whole screen from the background up. It does not clear the redraw flags or the
	 * point queue.
	 */
	public static void drawAll(Graphics g)
	{
		g.setClip(0, 0, 176, 208);
		g.drawImage(CanvasScreen.backgroundImage, 0, 0, 20);
        
        for (int point=0; point<26; point++)
        {
        	paintPoint(g, point);
        }
        g.setClip(0, 0, 176, 208);

		paintDice(g);
		paintStatus(g);
		paintNames(g);
		paintCounters(g);
		paintTargets(g);
		paintCube(g);
	}

	/**
	 * Number of moves made so far this turn, which is also the index of the last recorded move in
	 * moveData.
	 */
	public static int moveIndex;
	/**
	 * Number of moves this turn must contain, as set by startTurn.
	 */
	public static int moveCount;
	/**
	 * Either 2 or 4, the number of dice available this turn.
	 */
	public static int diceMode;
}
