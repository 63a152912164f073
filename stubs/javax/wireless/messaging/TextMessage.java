package javax.wireless.messaging;

/**
 * Stand-in for the JSR-120 (Wireless Messaging API) type, which no package registry serves:
 * only what SmsPurchaseScreen calls. The phone that runs the game supplies the real one.
 */
public interface TextMessage extends Message
{
	public void setPayloadText(String text);
}
