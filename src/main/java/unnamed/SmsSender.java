package unnamed;

/**
 * Sends one SMS. SKELETON: its behaviour comes with the SMS issue.
 */
public final class SmsSender extends Thread
{
    public boolean sent = false;
    public boolean success = false;

    public SmsSender(String number, String text) {}

    public final void send()
    {
        sent = true;
    }
}
