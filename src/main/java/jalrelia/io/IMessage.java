package jalrelia.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One HTTP exchange: gives its URI and optional body, parses the response, and takes error text on
 * failure.
 */
public interface IMessage{
	
	public String getURI();
	
	public boolean isRequest();
	
	public void getRequest( DataOutput request ) throws IOException;	
	
	public void setResponse( DataInput response ) throws IOException;
	
	public void setErrorMessage( String reason );	
}
