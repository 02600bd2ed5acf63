/*
 * Loads localized UI strings from a per-language resource into one shared table and looks them up
 * by key. load picks the file from the locale's first two characters, defaulting to "ru". It falls
 * back to the "ru" file only when the requested resource does not exist. get returns "NOTFOUND"
 * for any key missing from the table.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class Strings
{
    /**
     * Shared by all loads. A second load adds or overwrites keys without clearing old ones.
     */
    private static Hashtable strings = new Hashtable();
    
    private Strings() {}
    
    public static void load(GameLogic display, String locale)
    {
        if (locale != null)
        {
            // Requires at least two characters; for example "en-US" selects "en.res".
            locale = locale.substring(0, 2);
        }
        else
        {
            locale = "ru";
        }
        if (!readFile(display, Assets.resourcePath(locale + ".res")))
        {
            readFile(display, Assets.resourcePath("ru.res"));
        }
    }
    
    /**
     * The file is a sequence of key and value pairs written as modified UTF-8. It returns true
     * whenever the resource exists, even if reading stopped early.
     */
    private static boolean readFile(GameLogic display, String fileName)
    {
        InputStream is;
        
        if ((is = display.getClass().getResourceAsStream(fileName)) == null)
        {
            return false;
        }
        
        try
        {
            DataInputStream dis = new DataInputStream(is);
            String key, value;
            // readUTF never returns null, so the loop ends through the EOFException catch. A key
            // without a following value is dropped.
            while ((key = dis.readUTF()) != null)
            {
                if ((value = dis.readUTF()) != null)
                {
                    strings.put(key, value);
                }
                else
                {
                    break;
                }
            }
        }
        catch (EOFException e) {}
        catch (IOException e) {}
        try
        {
            is.close();
        }
        catch (IOException e) {}
        
        return true;
    }
    
    public static String get(String id)
    {
        String str;
        
        if ((str = (String)strings.get(id)) == null)
        {
            return "NOTFOUND";
        }
        
        return str;
    }
}
