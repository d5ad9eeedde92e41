/*
 * Stand-in for JSR-120 (Wireless Messaging API), javax.wireless.messaging.MessageConnection: only
 * what the program uses. The emulator does not serve JSR-120; Connector opens "sms://" addresses
 * through the host stand-in stubs/host/org/microemu/cldc/sms/Connection.java.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
	/** Message type of a text message. */
	public static final String TEXT_MESSAGE = "text";

	public Message newMessage(String type);

	public void send(Message msg) throws IOException;
}
