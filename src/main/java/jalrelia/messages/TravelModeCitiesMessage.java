/*
 * GET message whose reply is a 4-byte length, decoded by TrafficView.getInt, followed by that many
 * bytes, which getResult returns as text; the URI gets a gateway suffix from the APN setting.
 */
package jalrelia.messages;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jalrelia.RegistrationScreen;
import jalrelia.Settings;
import jalrelia.TrafficView;
import jalrelia.io.IMessage;

public class TravelModeCitiesMessage implements IMessage {
	
	private String baseUri;	
	
	private String result;
	
	public TravelModeCitiesMessage( String baseUri ){
		this.baseUri = baseUri;
	}		
	
	public String getURI() {
		int apn = 0;
		try {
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
		byte[] buff = new byte[4];
		try {			
			for( int i = 0; i < buff.length; i++ ){
				buff[i] = in.readByte();
			}
			int length = TrafficView.getInt( buff );
			// A negative length goes to the catch and gives an empty result, as does a stream that
			// ends early.
			if( length < 0 ){
				throw new IOException("Invalid length");
			}
			byte[] data = readBytes( in, length );
			StringBuffer sb = new StringBuffer( data.length );			
			for( int i = 0; i < data.length; i++ ){
				// Each byte becomes the char with the same value from 0 to 255, so byte 0xE9 gives
				// U+00E9.
				sb.append( (char)(data[i] & 0xff) );
			}
			result = sb.toString();
		}
		catch( Exception e ){
			result = "";
		}
	}
	
	public String getResult(){
		return result;
	}
	
	/**
	 * Reads exactly length bytes in chunks of at most 1024, e.g. 2500 as 1024, 1024, then 452;
	 * zero returns an empty array.
	 */
	private static byte[] readBytes( DataInput in, int length ) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		while( length > 0 ){
			int n = Math.min( length, chunk.length );
			in.readFully( chunk, 0, n );
			out.write( chunk, 0, n );
			length -= n;
		}
		return out.toByteArray();
	}

	public void setErrorMessage(String reason) {
	}
	
}
