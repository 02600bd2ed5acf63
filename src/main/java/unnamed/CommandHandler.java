package unnamed;

public interface CommandHandler
{
    /** style of the list screens (StatScreen) */
    public static final int LIST_STYLE = 1;
}
