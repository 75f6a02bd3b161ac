package jalrelia.io;

/**
 * Contract to queue messages, start or stop delivery, and register or drop listeners.
 */
public interface IMessenger{
	
	public void sendMessage( IMessage message );
	
	public void start();
	
	public void stop();
	
	public void addListener( IMessengerListener messageListener );
	
	public void dropListener( IMessengerListener messageListener );
	
}
