/*
 * GET message to a fixed URI; its reply is one 4-byte value decoded by TrafficView.getInt, and
 * error text from the messenger is kept for getErrorMessage.
 */
package jalrelia.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jalrelia.TrafficView;
import jalrelia.io.IMessage;

public class RegistrationMessage implements IMessage {
	
	private String uri;
	private int result;
	private String errorMessage;
	
	public RegistrationMessage( String uri ){
		this.uri = uri;
	}
	
	public String getURI() {
		return uri;
	}

	public boolean isRequest() {
		return false;
	}

	public void getRequest(DataOutput out) throws IOException {
	}

	public void setResponse(DataInput in) throws IOException {
		byte[] buff = new byte[4];
		try {
			int i = 0;
			while( i < buff.length ){
				buff[i++] = in.readByte();
			}
			result = TrafficView.getInt( buff );
		}
		catch ( Exception e ){
			// A stream that ends early or fails yields 0, the same as a zero reply.
			result = 0;
		}
	}
	
	public int getResult(){
		return result;
	}

	public void setErrorMessage(String reason) {
		errorMessage = reason;
	}
	
	public String getErrorMessage(){
		return errorMessage;
	}
	
}
