package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one SMS (JSR-120) to a number in its own thread.
 */
public final class SmsSender extends Thread
{
    public boolean sent = false;
    public boolean success = false;

    private final String number;
    private final String text;

    public SmsSender(String number, String text)
    {
        this.number = number;
        this.text = text;
    }

    public final void send()
    {
        // Works only once per instance, since Thread.start throws on a second call.
        start();
    }

    public final void run()
    {
        MessageConnection conn = null;
        try
        {
            conn = (MessageConnection) Connector.open("sms://" + number);
            TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(text);
            conn.send(msg);
            success = true;
        }
        catch (Throwable e) // no SMS, a refused permission, a bad number
        {
            Alert.log("sms: " + e);
        }
        try
        {
            if (conn != null)
                conn.close();
        }
        catch (Throwable e)
        {
        }
        // Set last, after the close attempt, so by the time sent is true success already holds its
        // outcome, false on any failure.
        sent = true;
    }
}
