package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the JSR-120 (Wireless Messaging API) type, which no package registry serves:
 * only what SmsPurchaseScreen calls. The phone that runs the game supplies the real one.
 */
public interface MessageConnection extends Connection
{
	public Message newMessage(String type);

	public void send(Message message) throws IOException;
}
