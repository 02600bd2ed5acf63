/*
 * Entry point: the first startApp creates the game, while a later one after minimizing brings it
 * back paused on the screen it left, and destroyApp clears the running flag and releases
 * GameLogic.
 */
package gameMIDlet;

import javax.microedition.midlet.MIDlet;

import unnamed.AppState;
import unnamed.GameLogic;

public final class GameMIDlet extends MIDlet
{
    private GameLogic game = null;

    protected void startApp()
    {
        if (game == null)
        {
            game = new GameLogic(this);
        }
        else if (AppState.minimized)
        {
            // the phone brings the game back: show the screen it left
            AppState.minimized = false;
            AppState.paused = true;
            GameLogic.restoreScreen(false);
        }
    }

    protected void pauseApp()
    {
        AppState.paused = true;
    }

    protected void destroyApp(boolean unconditional)
    {
        GameLogic.running = false;
        GameLogic.release();
    }

    public final void quit()
    {
        // Stops and releases the game before the platform is told the MIDlet has ended.
        destroyApp(true);
        notifyDestroyed();
    }
}
