// The art is blank placeholders: flat fills of the sizes the drawing code uses.
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Images, sprites and fonts, loaded when first asked for.
 * Images: 0, 1 the splash screens, 5 the statistics header.
 * Sprites: 0 checkers, 1 dice and cube, 2 list item, 3 soft keys,
 * 4 undo/double/roll buttons, 5 progress bar.
 * Fonts: 0 normal, 1 popup, 2 board, 3 list items.
 */
public final class Assets
{
    public static int loadProgress = 0;

    private static final String[] IMAGE_NAMES = {"intro_0", "intro_1", null, null, null, "stat"};
    private static final String[] SPRITE_NAMES = {"chk", "dice", "item", "keys", "btn", "bar"};
    // columns, rows of each sprite
    private static final int[] SPRITE_GRIDS = {5, 2, 6, 4, 1, 3, 9, 1, 3, 3, 1, 1};
    // the sheet of each font: 0 light glyphs, 1 dark glyphs
    private static final int[] FONT_SHEETS = {0, 1, 0, 1};

    private static Image[] images = null;
    private static FrameSprite[] sprites = null;
    private static TextRenderer[] fonts = null;

    private Assets()
    {
    }

    public static void init()
    {
        images = new Image[IMAGE_NAMES.length];
        sprites = new FrameSprite[SPRITE_NAMES.length];
        fonts = new TextRenderer[2];
    }

    public static void preload(int i)
    {
        try
        {
            images[i] = loadImage(IMAGE_NAMES[i]);
        }
        catch(IOException e)
        {
            Alert.log("Can't load image " + IMAGE_NAMES[i]);
        }
    }

    public static Image getImage(int i)
    {
        if(images[i] == null)
            preload(i);
        return images[i];
    }

    public static FrameSprite getSprite(int i)
    {
        if(sprites[i] == null)
            sprites[i] = new FrameSprite(SPRITE_NAMES[i], SPRITE_GRIDS[i * 2], SPRITE_GRIDS[i * 2 + 1]);
        return sprites[i];
    }

    public static TextRenderer getFont(int i)
    {
        int sheet = FONT_SHEETS[i];
        if(fonts[sheet] == null)
        {
            // the sheet is 16 x 6 cells: ASCII 32..127, and U+0400..U+045F (Cyrillic with Ё, ё)
            int[] widths = new int[96];
            for(int c = 1; c < 96; c++)
                widths[c] = 5;
            widths[0] = 3;
            try
            {
                Image image = loadImage("font_" + sheet);
                TextRenderer font = new TextRenderer();
                font.addFont(new ImageFont(image, widths, 32, 127, 6, 16));
                font.addFont(new ImageFont(image, widths, 0x400, 0x45f, 6, 16));
                fonts[sheet] = font;
            }
            catch(IOException e)
            {
                Alert.log("Can't load font " + sheet);
            }
        }
        return fonts[sheet];
    }

    public static Image loadImage(String name) throws IOException
    {
        return Image.createImage(resourcePath(name + ".png"));
    }

    public static String resourcePath(String name)
    {
        return "/" + name;
    }

    // drops all loaded art; what is asked for again is loaded again
    public static void release()
    {
        init();
    }
}
