/*
 * Stand-in for JSR-120 (Wireless Messaging API), javax.wireless.messaging.TextMessage: only what
 * the program uses. The emulator does not serve JSR-120.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message
{
	public String getPayloadText();

	public void setPayloadText(String data);
}
