/*
 * GET message with no body whose reply is ignored; isRequest returning false makes the messenger
 * open the connection read-only.
 */
package jalrelia.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jalrelia.RegistrationScreen;
import jalrelia.Settings;
import jalrelia.io.IMessage;

public class AdvertReportMessage implements IMessage {	
	
	private String baseUri;	
		
	public AdvertReportMessage( String baseUri ){
		this.baseUri = baseUri;
	}		
	
	public String getURI() {
		int apn = 0;
		try {
			// The APN setting picks a gateway suffix for the base URI; an unparseable or
			// out-of-range value leaves the URI unchanged.
			apn = Integer.parseInt( Settings.getResource(Settings.APN) );
			if( apn < RegistrationScreen.NETWORK_GATEWAYS.length ){
				baseUri += RegistrationScreen.NETWORK_GATEWAYS[apn];
			}
		} catch( Exception e ){
		}
		return baseUri;
	}

	public boolean isRequest() {
		return false;
	}

	public void getRequest(DataOutput out) throws IOException {
	}

	public void setResponse(DataInput in) throws IOException {
	}

	public void setErrorMessage(String reason) {
	}

}
