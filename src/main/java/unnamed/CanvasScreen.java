package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the drawn screens: AppState paints the current one and hands it
 * keys, key releases (onExit) and pointer taps; onEnter is called when it
 * becomes the shown screen.
 */
public abstract class CanvasScreen
{
    /**
     * Shared by all screens. BoardScreen.confirm sets it, and BoardScreen.paint draws it over the
     * blinking soft key.
     */
    public static Image backgroundImage = null;

    public static void setBackground(Image image)
    {
        backgroundImage = image;
    }

    public abstract void paint(Graphics g);

    public void onKey(int key) {}

    public void onPointer(int x, int y) {}

    public void onEnter() {}

    public void onExit() {}
}
