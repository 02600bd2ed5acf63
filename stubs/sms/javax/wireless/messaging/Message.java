package javax.wireless.messaging;

/** Stand-in: the JSR-120 (WMA 1.1) API, which the MicroEmulator 2.0.4 jar lacks; a phone has it. */
public interface Message {
    String getAddress();

    void setAddress(String address);

    java.util.Date getTimestamp();
}
