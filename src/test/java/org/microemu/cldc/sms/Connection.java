package org.microemu.cldc.sms;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Test-only billing: MicroEmulator opens "sms://" through this class. Unpaid unless a test sets
 * paid (and clears it again): then open fails as the emulator does without an sms protocol. A
 * test holding the lock of this class keeps a purchase at open.
 */
public class Connection implements ConnectionImplementation
{
	public static volatile boolean paid;
	public static volatile int sent, closed;
	public static volatile String payload;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
	{
		synchronized (Connection.class)
		{
			if (!paid)
				throw new ConnectionNotFoundException("connection [sms] class not found");
		}
		return new MessageConnection()
		{
			public Message newMessage(String type)
			{
				return new Text();
			}

			public void send(Message message)
			{
				payload = ((Text) message).text;
				sent++;
			}

			public void close()
			{
				closed++;
			}
		};
	}

	static class Text implements TextMessage
	{
		String text;

		public void setAddress(String address)
		{
		}

		public void setPayloadText(String text)
		{
			this.text = text;
		}
	}
}
