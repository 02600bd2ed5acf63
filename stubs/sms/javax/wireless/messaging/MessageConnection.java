package javax.wireless.messaging;

import java.io.IOException;

/** Stand-in: the JSR-120 (WMA 1.1) API, which the MicroEmulator 2.0.4 jar lacks; a phone has it. */
public interface MessageConnection extends javax.microedition.io.Connection {
    String TEXT_MESSAGE = "text";
    String BINARY_MESSAGE = "binary";

    Message newMessage(String type);

    Message newMessage(String type, String address);

    void send(Message msg) throws IOException;

    Message receive() throws IOException;

    void setMessageListener(MessageListener l) throws IOException;

    int numberOfSegments(Message msg);
}
