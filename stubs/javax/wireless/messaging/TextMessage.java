// Stand-in for the Wireless Messaging API (JSR 120), which MicroEmulator 2.0.4 does not supply:
// only what ActivationRequest calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    /**
     * JSR 120's getPayloadText is not declared here.
     */
    void setPayloadText(String text);
}
