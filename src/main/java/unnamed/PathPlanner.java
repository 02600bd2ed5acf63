/*
 * Moves a selection cursor over backgammon board indices and works out where it is drawn. navigate
 * turns a direction into the next index, using rules that depend on the GameLogic state and
 * BackgammonBoard.flipped. It stores the pixel position from computeCursor in cursor and asks the
 * board to redraw the old and new indices. While a move is animated (state 4), navigate instead
 * steps through the pixel path made by buildPath. All state is static and shared between calls,
 * and paint draws the cursor with the sprite given to setCursorSprite, which must be set first.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PathPlanner implements CommandHandler {
   /**
    * Set by each animated step and cleared by paint after one draw; paint draws nothing while it
    * is false.
    */
   public static boolean animating = false;
   /**
    * Set by pause and cleared by resume; paint draws nothing while it is true.
    */
   private static boolean suspended = false;
   /**
    * Pixel position at which paint draws the cursor sprite.
    */
   public static IntPair cursor;
   public static IntPair target;
   /**
    * Board index under the cursor. 0..23 are points, 24 + GameLogic.turn is the index tied to the
    * side on turn, and 26 and above are controls whose BackgammonBoard counter navigate sets.
    */
   public static int selectedIndex = 0;
   public static int nextIndex = 0;
   public static int previousIndex;
   /**
    * Last direction given to navigate, 0 to 3; resolveTarget reads it instead of taking a
    * parameter.
    */
   public static int direction;
   /**
    * Index of the next element of path that navigate consumes; buildPath resets it to 0.
    */
   public static int pathStep;
   private static FrameSprite cursorSprite = null;
   /**
    * Pixel positions from buildPath, one per animation step.
    */
   public static Vector path = null;

   private PathPlanner() {
   }

   public static void setCursorSprite(FrameSprite cursorSprite) {
      PathPlanner.cursorSprite = cursorSprite;
   }

   /**
    * Jumps straight to index without animation and recomputes the cursor position.
    */
   public static void selectIndex(int index) {
      selectedIndex = index;
      cursor = computeCursor(index);
      animating = false;
   }

   /**
    * Also requests a redraw of the selected point, where the cursor is drawn.
    */
   public static void pause() {
      suspended = true;
      BackgammonBoard.requestPoint(selectedIndex);
   }

   public static void resume() {
      suspended = false;
      BackgammonBoard.requestPoint(selectedIndex);
   }

   public static void navigate(int step) {
      // while a move is animated, advance one step along the prepared path
      if(GameLogic.getState() == 4) {
         // Requests redraws of the selected point, the dice and the next move's source area before
         // the cursor moves on.
         prepareStep();
         // pathStep must stay below path.size(), or elementAt throws.
         target = (IntPair)path.elementAt(pathStep++);
         cursor = target;
         animating = true;
         return;
      }

      // -1 means no move, and the cursor stays put.
      if(step != -1) {
         direction = step;
         nextIndex = resolveTarget(selectedIndex);
         // In state 2 the dice are marked for the destination now under the cursor.
         if(GameLogic.getState() == 2) {
            BackgammonBoard.markDice(nextIndex);
         }

         // Controls at 26 and above show counter value 2 while selected and go back to 0 once the
         // cursor moves to another index.
         if(nextIndex >= 26) {
            BackgammonBoard.setCounter(nextIndex, (byte)2);
            if(selectedIndex >= 26 && nextIndex != selectedIndex) {
               BackgammonBoard.setCounter(selectedIndex, (byte)0);
            }
         } else if(selectedIndex >= 26) {
            BackgammonBoard.setCounter(selectedIndex, (byte)0);
         }

         target = computeCursor(nextIndex);
         cursor = target;
         previousIndex = selectedIndex;
         selectedIndex = nextIndex;
         // Both the old and the new index are redrawn so the cursor image moves.
         BackgammonBoard.requestPoint(previousIndex);
         BackgammonBoard.requestPoint(selectedIndex);
      }
   }

   private static final void prepareStep() {
      BackgammonBoard.requestPoint(selectedIndex);
      BackgammonBoard.requestDice();
      byte from;
      // Records in moveData are 4 bytes wide, with the source in byte 1; this reads the record
      // after moveIndex. A source of 24 + turn redraws point 0 or 23 (11 or 12 when flipped), plus
      // the bear-off and cube areas, instead of a point at the source index.
      if((from = GameLogic.moveData[(BackgammonBoard.moveIndex + 1) * 4 + 1]) == 24 + GameLogic.turn) {
         int point = from == 24?0:23;
         if(BackgammonBoard.flipped) {
            point = from == 24?11:12;
         }

         BackgammonBoard.requestPoint(point);
         BackgammonBoard.requestBearOff();
         BackgammonBoard.requestCube();
      } else {
         BackgammonBoard.requestPoint(from);
      }

   }

   // point the cursor moves to from the given one, for the current state and direction
   private static int resolveTarget(int index) {
      byte turn = GameLogic.turn;
      switch(GameLogic.getState()) {
         // State 1 moves between points holding the side's checkers. Directions 1 and 3 step to
         // the next such point, with the search order swapped between the two halves and when
         // flipped. Directions 0 and 2 cross halves through findSafeSlot or fall back to control
         // 26 unless its counter is 1.
         case 1:
            if(index >= 12 && index <= 23) {
               switch(direction) {
                  case 0:
                     if(BackgammonBoard.flipped) {
                        return findSafeSlot(index, turn);
                     }
                     break;
                  case 1:
                     if(BackgammonBoard.flipped) {
                        return findNextBackward(index, turn);
                     }

                     return findNextForward(index, turn);
                  case 2:
                     break;
                  case 3:
                     if(BackgammonBoard.flipped) {
                        return findNextForward(index, turn);
                     }

                     return findNextBackward(index, turn);
                  default:
                     return index;
               }

               if(BackgammonBoard.flipped) {
                  if(BackgammonBoard.getCounter(26) != 1) {
                     return 26;
                  }

                  return index;
               }

               int safeSlot;
               if((safeSlot = findSafeSlot(index, turn)) == index) {
                  if(BackgammonBoard.getCounter(26) != 1) {
                     return 26;
                  }

                  return index;
               }

               return safeSlot;
            }

            if(index <= 11) {
               switch(direction) {
                  case 0:
                     if(!BackgammonBoard.flipped) {
                        return findSafeSlot(index, turn);
                     }
                     break;
                  case 1:
                     if(BackgammonBoard.flipped) {
                        return findNextForward(index, turn);
                     }

                     return findNextBackward(index, turn);
                  case 2:
                     break;
                  case 3:
                     if(BackgammonBoard.flipped) {
                        return findNextBackward(index, turn);
                     }

                     return findNextForward(index, turn);
                  default:
                     return index;
               }

               if(BackgammonBoard.flipped) {
                  int safeSlot;
                  if((safeSlot = findSafeSlot(index, turn)) != index) {
                     return safeSlot;
                  }

                  if(BackgammonBoard.getCounter(26) != 1) {
                     return 26;
                  }
               } else if(BackgammonBoard.getCounter(26) != 1) {
                  return 26;
               }

               return index;
            }

            // From index 26 or above, direction 0 returns to the board. Unflipped, it tries points
            // 0 up to 11 first, then 23 down to 12; flipped, it tries those two ranges the other
            // way round.
            if(index >= 26) {
               switch(direction) {
                  case 0: {
                     int start;
                     int safeSlot;
                     if((safeSlot = findSafeSlot(start = BackgammonBoard.flipped?0:23, turn)) == start) {
                        return findSafeSlot(BackgammonBoard.flipped?23:0, turn);
                     }

                     return safeSlot;
                  }
                  default:
                     break;
               }
            }
            break;
         // State 2 moves between the destinations listed in BackgammonBoard.targets. Directions 1
         // and 3 go to the next target above or below, swapped when flipped. Directions 0 and 2
         // may jump to 25 (turn 1) or 24 (turn 0) when it is listed, or to the first target in the
         // other half.
         case 2:
            if(index >= 12 && index <= 23) {
               switch(direction) {
                  case 0:
                     if(!BackgammonBoard.flipped && turn == 1 && containsSlot(25)) {
                        return 25;
                     }

                     return nextAvailableAbove(index);
                  case 1:
                     if(BackgammonBoard.flipped) {
                        return nextAvailableBelow(index);
                     }

                     return nextAvailableAbove(index);
                  case 2: {
                     if(BackgammonBoard.flipped && turn == 1 && containsSlot(25)) {
                        return 25;
                     }

                     int slot;
                     if((slot = findSlotInRange(0, 11)) != -1) {
                        return slot;
                     }

                     return nextAvailableBelow(index);
                  }
                  case 3:
                     if(BackgammonBoard.flipped) {
                        return nextAvailableAbove(index);
                     }

                     return nextAvailableBelow(index);
                  default:
                     break;
               }
               break;
            }

            if(index <= 11 && index >= 0) {
               switch(direction) {
                  case 0: {
                     if(BackgammonBoard.flipped && turn == 0 && containsSlot(24)) {
                        return 24;
                     }

                     int slot;
                     if((slot = findSlotInRange(12, 23)) != -1) {
                        return slot;
                     }

                     return nextAvailableBelow(index);
                  }
                  case 1:
                     if(BackgammonBoard.flipped) {
                        return nextAvailableAbove(index);
                     }

                     return nextAvailableBelow(index);
                  case 2:
                     if(!BackgammonBoard.flipped && turn == 0 && containsSlot(24)) {
                        return 24;
                     }

                     return nextAvailableAbove(index);
                  case 3:
                     if(BackgammonBoard.flipped) {
                        return nextAvailableBelow(index);
                     }

                     return nextAvailableAbove(index);
                  default:
                     break;
               }
               break;
            }

            // From 24 any direction goes to the first target among points 0..11, and from 25 among
            // 12..23, in targets order. Either gives -1 when there is none.
            if(index == 24) {
               switch(direction) {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                     return findSlotInRange(0, 11);
                  default:
                     break;
               }
               break;
            }

            if(index == 25) {
               switch(direction) {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                     return findSlotInRange(12, 23);
                  default:
                     break;
               }
            }
            break;
         // State 7 keeps the cursor where it is.
         case 7:
            return index;
         // State 10 toggles between controls 27 and 28 on directions 1 and 3: 28 goes to 27 and
         // anything else to 28. A counter of 1 on control 27 keeps the cursor in place.
         case 10:
            switch(direction) {
               case 1:
               case 3:
                  if(BackgammonBoard.getCounter(27) != 1) {
                     if(index == 28) {
                        return 27;
                     }

                     return 28;
                  }

                  return index;
               default:
                  break;
            }
            break;
         default:
            break;
      }

      // Other states and directions keep the current index.
      return index;
   }

   /**
    * Builds a path from the current cursor to the drawn position of index, in 5-pixel steps:
    * vertically to the middle row, across to the target column, then vertically to the target.
    * Each leg ends on its exact coordinate, so its last step may be shorter than 5.
    */
   public static void buildPath(int index) {
      path = new Vector();
      pathStep = 0;
      int x = cursor.first;
      int y = cursor.second;
      // A checker drawn at this y has its centre level with y = 90 plus half the dice height.
      int middleY = 90 + (BackgammonBoard.diceSprite.frameHeight >> 1) - (BackgammonBoard.checkers.frameHeight >> 1);
      IntPair end = computeCursor(index);
      // For the side's own index 24 + turn in the same column, the middle-row and horizontal legs
      // are skipped and only the last vertical leg is built.
      if(index != 24 + GameLogic.turn || x != end.first) {
         // Example: going from y 40 to a middleY of 100 adds 40, 45, ..., 95, then 100 just below.
         if(y < middleY) {
            while(y < middleY) {
               path.addElement(IntPair.of(x, y));
               y += 5;
            }
         } else {
            while(y > middleY) {
               path.addElement(IntPair.of(x, y));
               y -= 5;
            }
         }

         y = middleY;
         path.addElement(IntPair.of(x, y));
         if(x < end.first) {
            while(x < end.first) {
               path.addElement(IntPair.of(x, y));
               x += 5;
            }
         } else {
            while(x > end.first) {
               path.addElement(IntPair.of(x, y));
               x -= 5;
            }
         }

         x = end.first;
         path.addElement(IntPair.of(x, y));
      }

      // The last leg starts from middleY, or from the cursor y when the first two legs were
      // skipped.
      if(y < end.second) {
         while(y < end.second) {
            path.addElement(IntPair.of(x, y));
            y += 5;
         }
      } else {
         while(y > end.second) {
            path.addElement(IntPair.of(x, y));
            y -= 5;
         }
      }

      path.addElement(IntPair.of(x, end.second));
   }

   /**
    * Returns the next point after from that holds color checkers, wrapping past 23 to 0. The wrap
    * includes from itself, and from is also returned when no point qualifies.
    */
   private static final int findNextForward(int from, int color) {
      int point;
      for(point = from + 1; point <= 23; ++point) {
         if(BackgammonBoard.getPointCountIfColor(point, color) > 0) {
            return point;
         }
      }

      for(point = 0; point <= from; ++point) {
         if(BackgammonBoard.getPointCountIfColor(point, color) > 0) {
            return point;
         }
      }

      return from;
   }

   /**
    * Mirror of findNextForward: scans down, wraps from 23, and falls back to from.
    */
   private static final int findNextBackward(int from, int color) {
      int point;
      for(point = from - 1; point >= 0; --point) {
         if(BackgammonBoard.getPointCountIfColor(point, color) > 0) {
            return point;
         }
      }

      for(point = 23; point >= from; --point) {
         if(BackgammonBoard.getPointCountIfColor(point, color) > 0) {
            return point;
         }
      }

      return from;
   }

   /**
    * Next target index above from, wrapping to 0. from itself is returned only when no other
    * target exists. At most 24 times targets.length comparisons are made.
    */
   private static final int nextAvailableAbove(int from) {
      int point;
      int slot;
      for(point = from + 1; point <= 23; ++point) {
         for(slot = 0; slot < BackgammonBoard.targets.length; ++slot) {
            if(BackgammonBoard.targets[slot] == point) {
               return point;
            }
         }
      }

      for(point = 0; point < from; ++point) {
         for(slot = 0; slot < BackgammonBoard.targets.length; ++slot) {
            if(BackgammonBoard.targets[slot] == point) {
               return point;
            }
         }
      }

      return from;
   }

   /**
    * Mirror of nextAvailableAbove: scans down first, then wraps from 23 down to just above from.
    */
   private static final int nextAvailableBelow(int from) {
      int point;
      int slot;
      for(point = from - 1; point >= 0; --point) {
         for(slot = 0; slot < BackgammonBoard.targets.length; ++slot) {
            if(BackgammonBoard.targets[slot] == point) {
               return point;
            }
         }
      }

      for(point = 23; point > from; --point) {
         for(slot = 0; slot < BackgammonBoard.targets.length; ++slot) {
            if(BackgammonBoard.targets[slot] == point) {
               return point;
            }
         }
      }

      return from;
   }

   // first occupied point of the given color on the opposite side, scanning towards the current one
   private static final int findSafeSlot(int from, int color) {
      // The scan range depends on from. 0..5 scans 23 down to 12, 6..11 scans 12 up to 23, 12..17
      // scans 11 down to 0, and any other value, including 18..23, scans 0 up to 11.
      int start = 0;
      int end = 11;
      int step = 1;
      if(from >= 0 && from <= 11) {
         if(from < 0 || from > 5) {
            start = 12;
            end = 23;
         } else {
            start = 23;
            end = 12;
            step = -1;
         }
      } else if(from >= 12 && from <= 23 && from >= 12 && from <= 17) {
         start = 11;
         end = 0;
         step = -1;
      }

      int pickedPoint;
      // Stops on the first point holding color checkers, or one step past end when none does.
      for(pickedPoint = start; pickedPoint != end + step && BackgammonBoard.getPointCountIfColor(pickedPoint, color) == 0; pickedPoint += step) {
         ;
      }

      // Only a point inside the range counts; otherwise from comes back unchanged, and
      // resolveTarget compares against it to detect that nothing was found.
      if(step == 1) {
         if(pickedPoint <= end) {
            return pickedPoint;
         }
      } else if(pickedPoint >= end) {
         return pickedPoint;
      }

      return from;
   }

   private static final boolean containsSlot(int point) {
      for(int slot = 0; slot < BackgammonBoard.targets.length; ++slot) {
         if(BackgammonBoard.targets[slot] == point) {
            return true;
         }
      }

      return false;
   }

   /**
    * Returns the first target within min..max in array order, not the lowest one; -1 when none is
    * in range.
    */
   private static final int findSlotInRange(int min, int max) {
      for(int slot = 0; slot < BackgammonBoard.targets.length; ++slot) {
         if(BackgammonBoard.targets[slot] >= min && BackgammonBoard.targets[slot] <= max) {
            return BackgammonBoard.targets[slot];
         }
      }

      return -1;
   }

   /**
    * Controls at 26 and above use the board's position unchanged. Other indices have the y of the
    * position from pointPosition shifted along their stack, according to the number of checkers
    * there.
    */
   private static final IntPair computeCursor(int index) {
      IntPair position = BackgammonBoard.pointPosition(index);
      if(index >= 26) {
         return position;
      }

      // shrink the checker spacing until the stack fits on the point
      int shrink = 0;
      int count = BackgammonBoard.countAt(index);
      // Vertical room for a stack: 115 less one checker height.
      int available = 115 - BackgammonBoard.checkers.frameHeight;

      // Finds the smallest shrink of at least 1 for which twice (spacing * count + 1) fits in
      // available, since + binds tighter than <<. Example: a checker height of 20 and a count of 5
      // leave 95; shrink 10 needs 102 and shrink 11 needs 92, so the spacing is 9.
      do {
         ++shrink;
      } while(available < (BackgammonBoard.checkers.frameHeight - shrink) * count + 1 << 1);

      // In states 2, 3 and 4 the cursor sits one spacing beyond the top checker, where an arriving
      // checker would go; otherwise it sits on the top checker.
      int extra = -1;
      switch(GameLogic.getState()) {
         case 2:
         case 3:
         case 4:
            extra = 0;
            break;
         default:
            break;
      }

      // On a flipped board the point goes through pointIndex[1] before the stacking direction is
      // chosen; the count was already read from the unmapped index.
      if(BackgammonBoard.flipped && index >= 0 && index <= 23) {
         index = BackgammonBoard.pointIndex[1][index];
      }

      // Points 0..11 stack with decreasing y and points 12..23 with increasing y; 24 and 25 keep
      // the base y.
      if(index >= 0 && index <= 11) {
         position.second -= (count + extra) * (BackgammonBoard.checkers.frameHeight - shrink);
      }

      if(index >= 12 && index <= 23) {
         position.second += (count + extra) * (BackgammonBoard.checkers.frameHeight - shrink);
      }

      return position;
   }

   /**
    * State 1 accepts points holding the checkers of the side on turn, state 2 only listed targets,
    * and every other state nothing.
    */
   public static final boolean isSelectable(int point) {
      switch(GameLogic.getState()) {
         case 1:
            if(BackgammonBoard.getPointCountIfColor(point, GameLogic.turn) > 0) {
               return true;
            }

            return false;
         case 2:
            for(int slot = 0; slot < BackgammonBoard.targets.length; ++slot) {
               if(BackgammonBoard.targets[slot] == point) {
                  return true;
               }
            }

            return false;
         default:
            return false;
      }
   }

   /**
    * Draws the cursor at most once each time animating is set, since the flag is cleared after
    * drawing.
    */
   public static void paint(Graphics graphics) {
      if(!suspended && animating) {
         switch(GameLogic.getState()) {
            case 1:
               // State 1 uses sprite state 0 with frame 3; states 2 and 4 use the turn as the
               // sprite state, with frame 1.
               cursorSprite.setState(0);
               cursorSprite.setFrame(3);
               cursorSprite.draw(graphics, cursor.first, cursor.second);
               break;
            case 2:
            case 4:
               cursorSprite.setState(GameLogic.turn);
               cursorSprite.setFrame(1);
               cursorSprite.draw(graphics, cursor.first, cursor.second);
               break;
            default:
               break;
         }

         animating = false;
      }
   }
}
