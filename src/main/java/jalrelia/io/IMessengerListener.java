package jalrelia.io;

/**
 * Callbacks a messenger makes before and after handling each message.
 */
public interface IMessengerListener {
	
	public void onStart( IMessage message );
	
	public void onEnd( IMessage message );
	
}
