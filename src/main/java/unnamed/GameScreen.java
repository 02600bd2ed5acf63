package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Manages a screen showing text and images.
 */
public abstract class GameScreen extends CanvasScreen
{
	/**
	 * While true, paintSoftKeys also draws the session mark; startSession sets it and endSession
	 * clears it.
	 */
	public static boolean suspended = false;
	/**
	 * Key Event - Alias String. <br>
	 * Left Button is pressed.
	 */
	public static int leftKey = -6;
	/**
	 * Key Event - Alias String. <br>
	 * Right Button is pressed.
	 */
	public static int rightKey = -7;
	/**
	 * Key Event - Alias String. <br>
	 * Fire Key is pressed.
	 */
	public static int fireKey = -5;
	/** Screen width (pixels) */
	public static int screenWidth = 128;
	/** Screen height (pixels) */
	public static int screenHeight = 160;

	/**
	 * Height of the normal font.
	 */
	public static int smallFontHeight;
	/** Height of the bold font. */
	public static int largeFontHeight;

	/**
	 * paintSoftKeys uses renderFlags as the x and renderMode as the y of the session mark;
	 * startSession replaces both.
	 */
	public static int renderFlags = 0x0004;
	public static int renderMode = 0x0004;
	public static int leftKeyX, rightKeyX;
	public static int softKeyY;
	/**
	 * Sprite frame of the session mark.
	 */
	public static int gap;

	public String title; /* heading */
	/**
	 * Height of the title above the rows (0 with no title).
	 */
	public int titleHeight;
	/** Height of a row. */
	public int rowHeight;
	/** Height of the soft key bar. */
	public int softKeyBarHeight;
	/** x of the title. */
	public int titleX;
	/**The Y cursor indicating where the item is drawn in Y coordinates */
	public int cursor;
	/**number of lines */
	public int lineCount;
	public static FrameSprite softKeys = null;
	/**
	 * The display reference.
	 */
	public static Display display = null;
	/**
	 * The normal display font.
	 */
	public static TextRenderer normalFont = null;
	/** The bold font. */
	public static TextRenderer boldFont = null;
	/** The title font. */
	public static TextRenderer titleFont = null;
	/** The double buffer. */
	public Image buffer = null;
	/** The items. */
	public Vector items;
	/**
	 * Soft key sprite frames for the right (primaryIndex) and left (secondaryIndex) command, taken
	 * from the pos argument of setCommand.
	 */
	public int primaryIndex, secondaryIndex;
	/** The left command item. */
	public Command leftCommand = null;
	/** The right command item. */
	public Command rightCommand = null;

	/**
	 * Create a new GameScreen with a title.
	 */
	public GameScreen(String title)
	{
		// setTitle calls the abstract refresh before the subclass constructor body has run, so
		// items must already exist.
		items = new Vector();
		cursor = 0;

		// check if canvas is not software buffer
		if(!((Canvas)GameLogic.root).isDoubleBuffered())
		{
			// Needs screenWidth and screenHeight from init; buffer stays null when the canvas
			// already double buffers.
			buffer = Image.createImage(screenWidth, screenHeight);
		}

		this.setTitle(title);
	}

	/**
	 * Init the component
	 */
	public static void init(Display disp, FrameSprite softKeySprite, TextRenderer normalF, TextRenderer boldF, TextRenderer titleF, TextRenderer largeF, int w, int h, int leftX, int rightX,
			int keyY, int lk, int rk, int fk)
	{
		// Must run before any GameScreen is built, since the constructor and paintSoftKeys read
		// these statics; normalF and boldF must not be null.
		display = disp;
		softKeys = softKeySprite;
		normalFont = normalF;
		boldFont = boldF;
		titleFont = titleF;
		screenWidth = w;
		screenHeight = h;
		leftKey = lk;
		rightKey = rk;
		fireKey = fk;
		smallFontHeight = normalFont.getBaseHeight();
		largeFontHeight = boldFont.getBaseHeight();
		leftKeyX = leftX;
		rightKeyX = rightX;
		softKeyY = keyY;
	}

	/**
	 * Order matters: soft keys first, then keypad digits, then game actions, so a code matching
	 * several is handled by the first.
	 */
	public void onKey(int key)
	{
		// The star key does not return here; the same code is still checked below.
		if(key == Canvas.KEY_STAR)
		{
			new Thread()
			{
				public final void run()
				{
					new Alert(display, "\nfree memory = " + Runtime.getRuntime().freeMemory() + "\ngameState = " + GameLogic.getState() + "\n userState = "
							+ GameLogic.getSubState(), false);
				}
			}.start();
		}

		if(key == leftKey)
		{
			onCommandSelected(leftCommand);
			return;
		}
		else if(key == rightKey)
		{
			onCommandSelected(rightCommand);
			return;
		}
		else if(key == fireKey)
		{
			onCommandSelected((Command)null);
			return;
		}

		switch(key)
		{
			// Digits pass the game-action values (UP is 1, LEFT 2, RIGHT 5, DOWN 6), so keypad
			// 2/4/6/8 act like the arrows.
			case Canvas.KEY_NUM2:
				onKeyAction(1);
				return;

			case Canvas.KEY_NUM4:
				onKeyAction(2);
				return;

			case Canvas.KEY_NUM5:
				onCommandSelected((Command)null);
				return;

			case Canvas.KEY_NUM6:
				onKeyAction(5);
				return;

			case Canvas.KEY_NUM8:
				onKeyAction(6);
				return;
		}

		// getGameAction throws IllegalArgumentException for a code that is not a valid key code;
		// such keys are ignored.
		try
		{
			int op = ((Canvas)GameLogic.root).getGameAction(key);

			switch(op)
			{
				case Canvas.UP:
					onKeyAction(Canvas.UP);
					return;

				case Canvas.RIGHT:
					onKeyAction(Canvas.RIGHT);
					return;

				case Canvas.LEFT:
					onKeyAction(Canvas.LEFT);
					return;

				case Canvas.DOWN:
					onKeyAction(Canvas.DOWN);
					return;

				case Canvas.FIRE:
					onCommandSelected((Command)null);
					return;
			}
		}
		catch(IllegalArgumentException e)
		{
		}
	}

