package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen of text and images under a title that scrolls (2/8 or up/down).
 * Text items are word-wrapped to the screen width, '\n' starts a paragraph;
 * an item "label|value" is a table row: the label left, the value right.
 * The soft keys and fire go to onCommandSelected, which hands them on to
 * runCommand (fire: the right command).
 */
public class ScrollableList extends GameScreen
{
    /** image shown above the items, scrolled with them */
    public Image headerImage;
    /** scrolled pixels */
    public int scrollPos;
    /** the items in the bold font */
    public boolean highlighted;
    /** paragraphs start indented */
    public boolean indented;
    // side margin, top margin, gap below an image (see setBounds)
    private int marginX = 4, marginY = 2, imageGap = 4;
    // the items wrapped into lines (String or Image); null after a change
    private Vector lines;
    /**
     * Sum of the wrapped lines' heights: lineHeight per text line, image height plus imageGap per
     * image.
     */
    private int contentHeight;

    public ScrollableList(String title)
    {
        super(title);
    }

    /**
     * New margins take effect when paint wraps the items again.
     */
    public final void setBounds(int side, int top, int imageGap)
    {
        marginX = side;
        marginY = top;
        this.imageGap = imageGap;
        refresh();
    }

    public final void setHeaderImage(Image image)
    {
        headerImage = image;
        refresh();
    }

    public final void addLine(String line)
    {
        addItem(line);
    }

    public void refresh()
    {
        // GameScreen's constructor calls it too, before this class's fields are set:
        // it only drops the wrapped lines, paint wraps the items again
        lines = null;
        GameLogic.root.repaint();
    }

    public void onKeyAction(int action)
    {
        // 1 up (2 or UP), 6 down (8 or DOWN); paint keeps scrollPos in range
        if (action == 1)
        {
            // scrollPos may go below zero or past the end here; paint clamps it before drawing.
            scrollPos -= lineHeight();
        }
        else if (action == 6)
        {
            scrollPos += lineHeight();
        }
    }

    public void onPointer(int x, int y)
    {
        if (y >= softKeyY)
        {
            // A tap at or below the soft keys picks the left or right command by half of the
            // screen.
            onCommandSelected(x < screenWidth / 2 ? leftCommand : rightCommand);
        }
        else
        {
            // A tap above the soft keys scrolls one line: the upper half up, the lower half down.
            onKeyAction(y < screenHeight / 2 ? 1 : 6);
        }
    }

    public void onCommandSelected(Command cmd)
    {
        runCommand(cmd == null ? rightCommand : cmd);
    }

    public void runCommand(Command cmd)
    {
    }

    private int lineHeight()
    {
        // One pixel of space between lines.
        return (highlighted ? largeFontHeight : smallFontHeight) + 1;
    }

    private void put(Object line)
    {
        lines.addElement(line);
        // The heights added here must match the steps paint takes for y, or the scroll range is
        // off.
        contentHeight += line instanceof Image ? ((Image) line).getHeight() + imageGap : lineHeight();
    }

