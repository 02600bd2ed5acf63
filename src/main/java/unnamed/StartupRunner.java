package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Shows the splash screens, loads the art and the stored data, builds the
 * main menu and shows it once a key is pressed.
 * state: 1 loading, 5 a key was pressed on the splash screen, 6 done.
 */
public final class StartupRunner implements Runnable
{
    /**
     * volatile: the splash screen writes 5 from another thread while this one polls.
     */
    public static volatile int state = 0;

    private GameLogic game;

    public StartupRunner(GameLogic game)
    {
        this.game = game;
        (new Thread(this)).start();
    }

    public final void run()
    {
        try
        {
            SplashScreen splash = new SplashScreen();
            SplashScreen.preloadImages();
            GameLogic.setScreen(splash);
            splash.startLoading();
            // The splash stays at least 1.5 s before loading starts.
            Thread.sleep(1500);
            state = 1;
            splash.advance();

            // the art
            for(int i = 0; i < 4; i++)
                Assets.getFont(i);
            // loadProgress rises 10, 30, 40, 100 as each stage ends.
            Assets.loadProgress = 10;
            for(int i = 0; i < 6; i++)
                Assets.getSprite(i);
            Assets.loadProgress = 30;

            // lists: soft keys at (4, 197) and (157, 197), as on the game screen
            GameScreen.init(GameLogic.getDisplay(), Assets.getSprite(3), Assets.getFont(0), Assets.getFont(3),
                    Assets.getFont(0), Assets.getFont(3), 176, 208, 4, 157, 197, -6, -7, -5);
            Image menuBackground = Assets.loadImage("intro_2");
            CustomList.applyTheme(menuBackground, Assets.getSprite(2));
            ProgressBar.setup(176, 208, 90, Assets.getFont(0), Assets.getSprite(5), 0, 0, 2, 2);
            Assets.loadProgress = 40;

            MessageStore.init(game);

            // Built after MessageStore.init.
            game.menuScreen = new MainMenu(game);
            CanvasScreen.setBackground(menuBackground);
            Assets.loadProgress = 100;

            // the splash screen sets state 5 on a key
            while(state != 5)
                Thread.sleep(20);
            state = 6;
            game.showMenu();
        }
        catch(Exception e)
        {
            // Any failure ends startup with an alert naming the exception.
            Alert.show("StartupRunner: " + e.toString());
        }
    }
}
