import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSender implements Runnable {
	private String phone;
	private String msg;
	
	public SmsSender(String phone, String msg) {
		this.phone = phone;
		this.msg = msg;
	}
	
	public final void run() {
		MessageConnection conn = null;
		try {
			conn = (MessageConnection) Connector.open("sms://" + phone);
			TextMessage smsMsg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			smsMsg.setPayloadText(msg);
			conn.send(smsMsg);
			// Any failure, including opening the connection, ends in the failure alert below.
			MessageDialog.show(Strings.get(58), Strings.get(212), 1, 0, 0);	
		} 
		catch (Exception e) {			
			MessageDialog.show(Strings.get(52), Strings.get(213), 1, 0, 0);		
		}
		finally {
			try {
				if (conn != null)
					conn.close();
			}
			catch (Exception e) {
			}
		}
	}
}
