/*
 * Fetches one advert with a GET to the base URI plus the gateway suffix chosen by the APN setting.
 * The reply holds, in order, a 4-byte id, a 4-byte clickable flag, and length-prefixed name, image
 * and URL bytes, each length being 4 bytes read through TrafficView.getInt. getAdvert returns the
 * parsed Advert, or null when none was sent or parsing failed.
 */
package jalrelia.messages;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import jalrelia.RegistrationScreen;
import jalrelia.Settings;
import jalrelia.TrafficView;
import jalrelia.advert.Advert;
import jalrelia.io.IMessage;

public class AdvertRequestMessage implements IMessage {
	
	private String baseUri;	
	
	private Advert advert;
	
	public AdvertRequestMessage( String baseUri ){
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
		try {
			byte[] buff = new byte[4];
			for (int j = 0; j < buff.length; j++)
				buff[j] = in.readByte();
			
			int advertID = 0;
			// An id of 0 means no advert, and the rest of the reply is not read.
			if( (advertID = TrafficView.getInt( buff )) == 0 ){
				advert = null;
				return;
			}
			
			for (int j = 0; j < buff.length; j++)
				buff[j] = in.readByte();			
			// Only the value 1 counts as clickable; any other value gives false.
			boolean clickable = TrafficView.getInt( buff ) == 1;
			
			for (int j = 0; j < buff.length; j++){
				buff[j] = in.readByte();
			}
			String advertName = null;
			int nameLength = TrafficView.getInt( buff );
			// A zero or negative length leaves the name null and reads no bytes.
			if( nameLength > 0 ){
				buff = readBytes( in, nameLength );
				advertName = new String( buff );
			}
			
			// A fresh 4-byte buffer is needed because readBytes may have replaced buff with the
			// name bytes.
			buff = new byte[4];
			for (int j = 0; j < buff.length; j++)
				buff[j] = in.readByte();
			
			int imageLength = TrafficView.getInt( buff );
			if( imageLength < 0 ){
				throw new IOException("Invalid image length");
			}
			buff = readBytes( in, imageLength );
			Image advertImage = Image.createImage(buff, 0, buff.length);			
			
			buff = new byte[4];
			for (int j = 0; j < buff.length; j++)
				buff[j] = in.readByte();			
			String advertUrl = null;
			int urlLength = TrafficView.getInt( buff );
			if( urlLength > 0 ){
				buff = readBytes( in, urlLength );
				advertUrl = new String( buff );
			}
			
			advert = new Advert( advertID, clickable, advertName, advertImage, advertUrl );
		}
		catch( Exception e ){
			advert = null;			
		}		
	}
	
	public Advert getAdvert(){
		return advert;
	}
	
	/**
	 * Reads exactly length bytes in chunks of at most 1024, e.g. 2500 as 1024, 1024 and 452.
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
