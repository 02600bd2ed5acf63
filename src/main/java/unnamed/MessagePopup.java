/*
 * Animated text popup kept in static state. show draws the message once into an offscreen image,
 * and after that the caller runs tick and draw every frame. The state moves from 1 (growing) to 2
 * (shown) to 3 (shrinking) to 4 (hidden); 0 appears only while show builds the image. draw clips
 * the image to a square of side 2·radius centered on the popup, so the popup opens from its middle
 * and closes back into it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessagePopup implements CommandHandler
{

    private static boolean autoHide = false;

    /**
     * Starts at 4, so nothing is drawn before the first show.
     */
    private static int state = 4;

    private static int hold;

    private static int radius;

    private static int x;

    private static int y;

    private static int width;
    private static int height;

    private static Image image = null;

    private MessagePopup()
    {
    }

    public static void show(String text, boolean autoHide)
    {
        Graphics g = null;
        MessagePopup.autoHide = autoHide;
        hold = 10;
        state = 0;
        TextRenderer font;
        // Leaves room for the two-pixel border and padding around the text. x then centers the box
        // on the 176-pixel width.
        width = (font = Assets.getFont(1)).stringWidth(text) + 4 + 2;
        height = font.stringHeight(text) + 4 + 2 + 1;
        x = DataUtils.halfDistance(176, width);
        y = 90;
        image = Image.createImage(width, height);
        (g = image.getGraphics()).setColor(0xa58365);
        g.fillRect(0, 0, width, height);
        g.setClip(0, 0, width, height);
        font.drawString(g, 3, 3, text);
        g.setClip(0, 0, width, height);
        g.setColor(0xcd7520);
        for(int j = 0; j < 2; j++)
            g.drawRect(j, j, width - j * 2 - 1, height - j * 2 - 1);

        radius = 0;
        state = 1;
    }

    public static void startShrink()
    {
        if(state == 2)
        {
            // Only a fully shown popup can shrink, and it starts from half its larger side.
            radius = (width > height ? width : height) / 2;
            state = 3;
        }
    }

    public static void tick()
    {
        switch(state)
        {
        case 1: // '\001'
            // Example: with width 100, the radius grows 8, 16 ... 56, and the popup counts as
            // shown after seven ticks, once the radius reaches 50.
            radius += 8;
            if(width > height)
            {
                if(radius >= width / 2)
                    state = 2;
            } else
            if(radius >= height / 2)
                state = 2;
            break;

        case 2: // '\002'
            // With autoHide on, hold counts from 10 down to 0, so shrinking starts on the eleventh
            // tick in state 2.
            if(autoHide)
                if(hold-- <= 0)
                    startShrink();
            break;

        case 3: // '\003'
            radius -= 8;
            if(radius <= 0)
            {
                state = 4;
                image = null;
                // Lets the board screen redraw without the popup.
                BoardScreen.resetScreen();
            }
            break;
        }
    }

    public static int getState()
    {
        return state;
    }

    public static void draw(Graphics g)
    {
        switch(state)
        {
        case 1: // '\001'
        case 3: // '\003'
        {
            // Paints the dice before the growing or shrinking image. Anchor 20 places the image by
            // its top-left corner.
            BackgammonBoard.paintDice(g);
            g.setClip(x + width / 2 - radius, y + height / 2 - radius, 2 * radius, 2 * radius);
            g.drawImage(image, x, y, 20);
            g.setClip(0, 0, 176, 208);
            break;
        }
        case 2: // '\002'
        {
            g.setClip(0, 0, 176, 208);
            g.drawImage(image, x, y, 20);
            break;
        }
        }
    }

}
