package unnamed;

/**
 * Two ints: a move (from, to) or a position (x, y).
 */
public final class IntPair
{
    public int first;
    public int second;

    private IntPair(int first, int second)
    {
        this.first = first;
        this.second = second;
    }

    public static IntPair of(int first, int second)
    {
        return new IntPair(first, second);
    }
}
