/*
 * Shows seven advertisement pages in turn, each a header image with text from string resources,
 * and moves to the menu screen after the last one. One command moves to the next page. The other
 * asks the platform to open a link and quits the MIDlet when the platform needs that. The images
 * and the link name are static, so all instances share them, and releaseImages clears them.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class AdScreen extends ScrollableList
{

    /**
     * The constructor loads the images and the link name only while this is false; releaseImages
     * sets it back to false.
     */
    private static boolean loaded = false;

    private int index;

    /**
     * Stays null unless the WapLinkName property names a second property that holds the link;
     * while it is null, each page opens its own w_link_ string instead.
     */
    private static String linkName = null;

    /**
     * One image per page index, 0 to 6, matching the game_ resource names.
     */
    private static Image images[] = new Image[7];
    private Command nextCommand;
    private Command linkCommand;
    private GameLogic game;

    public AdScreen(GameLogic gameLogic)
    {
        super(Strings.get("game_0"));
        nextCommand = null;
        linkCommand = null;
        game = gameLogic;
        index = 0;
        highlighted = true;
        if(!loaded)
        {
            loadImages();
            readLinkName();
        }
        setBounds(5, 5, 5);
        setBackground((Image)null);
        indented = true;
        showAd();
        nextCommand = new Command("", 1, 1);
        linkCommand = new Command("", 1, 2);
        setCommand(nextCommand, 8);
        setCommand(linkCommand, 5);
    }

    private void readLinkName()
    {
        try
        {
            String wlnProp = null;
            // The lookup takes two steps: the first property's value is the name of the property
            // to read.
            if((wlnProp = game.gameMIDlet.getAppProperty("WapLinkName")) != null)
            {
                AdScreen.linkName = game.gameMIDlet.getAppProperty(wlnProp);
                if(AdScreen.linkName == null)
                    Alert.show("Can\'t retrieve acme wap-link!");
            }
        }
        catch(Exception e)
        {
            Alert.show("checkAnotherLink():\n" + e.toString());
            System.err.println("checkAnotherLink():\n");
            e.printStackTrace();
        }
    }

    private static void loadImages()
    {
        try
        {
            // An IOException ends the loop, so the failing page and every page after it have no
            // image.
            for(int i = 0; i < 7; i++)
                images[i] = Assets.loadImage("game_" + i);

        }
        catch(IOException e)
        {
            Alert.show("Can\'t load games advertising images!");
            e.printStackTrace();
        }
    }

    private void showAd()
    {
        setTitle(Strings.get("game_" + index));
        clearItems();
        // Reset so each page starts at the top of its text.
        scrollPos = 0;
        setHeaderImage(images[index]);
        addItemPair(Strings.get("adv_g_" + index) + Strings.get("add_t"), null);
    }

    public static void releaseImages()
    {
        for(int i = 0; i < 7; i++)
            images[i] = null;

        loaded = false;
    }

    public final void runCommand(Command command)
    {
        if(command == nextCommand)
        {
            // Pages 0 to 5 advance. Pressing next on page 6 clears the header and goes to the menu
            // with the intro image as background.
            if(index < 6)
            {
                index++;
                showAd();
            } else
            {
                headerImage = null;
                setBackground(BoardScreen.createIntroImage());
                game.setScreen(game.menuScreen);
            }
            return;
        }
        if(command == linkCommand)
        {
            try
            {
                if(AdScreen.linkName != null)
                {
                    // When platformRequest returns true, the MIDlet must exit before the request
                    // can run, so it quits.
                    if(game.gameMIDlet.platformRequest(AdScreen.linkName))
                        game.gameMIDlet.quit();
                } else
                if(game.gameMIDlet.platformRequest(Strings.get("w_link_" + index)))
                    game.gameMIDlet.quit();
            }
            catch(Exception e) { }
            return;
        }
    }

}
