package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

//Экран индикатора загрузки.

public final class ProgressBar extends CanvasScreen implements Runnable
{
 //---------- Поля --------------------------------------------------------------------
    private static TextRenderer font = null;
    private static int width;
    private static int height;  // Размеры канвы

    private static int margin;
    private static int barPadding; // Отступ в пикселях от каждой стороны картинки полоски

    private static int labelHeight;
    private static int barMaxWidth; // Максимальная длина бара с учетом отступов
    private static int barX;
    private static int barY;

    /**
     * If it is null, a timeout is reported to no one.
     */
    public GameLogic listener = null; //Владелец, которому сообщается о таймауте загрузки

    public static FrameSprite bar = null;  //Спрайт бара

    public static String title;  // название процесса загрузки

    private int segments;
    private int filled; // заполненная ширина бара
    private int step;

    private int totalTime;  // общее время всей загрузки.
    private int elapsed; // время загрузки с 0.

 //----------- Методы ----------------------------------------------------------------

    public ProgressBar()
    {
        filled = 0;
        segments = 20; // сегментов в бару
        // setup must run first, because step comes from the static barMaxWidth. Example:
        // frameWidth 120 and margin 10 give barMaxWidth 100 and step 5.
        step = barMaxWidth / segments;
    }

    public ProgressBar(String text)
    {
        title = text;
        filled = 0;
        segments = 20; // сегментов в бару
        step = barMaxWidth / segments;
    }

    //Начальные установки окна прогрессбара.
    //width_ и height_ - размеры канвы окна, y_ - вертикальная позиция подписи.
    public static void setup(int width_, int height_, int y_, TextRenderer font_, FrameSprite bar_, int barstatus, int barframe, int margin_, int barpadding_)
    {
        width = width_;
        height = height_;
        margin = margin_;
        barPadding = barpadding_ ;

        font = font_;

        bar = bar_;
        bar.setFrame( barframe );
        bar.setState( barstatus );

        labelHeight = font_.stringHeight("A"); // высота строки

        barMaxWidth = bar.frameWidth - 2*margin; // шкала-чёрная полоска
        barX = DataUtils.halfDistance(width, bar.frameWidth);

        barY = y_;
    }

    public final void advance()
    {
        filled += step;
        // With step 5 and width 100, twenty calls fill the bar and the 21st wraps it to 0.
        if (filled > barMaxWidth) filled = 0; // сброс
        GameLogic.root.repaint();
    }

    public final void onKey(int key)
    {
        switch (key)
        {
            case Canvas.KEY_STAR:
                // Runs on its own thread so the key handler does not wait on the alert.
                Thread t = new Thread()
                {
                    public void run()
                    {
                        new Alert(GameLogic.getDisplay(), "gameState = " + GameLogic.getState() + "\n" +
                                                               "userState = " + GameLogic.getSubState() + "\n", false);
                    }};
                t.start();
                break;

            case Canvas.KEY_NUM0:
            {
                return;
            }
        }
    }

    // Задает общее время-таймаут загрузки. Запускает автоматическое заполнение и сообщает владельцу, если вышел timeout.
    public final void start(int timeout)
    {
        elapsed = 0;
        totalTime = timeout;

        new Thread(this).start();
    }

    // Автоматическое заполнение бара.
    public final void run()
    {
        // Advances every 2 s until the timeout passes. Timeout 10000 gives 5 advances, then the
        // error. A notify that ends the wait early still counts as 2000 ms.
        while (elapsed < totalTime)
        {
            advance();

            try
            {
                synchronized (this) { this.wait(2000); }
            }
            catch (Exception e) {}

            elapsed += 2000;
        }
        if (listener != null) listener.showConnectionError();
    }

    public final void paint(Graphics g)
    {
        g.setColor(0x00000000);
        g.fillRect(0, 0, width, height);

        font.drawString(g, barX, barY, title);

        bar.draw(g, barX, barY + 4 + labelHeight);

        g.setColor(0x000099FF);
        // The fill is inset by margin horizontally and by barPadding vertically, 4 px below the
        // label.
        g.fillRect(barX + margin, barY + 4 + labelHeight + barPadding, filled, bar.frameHeight - 2*barPadding);
    }
}
