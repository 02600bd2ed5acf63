/*
 * Paints whatever CanvasScreen is in the public screen field and passes it key presses, key
 * releases and pointer taps, repainting after presses and taps. A screen's onEnter runs on the
 * first paint after the field changes, so assigning screen is enough to switch screens.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one full-screen canvas: paints the current CanvasScreen and hands it the keys.
 */
public final class AppState extends Canvas
{
    public static boolean paused = false;
    public static boolean minimized = false;

    public CanvasScreen screen = null;
    private CanvasScreen shown = null;

    public AppState()
    {
        setFullScreenMode(true);
    }

    public final boolean isShowing(Object s)
    {
        // False while another Displayable, such as a form or an alert, covers this canvas, even
        // when s is the set screen.
        return s != null && screen == s && GameLogic.getDisplay().getCurrent() == this;
    }

    protected final void paint(Graphics g)
    {
        CanvasScreen s = screen;
        if (s == null) return;
        if (s != shown)
        {
            shown = s;
            s.onEnter();
        }
        g.setClip(0, 0, getWidth(), getHeight());
        s.paint(g);
    }

    protected final void keyPressed(int key)
    {
        if (screen != null) screen.onKey(key);
        repaint();
    }

    protected final void keyReleased(int key)
    {
        if (screen != null) screen.onExit();
    }

    protected final void pointerPressed(int x, int y)
    {
        if (screen != null) screen.onPointer(x, y);
        repaint();
    }
}
