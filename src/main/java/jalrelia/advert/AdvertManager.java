/*
 * Keeps the latest advert fetched through the midlet's messenger: the constructor registers this
 * listener and queues a first request, each getAdvert queues another, and onEnd stores each reply
 * under this object's lock.
 */
package jalrelia.advert;

import jalrelia.JalreLiaMidlet;
import jalrelia.io.IMessage;
import jalrelia.io.IMessengerListener;
import jalrelia.messages.AdvertRequestMessage;

public class AdvertManager implements IMessengerListener {
	
	private Advert advert;
	private final String baseUrl;
	private JalreLiaMidlet midlet;
	
	public AdvertManager( JalreLiaMidlet midlet, String baseUrl ){
		this.midlet = midlet;
		this.baseUrl = baseUrl;
		advert = null;
		midlet.getMessanger().addListener(this);
		midlet.getMessanger().sendMessage(new AdvertRequestMessage(baseUrl));
	}
	
	public void stop(){
		midlet.getMessanger().dropListener(this);
	}
	
	public Advert getAdvert(){
		Advert result = null;
		synchronized(this){
			result = advert;
		}
		//get the next advert, outside this lock: the messenger calls onEnd under its own lock.
		midlet.getMessanger().sendMessage(new AdvertRequestMessage(baseUrl));
		return result;
	}

	public void onStart(IMessage message) {
	}

	public void onEnd(IMessage message) {
		if( null == message ) return;
		synchronized(this){
			// A reply with no advert or a failed parse stores null, replacing the earlier advert.
			advert = ((AdvertRequestMessage)message).getAdvert();
		}
	}

}
