/*
 * Draws text with up to four image fonts, taking each character from the first font that contains
 * it and falling back to the first font. '$' and '^' switch highlighting on and off; they are
 * never drawn and add no width. The flag is static, so an unclosed '$' also highlights later
 * strings from any renderer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
	public static boolean highlight = false;
	private ImageFont[] fonts = new ImageFont[4]; // MAX_NUM_FONTS = 4
	private int fontCount = 0;
	private ImageFont currentFont = null;

	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;

	public final void addFont(final ImageFont font) {
		// A fifth font is ignored; each accepted font resets the current font to the first.
		if (fontCount < 4) {
			fonts[fontCount++] = font;
			currentFont = fonts[0];
		}
	}

	public final int charWidth(final char ch) {
		return fonts[findFont(ch)].charWidth(ch);
	}

	private int charHeight(final char ch) {
		return fonts[findFont(ch)].cellHeight;
	}

	public final int getBaseHeight() {
		return fonts[0].cellHeight;
	}

	public final int stringWidth(final String str) {
		int i = 0;
		int len = str.length();
		int width = 0;
		while (len-- > 0) {
			final char ch = str.charAt(i++);
			// drawString draws no highlight markers
			if (ch != '$' && ch != '^')
				width += charWidth(ch);
		}
		return width;
	}

	public final int stringHeight(final String str) {
		// Uses only the first character, so the string must not be empty.
		return charHeight(str.charAt(0));
	}

	private int findFont(final char ch) {
		for (int i = 0; i < fontCount; i++) {
			if (fonts[i].contains(ch)) {
				return i;
			}
		}
		return 0;
	}

	private void selectFont(final char ch) {
		for (int i = 0; i < fontCount; i++) {
			if (fonts[i].contains(ch)) {
				currentFont = fonts[i];
				return;
			}
		}
		currentFont = fonts[0];
	}

	private void drawChar(final Graphics g, final int x, final int y, final char ch) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();

		// The current font is kept while it has the character, which skips the font search for
		// runs of characters.
		if (!currentFont.contains(ch))
			selectFont(ch);
		// Characters wholly outside the clip are skipped.
		if (x > clipX + clipWidth || y > clipY + clipHeight
				|| x < clipX - currentFont.charWidth(ch)
				|| y < clipY - currentFont.cellHeight)
			return;

		currentFont.drawChar(g, x, y, ch);

		// restore the clip changed by the font
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void drawString(final Graphics graph, int x, final int y,
			final String str) {
		final int len = str.length();
		char ch;
		for (int i = 0; i < len; i++) {
			ch = str.charAt(i);
			if (ch == '$') {
				highlight = true;
				continue;
			}
			if (ch == '^') {
				highlight = false;
				continue;
			}

			if (highlight) {
				graph.setColor(0x2167AF);
				// The box is one pixel taller than the character, and the colour stays set
				// afterwards.
				graph.fillRect(x, y, charWidth(ch), charHeight(ch) + 1);
			}
			drawChar(graph, x, y, ch);
			x += charWidth(ch);
		}
	}
}
