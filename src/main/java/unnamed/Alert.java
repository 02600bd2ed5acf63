package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * The game's dialogs over the current screen: an error (title and text) or a
 * state report; show() reports a failure, log() only writes it out.
 */
public final class Alert
{
    public Alert(Display display, String title, String text)
    {
        open(display, title, text, AlertType.ERROR);
    }

    public Alert(Display display, String text, boolean error)
    {
        open(display, null, text, error ? AlertType.ERROR : AlertType.INFO);
    }

    private static void open(Display display, String title, String text, AlertType type)
    {
        if (display == null) return;
        javax.microedition.lcdui.Alert alert = new javax.microedition.lcdui.Alert(title, text, null, type);
        alert.setTimeout(javax.microedition.lcdui.Alert.FOREVER);
        Displayable current = display.getCurrent();
        if (current == null || current instanceof javax.microedition.lcdui.Alert)
            display.setCurrent(alert);
        else
            display.setCurrent(alert, current);
    }

    public static void show(String text)
    {
        log(text);
        open(GameLogic.getDisplay(), null, text, AlertType.ERROR);
    }

    public static void log(String text)
    {
        System.out.println(text);
    }
}
