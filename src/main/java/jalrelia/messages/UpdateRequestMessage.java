/*
 * GET message whose reply starts with a 4-byte result code decoded by TrafficView.getInt; when
 * Settings holds no splash image yet, the reply may go on with a 4-byte length and that many image
 * bytes, which are saved through Settings.setImage.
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

	public class UpdateRequestMessage implements IMessage {
	
	private String baseUri;	
	
	private int result;
	
	public UpdateRequestMessage( String baseUri ){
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
			int i = 0;
			while( i < buff.length ){
				buff[i++] = in.readByte();
			}
			result = TrafficView.getInt( buff );
		}
		catch ( Exception e ){
			// A failed read leaves result 0, and the splash step below still tries to read from
			// the same stream.
			result = 0;
		}
		try{
			//In the event it doesnt already have one, if one was sent store the splash image
			if( !Settings.resourceExists(Settings.SPLASH_IMAGE) ){
				int i = 0;
				// buff still has 4 bytes here, since only readBytes below replaces it.
				while( i < buff.length ){
					buff[i++] = in.readByte();
				}
				int length = 0;
				// Zero or less stores nothing; a stream that ends early is caught below before
				// setImage runs.
				if( (length = TrafficView.getInt(buff)) > 0 ){
					buff = readBytes( in, length );
					Settings.setImage(buff);
				}
			}
		}
		catch( Exception e ){
			
		}
	}
	
	public int getResult(){
		return result;
	}
	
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
