/*
 * Draws a themed, scrollable menu of text rows on the canvas and turns key presses and pointer
 * taps into row selection and commands. Rows are ListItem objects kept in the inherited items
 * vector; selectedIndex marks the highlighted row and the inherited cursor the first visible one.
 * applyTheme must run before any row is created, because ListItem reads the theme's frame width;
 * refresh does nothing until a theme exists. The mutators call refresh to recompute how many rows
 * fit and to repaint. Flagged rows get their own sprite state and are passed over by navigation
 * and activation.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public abstract class CustomList extends GameScreen {
   /**
    * Read only by paint: when false the soft-key bar is not drawn. Being static, it applies to
    * every list.
    */
   private static boolean visible = true;
   /**
    * Y of the title; rows start titleHeight below it. A change needs refresh, as setTopMargin
    * does.
    */
   public int topMargin = 52;
   public int selectedIndex = 0;
   public static int textOffset;
   /**
    * Number of rows drawn: the smaller of lineCount and the item count, recomputed by refresh.
    * paint and selectIndex rely on it being current.
    */
   private int visibleRows;
   private int skipped; // flagged items passed over by one key
   /**
    * Single sprite drawn for every row; its state picks normal, selected or flagged. Null until
    * applyTheme runs.
    */
   public static FrameSprite theme = null;
   /**
    * Last command handed to runCommand; it is kept after the call returns.
    */
   private Command pendingCommand;

   public CustomList(String title) {
      super(title);
      this.refresh();
   }

   /**
    * Theme and background are static, so this restyles every list at once.
    */
   public static void applyTheme(Image image, FrameSprite item) {
      CanvasScreen.backgroundImage = image;
      theme = item;
      // Vertical text offset inside a row, from the row frame height and the bold font base
      // height; shared by all lists.
      textOffset = DataUtils.halfDistance(theme.frameHeight, boldFont.getBaseHeight());
   }

   /**
    * Flags a row, so it is drawn in sprite state 2, passed over by the up and down keys and
    * ignored on tap or select. Does nothing when items is null and throws for an index outside
    * 0..size()-1.
    */
   public final void checkItem(int index) {
      if(super.items == null) {
         return;
      }

      if(index >= 0 && index <= super.items.size() - 1) {
         ((ListItem)super.items.elementAt(index)).checked = true;
         ((Canvas)GameLogic.root).repaint();
      } else {
         throw new IndexOutOfBoundsException("Index of item out of range: " + index);
      }
   }

   /**
    * Clears the flag set by checkItem, with the same null and range rules.
    */
   public final void uncheckItem(int index) {
      if(super.items == null) {
         return;
      }

      if(index >= 0 && index <= super.items.size() - 1) {
         ((ListItem)super.items.elementAt(index)).checked = false;
         ((Canvas)GameLogic.root).repaint();
      } else {
         throw new IndexOutOfBoundsException("Index of item out of range: " + index);
      }
   }

   /**
    * Returns the first row whose text equals the argument, or -1 when none matches or items is
    * null.
    */
   public final int indexOfItem(String text) {
      if(super.items == null) {
         return -1;
      }

      for(int index = 0; index < super.items.size(); ++index) {
         if(((ListItem)super.items.elementAt(index)).text.equals(text)) {
            return index;
         }
      }

      return -1;
   }

   /**
    * textX is measured from the row frame's left edge (frameX), not from the screen, so paint adds
    * frameX to it.
    */
   public static void fillItem(String str, ListItem item) {
      item.text = str;
      int w = boldFont.stringWidth(str);
      item.textX = 0 + DataUtils.halfDistance(theme.frameWidth, w);
   }

   public final void selectFirst() {
      this.selectIndex(0, true);
      ((Canvas)GameLogic.root).repaint();
   }

   public static synchronized void repaintScreen() {
      ((Canvas)GameLogic.root).repaint();
   }

   /**
    * refresh then recomputes how many rows fit below the new margin.
    */
   public final void setTopMargin(int index) {
      this.topMargin = index;
      this.refresh();
   }

   /**
    * -1 centres the title horizontally; any other value is used as the title x directly.
    */
   public final void setScrollPosition(int i) {
      this.titleX = i != -1?i:DataUtils.halfDistance(GameScreen.screenWidth, normalFont.stringWidth(title));
      this.refresh();
   }

   /**
    * Adds only values whose runtime class name contains "String"; anything else is ignored. Like
    * the other append methods, it resets selection and scroll to the first row.
    */
   public final void addItem(Object value) {
      String className;
      if((className = value.getClass().getName()).indexOf("String") >= 0) {
         ListItem item = new ListItem((String)value);
         super.items.addElement(item);
         this.selectedIndex = 0;
         this.cursor = 0;
         this.refresh();
      }

   }

   /**
    * The image is not stored; only the text becomes a row. Null text adds nothing.
    */
   public final void addItemPair(String string, Image image) {
      if(string != null) {
         ListItem item = new ListItem(string);
         super.items.addElement(item);
         this.selectedIndex = 0;
         this.cursor = 0;
         this.refresh();
      }

   }

   /**
    * The int argument is not stored; it behaves like addItemPair.
    */
   public final void appendItemWithId(String text, int i) {
      if(text != null) {
         ListItem item = new ListItem(text);
         super.items.addElement(item);
         this.selectedIndex = 0;
         this.cursor = 0;
         this.refresh();
      }

   }

   /**
    * index may equal size() to append. Unlike the append methods, this leaves selection and scroll
    * as they are.
    */
   public final void insertItem(int index, String text) {
      if(index >= 0 && index <= super.items.size() && text != null) {
         ListItem item = new ListItem(text);
         super.items.insertElementAt(item, index);
         this.refresh();
      }

   }

   /**
    * Replaces the text in place and re-centres it. index must be below size(), and the image is
    * ignored.
    */
   public final void setItem(int index, String text, Image image) {
      if(index >= 0 && index < super.items.size() && text != null) {
         fillItem(text, (ListItem)super.items.elementAt(index));
         this.refresh();
      }

   }

   /**
    * Does not call refresh, so selectedIndex, cursor and visibleRows keep their old values.
    */
   public final void removeAllItems() {
      super.items.removeAllElements();
   }

   /**
    * A tap on a row selects it, a second tap on the selected row activates it, and a tap in a
    * bottom soft-key corner fires that corner's command.
    */
   public final void onPointer(int x, int y) {
      int outsideList = 0;
      int outsideSoftkeys = 0;
      int rows = lineCount < super.items.size()?lineCount:super.items.size();
      // Outside the list means above the first row or below the last visible one.
      if(y < this.topMargin + super.titleHeight || y >= this.topMargin + super.titleHeight + rows * super.rowHeight) {
         outsideList = 1;
      }

      // The soft-key zone is the bottom bar, within one soft-key frame width of either screen
      // edge.
      if(y < GameScreen.screenHeight - super.softKeyBarHeight || x > GameScreen.softKeys.frameWidth && x < GameScreen.screenWidth - GameScreen.softKeys.frameWidth) {
         outsideSoftkeys = 1;
      }

      if(outsideList != 0 && outsideSoftkeys != 0) {
         return;
      }

      // A tap counted as inside both areas is handled as a list tap.
      if(outsideList == 0) {
         // The row under the finger plus the scroll offset. With topMargin 52, titleHeight 10,
         // rowHeight 20 and cursor 3, y = 85 gives (85-62)/20 = 1, so item 4.
         int index = (y - this.topMargin - super.titleHeight) / super.rowHeight + super.cursor;
         if(((ListItem)super.items.elementAt(index)).checked) {
            return;
         }

         if(index != this.selectedIndex) {
            this.selectedIndex = index;
            ((Canvas)GameLogic.root).repaint();
         } else {
            this.onCommandSelected((Command)null);
         }
      } else {
         // tap on the softkey bar: right edge is the right command, anything else the left one
         this.onCommandSelected(x > GameScreen.screenWidth - GameScreen.softKeys.frameWidth?rightCommand:leftCommand);
      }
   }

   /**
    * Every row reports type 0, whatever the index.
    */
   public final int getItemType(int index) {
      return 0;
   }

   /**
    * Returns "NULL" when items is null and throws outside 0..size()-1.
    */
   public final String getItemText(int index) {
      if(super.items == null) {
         return "NULL";
      }

      if(index >= 0 && index <= super.items.size() - 1) {
         ListItem item;
         return (item = (ListItem)super.items.elementAt(index)).text;
      } else {
         throw new IndexOutOfBoundsException("Index of item out of range: " + index);
      }
   }

   public final int size() {
      return super.items.size();
   }

   /**
    * Does nothing unless select is true and index is in range. Otherwise it scrolls so the
    * selection is the top visible row. With 10 items and 4 visible rows, index 8 gives cursor 6,
    * showing items 6 to 9.
    */
   public final void selectIndex(int index, boolean select) {
      if(select && index >= 0 && index < super.items.size()) {
         this.selectedIndex = index;
         // no rows past the end of the list
         super.cursor = index < super.items.size() - this.visibleRows ? index : super.items.size() - this.visibleRows;
      }

   }

   /**
    * Handles the Canvas UP (1) and DOWN (6) game actions and wraps at both ends; any other code
    * only repaints.
    */
   public final void onKeyAction(int keyCode) {
      switch (keyCode) {
         case 1:
            if(this.selectedIndex > 0) {
               --this.selectedIndex;
               // Scrolls up once the selection reaches the top visible row, unless the list is
               // already scrolled to the top.
               if(this.selectedIndex < super.cursor + 1 && super.cursor != 0) {
                  --super.cursor;
               }
            } else {
               this.selectedIndex = super.items.size() - 1;
               // Wrapping to the last item puts it on the bottom row: with 10 items and lineCount
               // 4, selection 9 gives cursor 6.
               super.cursor = this.selectedIndex - (lineCount - 1);
               if(super.cursor < 0) {
                  super.cursor = 0;
               }
            }
            break;
         case 6:
            if(this.selectedIndex < super.items.size() - 1) {
               ++this.selectedIndex;
               // Scrolls when the selection passes the second-to-last visible row, which keeps one
               // row below it in view, but not on reaching the last item. With lineCount 4 and
               // cursor 0, moving to 3 makes cursor 1.
               if(this.selectedIndex - super.cursor > lineCount - 2 && this.selectedIndex != super.items.size() - 1) {
                  ++super.cursor;
               }
            } else {
               super.cursor = this.selectedIndex = 0;
            }
            break;
      }

      // skip flagged items by moving on in the same direction, once round the list at most
      if((keyCode == 1 || keyCode == 6) && ((ListItem)super.items.elementAt(this.selectedIndex)).checked && ++this.skipped < super.items.size()) {
         this.onKeyAction(keyCode);
      }
      // Each recursive call also ends here, so the skip count starts from 0 on the next key press.
      this.skipped = 0;

      ((Canvas)GameLogic.root).repaint();
   }

   /**
    * null stands for activating the selected row and becomes List.SELECT_COMMAND. A flagged row
    * blocks activation and every command except type 2 (Command.BACK). The selected row is read
    * first, so the list must not be empty.
    */
   public final void onCommandSelected(Command command) {
      ListItem listItem = (ListItem)super.items.elementAt(this.selectedIndex);
      if(command == null) {
         if(listItem.checked) {
            return;
         }

         this.pendingCommand = List.SELECT_COMMAND;
      } else {
         if(listItem.checked && command.getCommandType() != 2) {
            return;
         }

         this.pendingCommand = command;
      }

      runCommand(this.pendingCommand);
   }

   /**
    * Without a theme this returns at once, which is why the constructor can call it before
    * applyTheme.
    */
   public final void refresh() {
      if(theme == null) {
         return;
      }

      if(title != null) {
         super.titleHeight = GameScreen.smallFontHeight;
      } else {
         super.titleHeight = 0;
      }

      super.rowHeight = theme.frameHeight;
      super.softKeyBarHeight = GameScreen.softKeys.frameHeight + 1;
      // Height left for rows after the margin, the title, the soft-key bar and one reserved row.
      int freeHeight = GameScreen.screenHeight - this.topMargin - super.titleHeight - super.softKeyBarHeight - super.rowHeight;
      // Rounds up so a partly visible row counts. Screen 320, margin 52, title 12, bar 21 and row
      // 30 leave 205, which is 6 full rows plus a partial one, so lineCount is 7.
      lineCount = freeHeight / super.rowHeight;
      lineCount += freeHeight % super.rowHeight > 0 ? 1 : 0;
      this.visibleRows = lineCount < super.items.size()?lineCount:super.items.size();
      // Keeps the selection in range after the list shrinks; on an empty list it becomes -1.
      if(this.selectedIndex > super.items.size() - 1) {
         this.selectedIndex = super.items.size() - 1;
      }

      ((Canvas)GameLogic.root).repaint();
   }

   /**
    * When buffer exists, the frame is drawn off-screen and copied in one drawImage at the end;
    * anchor 20 is TOP|LEFT.
    */
   public final void paint(Graphics graphics) {
      try {
         Graphics screenGraphics = null;
         if(buffer != null) {
            screenGraphics = graphics;
            graphics = this.buffer.getGraphics();
         }

         // A background image is centred; without one the screen is filled with a solid colour.
         if(CanvasScreen.backgroundImage != null) {
            int width = CanvasScreen.backgroundImage.getWidth();
            int height = CanvasScreen.backgroundImage.getHeight();
            graphics.drawImage(CanvasScreen.backgroundImage, DataUtils.halfDistance(GameScreen.screenWidth, width), DataUtils.halfDistance(GameScreen.screenHeight, height), 20);
         } else {
            graphics.setColor(15579749);
            graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         }

         if(title != null) {
            normalFont.drawString(graphics, super.titleX, this.topMargin, title);
         }

         if(super.items.size() > 0) {
            for(int row = 0; row < this.visibleRows; ++row) {
               // cursor is the first visible item, so row r shows item cursor + r.
               ListItem item = (ListItem)super.items.elementAt(row + super.cursor);
               graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
               FrameSprite sprite;
               int state;
               // The selected state wins over the flagged one, so a flagged row under the
               // selection is drawn as selected.
               if(row + super.cursor == this.selectedIndex) {
                  sprite = theme;
                  state = 1;
               } else if(item.checked) {
                  sprite = theme;
                  state = 2;
               } else {
                  sprite = theme;
                  state = 0;
               }

               sprite.setState(state);
               theme.draw(graphics, item.frameX, this.topMargin + super.titleHeight + row * super.rowHeight);
               boldFont.drawString(graphics, item.frameX + item.textX, this.topMargin + super.titleHeight + row * super.rowHeight + textOffset, item.text);
            }
         }

         if(visible) {
            paintSoftKeys(graphics);
         }

         if(screenGraphics != null) {
            screenGraphics.drawImage(this.buffer, 0, 0, 20);
         }
      } catch (Exception e) {
         Alert.show("CustomList.paint() failed:\n" + e.toString());
      }

   }

   /**
    * One row: its text, its frame x centred on the screen, its text offset and its flag.
    */
   private static class ListItem {
      public String text;
      /**
       * Evaluated at construction, so theme must already be set.
       */
      public int frameX = DataUtils.halfDistance(GameScreen.screenWidth, theme.frameWidth);
      public int textX;
      // flagged items are skipped and cannot be chosen
      public boolean checked = false;

      ListItem(String text) {
         fillItem(text, this);
      }
   }
}
