/*
 * Static helpers. They cover centering offsets, integer powers, bounded random numbers, and
 * big-endian byte conversions through Data streams. There are also length-prefixed strings and a
 * short date format.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public final class DataUtils
{

    private static Random random = null;

    private static int lastValue = 0;

    public DataUtils()
    {
    }

    /**
     * Half the gap between two sizes, used to center. Example: a 176-wide screen and a 100-wide
     * image give 38.
     */
    public static int halfDistance(int end1, int end2)
    {
        return Math.abs(end1 - end2) >> 1;
    }

    /**
     * Uses repeated multiplication. An exp of zero or less returns 1, and results past the int
     * range wrap.
     */
    public static int power(int base, int exp)
    {
        int res = 1;
        for(int i = exp; i > 0; i--)
            res *= base;

        return res;
    }

    /**
     * Returns a value from 0 to max inclusive, creating the Random on first use. Example: max 5
     * takes the value modulo 6.
     */
    public static int nextRandom(int max)
    {
        if(random == null)
            random = new Random();
        lastValue = Math.abs(random.nextInt());
        return lastValue % (max + 1);
    }

    /**
     * Returns writeUTF's output, a two-byte length followed by modified UTF-8. fromBytes reads the
     * same format back.
     */
    public static byte[] toBytes(String str)
        throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        new DataOutputStream(baos).writeUTF(str);
        return baos.toByteArray();
    }

    public static String fromBytes(byte barr[])
        throws IOException
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(barr);
        return new DataInputStream(bais).readUTF();
    }

    public static byte[] intToBytes(int val)
        throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        new DataOutputStream(baos).writeInt(val);
        return baos.toByteArray();
    }

    public static int bytesToInt(byte barr[])
        throws IOException
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(barr);
        return new DataInputStream(bais).readInt();
    }

    /**
     * Writes a four-byte count before the writeUTF bytes, so the string carries two length fields.
     * readString reads that count, then exactly that many bytes.
     */
    public static final void writeString(OutputStream out, String data)
        throws IOException
    {
        byte binfo[] = toBytes(data);
        new DataOutputStream(out).writeInt(binfo.length);
        out.write(binfo);
    }

    public static final String readString(DataInputStream din)
        throws IOException
    {
        byte chInfo[];
        int availableBytes;
        din.readFully(chInfo = new byte[availableBytes = din.readInt()], 0, availableBytes);
        return fromBytes(chInfo);
    }

    /**
     * Produces day.month hour:minute with only the month and minutes zero-padded, in the default
     * time zone. Calendar counts months from 0, so the month is incremented. Example: day 5,
     * Calendar month 2, hour 9 and minute 7 give 5.03 9:07.
     */
    public static String formatDate(long gmtTime)
    {
        String res = new String();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(gmtTime));
        int tempCalc = calendar.get(Calendar.MONTH);
        tempCalc++;
        String month = (tempCalc < 10 ? "0" : "") + tempCalc;
        tempCalc = calendar.get(Calendar.MINUTE);
        String minutes = (tempCalc < 10 ? "0" : "") + tempCalc;
        res = calendar.get(Calendar.DAY_OF_MONTH) + "." + month + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + minutes;
        return res;
    }
}
