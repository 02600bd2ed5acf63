package unnamed;

import javax.microedition.lcdui.Display;

/**
 * The sound engine. Nothing in the game plays a sound yet, so there is
 * nothing to start, stop or free: these are the calls the game makes.
 */
public final class Engine
{
    private Engine() {}

    public static void init(Display display) {}

    public static void init() {}

    public static void reset() {}

    public static void release() {}

    public static void stopSounds() {}

    public static void stopMusic() {}
}
