/*
 * Runs the board screen. Key presses become direction codes in a small queue, and update() passes
 * one code per tick to PathPlanner; a held key keeps adding its direction after a short delay.
 * Touches are mapped to point indices. performAction() switches on GameLogic's state, and roll
 * requests go out through GameLogic.mode. paint() redraws the whole board or only its changes,
 * then the cursor, popup and soft keys, through an offscreen image when the display is not double
 * buffered. All state is static, so each new BoardScreen resets what earlier instances left.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardScreen extends CanvasScreen implements CommandHandler {

    /**
     * Capacity of keyQueue; a code queued while 15 are still pending is dropped.
     */
    private static final int BUFSIZE = 15;
    /**
     * Cleared by onExit() and performAction(). While it is set, update() keeps adding
     * PathPlanner.direction to the queue.
     */
    public static boolean keyHeld = false;
    /**
     * Becomes true on the first enqueue and is cleared only by the constructor. From then on
     * PathPlanner.navigate runs every tick, with -1 when nothing is queued.
     */
    private static boolean queueActive = false;
    public static boolean needsRedraw = false;
    /**
     * Lets the FIRE branch in onKey() skip a press that handleSoftKey() already acted on.
     */
    private static boolean softKeyHeld = false;
    private static boolean animating = false;
    private static int repeatDelay = 0;
    private static long lastKeyTime = 0;
    private static int[] keyQueue = null;
    private static int queueHead = 0, queueSize = 0;
    /**
     * Blink phase, counting 0..15 while animating; paint() hides the left soft key during 0..7.
     */
    private static int animFrame = 0;
    /**
     * Offscreen image, created only when the canvas is not double buffered; when it is null,
     * paint() draws straight to the screen.
     */
    private static Image buffer = null;
    private static GameLogic game = null;
    public static FrameSprite softKeys = null;

    /**
     * Resets the shared state and allocates the queue and, if needed, the 176x208 buffer. This is
     * the only place they are allocated.
     */
    public BoardScreen(GameLogic host) {
        softKeys = Assets.getSprite(3);
        game = host;
        queueActive = false;
        keyHeld = false;
        needsRedraw = true;
        queueHead = 0;
        queueSize = 0;
        animFrame = 0;
        keyQueue = new int[BUFSIZE];
        if (!GameLogic.root.isDoubleBuffered())
            buffer = Image.createImage(176, 208);
        Engine.init();
    }

    public final void update() {
        if (animating)
            animFrame = (animFrame + 1) % 16;
        if (queueActive) {
            // While state 4 holds, queued codes stay in the queue and navigate gets -1.
            PathPlanner.navigate(queueSize > 0 && GameLogic.getState() != 4 ? dequeueKey() : -1);
        }
        if (keyHeld && GameLogic.getState() != 4) {
            // Post-decrement: after a press sets repeatDelay to 5, this check fails on five ticks
            // (5..1) and passes on the sixth. Resetting it to 0 makes it pass on every later tick,
            // so the direction repeats once per tick until release.
            if (repeatDelay-- == 0) {
                enqueueKey(PathPlanner.direction);
                repeatDelay = 0;
            }
        }
        if (needsRedraw || BackgammonBoard.needsRepaint() || MessagePopup.getState() != 4 || animating) {
            // serviceRepaints makes paint() finish before update() returns.
            GameLogic.root.repaint();
            GameLogic.root.serviceRepaints();
        }
    }

    public final void onEnter() {
        resetScreen();
    }

    public final void onKey(int key) {
        // The '*' alert runs on its own thread, and the press still goes through the handling
        // below.
        if (key == '*') {
            Thread h = new Thread() {
                public void run() {
                    new Alert(GameLogic.getDisplay(), "\nfree memory = " + Runtime.getRuntime().freeMemory() + "\ngameState = " + GameLogic.getState() + "\n userState = " + GameLogic.getSubState(), false);
                }
            };
            h.start();
        }

        // Jamming Control
        long time = System.currentTimeMillis();
        // Presses within 300 ms of the last accepted one are ignored.
        if (time - lastKeyTime < 300) return;
        lastKeyTime = time;

        // While the popup is not in state 4, any key only starts closing it and is consumed.
        if (MessagePopup.getState() != 4) {
            MessagePopup.startShrink();
            return;
        } else {
            softKeyHeld = false;
            repeatDelay = 5;
            // handle soft keys
            handleSoftKey(key);
        }

        // Sub-state 0 blocks board input; soft keys were already handled above.
        if (GameLogic.getSubState() == 0) {
            return;
        }

        switch (key) {
            // Direction codes for PathPlanner: 0 up, 1 right, 2 down, 3 left.
            case Canvas.KEY_NUM6: // right
                enqueueKey(1);
                keyHeld = true;
                return;

            case Canvas.KEY_NUM4: // left
                enqueueKey(3);
                keyHeld = true;
                return;

            case Canvas.KEY_NUM2: // up
                enqueueKey(0);
                keyHeld = true;
                return;

            case Canvas.KEY_NUM8: // down
                enqueueKey(2);
                keyHeld = true;
                return;

            case Canvas.KEY_NUM0:
                BackgammonBoard.flipBoard();
                keyHeld = true;
                return;

            case Canvas.KEY_NUM5:
                // A separate thread lets the key event return at once.
                Thread h = new Thread() {
                    public void run() {
                        performAction();
                    }
                };
                h.start();
                return;

            default:
        }
        // getGameAction throws IllegalArgumentException for a code that is not a valid key; that
        // exception is ignored here.
        try {
            switch (GameLogic.root.getGameAction(key)) {
                case Canvas.RIGHT:
                    enqueueKey(1);
                    keyHeld = true;
                    break;
                case Canvas.LEFT:
                    enqueueKey(3);
                    keyHeld = true;
                    break;
                case Canvas.UP:
                    enqueueKey(0);
                    keyHeld = true;
                    break;
                case Canvas.DOWN:
                    enqueueKey(2);
                    keyHeld = true;
                    break;
                case Canvas.FIRE:
                    if (!softKeyHeld) {
                        Thread h = new Thread() {
                            public void run() {
                                performAction();
                            }
                        };
                        h.start();
                    }
                    break;
            }
        } catch (IllegalArgumentException iae) {
        }
    }

    public final void onExit() {
        keyHeld = false;
    }

    private void handleSoftKey(int key) {
        switch (key) {
            // -6 confirms and -7 cancels, the same actions onPointer() gives the soft-key areas at
            // x 4 and 157.
            case -7:
                softKeyHeld = true;
                cancel();
                break;
            case -6:
                softKeyHeld = true;
                confirm();
                break;
        }
    }

    public final void onPointer(int x, int y) {
        int middleY;
        // Soft-key areas are tested first, so a touch over them never reaches the toolbar.
        if (y >= 197 && x < 4 + softKeys.frameWidth) {
            confirm();
            return;
        }
        if (y >= 197 && x > 157 && x < 157 + softKeys.frameWidth) {
            cancel();
            return;
        }
        if (y >= 189) {
            // toolbar buttons
            if (GameLogic.getSubState() == 0) {
                return;
            }

            // Buttons start at x 62, are buttonWidth wide and are 2 px apart. With width 20 they
            // span 62..82, 84..104 and 104..124, and the else-if order gives x 104 to the middle
            // one. Each button acts only when its counter (26, 27 or 28, the indices
            // performAction() handles in states 1 and 10) is not 1.
            int buttonWidth = BackgammonBoard.barbg.frameWidth;
            if (x >= 62 && x <= 62 + buttonWidth && BackgammonBoard.getCounter(26) != 1) {
                BackgammonBoard.undoMove();
            } else if (x >= 62 + buttonWidth + 2 && x <= 62 + buttonWidth * 2 + 2
                    && BackgammonBoard.getCounter(27) != 1) {
                // The same steps performAction() takes for index 27 in state 10.
                GameLogic.setSubState(0);
                ConfirmAlert.show(9, null); // Show confirm dialog
            } else if (x >= 62 + buttonWidth * 2 + 2 && x <= 62 + buttonWidth * 3 + 2
                    && BackgammonBoard.getCounter(28) != 1) {
                GameLogic.rollTicks = 0;
                GameLogic.setState(15);
                GameLogic.setSubState(0);

                BackgammonBoard.setDieValue(-1, (byte) 3); // remove dice
                byte[] roll = new byte[1];
                roll[0] = 28;
                GameLogic.mode.write(roll);
            }
        } else {

            if (GameLogic.getSubState() == 0) {
                return;
            }

            boolean down = BackgammonBoard.flipped ? true : false;
            int pos = -1;         // no position
            // Split line between the top and bottom rows of points.
            middleY = 90 + (BackgammonBoard.diceSprite.frameHeight >> 1) - (BackgammonBoard.checkers.frameHeight >> 1);

            // Touches at x 99 or more in these two bands select index 24 or 25 instead of a point.
            boolean hitHomeTop = (x >= 99 && y >= 16 && y <= 29) ? true : false;
            boolean hitHomeBot = (x >= 99 && y >= 172 && y <= 185) ? true : false;

            if (hitHomeTop) {
                pos = down ? 24 : 25;

            } else if (hitHomeBot) {
                pos = down ? 25 : 24;

            } else {
                int row = y;
                int touchX = x;

                // When flipped, the row is replaced by a y on the opposite half and x is mirrored
                // across the 176 px width, so the unflipped formulas below apply.
                if (down) {
                    row = y < middleY ? 157 : 33;
                    touchX = 176 - x;
                }
                // Points are 13 px wide. On the left half (from x 3), the top row counts up from
                // 12 and the bottom row down from 11: touchX 29 gives 12 + 26/13 = 14 on top, 9
                // below. On the right half (from x 96), touchX 109 gives 19 on top, 4 below.
                // Beyond 174, pos stays -1.
                if (touchX <= 81) {
                    pos = row < middleY ? (12 + ((touchX - 3) / 13)) : (11 - ((touchX - 3) / 13));
                } else if (touchX <= 174) {
                    pos = row < middleY ? (18 + ((touchX - 96) / 13)) : (5 - ((touchX - 96) / 13));
                }
            }

            // requestPoint is called for the old index before selectIndex changes it and for the
            // new one after. performAction() then runs on this thread, unlike on the key path.
            if (PathPlanner.isSelectable(pos)) {
                if (BackgammonBoard.targets != null)
                    BackgammonBoard.markDice(pos);
                BackgammonBoard.requestPoint(PathPlanner.selectedIndex);
                PathPlanner.selectIndex(pos);
                BackgammonBoard.requestPoint(pos);
                performAction();
            }
        }
    }

    /**
     * keyHeld is cleared first so repeat stops. State 1 undoes at index 26 and otherwise picks a
     * checker, state 2 drops it, state 7 writes message 27, and state 10 handles indices 27 and
     * 28. Any exception ends in an alert and is not rethrown.
     */
    public static void performAction() {
        try {
            keyHeld = false;
            switch (GameLogic.getState()) {
                case 1:
                    switch (PathPlanner.selectedIndex) {
                        case 26:
                            BackgammonBoard.undoMove();
                            break;
                        default:
                            BackgammonBoard.pickChecker();
                            break;
                    }
                    break;
                case 2:
                    BackgammonBoard.dropChecker();
                    break;

                case 7:
                    GameLogic.rollTicks = 0;
                    GameLogic.setState(14);
                    GameLogic.setSubState(0);

                    BackgammonBoard.setDieValue(-1, (byte) 3); // remove dice
                    byte[] firstRoll = new byte[1];
                    firstRoll[0] = 27;
                    GameLogic.mode.write(firstRoll);
                    break;

                case 10:
                    switch (PathPlanner.selectedIndex) {
                        case 27:
                            GameLogic.setSubState(0);
                            ConfirmAlert.show(9, null); // Show confirm dialog
                            break;
                        case 28:
                            GameLogic.rollTicks = 0;
                            GameLogic.setState(15);
                            GameLogic.setSubState(0);

                            BackgammonBoard.setDieValue(-1, (byte) 3); // remove dice
                            byte[] roll = new byte[1];
                            roll[0] = 28;
                            GameLogic.mode.write(roll);
                            break;
                    }
                    break;
                default:
                    Alert.show("handleAction(): Wrong game state!");
            }
        } catch (Exception e) {
            Alert.show("handleAction failed! :-(");
            e.printStackTrace();
        }
    }

    /**
     * Discards the incremental redraw list, since the next paint() redraws everything.
     */
    public static synchronized void resetScreen() {
        BackgammonBoard.redrawPoints.removeAllElements();
        needsRedraw = true;
    }

    /**
     * The queue is not circular: codes go in at queueSize, and a full queue ignores new codes
     * until dequeueKey() drains it.
     */
    private static void enqueueKey(int keyCode) {
        queueActive = true;
        if (queueSize < BUFSIZE) {
            keyQueue[queueSize++] = keyCode;
        }
    }

    /**
     * Needs queueSize > 0, as update() checks. When the head reaches the tail, both reset to 0.
     */
    private static int dequeueKey() {
        int keyCode = keyQueue[queueHead++];

        if (queueHead == queueSize)
            queueSize = queueHead = 0;
        return keyCode;
    }

    /**
     * Does nothing while mode.available() is 7 and chatState is not 3. If a game is running, a
     * board snapshot becomes the background first.
     */
    private static void confirm() {
        if (GameLogic.mode.available() == 7
                && GameState.chatState != 3)
            return;

        if (GameLogic.running)
            CanvasScreen.setBackground(createIntroImage());
        if (GameLogic.mode.available() == 7)
            MessageScreens.showNews();
        else
            MessageStore.showList();
    }

    private static void cancel() {
        game.showMainMenu();
    }

    public static void startAnimation() {
        animating = true;
    }

    public static void stopAnimation() {
        animating = false;
    }

    /**
     * After this, update() and paint() need a new BoardScreen, because only the constructor
     * reallocates keyQueue and softKeys.
     */
    public static void releaseResources() {
        buffer = null;
        keyQueue = null;
        softKeys = null;
    }

    /**
     * While a game runs, returns a fresh 176x208 rendering of the board; otherwise returns the
     * "intro_2" asset, or null if loading it fails.
     */
    public static Image createIntroImage() {
        Image description = null;
        if (GameLogic.running) {
            description = Image.createImage(176, 208);
            BackgammonBoard.drawAll(description.getGraphics());
            return description;
        }
        try {
            description = Assets.loadImage("intro_2");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return description;
    }

    public final void paint(Graphics canvas) {
        try {
            Graphics g = null;
            // The real Graphics is kept in g so the finished frame is copied in one drawImage at
            // the end.
            if (buffer != null) {
                g = canvas;
                canvas = buffer.getGraphics();
            }
            if (needsRedraw) {
                needsRedraw = false;
                BackgammonBoard.drawAll(canvas);
            } else
                BackgammonBoard.paintChanges(canvas);
            PathPlanner.paint(canvas);
            if (MessagePopup.getState() != 4)
                MessagePopup.draw(canvas);

            // Frame 0 is the left soft key and frame 6 the right one, matching the touch areas in
            // onPointer().
            softKeys.setFrame(0);

            softKeys.draw(canvas, 4, 197);
            softKeys.setFrame(6);

            softKeys.draw(canvas, 157, 197);

            // For 8 of every 16 frames, the left key is covered by the background image, clipped
            // to the key's size.
            if (animating && animFrame < 8) {
                canvas.setClip(4, 197,
                        softKeys.frameWidth, softKeys.frameHeight);

                canvas.drawImage(CanvasScreen.backgroundImage, 0, 0,
                        Graphics.LEFT | Graphics.TOP);
            }
            if (g != null) {
                g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            }
            canvas.drawLine(-1, -1, -1, -1);
        } catch (Exception e) {
            Alert.show("Paint: " + e.toString());
            e.printStackTrace();
        }
    }
}
