package app.dialog;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Tin nhan kich hoat man choi gui toi dau so
public final class ActivationRequest {
    private String number;
    private int level;

    public ActivationRequest(GameScreen owner, String number, int level) {
        this.number = number;
        this.level = level;
    }

    // Gui tin nhan; true khi dich vu xac nhan da gui
    boolean send() {
        // Any failure in open, newMessage or send returns false. The connection is closed on every
        // path, and a failing close is ignored.
        MessageConnection conn = null;
        try {
            conn = (MessageConnection) Connector.open("sms://" + this.number);
            TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            // The body is only the level as decimal text, so level 3 sends "3".
            message.setPayloadText(String.valueOf(this.level));
            conn.send(message);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
