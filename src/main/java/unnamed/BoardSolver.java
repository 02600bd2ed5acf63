/*
 * Finds every legal move sequence for the side in GameLogic.turn and picks the one whose resulting
 * board scores highest. Callers run initBoards first, then solve, which fills the shared
 * candidates table through the mutual recursion of explore and extend. Only after that may they
 * call bestCandidate or startWorker, which read the table. Each candidate is a Vector: element 0
 * is the CRC16 of the last board reached, and the later elements are IntPair moves. All state is
 * static, so each initBoards and solve replaces the previous search.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class BoardSolver implements CommandHandler
{

    /**
     * Working copy of the starting position. The search applies moves only to copies, and
     * bestCandidate replays each candidate on a fresh copy.
     */
    public static byte[] board;

    /**
     * Die value for each move step. initBoards fills slots 2 and 3 for doubles, and solve uses
     * slot 2 as scratch when swapping, so the array passed in needs at least three entries, or
     * four for doubles.
     */
    public static byte[] dice;

    /**
     * Number of move steps in this turn: 2, or 4 for doubles. explore stops recursing at step
     * depth - 1.
     */
    public static int depth;

    /**
     * Records whether a move left relative point 23 during the last explore call. solve passes it
     * on to the second dice order.
     */
    public static boolean headUsed;

    /**
     * One-time permit set by solve. The first move from point 23 uses it up without setting
     * headUsed, so a second such move is still allowed.
     */
    public static boolean extraMove;

    /**
     * Maps a board checksum to the last path committed that ended on that board. Paths whose final
     * boards have equal checksums share one entry, and the later path replaces the earlier one.
     */
    private static Hashtable candidates;

    /**
     * Path under construction. extend grows it in place for the first move at each step and makes
     * a copy for each sibling move.
     */
    private static Vector path;

    /**
     * Table keys in the order they were first inserted. commitPath and solve keep it the same size
     * as candidates, so one index works for both.
     */
    private static Vector keys;

    /**
     * Set by startWorker and reset to null after the chosen move has been delivered.
     */
    public static Thread worker = null;

    private BoardSolver()
    {
    }

    /**
     * Copies both arrays, so neither the search nor the dice swap in solve changes the caller's
     * arrays. Example: dice {5,5,0,0} become {5,5,5,5} with depth 4.
     */
    public static void initBoards(byte position[], byte newDice[])
    {
        board = new byte[position.length];
        System.arraycopy(position, 0, board, 0, position.length);
        dice = new byte[newDice.length];
        System.arraycopy(newDice, 0, dice, 0, newDice.length);
        depth = 2;
        if(newDice[0] == newDice[1])
        {
            depth = 4;
            dice[2] = dice[3] = dice[0];
        }
    }

    /**
     * Returns the largest number of moves any sequence can play and leaves only candidates of that
     * length in the table. If the search throws, the exception is printed and whatever was
     * collected so far is still filtered.
     */
    public static final int solve()
    {
        int max_depth = 0;
        candidates = new Hashtable();
        keys = new Vector();
        path = null;
        extraMove = false;
        try
        {
            if(depth == 4)
            {
                // When fifteen of the mover's checkers sit on relative point 23 and the double is
                // 3, 4 or 6, extraMove allows a second move from that point.
                if(BackgammonBoard.getPointCountIfColor(BackgammonBoard.pointIndex[GameLogic.turn][23], GameLogic.turn) == 15)
                    switch(dice[0])
                    {
                    case 3: // '\003'
                    case 4: // '\004'
                    case 6: // '\006'
                        extraMove = true;
                        break;
                    }
                explore(board, 0, false, false);
                commitPath();
            } else
            {
                // With two different dice, the larger one is tried first, and dice[2] serves only
                // as scratch for the swap. Example: {2,5} becomes {5,2}.
                if(dice[0] < dice[1])
                {
                    dice[2] = dice[0];
                    dice[0] = dice[1];
                    dice[1] = dice[2];
                }
                explore(board, 0, false, false);
                commitPath();
                path = null;
                // Swaps the dice and searches again, so sequences that play the other die first
                // are also collected. This pass starts with the first pass's headUsed.
                dice[2] = dice[0];
                dice[0] = dice[1];
                dice[1] = dice[2];
                explore(board, 0, false, headUsed);
                commitPath();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Each Vector's size counts the checksum plus the moves, so max_depth starts at 1, meaning
        // no moves, and the result subtracts that 1. Example: sizes 3, 2 and 3 give max_depth 3;
        // the size-2 entry is removed and 2 is returned. An empty table returns 0.
        max_depth = 1;
        for(int i = 0; i < keys.size(); i++)
        {
            int current_depth;
            if((current_depth = ((Vector)candidates.get(keys.elementAt(i))).size()) >= max_depth + 1)
                max_depth = current_depth;
        }

        // The index advances only when nothing was removed, because removeElementAt shifts the
        // later keys down.
        for(int i = 0; i < candidates.size();)
            if(((Vector)candidates.get(keys.elementAt(i))).size() < max_depth)
            {
                candidates.remove(keys.elementAt(i));
                keys.removeElementAt(i);
            } else
            {
                i++;
            }

        return max_depth - 1;
    }

    /**
     * Tries every source point for the die at moveIndex, applies each legal move to a copy, and
     * passes the copy to extend, which recurses into the next die. moveFound turns true after the
     * first move found at this step, so later moves at this step start a copy of the path instead
     * of extending it.
     */
    private static final void explore(byte position[], int moveIndex, boolean pathContinued, boolean headUsed)
    {
        boolean moveFound = false;
        int mine = 0;
        int theirs = 0;
        int toCheck = 0;
        byte us;
        int them;
        if((us = GameLogic.turn) == 0)
            them = 1;
        else
            them = 0;
        byte trialBoard[] = new byte[position.length];
        // Builds a mask with one bit per point, in the mover's relative numbering: mine marks
        // points holding the mover's checkers and theirs marks the opponent's.
        for(int i = 0; i <= 23; i++)
        {
            if(BackgammonBoard.getStackCountIfColor(position, i, us) > 0)
                mine |= BackgammonBoard.bitMasks[BackgammonBoard.pointIndex[us][i]];
            if(BackgammonBoard.getStackCountIfColor(position, i, them) > 0)
                theirs |= BackgammonBoard.bitMasks[BackgammonBoard.pointIndex[us][i]];
        }

        // Shifting right by the die puts each own point's bit on its landing point. The mask keeps
        // landings held by the opponent or in the top eight bits, and shifting back marks the
        // sources of those blocked moves. Example: with die 3, an own checker at 10 and an
        // opponent at 7, bit 10 lands on 7, is kept, returns to 10 and is then removed below.
        toCheck = mine >>> dice[moveIndex];
        toCheck &= (theirs | 0xff000000);
        int blockingFreePoints = toCheck << dice[moveIndex];
        // Keeps own points at or above the die value, minus the blocked sources. These are the
        // points where a plain move by this die can start.
        blockingFreePoints = (mine >>> dice[moveIndex] << dice[moveIndex]) & ~blockingFreePoints;
        for(int i = 0; i <= 23; i++)
        {
            IntPair curStepMove;
            // A target from PathSearch.findTarget takes precedence. The plain-move checks below
            // run only when it returns null.
            if((curStepMove = PathSearch.findTarget(position, i, us, dice[moveIndex])) != null)
            {
                System.arraycopy(position, 0, trialBoard, 0, position.length);
                BackgammonBoard.moveStack(trialBoard, curStepMove.first, curStepMove.second, us);
            } else
            {
                int currentPoint = BackgammonBoard.pointIndex[us][i];
                // Skips this point unless its bit in blockingFreePoints is set.
                if(((blockingFreePoints & BackgammonBoard.bitMasks[currentPoint]) >>> currentPoint != 1))
                    continue;
                // A move from relative point 23 uses up extraMove first. Otherwise it is allowed
                // only while headUsed is false, and the move then sets headUsed. Later moves in
                // this call and deeper steps see the change.
                if(currentPoint == 23)
                    if(extraMove)
                        extraMove = false;
                    else
                        if(headUsed)
                            continue;
                    else
                        headUsed = true;
                System.arraycopy(position, 0, trialBoard, 0, position.length);
                BackgammonBoard.moveStack(trialBoard, i, BackgammonBoard.pointIndex[us][currentPoint - dice[moveIndex]], us);
                // On the last die (moveIndex equals BackgammonBoard.diceMode - 1), a move after
                // which PathSearch.isBlocked is true is dropped.
                if(moveIndex == BackgammonBoard.diceMode - 1)
                    if(PathSearch.isBlocked(trialBoard, us, (byte)them))
                        continue;
                    else
                        curStepMove = IntPair.of(i, BackgammonBoard.pointIndex[us][currentPoint - dice[moveIndex]]);
                else
                    curStepMove = IntPair.of(i, BackgammonBoard.pointIndex[us][currentPoint - dice[moveIndex]]);
            }
            // Passing moveFound in and storing the result lets extend tell the first move at this
            // step from its siblings.
            moveFound = extend(trialBoard, curStepMove, moveIndex, pathContinued, moveFound, headUsed);
        }

        // Every explore call writes this on return, and the top-level call returns last, so solve
        // reads the top-level value.
        BoardSolver.headUsed = headUsed;
    }

    /**
     * Records the move in the shared path for step depth, which is the move index here, not the
     * field, then recurses. A first move at a continued step appends to path and rekeys it with
     * the new board's CRC16. A sibling move commits the current path and starts a copy that holds
     * the new checksum, the moves of the earlier steps and this move. A move at step 0 commits any
     * earlier path and starts a new one.
     */
    private static final boolean extend(byte position[], IntPair move, int depth, boolean pathContinued, boolean continuationCandidate, boolean headUsed)
    {
        Vector curPath;
        if(pathContinued)
            if(!continuationCandidate)
            {
                path.setElementAt(new Integer(Checksum.crc16(position)), 0);
                path.addElement(move);
                continuationCandidate = true;
            } else
            {
                // Commits the branch just explored before the copy starts, so a sequence that
                // ended early is kept.
                commitPath();
                curPath = path;
                path = new Vector();
                path.addElement(new Integer(Checksum.crc16(position)));
                // Copies only elements 1 to depth, the earlier steps' moves. Example: at step 1, a
                // second candidate copies move 1 and then appends its own move.
                for(int i = 1; i < depth + 1; i++)
                {
                    IntPair nextMove = (IntPair)curPath.elementAt(i);
                    path.addElement(IntPair.of(nextMove.first, nextMove.second));
                }

                path.addElement(move);
            }
        else
        {
            if(path != null)
                commitPath();
            path = new Vector();
            path.addElement(new Integer(Checksum.crc16(position)));
            path.addElement(move);
        }
        // Recurses while dice remain. The deepest step returns without recursing, which leaves
        // path complete for the next commit.
        if(depth < BoardSolver.depth - 1)
            explore(position, depth + 1, true, headUsed);
        return continuationCandidate;
    }

    /**
     * Runs bestCandidate on its own thread and passes the chosen moves to GameLogic.receiveMove.
     * solve must already have filled the table.
     */
    public static void startWorker()
    {
        worker = new Thread()
        {

            public final void run()
            {
                int bestBoardIndex = BoardSolver.bestCandidate();
                // Byte 0 is 13 and byte 1 is the move count. Move i, counting from 1, writes its
                // source and target to bytes 4i and 4i+1, and every other byte stays zero.
                // Example: moveCount 2 gives 10 bytes, with moves at bytes 4-5 and 8-9.
                byte moveData[];
                (moveData = new byte[2 + (BackgammonBoard.moveCount << 2)])[0] = 13;
                moveData[1] = (byte)BackgammonBoard.moveCount;
                Vector candidate = (Vector)BoardSolver.getCandidates().get(BoardSolver.getKeys().elementAt(bestBoardIndex));
                for(int i = 1; i < candidate.size(); i++)
                {
                    IntPair currentMove = (IntPair)candidate.elementAt(i);
                    moveData[4 * i] = (byte)currentMove.first;
                    moveData[4 * i + 1] = (byte)currentMove.second;
                }

                GameLogic.getInstance().receiveMove(moveData);
                BoardSolver.worker = null;
            }

        };
        worker.start();
    }

    /**
     * Replays each candidate's moves on a fresh copy of board and keeps the index with the highest
     * evaluate score. On a tie the earlier key wins, and an empty table returns -1.
     */
    public static int bestCandidate()
    {
        byte solverBoard[] = new byte[BackgammonBoard.board.length];
        int bestHeur = -999999;
        int bestBoardIndex = -1;
        for(int i = 0; i < keys.size(); i++)
        {
            Vector candidate = (Vector)candidates.get(keys.elementAt(i));
            System.arraycopy(board, 0, solverBoard, 0, board.length);
            for(int j = 1; j < candidate.size(); j++)
            {
                IntPair move = (IntPair)candidate.elementAt(j);
                BackgammonBoard.moveStack(solverBoard, move.first, move.second, GameLogic.turn);
            }

            int curHeur;
            if((curHeur = evaluate(solverBoard)) > bestHeur)
            {
                bestHeur = curHeur;
                bestBoardIndex = i;
            }
        }

        return bestBoardIndex;
    }

    /**
     * Scores a position for color 1 against color 0, whatever GameLogic.turn is. If an exception
     * or error occurs during the scan, it returns 0.
     */
    private static int evaluate(byte position[])
    {
        int heur = 0;
        int deepHomePoint = 23;
        int deepenemyHomePoint = 0;
        int deepRoadPoint = 0;
        int fullHome = BackgammonBoard.getHomeCount(position, (byte)1);
        int fullHomeMultiplier = fullHome;
        int bonus = 8;
        int freeHomeSlots = 0;
        int oppHomeSlots = 0;
        int savedPieces = 0;
        int homeGroups = 0;
        int carryInfo = 0;
        int homeGroupSizes = -1;
        int highLeak = 0;
        int lowLeak = 0;
        int lowStacks = 0;
        int midpointBonus = 0;
        try
        {
            oppHomeSlots = BackgammonBoard.getStackCountIfColor(position, BackgammonBoard.pointIndex[1][23], (byte)1);
            // Walks relative points from 23 down. Color-1 stacks on board indices 12 and up raise
            // deepRoadPoint and savedPieces, and the others raise lowStacks. lowLeak weights each
            // checker above point 5 by its distance from 5; for example, 3 checkers on point 8 add
            // 9.
            for(int i = 23; i >= 0; i--)
            {
                int num;
                if((num = BackgammonBoard.getStackCountIfColor(position, BackgammonBoard.pointIndex[1][i], (byte)1)) > 0)
                {
                    if(BackgammonBoard.pointIndex[1][i] >= 12)
                    {
                        deepRoadPoint++;
                        savedPieces += num;
                    } else
                    {
                        lowStacks++;
                        if(BackgammonBoard.getStackCountIfColor(position, 11, (byte)1) > 4 && BackgammonBoard.pointIndex[1][i] > 23 && BackgammonBoard.pointIndex[1][i] < 16)
                            midpointBonus++;
                    }
                    if(i > deepenemyHomePoint) // max index can go upto 23
                        deepenemyHomePoint = i;
                    if(i < deepHomePoint && i > 5)
                        deepHomePoint = i;
                    if(i > 5)
                        lowLeak += (i - 5) * num;
                }
                int numOpp;
                // highLeak ends as the highest raw index holding a color-0 checker. carryInfo
                // counts color-0 checkers on indices 0 to 11.
                if((numOpp = BackgammonBoard.getStackCountIfColor(position, i, (byte)0)) > 0 && i > highLeak)
                    highLeak = i;
                // Stacks on board indices 12 to 17 count as home slots, and their checkers are
                // added to fullHomeMultiplier.
                if(BackgammonBoard.pointIndex[1][i] >= 12 && BackgammonBoard.pointIndex[1][i] <= 17 && num > 0)
                {
                    freeHomeSlots++;
                    fullHomeMultiplier += num;
                }
                if(i <= 11)
                    carryInfo += numOpp;
            }

            // Sets bonus, the factor applied to fullHomeMultiplier: -15 when there is a stack past
            // 17 and fewer than six checkers on indices 12 and up, otherwise 3 when a color-0
            // checker is past 11, otherwise the default 8.
            if(deepenemyHomePoint > 17 && savedPieces < 6)
                bonus = -15;
            else
                if(highLeak > 11)
                bonus = 3;
            // Each color-1 stack beyond the highest color-0 checker takes one point back from
            // deepRoadPoint.
            if(highLeak < 23 && highLeak >= 12)
            {
                for(int i = highLeak + 1; i <= 23; i++)
                    if(BackgammonBoard.getStackCountIfColor(position, i, (byte)1) > 0)
                        deepRoadPoint--;

            }
            // homeGroupSizes stays -1 unless a color-0 checker is past 17. In that case it counts
            // color-0 checkers on 18 to 23 and is passed to scoreRun.
            if(highLeak > 17)
            {
                homeGroupSizes = 0;
                for(int i = 18; i <= 23; i++)
                    homeGroupSizes += BackgammonBoard.getStackCountIfColor(position, i, (byte)0);

            }
            // Finds runs of adjacent relative points that hold color-1 stacks, from the top down.
            // Each run is scored once, and then i jumps to the run's end, so the scan resumes
            // below it.
            for(int i = 23; i > 0; i--)
                if(BackgammonBoard.getStackCountIfColor(position, BackgammonBoard.pointIndex[1][i], (byte)1) > 0 && BackgammonBoard.pointIndex[1][i] > 0 && BackgammonBoard.getStackCountIfColor(position, BackgammonBoard.pointIndex[1][i - 1], (byte)1) > 0)
                {
                    int detectedHomeStart = i;
                    int detectedHomeEnd;
                    int j;
                    // The run ends at the first point without a stack, or once either end reaches
                    // 12.
                    for(detectedHomeEnd = i - 1; detectedHomeEnd >= 0 && (j = detectedHomeEnd - 1) >= 0 && detectedHomeEnd != 12 && detectedHomeStart != 12 && BackgammonBoard.getStackCountIfColor(position, BackgammonBoard.pointIndex[1][j], (byte)1) > 0; detectedHomeEnd--);
                    if(detectedHomeEnd >= 0)
                        i = detectedHomeEnd;
                    // Only runs that start below highLeak score, and scoreRun's value is
                    // multiplied by the run's width.
                    if(BackgammonBoard.pointIndex[1][detectedHomeStart] < highLeak)
                    {
                        homeGroups += (detectedHomeStart - detectedHomeEnd + 1) * scoreRun(detectedHomeStart, detectedHomeEnd, deepenemyHomePoint, highLeak, homeGroupSizes, carryInfo);
                        // A run starting at 23 also earns 6 for each consecutive color-1 stack
                        // from index 12 upward. It then earns 70 if the combined length is at
                        // least six, or 15 if it is at least four.
                        if(detectedHomeStart == 23)
                        {
                            int k;
                            for(k = 12; BackgammonBoard.getStackCountIfColor(position, k, (byte)1) > 0; k++)
                                homeGroups += 6;

                            if(detectedHomeStart - detectedHomeEnd + 1 + (k - 12) >= 6)
                                homeGroups += 70;
                            else
                                if(detectedHomeStart - detectedHomeEnd + 1 + (k - 12) > 3)
                                homeGroups += 15;
                        }
                        if(detectedHomeStart - detectedHomeEnd + 1 >= 6)
                            homeGroups += scoreEnds(detectedHomeStart, detectedHomeEnd);
                    }
                }

        }
        catch(Exception e)
        {
            e.printStackTrace();
            return heur;
        }
        catch(Throwable t)
        {
            return heur;
        }
        // Weighted sum of the counts. Example of one term: with deepenemyHomePoint 20, highLeak 10
        // subtracts 100, while highLeak 14 would subtract only 20.
        heur = fullHomeMultiplier * bonus + 5 * freeHomeSlots + 50 * fullHome + (highLeak < 13 ? -5 : -1) * deepenemyHomePoint + -4 * oppHomeSlots + (highLeak < 15 ? 0 : 8 * deepRoadPoint) + (highLeak <= 5 ? 0 : 3 * lowStacks) + 13 * midpointBonus + homeGroups + -1 * lowLeak + (carryInfo == 15 ? -2 * deepHomePoint : -deepHomePoint);
        return heur;
    }

    /**
     * Scores a run of width fromRaw - toRaw + 1 by the band its midpoint falls in (18 and up, 12
     * and up, 6 and up, 0 and up), with conditions on the opponent's spread inside each band. A
     * negative midpoint gets 2.
     */
    private static int scoreRun(int fromRaw, int toRaw, int enemyHomePoint, int lowestEnemy, int backMan, int allBackMen)
    {
        // >> binds after the subtraction, so this is toRaw plus half the span, and two-point runs
        // are moved up by one. Example: 20 to 19 gives 19, then 20.
        int idealRank = (fromRaw - toRaw >> 1) + toRaw;
        if(fromRaw - toRaw == 1)
            idealRank++;
        int width = fromRaw - toRaw + 1;
        if(idealRank >= 18)
        {
            if(lowestEnemy < 12 && width < 5 && enemyHomePoint <= fromRaw) // 12 is midpoint of board
                return 0;
            if(fromRaw < enemyHomePoint && allBackMen < 8)
            {
                if(width > 4)
                    return 10;
                if(width > 3)
                    return 8;
                return 6;
            }
            if(allBackMen > 8 && enemyHomePoint > 17 && enemyHomePoint != fromRaw)
                return 4;
            if(width > 3)
                return 4;
            return 2;
        }
        if(idealRank >= 12)
        {
            if(width == 4 && enemyHomePoint <= fromRaw && fromRaw == 17)
                return 4;
            if(lowestEnemy < 12 && width < 5 && enemyHomePoint <= fromRaw)
                return 2;
            if(fromRaw < enemyHomePoint && allBackMen > 10)
            {
                if(width > 3)
                    return 5;
                return 4;
            }
            if(width > 3)
                return 4;
            return 3;
        }
        if(idealRank >= 6)
        {
            if(backMan < 4)
            {
                if(width > 3)
                    return 4;
                return 3;
            }
            if(width > 3)
                return 10;
            return 7;
        }
        if(idealRank >= 0)
        {
            if(width > 3)
                return 15;
            return 6;
        }
        return 2;
    }

    /**
     * Bonus for runs of six or more points: 70 when the midpoint is 0 to 11, otherwise 10.
     * Example: a run from 11 down to 6 has midpoint 8 and gets 70.
     */
    private static int scoreEnds(int fromRaw, int toRaw)
    {
        int idealRank = (fromRaw - toRaw >> 1) + toRaw;
        if(idealRank >= 12)
            return 10;
        if(idealRank >= 0)
            return 70;
        return 10;
    }

    /**
     * Positional balance of color 1 against color 0. Each side's checkers are weighted by point
     * number plus one and scaled by -2, then 30 per home count and 5 per home count are added, the
     * latter plus checkers on that side's home band. The opponent's total is subtracted, so larger
     * values favor color 1.
     */
    public static int heuristic(byte position[])
    {
        int matchHeur = 0;
        int mi = 0;
        int mj = 0;
        int matchHomeHeur = 0;
        int matchSafety = 0;
        int myHome = 0;
        myHome = BackgammonBoard.getHomeCount(position, (byte)1);
        int enemyHome = 0;
        enemyHome = BackgammonBoard.getHomeCount(position, (byte)0);
        int myHome2 = myHome;
        int enemyHome2 = enemyHome;
        for(int i = 23; i >= 0; i--)
        {
            int my_stones = 0;
            my_stones = BackgammonBoard.getStackCountIfColor(position, BackgammonBoard.pointIndex[1][i], (byte)1);
            int enemy_stones = 0;
            enemy_stones = BackgammonBoard.getStackCountIfColor(position, i, (byte)0);
            matchSafety += (i + 1) * my_stones;
            matchHomeHeur += (i + 1) * enemy_stones;
            if(i >= 0 && i <= 5)
                enemyHome2 += enemy_stones;
            else
                if(BackgammonBoard.pointIndex[1][i] >= 12 && BackgammonBoard.pointIndex[1][i] <= 17)
                myHome2 += my_stones;
        }

        matchHeur = -2 * matchSafety + 30 * myHome + 5 * myHome2 - (-2 * matchHomeHeur + 30 * enemyHome + 5 * enemyHome2);
        return matchHeur;
    }

    /**
     * Stores path under its checksum. Only a new key is appended to keys, so a board reached twice
     * keeps one key and the later path. A null or empty path is ignored.
     */
    private static final void commitPath()
    {
        if(path != null && !path.isEmpty() && candidates.put(path.firstElement(), path) == null)
            keys.addElement(path.firstElement());
    }

    /**
     * Returns the live Vector, so any change a caller makes affects bestCandidate and startWorker.
     */
    public static Vector getKeys()
    {
        return keys;
    }

    public static Hashtable getCandidates()
    {
        return candidates;
    }
}