    private void wrap(TextRenderer font, int width)
    {
        lines = new Vector();
        contentHeight = 0;
        if (headerImage != null)
        {
            put(headerImage);
        }
        for (int n = 0; n < items.size(); n++)
        {
            Object item = items.elementAt(n);
            // Images and table rows are never wrapped: a row wider than the screen stays one line.
            if (item instanceof Image || ((String) item).indexOf('|') >= 0)
            {
                put(item);
                continue;
            }
            String s = (String) item;
            int start = 0;
            // The `<=` makes an empty item or a trailing '\n' give an empty line: "a\n" gives "a"
            // and "".
            while (start <= s.length())
            {
                int end = s.indexOf('\n', start);
                if (end < 0)
                {
                    end = s.length();
                }
                // The indent counts toward the width and only the paragraph's first line gets it.
                String p = (indented ? "   " : "") + s.substring(start, end);
                int a = 0;
                while (true)
                {
                    int b = a, x = 0, space = -1;
                    // x is added before the test, so b stops before the first character that would
                    // pass the width.
                    while (b < p.length() && (x += font.charWidth(p.charAt(b))) <= width)
                    {
                        if (p.charAt(b) == ' ')
                        {
                            space = b;
                        }
                        b++;
                    }
                    // space > a keeps a break at a space in column a from putting an empty line;
                    // if b sits on a space, the line ends there.
                    if (b < p.length() && p.charAt(b) != ' ' && space > a)
                    {
                        b = space; // break at the last space that fits
                    }
                    else if (b == a && b < p.length())
                    {
                        b++; // a character wider than the line
                    }
                    put(p.substring(a, b));
                    if (b >= p.length())
                    {
                        break;
                    }
                    // One space at the break is dropped so the next line does not start with it;
                    // e.g. "hello world" in a "hello wor" width gives "hello" and "world".
                    a = p.charAt(b) == ' ' ? b + 1 : b;
                }
                start = end + 1;
            }
        }
    }

    public void paint(Graphics graphics)
    {
        // With a buffer, everything is drawn off screen and copied in one step at the end.
        Graphics screenGraphics = null;
        if (buffer != null)
        {
            screenGraphics = graphics;
            graphics = buffer.getGraphics();
        }
        int w = screenWidth;
        graphics.setClip(0, 0, w, screenHeight);
        if (backgroundImage != null)
        {
            graphics.drawImage(backgroundImage, DataUtils.halfDistance(w, backgroundImage.getWidth()),
                    DataUtils.halfDistance(screenHeight, backgroundImage.getHeight()), Graphics.LEFT | Graphics.TOP);
        }
        else
        {
            graphics.setColor(15579749);
            graphics.fillRect(0, 0, w, screenHeight);
        }

        int top = marginY;
        if (title != null)
        {
            titleFont.drawString(graphics, DataUtils.halfDistance(w, titleFont.stringWidth(title)), top, title);
            top += titleFont.getBaseHeight() + 2;
        }

        TextRenderer font = highlighted ? boldFont : normalFont;
        if (lines == null)
        {
            // Wrapped once per change, with the current font, to the width between the side
            // margins.
            wrap(font, w - 2 * marginX);
        }
        // the text area ends a soft key's height above the soft keys
        int bottom = softKeyY - softKeys.frameHeight;
        // When everything fits, maxScroll is negative; clamping to it first and to 0 second keeps
        // short content at the top.
        int maxScroll = top + contentHeight - bottom;
        if (scrollPos > maxScroll)
        {
            scrollPos = maxScroll;
        }
        if (scrollPos < 0)
        {
            scrollPos = 0;
        }
        // The clip keeps lines scrolled past from drawing over the title or the soft keys.
        graphics.setClip(0, top, w, bottom - top);
        int y = top - scrollPos;
        for (int n = 0; n < lines.size(); n++)
        {
            Object line = lines.elementAt(n);
            if (line instanceof Image)
            {
                graphics.drawImage((Image) line, w / 2, y, Graphics.HCENTER | Graphics.TOP);
                y += ((Image) line).getHeight() + imageGap;
                continue;
            }
            String s = (String) line;
            int bar = s.indexOf('|');
            if (bar >= 0)
            {
                String value = s.substring(bar + 1);
                // The value is drawn right-aligned, marginX from the right edge; the label is
                // drawn over the same line.
                font.drawString(graphics, w - marginX - font.stringWidth(value), y, value);
                s = s.substring(0, bar);
            }
            font.drawString(graphics, marginX, y, s);
            y += lineHeight();
        }
        // The full screen again, so the soft keys can be drawn.
        graphics.setClip(0, 0, w, screenHeight);

        paintSoftKeys(graphics);

        if (screenGraphics != null)
        {
            screenGraphics.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }
}
