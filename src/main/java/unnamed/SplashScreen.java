/*
 * Startup canvas. advance steps through two splash images and repaints at once. startLoading shows
 * the first image and starts a thread that keeps repainting while StartupRunner.state is 1. paint
 * centers the current image on black and adds a load bar, and a key pressed on the second image
 * sets StartupRunner.state to 5.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends CanvasScreen implements Runnable, CommandHandler
{

    private int progress;

    public SplashScreen()
    {
        progress = 0;
        Assets.init();
    }

    public final void advance()
    {
        if(progress < 2)
        {
            progress++;
            GameLogic.root.repaint();
            GameLogic.root.serviceRepaints();
        }
    }

    public final void startLoading()
    {
        advance();
        (new Thread(this)).start();
    }

    /**
     * Loops until the state is 6, repainting in state 1 and yielding otherwise.
     */
    public final void run()
    {
        do
        {
            if(StartupRunner.state == 6)
                break;
            if(StartupRunner.state == 1)
            {
                GameLogic.root.repaint();
                GameLogic.root.serviceRepaints();
            } else
            {
                Thread.yield();
            }
        } while(true);
    }

    /**
     * Requests images 0 and 1, which paint shows at progress 1 and 2.
     */
    public static void preloadImages()
    {
        Assets.preload(0);
        Assets.preload(1);
    }

    public final void paint(Graphics g)
    {
        // At progress 0 nothing is drawn. Progress n shows image n - 1.
        if(progress > 0)
        {
            Image image;
            int imageWidth = (image = Assets.getImage(progress - 1)).getWidth();
            int imageHeight = image.getHeight();
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(image, DataUtils.halfDistance(176, imageWidth), DataUtils.halfDistance(208, imageHeight), 20);
            if(StartupRunner.state == 1)
            {
                // Example: loadProgress 50 gives an 88-pixel bar along the bottom four rows.
                int progressWidth = 176 * Assets.loadProgress / 100;
                g.setColor(0xffffff);
                g.fillRect(0, 204, progressWidth, 4);
            }
            g.drawLine(-1, -1, -1, -1);
        }
    }

    public final void onKey(int key)
    {
        if(progress >= 2)
            StartupRunner.state = 5;
    }
}
