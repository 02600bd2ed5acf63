package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BackgammonBoard implements GameConstants {
	public static byte board[];
	public static byte dice[];
	public static byte diceUsed[];
	private static byte counterBar[];
	public static byte moveTargets[];

	public static boolean mustPlay;

	public static String player1name = "", player2name = "";
	private static String line1 = "", line2 = "";

	private static int player2Y, player1Y;
	public static int pointToFlip[][] = new int[2][24];
	public static boolean flippedBoard = false;
	private static boolean redrawStatus;
	private static boolean redrawDice;
	private static boolean redrawTargets;
	private static boolean redrawCounters;
	private static boolean redrawNames;
	private static boolean redrawBearOff;
	private static boolean redrawCube;
	
	private static int dieX[];
	
	public static Vector redrawPoints = null;
	public static Sprite checkers = null;
	public static Sprite dice5x9 = null;
	public static Sprite barbg = null;
	private static BitmapFont font = null;
	public static int[] set;

	private static int maxDrawnAfterOffset;

	private BackgammonBoard() {}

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
        set = new int[24];
        for (int i=0; i<=23; i++)
        	set[i] = 1<<i;
        
        mustPlay = false;
		flippedBoard = false;
        
        try {
			Background.setImage(Resources.loadImage("back"));
		} catch (IOException e) {
			Debug.log("Can't load back image! :(");
			e.printStackTrace();
		}
        checkers = Resources.getSprite(0);
        dice5x9 = Resources.getSprite(1);
        barbg = Resources.getSprite(4);
        maxDrawnAfterOffset = 57/checkers.height;
        
        if (font==null)
        	font = Resources.getFont(2);
		for (int i=0; i<=23; i++) pointToFlip[0][i] = i;
        for (int i=0; i<12; i++) pointToFlip[1][i] = i+12;
        for (int i=12; i<=23; i++) pointToFlip[1][i] = i-12;
	}

	public static void setupBoard()
	{
		setPoint(23, 15, (byte)0);
		setPoint(11, 15, (byte)1);
	}

	public static final byte getCounter(int pos) {
		return counterBar[pos-26];
	}

	public static final void setCounter(int numChkr, byte playerId)
	{
		counterBar[numChkr-26] = playerId;
		requestCounters();
	}

	public static final void moveChecker(byte b[], int orig, int destination, byte player)
	{
		int nchkOrig = countAt(b, orig);
		int nchkDest = countAt(b, destination);
		setPoint(b, destination, nchkDest+1, player);
		setPoint(b, orig, nchkOrig-1, player);
	}

	// a point holds the number of checkers in the low nibble and the owning side in bit 7
	private static void setPoint(int position, int nchk, byte side)
	{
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

	public static final int countOf(int position, int side)
	{
		if (sideAt(position)==side) return (byte)(board[position]&(0xF));
		else return 0;
	}

	public static final int countOf(byte b[], int position, int side)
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
	
	public static final int bornOff(byte boardstate[], byte side) {
		return (byte)(boardstate[24+side]&(0xF));
	}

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
			cnt += countOf(t, i, side);
		cnt += bornOff(t, side);

		if (cnt==15) return true;
		else return false;
	}

	public static void flip()
	{
		flippedBoard = !flippedBoard;
		placeDice();
		Cursor.moveTo(Cursor.position);
		BoardScreen.repaintAll();
	}

	public static final void startTurn()
	{
    	Game.rolled = true;
    	Game.firstMove = countOf(pointToFlip[Game.currentPlayer][23], Game.currentPlayer)==15;
    	
    	moveIndex = 0;

    	diceMode = 2;
    	if (dice[0]==dice[1])
    	{
    		diceMode = 4;
			dice[2] = dice[3] = dice[0];
    	}

		if (Game.currentPlayer==1 && Game.mode==0)
		{
			ComputerPlayer.setPosition(board, dice);
			moveCount = ComputerPlayer.findMoves();
		}
    	else
		{
			moveCount = computeMoveCount();
		}
    	
    	Game.moveLog = new byte[2+(moveCount<<2)];
    	Game.moveLog[0] = 13;
    	Game.moveLog[1] = (byte)moveCount;
    	
		int id = 0;
		if (moveCount==0)
		{
			setDieUsed(id++, (byte)1);
			setDieUsed(id, (byte)1);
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
					if (dice[0]>dice[1]) { dice[2] = dice[0]; dice[0] = dice[1]; dice[1] = dice[2]; };
					id = (new MoveGenerator(moveCount)).chooseDie();
				}
				setDieUsed(id, (byte)1);
			}
		}
		
		dice5x9.setFrame(dice[0]-1);
		dice5x9.setFrame(dice[1]-1);
	}
	
	private static int computeMoveCount()
	{
    	try
    	{	    	
			MoveGenerator sb = new MoveGenerator(diceMode);
	    	if (diceMode==4)
	    	{
	    		if (countOf(pointToFlip[Game.currentPlayer][23], Game.currentPlayer)==15)
	    		{
	    			switch(dice[0])
	    			{
					case 6: sb.maxMoves = 2; return 2;
					case 3: case 4: sb.maxMoves = 4; return 4;
					default: sb.search(board, 0, false, false); return sb.maxMoves;
	    			}
	    		}
	    		sb.search(board, 0, false, false);
    			return sb.maxMoves;
	    	}
    		sb.searchAll(board);
	    	return sb.maxMoves;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		return -1;
    	}
	}

	public static final void markDice(int destination)
	{
    	if (destination<=23) destination = pointToFlip[Game.currentPlayer][destination];

		int pipSel = pointToFlip[Game.currentPlayer][moveTargets[0]];

		int nDice;
		
		if (destination>23 || pipSel>23)
		{
			// bearing off: take the first free die, smallest first, that covers the distance
			nDice = pipSel+1;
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
					setDieUsed(i, (byte)2);
					setDieUsed((i==0?1:0), (byte)(diceUsed[i==0?1:0]==1?1:0));
					break;
				}
			}
		}
		else
		{
			if (pipSel==destination)
				for (int i=0; i<dice.length>>1; i++)
					setDieUsed(i, (byte)(diceUsed[i]==1?1:0));
			else
			{
				nDice = Math.abs(pipSel-destination);
				for (int i=0; i<dice.length>>1; i++)
				{
					byte state;
					if (dice[i]==nDice)
					{
						if ((dice[0]==dice[1]) && (diceUsed[i==0?1:0]==2))
							continue;
						state = (byte)(diceUsed[i]==1?1:2);
					}
					else state = (byte)(diceUsed[i]==1?1:0);
					setDieUsed(i, state);
				}
			}
		}
		
		requestDice();
	}

	public static void undoMove() {

		byte dst = Game.moveLog[moveIndex*4+1];
		byte src = Game.moveLog[moveIndex*4];
		
		Game.moveLog[moveIndex*4-1] = 0;

		updateMustPlay();
		
		moveChecker(board, dst, src, Game.currentPlayer);
		
		diceUsed[Game.moveLog[moveIndex*4-2]] = 0;
		
		requestPoint(dst);
		
		requestPoint(src);

		Cursor.moveTo(src);
		
		moveIndex--;
		if (dice[0]==dice[1]) setStatus("", Texts.get("move")+" "+moveIndex+"/"+moveCount);
		
		setCounter(26, (byte)(moveIndex==0?1:0));
	}

	public static void pickChecker()
	{
		setPoint(Cursor.position, (byte)(countAt(Cursor.position)-1), Game.currentPlayer);
		Game.moveLog[(moveIndex+1)*4-1] = (byte)((pointToFlip[Game.currentPlayer][(int)Cursor.position]==23)?1:0);
		moveTargets = findTargets(Cursor.position);
		requestTargets();
		
		byte state = 0;
		if (Game.getState()==1)
		{
			Game.setState(2);
			state = 2;
		}
		else
		{
			Cursor.moveTo(Cursor.position);
			Cursor.setTarget(Game.moveLog[(moveIndex+1)*4+1]);
			Game.setState(4);
		}
		Game.setInputMode((int)state);
		Cursor.moveTo(Cursor.position);
		requestPoint(Cursor.position);
	}

	public static void dropChecker()
	{
		int dest, i;
		
		dest = Cursor.position;

		int n = countAt(board, dest);
		setPoint(board, dest, n+1, Game.currentPlayer);

		if (dest==moveTargets[0])
		{
			// checker put back where it was taken from
			Game.setState(1);
			Game.setInputMode(1);
			moveTargets = null;
			if (pointToFlip[Game.currentPlayer][dest]==23)
				Game.moveLog[(moveIndex+1)*4-1] = 0;
			updateMustPlay();
			Cursor.moveTo(dest);
			requestBearOff();
			requestCube();
			requestPoint(dest);
			return;
		}
		
		setCounter(26, (byte)0);
		
		moveIndex++;
		
		if (dice[0]==dice[1]) setStatus("", Texts.get("move")+" "+moveIndex+"/"+moveCount);
		
		if (Game.getState()==2)
		{
			for (i=0; i<diceUsed.length; i++)
				if (diceUsed[i]==2) { Game.moveLog[moveIndex*4-2] = (byte)i; break;};

			Game.moveLog[moveIndex*4] = moveTargets[0];
			Game.moveLog[moveIndex*4+1] = (byte)dest;
		}
		else if (Game.getState()==4) markDice(dest);

		if (countAt(24+Game.currentPlayer)==15)
		{
			Game.gameOver(Game.currentPlayer, false);
			return;
		}

		if (moveIndex<moveCount)
		{
			consumeDie();
			
			if (Game.getState()!=2)
			{
				Cursor.moveTo(Game.moveLog[(moveIndex+1)*4]);
				Game.setState(3);
				pickChecker();
				requestPoint(dest);
				return;
			}
			else
			{
				Game.setState(1);
				Game.setInputMode(1);
				if (dest==24+Game.currentPlayer)
				{
					i = farthestChecker(Game.currentPlayer);
					Cursor.moveTo(i);
					requestPoint(i);
				}
				else Cursor.moveTo(dest);
				requestPoint(dest);
			}
		}
		else
		{
			for (i=0; i<diceUsed.length; i++)
				if (diceUsed[i]==2)
					diceUsed[i] = 1;
			Game.endTurn();
		}
		moveTargets = null;
		requestBearOff();
		requestCube();
		requestPoint(dest);
	}
	
	public static final void prepareRoll()
	{
		Game.setState(10);
		Game.setInputMode(1);
		setCounter(27, (byte)(Game.cubeValue >= 5 || Game.cubeOwner!=-1 && Game.cubeOwner!=Game.currentPlayer?1:0));
		setCounter(28, (byte)2);
		setStatus(Texts.get("rolldices"), "");
		Cursor.moveTo(28);
		Cursor.refresh();
	}

	private static final void consumeDie() {
		if (moveCount<3)
		{
			for (int i=0; i<diceUsed.length; i++)
				if (diceUsed[i]==2)
					diceUsed[i] = 1;
		}
		else if (moveIndex==2) diceUsed[0] = 1;
	}

	public static final int winMultiplier(byte fixedSide)
	{
		int opp = (fixedSide==0?1:0);
		if (countAt(24+opp)==0) return 2;
		else return 1;
	}

	private static byte[] findTargets(int iPip)
	{
		ByteArrayOutputStream sst = new ByteArrayOutputStream();
		sst.write(iPip);

		byte player = Game.currentPlayer;
		int oppPlayer = player==0?1:0;
		
		if (pointToFlip[player][iPip]==23)
		{
			if (mustPlay)
				return sst.toByteArray();
			updateMustPlay();
		}

		if (dice[0]==dice[1])
		{
	    	int destPos = pointToFlip[player][iPip]-dice[0];
			int destPipNum = destPos>=0 ?
					pointToFlip[player][destPos] : -1;

			{
				if (destPipNum>=0 && destPipNum<=23)
				{
					if (countOf(destPipNum, oppPlayer)==0
							&& MoveGenerator.isLegal(dice[0], iPip, destPipNum)) sst.write(destPipNum);
				}
			}

			if (isInHome(iPip, player))
			{
				byte[] t = new byte[board.length];
				System.arraycopy(board, 0, t, 0, board.length);
				setPoint(t, iPip, (t[iPip]&(0xF))+1, player);

				Point tar = MoveGenerator.bearOffTarget(t, iPip, player, dice[0]);
				if (tar != null)
				{
					if (MoveGenerator.isLegal(dice[0], tar.x, tar.y))
						sst.write(tar.y);
				}
			}
		}
		else
		{
	    	for (int i=0; i<dice.length>>1; i++)
			{
    			int posl = pointToFlip[player][iPip]-dice[i];

				if (diceUsed[i]!=1)
				{
	    			int destPipNum = posl>=0 ?
							pointToFlip[player][posl] : -1;

					if (destPipNum>=0 && destPipNum<=23)
					{
						if (countOf(destPipNum, oppPlayer)==0
								&& MoveGenerator.isLegal(dice[i], iPip, destPipNum)) sst.write(destPipNum);
					}
				}

				if (isInHome(iPip, player) && diceUsed[i]!=1)
				{
					byte[] t = new byte[board.length];
					System.arraycopy(board, 0, t, 0, board.length);
					setPoint(t, iPip, (t[iPip]&(0xF))+1, player);

					Point tar = MoveGenerator.bearOffTarget(t, iPip, player, dice[i]);
					if (tar != null)
					{
						if (MoveGenerator.isLegal(dice[i], tar.x, tar.y))
							sst.write(tar.y);
					}
				}
			}
		}
		byte targets[] = sst.toByteArray();
		sst = null;
		return targets;
	}

	private static boolean movedFromStart(boolean full)
	{
		int sum = 0;

		for (int i=1; i<=moveIndex+1; i++)
			sum += Game.moveLog[i*4-1];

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

	private static void updateMustPlay()
	{
		mustPlay = movedFromStart(!Game.firstMove || (dice[1]!=dice[0] || !(dice[0]==3 || dice[0]==4 || dice[0]==6)));
	}

	public static final void updatePlayer1Name()
	{
		switch (Game.mode)
		{
			case 0:
			case 2:
				player1name = Texts.get("white");
				break;
			case 4:
				player1name = Playback.title;
				break;
		}
		requestNames();
	}

	public static final void updatePlayer2Name()
	{
		switch (Game.mode)
		{
			case 0:
			case 2:
				player2name = Texts.get("black");
				break;
			case 4:
				switch (Playback.commentType)
				{
					case 1: player2name = player2name.length()==0?"":"-"; break;
					case 2: player2name = "+"; break;
					case 3: player2name = "*"; break;
				}
				player2name += Playback.comment;
				break;
		}
		requestNames();
	}

	public static final void setDieUsed(int index, byte val)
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
		dice5x9 = null;
		checkers = null;
		barbg = null;
	}
	
	public static final synchronized void setStatus(String line01, String line02)
	{
		if (line01.length()>0) line1 = line01;
		line2 = line02;
		redrawStatus = true;
	}

	public static final void showTurnStatus()
	{
		setStatus(Texts.get((Game.currentPlayer==0?"move_white":"move_black")), "");
		if (dice[0]==dice[1]) setStatus("", Texts.get("move")+" "+moveIndex+"/"+moveCount);
	}

	private static synchronized void requestNames() { redrawNames = true; }
	
	private static synchronized void requestCounters() { redrawCounters = true; }
	
	private static synchronized void requestTargets() { redrawTargets = true; }
	
	public static final synchronized void requestDice() {
		redrawDice = true;
	}

	public static final synchronized void requestBearOff() { redrawBearOff = true; }

	public static final synchronized void requestCube() { redrawCube = true; }

	public static synchronized void requestPoint(int destPos) {
		if (destPos==-1) return;
		redrawPoints.addElement(new Integer(destPos));
	}

	private static void paintStatus(Graphics g) {
		int xx = Layout.center(170, font.stringWidth(line1+" "+line2));
		g.setClip(6, 4, 170, 12);
		Background.paint(g);
		font.drawString(g, xx+6, 4, line1+" "+line2);
	}

	public static void paintDice(Graphics g) {
		
		g.setClip(68+checkers.width-78, 90, 161+checkers.width, 22);
		Background.paint(g);
		
		if (diceUsed[0]==3)
		{
			dice5x9.setRow(0);
			dice5x9.paintEmpty(g, dieX[0], 90);
			dice5x9.paintEmpty(g, dieX[1], 90);
		}
		else
		{
			for (int i=0; i<2; i++)
			{
				dice5x9.setRow(diceUsed[i]);
				dice5x9.setFrame(dice[i]-1);
				dice5x9.paint(g, dieX[i], 90);
			}
		}
	}

	private static void paintBearOff(Graphics g) {
		Point corner = Point.of(3, 28);
		g.setClip(corner.x-1, corner.y, 176, 33-corner.y);
		Background.paint(g);
		corner = Point.of(3, 169);
		g.setClip(corner.x, corner.y, 176, 173-corner.y);
		Background.paint(g);

		requestPoint(24+Game.currentPlayer);
		g.setClip(0, 0, 176, 208);
	}

	public static void placeDice()
	{
    	switch (Game.getState())
    	{
    	case 12: case 8: case 7:
			dieX[1] = 68+checkers.width-78+Layout.center(78, 21);
			dieX[0] = 161+checkers.width-78+Layout.center(78, 21);
    		return;
    	}
    	
		boolean move = (flippedBoard && (Game.currentPlayer==0)) || (!flippedBoard && (Game.currentPlayer==1));
    	if (move) placeDiceLeft();
    	else placeDiceRight();
	}

	private static final void placeDiceRight()
	{
		dieX[1] = 161+checkers.width-8-42-10;
		dieX[0] = 161+checkers.width-8-21;
	}

	private static final void placeDiceLeft()
	{
		dieX[1] = 68+checkers.width-8-42-10;
		dieX[0] = 68+checkers.width-8-21;
	}

	private static void paintCounters(Graphics g) {
		g.setClip(62, 189, 3*barbg.width+4, barbg.height);
		for (int i=0; i<3; i++)
		{
			barbg.setRow(getCounter(26+i));
			barbg.setFrame(i);
			barbg.paint(g, 62+i*barbg.width+i*2, 189);
		}
	}

	private static void paintTargets(Graphics g)
	{
		if (Game.getState()!=2) return;
		for (int i=0; i<moveTargets.length; i++)
		{
			byte t = moveTargets[i];
			if ((t==24 || t==25) && flippedBoard) t = (byte)(t==25?24:25);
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
				Point point = pointPosition(t);
				int c = flippedBoard?pointToFlip[1][t]:t;
				if (c<=23 && c>=12)
				{
					checkers.setRow(0);
					point.y = 29;
				}
				else
				{
					if (c<=11 && c>=0)
					{
						checkers.setRow(1);
						point.y = 168;
					}
				}
				checkers.setFrame(4);
				checkers.paint(g, point.x, point.y);
			}
		}
	}

	private static void paintCube(Graphics g) {
		if (Game.cubeValue ==-1) return;
		int y = 17;
		if (Game.cubeOwner == 0) y = 169;
		if (flippedBoard) y = (y==17?169:17);
		dice5x9.setRow(3);
		dice5x9.setFrame(Game.cubeValue);
		dice5x9.paint(g, 79, y);
	}

	private static void paintNames(Graphics g)
	{
		layoutNames();
		
		int xx = Layout.center(73, font.stringWidth(player2name));
		g.setClip(3, player2Y, 73, 12);
		Background.paint(g);
		font.drawString(g, xx+3, player2Y, player2name);
		
		xx = Layout.center(73, font.stringWidth(player1name));
		g.setClip(3, player1Y, 73, 12);
		Background.paint(g);
		font.drawString(g, xx+3, player1Y, player1name);
		g.setClip(0, 0, 176, 208);
	}

	public static final Point pointPosition(int t) {
		Point point = Point.of(-1, -1);
		if (t>=0 && t<=11) point.y = (flippedBoard?33:157);
		if (t>=12 && t<=23) point.y = (flippedBoard?157:33);
		t = (t<=23?(flippedBoard?pointToFlip[1][t]:t):t);
		if (t<6) point.x = 161-(t-0)*(12+1);
		else if (t>=6 && t<=11) point.x = 68-(t-6)*(12+1);
		else if (t>=12 && t<18) point.x = 68-(17-t)*(12+1);
		else if (t>=18 && t<=23) point.x = 161-(23-t)*(12+1);
		switch (t)
		{
		case 24:
			point.x = 161;
			point.y = flippedBoard?17:173;
			break;
		case 25:
			point.x = 161;
			point.y = flippedBoard?173:17;
			break;
		}
		return point;
	}

	private static void layoutNames() {
		int yOff = Layout.center(12, font.getHeight());
		if (Game.mode==2 || Game.localSide==0)
		{
			if (!flippedBoard)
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
			if (!flippedBoard)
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

	private static int rowOf(int t) {
		if (t>=0 && t<=11) { if (!flippedBoard) return 0; else return 2; }
		if (t>=12 && t<=23) { if (!flippedBoard) return 2; else return 0; }
		return 1;
	}
	
	public static int farthestChecker(byte side)
	{
		int i = 23;
		for(; i>=0 && countOf(pointToFlip[side][i], side)==0; i--);
		if (i>=0) return pointToFlip[side][i];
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
		if (Cursor.position==destPos) Cursor.dirty = true;

		Point to = pointPosition(destPos);

		int row = rowOf(destPos);
		int numChkr = countAt(destPos);
		byte sideDest = sideAt(destPos);
		checkers.setRow(sideDest);

		if (destPos<=23)
		{
			// overlap the checkers more until the stack fits
			int offset = 0;
			do offset++;
			while ((115-(int)checkers.height) < (((int)checkers.height-offset)*numChkr+1)<<1);
			checkers.setFrame(0);
			int clipHeight = (maxDrawnAfterOffset+1)*(int)checkers.height;
			switch (row)
			{
			case 0:
				g.setClip(to.x, to.y+(int)checkers.height-clipHeight, (int)checkers.width, clipHeight);
				Background.paint(g);
				if (numChkr>0) checkers.paint(g, to.x, to.y);
				for (int i=1; i<numChkr; i++)
				{
					checkers.paint(g, to.x, to.y-i*((int)checkers.height-offset));
				}
				break;
			case 1:
				break;
			case 2:
				g.setClip(to.x, to.y, (int)checkers.width, clipHeight);
				Background.paint(g);
				if (numChkr>0) checkers.paint(g, to.x, to.y);
				for (int i=1; i<numChkr; i++)
				{
					checkers.paint(g, to.x, to.y+i*((int)checkers.height-offset));
				}
				break;
			}
		}
		else
		{
			int p = destPos;
			if (flippedBoard) p = (p==25?24:25);
			switch (p)
			{
			case 24:
				g.setClip(99, 172, 74, 13);
				checkers.setFrame(2);
				Background.paint(g);
				if (numChkr>0) for (int i=1; i<=numChkr; i++) checkers.paint(g, 101+4*(i-1), 173);
				break;
			case 25:
				g.setClip(99, 16, 74, 13);
				checkers.setFrame(2);
				Background.paint(g);
				if (numChkr>0) for (int i=1; i<=numChkr; i++) checkers.paint(g, 101+4*(i-1), 17);
				break;
			}
			paintTargets(g);
		}
		paintDice(g);

		g.setClip(0, 0, 176, 208);
	}
	
	public static void paintChanges(Graphics g)
	{
		if (!redrawPoints.isEmpty())
		{
			for (int i=0; i<redrawPoints.size(); i++)
			{
				int _destPos = ((Integer)(redrawPoints.elementAt(i))).intValue();
				if (_destPos<26)
					paintPoint(g, _destPos);
				else paintCounters(g);
			}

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

	public static void paintAll(Graphics g)
	{
		g.setClip(0, 0, 176, 208);
		Background.paint(g);
        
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

	public static int moveIndex;
	public static int moveCount;
	public static int diceMode;
}
