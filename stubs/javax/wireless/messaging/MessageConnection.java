// Stand-in for the Wireless Messaging API (JSR 120), which MicroEmulator 2.0.4 does not supply:
// only what ActivationRequest calls.
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    /**
     * This is the only newMessage overload; JSR 120 also has one that takes an address.
     */
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
