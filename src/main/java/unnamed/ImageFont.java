package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * font drawing from a character image
 * 
 */
public final class ImageFont
{
	private Image image; // image for this font
	private int[] widths; // array of widths of each character
	private int firstChar; // first character present in image
	private int lastChar; // last character present in image
	private int columns; // char columns in image
	private int cellWidth; // char cell width
	public int cellHeight; // char cell height
	public int glyphIndex; // char index
	public int row; // char row index
	public int column; // char column index

	/**
	 * Create an imagefont using the specified arguments
	 */
	public ImageFont(Image image, int[] widths, int firstChar, int lastChar, int rows, int columns)
	{
		this.image = image;
		this.firstChar = firstChar;
		this.lastChar = lastChar;
		this.columns = columns;
		this.widths = widths;

		// Integer division, so the image size should be a whole multiple: a sheet 96 pixels wide
		// with 16 columns gives cells 6 wide.
		cellWidth = image.getWidth() / columns;
		cellHeight = image.getHeight() / rows;
	}

	/**
	 * Checks if this image font supports the character specified
	 */
	public final boolean contains(char c)
	{
		return (c >= firstChar && c <= lastChar);
	}

	/**
	 * Gets the width of specified character
	 */
	public final int charWidth(char c)
	{
		if(c >= firstChar && c <= lastChar)
		{
			// widths must hold lastChar - firstChar + 1 entries.
			return widths[(c - firstChar)];
		}
		else
		{
			// Unsupported characters advance half a cell (6 gives 3), but drawChar draws nothing
			// for them.
			return cellWidth >>> 1;
		}
	}

	/** 
	 * Draws the specified character at (x, y)
	 */
	public final void drawChar(Graphics g, int x, int y, char c)
	{
		if(c >= firstChar && c <= lastChar)
		{
			// index of the character in the image
			glyphIndex = c - firstChar;
			row = glyphIndex / columns;
			column = glyphIndex % columns;

			// do the clipping & drawing
			g.clipRect(x, y, charWidth(c), cellHeight);
			// Shifts the whole sheet so the glyph's cell lands on (x, y); with 16 columns, glyph
			// 20 is row 1, column 4.
			g.drawImage(image, x - column * cellWidth, y - row * cellHeight, Graphics.TOP | Graphics.LEFT);
		}
	}
}
