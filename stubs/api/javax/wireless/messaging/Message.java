/*
 * Stand-in for JSR-120 (Wireless Messaging API), javax.wireless.messaging.Message: only what the
 * program uses. The emulator does not serve JSR-120.
 */
package javax.wireless.messaging;

public interface Message
{
	/** The address the message goes to, e.g. "sms://+15551234". */
	public String getAddress();

	public void setAddress(String address);
}