	/**
	 * Add a command object depending on position
	 */
	public final void setCommand(Command cmd, int pos)
	{
		// EXIT always takes the right slot and replaces what is there. Other commands fill the
		// right slot, then the left, and are dropped when both are taken, though refresh still
		// runs.
		if(cmd.getCommandType() == Command.EXIT)
		{
			this.rightCommand = cmd;
			this.primaryIndex = pos;

			this.refresh();
		}
		else
		{
			if(rightCommand == null)
			{
				this.primaryIndex = pos;
				rightCommand = cmd;
			}
			else if(leftCommand == null)
			{
				this.secondaryIndex = pos;
				leftCommand = cmd;
			}

			this.refresh();
		}
	}

	/**
	 * Remove a command object
	 */
	public final void removeCommand(Command cmd)
	{
		// Matched by reference; an unknown command only triggers refresh.
		if(rightCommand == cmd)
		{
			rightCommand = null;
		}
		else if(leftCommand == cmd)
		{
			leftCommand = null;
		}

		this.refresh();
	}

	/**
	 * Classifies by class name: 1 if it contains "Image", 0 if it contains "String", -1 otherwise.
	 */
	public int getItemType(int i)
	{
		String s;
		s = items.elementAt(i).getClass().getName();

		if(s.indexOf("Image") >= 0)
		{
			return 1;
		}
		else if(s.indexOf("String") >= 0)
		{
			return 0;
		}

		return -1;
	}

	/**
	 * Set the displayable title.
	 * @param _title
	 */
	public void setTitle(String _title)
	{
		// A null title keeps the current one but still refreshes.
		if(_title != null)
		{
			this.title = _title;
		}

		refresh();
	}

	/** Add a String or Image item */
	public void addItem(Object obj)
	{
		String name = obj.getClass().getName();

		// Other types are ignored without a refresh.
		if(name.indexOf("Image") >= 0 || name.indexOf("String") >= 0)
		{
			items.addElement(obj);
		}
		else
		{
			return;
		}

		this.refresh();
	}

	public void addItemPair(String s, Image img)
	{
		// The image goes in before the string, as two separate items.
		if(img != null)
		{
			items.addElement(img);
			this.refresh();
		}

		if(s != null)
		{
			items.addElement(s);
			this.refresh();
		}
	}

	/** Remove the Item at the given index. */
	public final void removeItem(int index)
	{
		if(index < 0 || index >= items.size())
		{
			return;
		}

		items.removeElementAt(index);
		this.refresh();
	}

	/**
	 * Clear all items from List.
	 */
	public final void clearItems()
	{
		if(items != null)
		{
			items.removeAllElements();
		}
		this.refresh();
	}

	/**
	 * Set an Item at an index. */
	public void setItem(int index, String s, Image img)
	{
		if(index < 0 || index >= items.size())
		{
			return;
		}

		// When both are given, the image overwrites the string at the same index.
		if(s != null)
		{
			items.setElementAt(s, index);
			this.refresh();
		}

		if(img != null)
		{
			items.setElementAt(img, index);
			this.refresh();
		}
	}

	/**
	 * Start a session
	 * @param _session
	 * @param _item_sp
	 * @param _render_flags
	 * @param _render_mode
	 */
	public static void startSession(int _session, int _item_sp, int _render_flags, int _render_mode)
	{
		// _session is not kept; only the mark's frame and position are.
		suspended = true;

		gap = _item_sp;
		renderFlags = _render_flags;
		renderMode = _render_mode;
	}

	/**
	 * End a session
	 */
	public static void endSession()
	{
		suspended = false;
	}

	/** Draws the soft keys of the two commands, and the new-message mark of a session. */
	protected final void paintSoftKeys(Graphics g)
	{
		// The sprite is shared, so its frame is set right before each draw.
		if(leftCommand != null)
		{
			softKeys.setFrame(secondaryIndex);
			softKeys.draw(g, leftKeyX, softKeyY);
		}
		if(rightCommand != null)
		{
			softKeys.setFrame(primaryIndex);
			softKeys.draw(g, rightKeyX, softKeyY);
		}
		// Drawn last, over the soft keys.
		if(suspended)
		{
			softKeys.setFrame(gap);
			softKeys.draw(g, renderFlags, renderMode);
		}
	}

	public abstract void onKeyAction(int action_key);

	public abstract void onCommandSelected(Command cmd);

	public abstract void refresh();

	public abstract void runCommand(Command c);
}
