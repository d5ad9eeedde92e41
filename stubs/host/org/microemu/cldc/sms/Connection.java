/*
 * Stand-in for the phone's SMS service (JSR-120 "sms://" connections), which the emulator does not
 * serve: a device stand-in, no network. MicroEmulator's Connector opens "sms://..." through the
 * class "org.microemu.cldc." + protocol + ".Connection", i.e. this one. Each sent text message is
 * appended as one line "ADDRESS<TAB>TEXT" (newlines in the text written as \n) to the file named by
 * the system property thjava.sms.outbox (default target/sms-outbox.txt), where a run or test reads it.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{
	public static final String OUTBOX_PROPERTY = "thjava.sms.outbox";

	private String address;
	private boolean closed;

	public javax.microedition.io.Connection open(String name) throws IOException
	{
		if (name == null || !name.startsWith("sms://") || name.length() <= "sms://".length())
			throw new IllegalArgumentException("not an sms address: " + name);
		Connection c = new Connection();
		c.address = name;
		return c;
	}

	public Message newMessage(String type)
	{
		if (!TEXT_MESSAGE.equals(type))
			throw new IllegalArgumentException("message type not served: " + type);
		return new Text(address);
	}

	public synchronized void send(Message msg) throws IOException
	{
		if (closed)
			throw new IOException("connection closed");
		if (!(msg instanceof TextMessage))
			throw new IllegalArgumentException("not a text message");
		String to = msg.getAddress();
		String text = ((TextMessage) msg).getPayloadText();
		if (to == null)
			throw new IllegalArgumentException("no address");
		if (text == null)
			text = "";
		String line = to + "\t" + text.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n") + "\n";
		synchronized (Connection.class)
		{
			try (Writer w = new OutputStreamWriter(new FileOutputStream(outbox(), true), StandardCharsets.UTF_8))
			{
				w.write(line);
			}
		}
	}

	public void close()
	{
		closed = true;
	}

	/** The file the messages go to. */
	public static java.io.File outbox()
	{
		java.io.File f = new java.io.File(System.getProperty(OUTBOX_PROPERTY, "target/sms-outbox.txt"));
		java.io.File dir = f.getAbsoluteFile().getParentFile();
		if (dir != null)
			dir.mkdirs();
		return f;
	}

	private static final class Text implements TextMessage
	{
		private String address;
		private String payload;

		Text(String address)
		{
			this.address = address;
		}

		public String getAddress()
		{
			return address;
		}

		public void setAddress(String address)
		{
			this.address = address;
		}

		public String getPayloadText()
		{
			return payload;
		}

		public void setPayloadText(String data)
		{
			payload = data;
		}
	}
}
