// Stand-in for the phone's SMS service (billing), which MicroEmulator 2.0.4 does not have: it serves
// Connector.open("sms://...") and answers unpaid: every send fails. Only a test's own call may set
// accepted, so that a send goes through.
package org.microemu.cldc.sms;

import java.io.IOException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    public static boolean accepted = false;

    public javax.microedition.io.Connection open(String name) throws IOException {
        return new Connection();
    }

    public Message newMessage(String type) {
        // Unlike JSR 120, the type is ignored and the payload is dropped.
        return new TextMessage() {
            public void setPayloadText(String text) {
            }
        };
    }

    public void send(Message message) throws IOException {
        if (!accepted) {
            throw new IOException("SMS not sent: unpaid");
        }
    }

    public void close() {
    }
}
