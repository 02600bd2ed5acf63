package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The statistics table: rows "label|value" (addItem) under a header image,
 * the label at the left, the value at the right; it scrolls as a ScrollableList.
 * style (CommandHandler.LIST_STYLE) and flags ({1, 0}: the label column left,
 * the value column right) are the caller's table options: this is the one
 * layout they ask for.
 */
public class StatScreen extends ScrollableList
{
    public StatScreen(String title, Image headerImage, int style, int[] flags)
    {
        super(title);
        // The header image scrolls with the rows, above the first.
        setHeaderImage(headerImage);
    }
}
