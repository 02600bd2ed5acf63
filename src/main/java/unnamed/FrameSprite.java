/*
 * Cuts a sprite-sheet image into a grid of equal cells and draws one cell at a time. Each row of
 * the grid is a state and each column a frame. The constructors load or share the image and call
 * setGrid, which derives the cell size and resets frame, state and mode. draw then clips to one
 * cell, and drawAndAdvance also steps the frame for the next call.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSprite {
    private Image image = null;
    private boolean wrapped, reversing;
    private int mode;
    public int frameWidth, frameHeight, columns, rows;
    public int state, frame;

    public FrameSprite(String filename, int x, int y) {
        try {
            image = Assets.loadImage(filename);
        } catch (IOException e) {
        }
        setGrid(x, y);
    }

    private FrameSprite(Image image, int x, int y) {
        this.image = image;
        setGrid(x, y);
    }

    private void setGrid(int x, int y) {
        reversing = wrapped = false;
        columns = x;
        rows = y;
        // Integer division: a 100-pixel-wide sheet with 3 columns gives 33-pixel frames, and the
        // last pixel column is never drawn.
        frameWidth = image.getWidth() / columns;
        frameHeight = image.getHeight() / rows;
        resetFrame();
        setState(0);
        setMode(0);
    }

    public final FrameSprite copy() {
        // The copy shares the image but gets its own frame, state and mode, all reset to zero by
        // setGrid.
        return new FrameSprite(image, columns, rows);
    }

    private void resetFrame() {
        frame = 0;
    }

    /**
     * Mode 0 loops over 0..columns-1. Mode 1 holds the last column once the count wraps. Mode 2
     * bounces, e.g. with 4 columns it gives 1,2,3,2,1,0,1 from frame 0.
     */
    private void advanceFrame() {
        switch (mode) {
            case 0:
                frame = (frame + 1) % columns;
                break;
            case 1:
                frame = (frame + 1) % columns;
                wrapped = (frame == 0);
                if (wrapped == true) {
                    frame = columns - 1;
                }
                break;
            case 2:
                if (reversing == true) {
                    if (--frame == 0) {
                        reversing = false;
                    }
                } else {
                    ++frame;
                    if (frame == columns - 1) {
                        reversing = true;
                    }
                }
                break;
        }
    }

    /**
     * Out-of-range values throw NumberFormatException: valid frames are 0..columns-1 and valid
     * states are 0..rows-1.
     */
    public final void setFrame(int frame) throws NumberFormatException {
        if ((frame >= 0) && (frame <= (columns - 1))) {
            this.frame = frame;
        } else {
            throw new NumberFormatException("Image number out of range: " + frame);
        }
    }

    public final void setState(int state) throws NumberFormatException {
        if ((state >= 0) && (state <= (rows - 1))) {
            this.state = state;
        } else {
            throw new NumberFormatException("State number out of range: " + state);
        }
    }

    public final void draw(Graphics g, int x, int y) {
        g.clipRect(x, y, frameWidth, frameHeight);
        // Shifting the sheet left by frame*frameWidth and up by state*frameHeight puts the chosen
        // cell at (x, y), and the clip hides the rest. For example, frame 2 of 16-pixel frames
        // draws the sheet at x-32.
        g.drawImage(image, x - frame * frameWidth, y - state * frameHeight, Graphics.LEFT | Graphics.TOP);
        // The clip is reset to a fixed 176 by 208 rectangle, not restored to whatever it was
        // before.
        g.setClip(0, 0, 176, 208);
    }

    public final void drawAndAdvance(Graphics g, int x, int y) {
        draw(g, x, y);
        advanceFrame();
    }

    private void setMode(int mode) {
        switch (mode) {
            case 0:
                this.mode = 0;
                break;
            case 1:
                this.mode = 1;
                break;
            case 2:
                this.mode = 2;
                break;
            // Unknown mode values fall back to looping.
            default:
                this.mode = 0;
        }
    }
}
